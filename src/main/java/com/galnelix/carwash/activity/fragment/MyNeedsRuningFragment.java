/*
 * Shows the user's posted needs as a paged, pull-to-refresh list whose rows can slide open to
 * reveal a cancel button. refreshData, onRefresh and onLoadMore all lead into getMore, which posts
 * a page request. onConectOver receives the reply, appends it to dataList, decides whether more
 * pages may load and copies dataList into the adapter. The isLoading flag keeps at most one list
 * request in flight, and page counts the pages requested. Cancelling a row opens a revocation
 * screen; on an OK result the remembered row is removed from the adapter.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.NeedsDetailActivity;
import com.galnelix.carwash.activity.RevocationActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.CarUtil;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.OnTouchView;
import com.galnelix.view.SlideView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 我的需求
 */
public class MyNeedsRuningFragment extends Fragment implements XListView.IXListViewListener,
		NetDataDecode.OnNetRequestListener, View.OnClickListener, SlideView.OnSlideListener,OnTouchView.onTouchListener{
	private Adapter adapter;
	private XListView x_list;
	private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private Activity mActivity;
	/**
	 * The row whose slide menu was last opened; onSlide shrinks it when a different row slides.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	/**
	 * Starts true so the first onResume loads; every list reply sets it back to true, so each
	 * later resume reloads from page one.
	 */
	private boolean isNeedRefresh=true;
	/**
	 * Row that receives touch events forwarded from the overlay in onTouch; nothing is forwarded
	 * while it is null.
	 */
	private SlideView mFouceSlideView;
	private EmptyInfoManager infoManager;
	
	
	/**
	 * Request code for the revocation screen, matched in onActivityResult.
	 */
	private static final int DELETE = 0x8080;
	
	/**
	 * 选中项
	 */
	private int mSelectPosition=-1;
	
	public MyNeedsRuningFragment() {
	}
	
	/**
	 * mActivity set here is replaced by onAttach once the fragment is attached.
	 */
	public MyNeedsRuningFragment(Activity activity) {
		mActivity=activity;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity=activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.my_needs_runing_view, container, false);
		initView( view);
		ZwyContextKeeper.addFragment(this);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before loading, so onResume running again before the reply arrives
		// does not start a second reload.
		if(isNeedRefresh){
			isNeedRefresh=false;
			refreshData();
		}
		// Rows are rebound on every resume, even without a reload, so state such as
		// mSelectPosition is redrawn.
		if(adapter!=null){
			adapter.notifyDataSetChanged();			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image://刷新
			refreshData();
			break;
		}
	}
	
	/**
	 * 初始化布局
	 */
	public void initView(View view) {
		
		// Built before the list so the loading state shows at once; onConectOver calls end() after
		// each reply.
		infoManager=new EmptyInfoManager(view, this);
		infoManager.start();
		
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more starts off and is enabled only after a reply returns a full page.
		x_list.setPullLoadEnable(false);
		adapter=new Adapter();
		x_list.setAdapter(adapter);
		
		OnTouchView onTouchView=(OnTouchView) view.findViewById(R.id.touch_view);
		onTouchView.setTouchListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}
	
	/**
	 * Number of pages requested so far; the server is sent page-1, so the request index starts at
	 * zero.
	 */
	int page;
	int per_page=10;
	/**
	 * True from sending a list request until onConectOver handles its reply.
	 */
	boolean isLoading=false;
	/**
	 * 上拉加载更多以及初始化数据
	 */
	private void getMore(){
		// A second request while one is pending is refused: both pull indicators are stopped so
		// the list is not left spinning, and a "loading" toast is shown.
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		
		isLoading=true;
		// page is bumped before sending and sent as page-1, so from a reset page of 0 the first
		// request sends "0" and the next sends "1"; is_end goes as the integer 0, not a string.
		page++;
		int urlType=ZwyDefine.MY_NEEDS_LIST;//需求信息列表
		String url=ZwyDefine.getUrl(urlType);
		HashMap<String, Object> dataMap=new HashMap<String, Object>();
		dataMap.put("page", page-1+"");
		dataMap.put("per_page", per_page+"");
		dataMap.put("is_end", 0);
		NetDataDecode.loadDataPost(url, dataMap, urlType, this);
	};

	
	@Override
	public void onTouch(MotionEvent ev) {
		if (mFouceSlideView != null) {
			mFouceSlideView.onRequireTouchEvent(ev);
		}
	}
	
	/**
	 * The empty-state view is used only when nothing is loaded: a successful empty reply shows the
	 * no-needs text, a failed one shows the connection-error text with the last flag true, and a
	 * non-empty list hides it.
	 */
	private void refreshEmptyView(NetDataDecode decode){
		if(dataList.size()==0){
			if(decode.isLoadOk()){//成功了，空处理
				infoManager.showView(true, "您暂时没有需求！", false);
			}else{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}else{
			infoManager.showView(false,null, false);
		}
	};
	
	/**
	 * 刷新
	 */
	private void refreshData() {
		infoManager.start();
		
		dataList.clear();
		page = 0;
		getMore();
	}

	@Override
	public void onRefresh() {//下拉刷新
		// While a request is pending the list is left intact; getMore then rejects the pull and
		// stops the indicators.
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
	public void onConectOver(NetDataDecode netDataDecode, int urlType) {
		switch (urlType) {
		case ZwyDefine.MY_NEEDS_LIST://需求信息列表
			// Marking for reload here makes the next onResume fetch again, for example after
			// returning from the detail or revocation screen.
			isNeedRefresh=true;//刷新数据
			isLoading=false;
			
			x_list.stopLoadMore();
			x_list.stopRefresh();
			
			infoManager.end();
			
			if(netDataDecode.isLoadOk()){
				List<CommonDataInfo> resultList= netDataDecode.getList();
				// Load-more is enabled only when a full page came back: with per_page 10, a reply
				// of 10 rows enables it, and 4 rows or none disables it.
				if(resultList==null||resultList.size()<=0){
					x_list.setPullLoadEnable(false);
				}else{
					dataList.addAll(resultList);
					
					if(resultList.size()<per_page){
						x_list.setPullLoadEnable(false);//不能上拉加载
					}else{
						x_list.setPullLoadEnable(true);//能上拉加载
					}
				}
			}else{
				// On failure page steps back, so the next pull or load-more asks for the same page
				// again; dataList is untouched and earlier rows stay shown.
				page--;//加载失败后 回退一页
			}
	
			refreshEmptyView(netDataDecode);
			// The adapter keeps its own copy, so dataList changes reach the screen only through
			// this call.
			adapter.updateListView(dataList);
			
			break;
		}
	}
	
	@Override
	public void onSlide(View view, int status) {
		// Keeps at most one row open by shrinking the previously opened row when another slides;
		// only status 2 records the sliding row as the open one.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	
	private int mPosition;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the DELETE request code removes a row; mPosition is the row whose
		// cancel button was pressed last.
		if (resultCode != Activity.RESULT_OK)
			return;
		switch (requestCode) {
		case DELETE:
			if (mFouceSlideView != null) {
				// The focused slide row is scrolled back closed before the row is removed.
				mFouceSlideView.scrollTo(0, 0);
			}
			adapter.getList().remove(mPosition);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}


	/**
	 * 本地数据适配器
	 */
	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();// 本地数据

		/**
		 * 更新数据
		 * @param list
		 */
		public void updateListView(List<CommonDataInfo> list) {
			// Copies into the adapter's own list; a null argument just clears it.
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			} 
			notifyDataSetChanged();
		}

		public List<CommonDataInfo> getList() {
			return list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int postion, View convertView, ViewGroup parent) {
			// A new SlideView wraps the item layout plus a merge view holding the cancel button,
			// and its child views are cached in a Holder tag; otherwise convertView is reused.
			SlideView slideView = (SlideView) convertView;
			Holder holder;
			if (slideView == null) {
				holder = new Holder();
				slideView = new SlideView(mActivity);
				View view=View.inflate(mActivity, R.layout.my_needs_runing_item_view, null);
				slideView.addView(view);
				slideView.addMergeView(R.layout.my_needs_runing_item_append_view, 100);
				
				holder.title=(TextView) slideView.findViewById(R.id.title);
				holder.time=(TextView) slideView.findViewById(R.id.time);
				holder.pay_state_text=(TextView) slideView.findViewById(R.id.pay_state_text);
				holder.pay_button=(Button) slideView.findViewById(R.id.cancel_button);
				holder.click_view=slideView.findViewById(R.id.click_view);
				holder.button_view=slideView.findViewById(R.id.button_view);

				slideView.setTag(holder);
			}else {
				holder=(Holder) slideView.getTag();
			}
			slideView.setOnSlideListener(MyNeedsRuningFragment.this);

			CommonDataInfo info=list.get(postion);//获取数据信息
			final String car_brand=info.getString("car_brand");//车型
			String car_cate=info.getString("car_cate");//车类别
			String statusBidding=info.getString("status_bidding");//发布状态 0:招标; 1:已选择竞拍结果,等待维修; -1:已撤单; 2:维修中 , 3 等待检验,提车 4等待客户评价 5 已完成
			String statusReviewed=info.getString("status_reviewed");//审核类型
			String date_recorded=info.getString("date_recorded");//发布时间
			final String bidding_id=info.getString("id");//需求id
			
			holder.time.setText("发布时间"+date_recorded);
			
			if(TextUtils.isEmpty(car_cate)){
				holder.title.setText(car_brand);//文字
			}else{
				holder.title.setText(car_brand+"("+CarUtil.getCarCate(car_cate)+")");//文字
			}
			
			//默认
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			// Every bound row is reset to grey text, no sliding and no long-press, because a
			// recycled view keeps the previous row's state; the status checks below turn these
			// back on.
			holder.time.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			holder.pay_button.setText("撤标");
			slideView.setScroll(false);
			holder.pay_state_text.setTextColor(getResources().getColor(R.color.color_orange));
			holder.click_view.setOnLongClickListener(null);
			
			// Long press toggles selection: pressing the selected row sets mSelectPosition to -1,
			// pressing another selects it; the rebind then shows the button area only on the
			// selected row.
			View.OnLongClickListener longClickListener=new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(mSelectPosition==postion){//点击的同一个
						mSelectPosition=-1;
					}else{
						mSelectPosition=postion;
					}
					adapter.notifyDataSetChanged();
					return true;
				}
			};
			
			if(mSelectPosition==postion){
				holder.button_view.setVisibility(View.VISIBLE);
				holder.click_view.setBackgroundResource(R.color.list_press_bg);
			}else{
				holder.button_view.setVisibility(View.INVISIBLE);
				holder.click_view.setBackgroundResource(R.drawable.listitem_view_bg);	
			}
			
			// Bidding status -1 is cancelled, 0 is bidding, and 1 to 5 are the later stages named
			// by each label; only 0 enables sliding and long-press, and 5 switches the label to
			// the tips colour.
			if("-1".equals(statusBidding)){//已撤单
				holder.pay_state_text.setText("已撤单");
				
			}else if("0".equals(statusBidding)){//竞标中
				slideView.setScroll(true);
				holder.click_view.setOnLongClickListener(longClickListener);
				holder.pay_state_text.setText("竞标中");
				
			}else if("1".equals(statusBidding)){//等待维修
				holder.pay_state_text.setText("待交车");
				
			}else if("2".equals(statusBidding)){//维修中
				holder.pay_state_text.setText("维修中");
				
			}else if("3".equals(statusBidding)){//等待检验，提车
				holder.pay_state_text.setText("待提车");
				
			}else if("4".equals(statusBidding)){//等待评价
				holder.pay_state_text.setText("待评价");
				
			}else if("5".equals(statusBidding)){//已完成
				holder.pay_state_text.setText("已完成");
				holder.pay_state_text.setTextColor(getResources().getColor(R.color.tips));
			}
			
			// Checked after the bidding status, so a review result overrides the label: -1 shows
			// review failed in red, and 0 shows under review and enables sliding and long-press
			// even when the bidding status did not.
			if("-1".equals(statusReviewed)){//信息未通过
				holder.pay_state_text.setText("审核未通过");
				holder.pay_state_text.setTextColor(getResources().getColor(R.color.color_red));
			}else if("0".equals(statusReviewed)){//审核中
				slideView.setScroll(true);
				holder.click_view.setOnLongClickListener(longClickListener);
				holder.pay_state_text.setText("审核中");
			}
			
			holder.pay_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//需求撤单
					Intent intent=new Intent(mActivity,RevocationActivity.class);
					intent.putExtra("bidding_id", bidding_id);
					// Started through the host activity with request code DELETE; mPosition
					// records this row for onActivityResult.
					getActivity().startActivityForResult(intent, DELETE);
					mPosition=postion;
				}
			});
			
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//需求详情
					Intent intent=new Intent(mActivity,NeedsDetailActivity.class);
					intent.putExtra("bidding_id", bidding_id);
					startActivity(intent);
				}
			});
			
			return slideView;
		}
		
		
		/**
		 * Cached child views of one row, stored as the SlideView's tag.
		 */
		class Holder {
			public TextView title;
			public TextView time;
			public Button pay_button;
			public TextView pay_state_text;
			public View click_view;
			public View button_view;
		}
	}
	
}
