/*
 * Lists the stores that bid on one bidding request, page by page, and lets the user pick one as
 * the winner. getMore builds each BIDDER_LIST request; replies in onConectOver append to dataList
 * and push a copy into the adapter. page and isLoading are shared by refresh, load-more and sort
 * clicks. Three sort buttons set order_by and reload from the first page. Tapping a row selects it
 * and reveals its confirm button, which posts BIDDER_SET_WINNER and closes the screen on success.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 *  竞标商户页面
 */
public class BidderActivity extends TitleActivity implements XListView.IXListViewListener {

	Adapter adapter;
	EmptyInfoManager infoManager;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	XListView x_list;
	int page;
	TitleManager mTitleManager;
	/**
	 * When true, row taps are unhooked in the adapter, so no row can be selected or confirmed.
	 */
	boolean has_bidding_4s = false;
	String bidding_id;
	
	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("竞标商户");
		this.mTitleManager = titleManage;
		titleManage.showImageView(1);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bidder);
		has_bidding_4s = getIntent().getBooleanExtra("has_bidding_4s", false);
		bidding_id = getIntent().getStringExtra("bidding_id");
		mLayoutSort = findViewById(R.id.layout_sort);
		int[] ids = {R.id.btn_sort_normal,R.id.btn_sort_time,R.id.btn_sort_distance};
		String[] type = {"0","1","2"};
		// Each sort button carries its order_by value as its tag, which the shared listener reads
		// back.
		for(int i=0;i<ids.length;i++){
			findViewById( ids[i]).setOnClickListener(listener);
			findViewById( ids[i]).setTag(type[i]);
		}
		// initData uses infoManager and x_list, which only initView assigns, so initView must have
		// run by this point.
		initData();
		ZwyContextKeeper.addActivity(this);
	}
	
	private void showSortLayout(){
		mLayoutSort.setVisibility(View.VISIBLE);
	}
	private void hideSortLayout(){
		mLayoutSort.setVisibility(View.GONE);
	}
	private boolean isSortLayoutShow(){
		// isShown is also false when an ancestor is hidden, not only this layout.
		return mLayoutSort.isShown();//是否显示
	}
	private View mLayoutSort;
	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		case R.id.title_right_text:
			
			// The title's right text toggles the sort panel; refreshEmptyView only sets that text
			// to "排序" once rows exist.
			if(isSortLayoutShow()){
				hideSortLayout();
			} else {
				showSortLayout();
			}
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		
		// Any touch on the list hides the sort panel; returning false lets the list still scroll
		// and handle clicks.
		x_list.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				hideSortLayout();
				return false;
			}
		});
		
	}
	
	private void initData() {
		infoManager.start();
		page = 0;
		dataList.clear();
		getMore();
	}
	int per_page = 10;
	boolean isLoading = false;
	String order_by="0";
	/**
	 * page counts the pages requested so far: it is raised before sending and sent minus one, so
	 * the first request asks for page "0". A failed reply lowers it again, so the next call
	 * retries the same page. While a request is pending, a second call only stops the list's
	 * spinners and shows a toast.
	 */
	private void getMore() {
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		page++;
		int type = ZwyDefine.BIDDER_LIST;
    	String url = ZwyDefine.getUrl(type);
    	HashMap<String, Object> dataMap = new HashMap<String, Object>();
    	dataMap.put("bidding_id",bidding_id);
    	dataMap.put("order_by", order_by);//0为默认，1为按时间排序，2为按距离排序
    	dataMap.put("page", (page-1)+"");
    	dataMap.put("per_page", per_page+"");
    	NetDataDecode.loadDataPost(url, dataMap, type, this);
	}
	private void refreshEmptyView(NetDataDecode netData) {
		if(dataList.size()==0){
			if(netData.isLoadOk()){
				infoManager.showView(true,"目前还没有竞标的商户，\n请耐心等待！",false);
			} else {
				infoManager.showView(true,"连接服务器失败！",true);
			}
		} else {
			mTitleManager.changeText(1, "排序");
			infoManager.showView(false, null, false);
		}
	}
	
	private void refreshData(){
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// The list is only reset when no request is pending; otherwise getMore rejects the pull
		// and the current rows stay.
		if (!isLoading) {
			dataList.clear();
			page = 0;
		}
		getMore();
	}
	@Override
	public void onLoadMore() {
		getMore();
	}
	@Override
	public void onConectOver(NetDataDecode netData, int typeId) {
		// The wait dialog is closed for every reply type, which covers the one shown by the
		// confirm button.
		ProgressDialogManager.cancelWaiteDialog();
		if(ZwyDefine.BIDDER_LIST==typeId){
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if(netData.isLoadOk()){
				List<CommonDataInfo> userList = netData.getList();
				if(userList!=null&&userList.size()>0){
					dataList.addAll(userList);
					// A page shorter than per_page (10) is taken as the last one and turns
					// pull-to-load off. A full page keeps it on, so a total that is an exact
					// multiple of 10 costs one extra, empty request.
					if(userList.size()<per_page){
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				page--;
			}
			// The adapter gets a fresh copy of the whole dataList after every reply, success or
			// failure.
			refreshEmptyView(netData);
			adapter.updateListView(dataList);
		}
		if(ZwyDefine.BIDDER_SET_WINNER==typeId){
			if(netData.isLoadOk()){
				ZwyCommon.showToast("中标请求已发送成功！");
				finish();
			} else {
				ZwyCommon.showToast(netData.getMessage());
			}
		}
	}
	
	/**
	 * lastView remembers the last sort button, so tapping the same one again does nothing. It
	 * starts null, so the first tap always reloads, even on the default order "0". Taps made
	 * during a load are rejected and not remembered.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		View lastView;
		@Override
		public void onClick(View arg0) {
			if(isLoading){
				ZwyCommon.showToast("正在加载...");
				return;
			}
			if(lastView!=arg0){
				order_by = arg0.getTag().toString();
				initData();
				hideSortLayout();
			}
			lastView = arg0;
		}
	};
	
	class Adapter extends BaseAdapter {
		/**
		 * The adapter's own copy of the rows, replaced whole by updateListView; getView reads only
		 * this copy.
		 */
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			this.notifyDataSetChanged();
		}
		
		/**
		 * Index of the single selected row, or -1 for none; only that row shows its confirm
		 * button.
		 */
		private int mSelectPosition = -1;

		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		@Override
		public View getView(final int postion, View view, ViewGroup arg2) {
			final Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(BidderActivity.this, R.layout.bidder_list_item, null);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.line = view.findViewById(R.id.line);
				holder.btn_confirm = view.findViewById(R.id.btn_confirm);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			
			final CommonDataInfo dataInfo = list.get(postion);
			update4SInfo(view, dataInfo);
			
			// Listeners are set anew on every bind because rows are recycled, with postion and
			// dataInfo captured per bind. Tapping the selected row again clears the selection.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(mSelectPosition==postion){
						mSelectPosition=-1;
					} else {
						mSelectPosition = postion;
					}
					notifyDataSetChanged();
					
					hideSortLayout();
				}
			});
			
			// The listener set just above is removed again here, so with has_bidding_4s no
			// selection happens.
			if(has_bidding_4s){
				holder.click_view.setOnClickListener(null);
			}
			//最后一项不显示分隔线
			if(postion==(getCount()-1)){
				holder.line.setVisibility(View.GONE);
			} else {
				holder.line.setVisibility(View.VISIBLE);
			}
			
			if(mSelectPosition==postion){
				holder.btn_confirm.setVisibility(View.VISIBLE);
			} else {
				holder.btn_confirm.setVisibility(View.GONE);
			}
			
			holder.btn_confirm.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The bidding id is read from the row record, not from the activity's
					// bidding_id field, and the row's id is sent as bidding_4s_id.
					String bidding_id = dataInfo.getString("bidding_id");
					String store_4s_id = dataInfo.getString("id");
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("bidding_id", bidding_id);
					param.put("bidding_4s_id", store_4s_id);
					ProgressDialogManager.showWaiteDialog(BidderActivity.this, "正在发送，请稍后！");
					int type = ZwyDefine.BIDDER_SET_WINNER;
			    	String url = ZwyDefine.getUrl(type);
			    	NetDataDecode.loadDataPost(url, param, type, BidderActivity.this);
				}
			});
			
			return view;
		}
		class Holder {
			View btn_confirm;
			View click_view;
			View line;
		}
	}
	/**
	 * Fills one row's views from its record; each flag shows its layout only for the exact string
	 * "1".
	 */
	private void update4SInfo(View view, CommonDataInfo commonDataInfo){
		String name = commonDataInfo.getString("name");
		TextView txt_name_4s = (TextView) view.findViewById(R.id.txt_name_4s);
		txt_name_4s.setText(name);
		String date_repired = commonDataInfo.getString("date_repired");
		TextView txt_remain_day_4s = (TextView) view.findViewById(R.id.txt_remain_day_4s);
		txt_remain_day_4s.setText("维修时间："+date_repired+"天");
		TextView txt_money_4s = (TextView) view.findViewById(R.id.txt_money_4s);
		String coupons = commonDataInfo.getString("coupons");
		// Empty or missing coupons display as 0.
		if(TextUtils.isEmpty(coupons)){
			txt_money_4s.setText("返美车币：0");
		} else {
			txt_money_4s.setText("返美车币："+coupons);
		}
		String is_pickup = commonDataInfo.getString("is_pickup");
		if("1".equals(is_pickup)){
			view.findViewById(R.id.layout_pickup_4s).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_pickup_4s).setVisibility(View.GONE);
		}
		String is_offering_car = commonDataInfo.getString("is_offering_car");
		if("1".equals(is_offering_car)){
			view.findViewById(R.id.layout_offering_car_4s).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_offering_car_4s).setVisibility(View.GONE);
		}
		String offering_car_type = commonDataInfo.getString("offering_car_type");
		TextView txt_offering_car_4s = (TextView) view.findViewById(R.id.txt_offering_car_4s);
		if(!TextUtils.isEmpty(offering_car_type)){
			txt_offering_car_4s.setText("代步车("+offering_car_type+")");
		} else {
			txt_offering_car_4s.setText("代步车");
		}
		String is_agent_compensation = commonDataInfo.getString("is_agent_compensation");
		if("1".equals(is_agent_compensation)){
			view.findViewById(R.id.layout_agent_compensation_4s).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.layout_agent_compensation_4s).setVisibility(View.GONE);
		}
		String msg_left = commonDataInfo.getString("msg_left");
		TextView txt_message_4s = (TextView) view.findViewById(R.id.txt_message_4s);
		txt_message_4s.setText(msg_left);
		String date_recorded = commonDataInfo.getString("date_recorded");
		TextView txt_date_4s = (TextView) view.findViewById(R.id.txt_date_4s);
		txt_date_4s.setText(date_recorded);
		// Distance in metres becomes whole km from 1000 upward and whole m below, truncated: 2500
		// gives "2km" and 850.7 gives "850m". A missing or non-numeric value throws in parsing,
		// and the raw text is shown as is.
		String dis = commonDataInfo.getString("dis");
		try {
			float distance = Float.valueOf(dis);
			if(distance>=1000){
				int temp = (int)(distance/1000);
				dis = temp+"km";
			} else {
				int temp = (int)(distance);
				dis = temp+"m";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView txt_distance_4s = (TextView) view.findViewById(R.id.txt_distance_4s);
		txt_distance_4s.setText(dis);
		String img = commonDataInfo.getString("img");
		if(!TextUtils.isEmpty(img)){
			ImageView icon_4s = (ImageView) view.findViewById(R.id.icon_4s);
			
			ImageLoaderManager.getInstance().displayImage(img, icon_4s);
			
		}
		// Stars from index star onward get the empty image, so 3 leaves stars 4 and 5 empty.
		// Values of 5 or more leave all stars full.
		String star = commonDataInfo.getString("star");
		try {
			// A missing or non-numeric star value throws before any star is set, so the row keeps
			// the star images it last had.
			int num = Integer.valueOf(star);
			int[] ids = {R.id.star_view1_4s,R.id.star_view2_4s,R.id.star_view3_4s,R.id.star_view4_4s,R.id.star_view5_4s};
			for(int i=0;i<ids.length;i++){
				ImageView iv = (ImageView) view.findViewById(ids[i]);
				iv.setImageResource(i>=num ? R.drawable.null_star : R.drawable.full_star);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The success badge is hidden on every row.
		view.findViewById(R.id.img_bidding_sucess_4s).setVisibility(View.GONE);
	}

}
