/*
 * Shows a paged list of time-limited offers for one city, with an ad carousel as the list header.
 * initView reads the city code, sets up the list and its adapter, requests the first page, adds
 * the banner header and requests the ads; both replies come back through onConectOver and are told
 * apart by request type. List rows accumulate in dataList, which the adapter copies on each
 * update, while ad replies fill resultList and the viewsCache image views that the pager adapter
 * and the indicator dots share by index. A task started in onStart advances currentItem every five
 * seconds and posts to a handler that moves the pager, and onStop shuts that task down. Each row
 * compares the server's start, end and current times to decide whether to show a countdown and
 * disable the row.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.CustomDigitalClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.maxwin.view.XListView;

public class CarBoutiqueListActivity extends SuperActivity implements XListView.IXListViewListener{
	
	
	  /**
	   * A new one is created in each onStart and shut down in each onStop, so the banner only
	   * auto-advances while the activity is visible.
	   */
	  private ScheduledExecutorService scheduledExecutorService;
	ImageView img_banner;
	
	private XListView x_list;
	private EmptyInfoManager infoManager;
	private Adapter adapter;
	/**
	 * Rows from every page loaded so far: cleared on first load or refresh, appended by each
	 * successful list reply, then copied into the adapter.
	 */
	ArrayList<CommonDataInfo>dataList=new ArrayList<CommonDataInfo>();
	/**
	 * getMore increments this before sending and sends page-1, so initData's 1 becomes 2 and "1"
	 * is sent; the next load sends "2".
	 */
	int page;
	View view;
	private ViewPager view_pager_homepage;
	private LinearLayout imageview_caches;
	/**
	 * One full-width ImageView per ad, indexed like resultList; the pager adds and removes these
	 * same instances rather than building new ones.
	 */
	List<View>viewsCache=new ArrayList<View>();//广告图片
	List<CommonDataInfo>resultList = new ArrayList<CommonDataInfo>();
	String cityCode;
	MyPageAdapter    adapters = new MyPageAdapter();
	/**
	 * Written by the page listener on swipes and by the timer task, and read by the handler, so
	 * auto-advance continues from whatever page is showing.
	 */
	private int currentItem = 0;
	int per_page=10;
	/**
	 * Guards against overlapping list requests; set in getMore and cleared only when the list
	 * reply arrives.
	 */
	boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_list_view);
		//注册Activity
		ZwyContextKeeper.addActivity(this);
	}
	
	/**
	 * Builds the banner header before initView hands it to addHeaderView.
	 */
	private void addHeader(){
		view = LayoutInflater.from(CarBoutiqueListActivity.this).inflate(R.layout.banner_view, null,false);
		 DisplayMetrics dm=ZwyOSInfo.getDisplayMetrics();
		 int width=dm.widthPixels;
		int height=dm.heightPixels;
		ZwyLog.i("test", " width====="+width);
		ZwyLog.i("test", "height===="+height);
		 // Height is width*24/64 in integer arithmetic, multiplied first so the ratio is not
		 // truncated to zero; a 1080-pixel-wide screen gives 405.
		 view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,width*24/64));
		 ZwyLog.i("test", "widthPixels * (24 / 64)="+width*24/64);
		 ZwyLog.i("test", "width="+view.getLayoutParams().width);
		 ZwyLog.i("test", "height="+view.getLayoutParams().height);
		img_banner = (ImageView) view.findViewById(R.id.img_banner);
		imageview_caches = (LinearLayout) view.findViewById(R.id.imageview_caches);
		view_pager_homepage = (ViewPager) view.findViewById(R.id.view_pager_homepage);
		// The listener's constructor calls onPageSelected(0) at once; resultList is still empty
		// then, so it returns without touching the dots.
		view_pager_homepage.setAdapter(adapters);
		view_pager_homepage.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	@Override
	public void onClick(View v){
		int id=v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the loading state, resets to page 1 with no rows, then requests the first page.
	 */
	private void initData(){
		infoManager.start();
		page=1;
		dataList.clear();
		getMore();
	}
	private void getMore(){
		// While a request is pending, a second call only stops the list's spinners and shows a
		// toast, without incrementing page.
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		page++;
		int type = ZwyDefine.BOUTIQUE_GET_AUTO_LIST;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("cityCode", cityCode); 
		dataMap.put("page", ""+(page-1)); 
		dataMap.put("version", "1"); 
		dataMap.put("per_page", ""+per_page); 
		NetDataDecode.loadDataPost(url, dataMap, type, this);
		
	}
	@Override
	public void onConectOver(NetDataDecode decode,int webType) {
		// Both network replies arrive here, so the request type decides which branch runs.
		if(webType==ZwyDefine.BOUTIQUE_GET_AUTO_LIST){
			// Cleared before the success check, so a failed reply still allows the next load.
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if(decode.isLoadOk()){
				List<CommonDataInfo> resultList = decode.getList();
				if(resultList!=null&&resultList.size()>0){
					dataList.addAll(resultList);
					for(CommonDataInfo item : resultList){
						// Records when each server "now" string arrived, keyed by that string, so
						// refreshTime can subtract time elapsed since; rows sharing one "now"
						// share an entry, the later arrival overwriting it.
						nowReceivedMap.put(item.getString("now"), System.currentTimeMillis());
					}
				}
			}
			// Runs on failure too, so the empty or error view always reflects the combined row
			// count.
			refreshEmptyView(decode);
			adapter.updateListView(dataList);
		}else if(webType == ZwyDefine.AD_GETADLIST){
			if(decode.isLoadOk()){
				resultList = decode.getList();
				// Any ads replace the static banner image with the pager; none leaves the static
				// image showing.
				if(resultList.size()>0){
					img_banner.setVisibility(View.GONE);
					view_pager_homepage.setVisibility(View.VISIBLE);
				}else{
					img_banner.setVisibility(View.VISIBLE);
					view_pager_homepage.setVisibility(View.GONE);
				}
				
				if (resultList.size()>0) {
					for (int i = 0 ; i < resultList.size(); i++) {
						ImageView imageView2 = new ImageView(
								ZwyContextKeeper.getInstance()
										.getApplicationContext());
						// A placeholder until instantiateItem loads the remote image into this
						// view.
						imageView2.setImageResource(R.drawable.home_page_banner_new);
						DisplayMetrics dm=ZwyOSInfo.getDisplayMetrics();
						int width=dm.widthPixels;
						int height=dm.heightPixels;
						imageView2.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,width*24/64));
						imageView2.setScaleType(ImageView.ScaleType.FIT_XY);
						viewsCache.add(imageView2);
						
						ImageView imageView = new ImageView(
								ZwyContextKeeper.getInstance()
										.getApplicationContext());
						// The first dot starts highlighted to match page 0.
						if (i == 0) {
							imageView
									.setBackgroundResource(R.drawable.icon_selected);
						} else {
							imageView
									.setBackgroundResource(R.drawable.icon_normal);
						}
						imageView.setPadding(0, 0, 5, 0);
						// Dots are only added when there are two or more ads, so a single ad shows
						// no indicator.
						if(resultList.size()>1){
							 imageview_caches.addView(imageView);
						}
					}
					// Makes the pager re-read getCount now that viewsCache has grown.
					adapters.notifyDataSetChanged();
				}
			}
		}
	}
	//设置页卡内容适配器
	class MyPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Page count follows viewsCache, which has one view per ad.
			return viewsCache.size();
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the cached views themselves, so identity comparison matches them.
			return arg0 == arg1;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the cached instance so the same view can be added again when paged back.
			container.removeView(viewsCache.get(position));
		}
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Loads the ad's image into its cached view; an ad with a url opens
			// AdvertisementActivity on click, and one without has its view disabled.
			if(viewsCache.size()>0){
				ImageView imageView = (ImageView) viewsCache.get(position);
				CommonDataInfo item =resultList.get(position);
				String img = item.getString("img");
				final String url = item.getString("url");
				ImageLoaderManager.getInstance().displayImage(img, imageView);
				if(!TextUtils.isEmpty(url)){
					viewsCache.get(position).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(CarBoutiqueListActivity.this,AdvertisementActivity.class);
							intent.putExtra("url", url);
							startActivity(intent);
						}
					});
				}else{
					viewsCache.get(position).setEnabled(false);
				}
				container.addView(viewsCache.get(position));
				return viewsCache.get(position);
			}else{
				return viewsCache.get(position);
			}
		}
	} 
	
	/**
	 * Keeps the dots in step with the visible page and stores that page in currentItem for the
	 * timer.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		int pos_rec = 0;
		
		public MyOnPageChangeListener() {
			onPageSelected(0);
		}

		public void onPageScrollStateChanged(int arg0) {	
		}
		
		public void onPageScrolled(int pos, float arg1, int arg2) {
		}
		
		public void onPageSelected(int pos) {
			currentItem = pos;
			if(resultList.size()>0){
				// Resets every dot and then highlights the selected one; dot i corresponds to ad
				// i.
				for (int i = 0; i < resultList.size(); i++) {
					imageview_caches.getChildAt(i).setBackgroundResource(
							R.drawable.icon_normal);
				}
				imageview_caches.getChildAt(pos).setBackgroundResource(
						R.drawable.icon_selected);
			}else{
				return;
			}
		}
	}
	
	/**
	 * Moves the pager on the thread the handler was created on, since the timer task runs on the
	 * executor's own thread.
	 */
	private Handler handler = new Handler() {
         public void handleMessage(Message msg) {
        	 view_pager_homepage.setCurrentItem(currentItem);
         }
	};
	private class ViewPagerTask implements Runnable {
		public void run() {
			// Wraps to the first ad after the last: with 3 ads, 0, 1, 2, 0.
			currentItem = (currentItem + 1) % resultList.size();
			handler.obtainMessage().sendToTarget(); 
		}
	}
    
	@Override
	public void initTitle() {
		new TitleManager(this,"精品闪购",this);
	}
	
	@Override
	public void initView() {
		Intent intent=getIntent();
		// Sent with each list request and passed on to the detail screen.
		cityCode = intent.getStringExtra("cityCode");
		infoManager=new EmptyInfoManager(this,this);
		x_list=(XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Only pull-to-refresh is enabled at first; load-more stays off.
		x_list.setPullLoadEnable(false);
		adapter=new Adapter();
		x_list.setAdapter(adapter);
		initData();
		addHeader();
		// The header is built here and added after the adapter was set.
		x_list.addHeaderView(view);
		loadAdInfoTwo();
	}
	
	/**
	 * Requests ads of type "ela_page"; the reply is handled in onConectOver's ad branch.
	 */
	public void loadAdInfoTwo(){
		String url = ZwyDefine.getUrl(ZwyDefine.AD_GETADLIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("type", "ela_page");
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AD_GETADLIST, this);
	}
	
	/**
	 * Keeps its own copy of the rows, so clearing dataList does not change what is shown until
	 * updateListView runs.
	 */
	public class Adapter extends BaseAdapter{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		
		/**
		 * Replaces the contents wholesale; a null list leaves the adapter empty.
		 */
		public void updateListView(List<CommonDataInfo> list){
			this.list.clear();
			if(list!=null){
			  this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; click handlers read list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			final ViewHolder holder;
			// A freshly inflated row gets its holder and clock listener once; recycled rows reuse
			// both through the tag.
			if(convertView==null){
				convertView=LayoutInflater.from(CarBoutiqueListActivity.this).inflate(R.layout.car_boutique_list_item, null);
				holder=new ViewHolder();
				holder.clickview = (LinearLayout) convertView.findViewById(R.id.clickview);
				holder.linear_price= (LinearLayout) convertView.findViewById(R.id.linear_price);
				holder.countdown_layout= (LinearLayout) convertView.findViewById(R.id.countdown_layout);
				holder.imageview=(ImageView) convertView.findViewById(R.id.imageview);
				holder.preferential_imageview=(ImageView)convertView.findViewById(R.id.preferential_imageview);
				holder.used_img=(ImageView) convertView.findViewById(R.id.used_img);
				holder.preferential_content=(TextView)convertView.findViewById(R.id.preferential_content);
				holder.store_name=(TextView)convertView.findViewById(R.id.store_name);
				holder.discount_price=(TextView)convertView.findViewById(R.id.discount_price);
				holder.dis_price=(TextView)convertView.findViewById(R.id.dis_price);
				holder.now_price=(TextView)convertView.findViewById(R.id.now_price);
				holder.state=(TextView)convertView.findViewById(R.id.state);
				holder.sell_num=(TextView)convertView.findViewById(R.id.sell_num);
				holder.tv_day=(TextView)convertView.findViewById(R.id.tv_day);
				holder.clock_time = (CustomDigitalClock) convertView.findViewById(R.id.clock_time);
				holder.clock_time.setClockListener(new CustomDigitalClock.ClockListener() {
					
					@Override
					public void timeEnd() {
						// When the countdown ends, the row becomes clickable and the countdown is
						// hidden.
						holder.clickview.setEnabled(true);
						holder.countdown_layout.setVisibility(View.GONE);
					}
					
					@Override
					public void remainFiveMinutes() {
						
					}
				});
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();	
			}
			// Reset on every bind because recycled rows keep the previous row's state.
			holder.state.setVisibility(View.GONE);
			holder.preferential_imageview.setVisibility(View.GONE);
			CommonDataInfo info=list.get(position);
			String id = info.getString("id");//优惠券id
			String userId = info.getString("user_id");
			String amount = info.getString("amount");
			String money = info.getString("meiche_price");//售价
			final String state = info.getString("state");
			String orderCode = info.getString("order_code");
			String isCommented = info.getString("is_commented");
			String disPrice = info.getString("market_price");//市场价
			String image = info.getString("img");//图片
			String preferentialContent = info.getString("name");//优惠券名
			String storeName = info.getString("intr");//商家
			String stock_num = info.getString("stock_num");//库存
			String sell_out_num = info.getString("sell_out_num");//已售数量
			String start_date = info.getString("start_date");//开始时间
			String end_date = info.getString("end_date");//结束时间
			String now = info.getString("now");//当前时间
			// Sets the countdown, day count and clickability for this row on each bind.
			refreshTime(start_date,end_date,now,holder.tv_day,holder.clock_time,holder.countdown_layout,holder.clickview);
			holder.sell_num.setText("已售"+sell_out_num+"件");
			holder.store_name.setText(storeName);
			holder.preferential_content.setText(preferentialContent);
			holder.dis_price.setText("￥"+disPrice);
			holder.now_price.setText("￥"+money);
			// Maps order state to a label: "init" is awaiting payment, "finished" awaiting
			// receipt, and "received" awaiting or done with a review depending on is_commented.
			if(state!=null&&state.equals("init")){
				holder.state.setText("待支付");
			}else if(state!=null&&state.equals("finished")){
				holder.state.setText("待收货");
			}else if(state!=null&&state.equals("received")&&isCommented!=null&&!isCommented.equals("1")){
				holder.state.setText("待评论");
			}else if(state!=null&&state.equals("received")&&isCommented!=null&&isCommented.equals("1")){
				holder.state.setText("已评论");
			}else{
				holder.state.setText("");
				holder.state.setVisibility(View.GONE);
			}
			//使用imageloder设置图片
			if(TextUtils.isEmpty(image)){
				holder.imageview.setImageResource(R.drawable.preferenc_list);
			}else{
				// The placeholder is set first so a recycled row does not show the previous row's
				// image while the new one loads.
				holder.imageview.setImageResource(R.drawable.preferenc_list);
				ImageLoaderManager.getInstance().displayImage(image, holder.imageview, R.drawable.preferenc_list, 5);
			}
			// The listener reads the position back from the tag, so it opens the row now bound to
			// this view.
			holder.clickview.setTag(position);
			holder.clickview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
						String id=list.get(p).getString("id");
						String sell_out_num = list.get(p).getString("sell_out_num");//已售数量
						Intent intent=new Intent(CarBoutiqueListActivity.this,CarBoutiqueActivityNew.class);
					    intent.putExtra("id",id);
					    intent.putExtra("sell_out_num",sell_out_num);
					    intent.putExtra("cityCode", cityCode);
						startActivity(intent);
				}
			});
			return convertView;
		}
		class ViewHolder{
			LinearLayout countdown_layout;
			LinearLayout clickview;
			LinearLayout linear_price;
			ImageView imageview;
			ImageView preferential_imageview;
			ImageView used_img;
			TextView preferential_content;
			TextView store_name;
			TextView discount_price;
			TextView dis_price;
			TextView now_price;
			TextView state;
			TextView sell_num;
			TextView tv_day;
			CustomDigitalClock clock_time;
		}
	}
	
	@Override
    protected void onStart() {    
        super.onStart();
        // The first advance happens five seconds after start, then every five seconds.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
        scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 5, 5,TimeUnit.SECONDS);
    }

	@Override
    protected void onStop() { 
            super.onStop();
            scheduledExecutorService.shutdown();
    }
	
	/**
	 * Resets the list even while a request is pending; getMore then declines to send a new one.
	 */
	private void refreshData(){
		dataList.clear();
		page=1;
		infoManager.start();
		getMore();
	}
	
	@Override
	public void onRefresh() {
		// Clears only when idle; otherwise getMore shows a toast and the current rows stay.
		if (!isLoading) {
			dataList.clear();
			page=1;
		}
		getMore();
	}
	/**
	 * Scratch values overwritten by each refreshTime call; they hold only the last bound row's
	 * results.
	 */
	long start_date_long;
	long end_date_long;
	long now_long;
	long countdown_long;
	int day_int;
	// Device time at which each server "now" value arrived.
	HashMap<String, Long> nowReceivedMap = new HashMap<String, Long>();
	/**
	 * Parses the three server times with a fixed pattern; a null or malformed value throws, is
	 * caught below, and leaves the row's countdown and clickability as they were.
	 */
	private void refreshTime(String start_date,String end_date,String now,TextView tv_day,CustomDigitalClock clock_time,LinearLayout countdown_layout,LinearLayout clickview){
		 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		 try {
			 ZwyLog.i("test", "start_date="+start_date);
			 ZwyLog.i("test", "end_date="+end_date);
			 ZwyLog.i("test", "now="+now);
			 start_date_long = sdf.parse(start_date).getTime();
			 end_date_long = sdf.parse(end_date).getTime();
			 now_long = sdf.parse(now).getTime();
			 ZwyLog.i("test", "start_date_long="+start_date_long);
			 ZwyLog.i("test", "end_date_long="+end_date_long);
			 ZwyLog.i("test", "now_long="+now_long);
			 // Inside the inclusive sale window the row is clickable with no countdown.
			 if(now_long>=start_date_long&&now_long<=end_date_long){
				 countdown_layout.setVisibility(View.GONE);
				 clickview.setEnabled(true);
			 }else if(now_long<start_date_long){
				 countdown_layout.setVisibility(View.VISIBLE);
				 // E.g. start 10:00:00 and now 09:58:00 give 120000 ms; if that reply arrived 30 s
				 // ago, 90000 ms remain.
				 countdown_long=start_date_long-now_long;
				 Long received = nowReceivedMap.get(now);
				 if(received!=null){
					 countdown_long-=System.currentTimeMillis()-received;
				 }
				 // If the start has passed on the device since the reply, the row is treated as
				 // started.
				 if(countdown_long<=0){
					 countdown_layout.setVisibility(View.GONE);
					 clickview.setEnabled(true);
					 return;
				 }
				 // Whole days by integer division: 90,000,000 ms gives 1.
				 day_int=(int) (countdown_long/(1000*60*60*24));
				 ZwyLog.i("test", "countdown_long="+countdown_long);
				 ZwyLog.i("test", "day_int="+day_int);
				 tv_day.setText(day_int+"");
				 // The server-side difference, less the time elapsed since it arrived, is added to
				 // the device's current time, so a wrong device clock does not move the countdown
				 // length.
				 clock_time.setEndTime(System.currentTimeMillis()+countdown_long);
				 clickview.setEnabled(false);
			 }else{
				 // After the end time the countdown is hidden and the row stays clickable.
				 countdown_layout.setVisibility(View.GONE);
				 clickview.setEnabled(true);
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onLoadMore() {
		getMore();
	}
	/**
	 * Shows the empty view only when no rows exist: success shows the server's message; a failure
	 * with a list whose message is "没有数据" (no data) shows a coming-soon notice; other failures
	 * show a connection-failure message with the third argument true.
	 */
	private void refreshEmptyView(NetDataDecode decode){
		if(dataList.size()==0){
			if(decode.isLoadOk()){
				infoManager.showView(true, decode.getMessage(), false);
			}else{
				if(decode.getList() != null){
					if(decode.getMessage().equals("没有数据")){
						infoManager.showView(true, "在路上...敬请期待!", false);
					}else{
						infoManager.showView(true, "连接服务器失败！", true);
					}
				}else{
					infoManager.showView(true, "连接服务器失败！", true);
				}
			}
		}else{
			infoManager.showView(false, null, false);
		}
	}
}
