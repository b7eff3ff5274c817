/*
 * Shows the user's finished needs as a paged list that is fetched from the server and rendered as
 * swipeable rows. getMore posts a list request through NetDataDecode, and the reply arrives in
 * onConectOver, which appends the rows to dataList and hands a copy to the inner Adapter. Each
 * row's button either deletes or reposts its entry; those replies also come back through
 * onConectOver, which removes the row at mDeletePosition. Touch events from the overlay view are
 * passed on to mFouceSlideView when it is set, and onSlide keeps at most one row open at a time.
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
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.CarUtil;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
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
public class MyNeedsFinishFragment extends Fragment implements XListView.IXListViewListener, NetDataDecode.OnNetRequestListener, View.OnClickListener, SlideView.OnSlideListener, OnTouchView.onTouchListener {
	/**
	 * Holds the rows gathered across all pages. The adapter keeps its own copy, so a change here
	 * shows only after updateListView is called.
	 */
	private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Every list reply sets this to true. onResume then reloads from the first page and clears it
	 * again.
	 */
	private boolean isNeedRefresh = true;
	private int mSelectPosition = -1; // 长按弹出按钮的位置
	private Adapter adapter;
	/**
	 * The row that onSlide last reported as opened. It is shrunk when a different row slides.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private EmptyInfoManager infoManager;
	/**
	 * The index of the row whose button was pressed last. The delete and repost replies remove
	 * this index from dataList, so it must still point at the same row when the reply arrives.
	 */
	private int mDeletePosition;
	private XListView x_list;
	private SlideView mFouceSlideView;
	private Activity mActivity;

	public MyNeedsFinishFragment() {
	}

	/**
	 * Stores the activity for use before attachment. onAttach overwrites it.
	 */
	public MyNeedsFinishFragment(Activity mMyNeedsActivity) {
		mActivity = mMyNeedsActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_needs_finish_view, container, false);
		initView(view);
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isNeedRefresh) {
			isNeedRefresh = false;
			refreshData();
		}
		// Rebinds the rows so that changes made while paused, such as mSelectPosition, are drawn.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.refresh_image:
			refreshData();
			break;
		}
	}

	public void initView(View view) {
		// start is called here and in refreshData, and end is called on every list reply.
		infoManager = new EmptyInfoManager(view, this);
		infoManager.start();

		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Loading more stays off until onConectOver receives a full page.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);

		OnTouchView touch_view = (OnTouchView) view.findViewById(R.id.touch_view);
		touch_view.setTouchListener(this);
	}

	/**
	 * Counts the page requests sent. getMore increments it before posting and sends page - 1, so
	 * after a reset the first request asks for page 0, then 1, and so on. A failed reply
	 * decrements it back.
	 */
	int page;
	int per_page = 10;
	boolean isLoading = false;

	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}

	private void getMore() {
		// A list request made while another is running is refused. The pull indicators stop, a
		// toast is shown, and page is left unchanged.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			page++;
			String url = ZwyDefine.getUrl(ZwyDefine.MY_NEEDS_LIST);
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("page", "" + (page - 1));
			hashMap.put("per_page", "" + per_page);
			hashMap.put("is_end", 1);
			NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.MY_NEEDS_LIST, this);
		}
	}

	private void refreshEmptyView(NetDataDecode netDataDecode) {
		// The empty state is shown only when no rows have been gathered. A successful empty reply
		// gets one message, and a failure gets another, with the third argument set to true only
		// in the failure case.
		if (dataList.size() == 0) {
			if (netDataDecode.isLoadOk()) {
				infoManager.showView(true, "您暂时没有需求！", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Unlike onRefresh, this clears the rows even when a request is running. In that case getMore
	 * refuses, and the list stays empty until the running request returns and appends its page.
	 */
	private void refreshData() {
		infoManager.start();
		dataList.clear();
		page = 0;
		getMore();
	}

	@Override
	public void onRefresh() {
		// Clears the rows only when idle. A pull during a running request keeps the current rows,
		// and getMore just stops the indicator.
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
	public void onConectOver(NetDataDecode netDataDecode, int requestType) {
		// Dismisses the wait dialog for every request type, including list loads.
		ProgressDialogManager.cancelWaiteDialog();
		if (requestType == ZwyDefine.MY_NEEDS_LIST) {
			isNeedRefresh = true;
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (netDataDecode.isLoadOk()) {
				List<CommonDataInfo> list = netDataDecode.getList();
				if (list != null && list.size() > 0) {
					dataList.addAll(list);
					// A short page ends paging. For example, 7 rows with per_page 10 disables
					// pull-to-load, while exactly 10 rows keeps it on; the next request may then
					// return empty and turn it off.
					if (list.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Undoes the increment in getMore so that the next call asks for the same page
				// again.
				page--;
			}
			refreshEmptyView(netDataDecode);
			adapter.updateListView(dataList);
		} else if (requestType == ZwyDefine.REMOVE_BIDDING) {
			if (netDataDecode.isLoadOk()) {
				// Removes the row by index, then copies the list into the adapter.
				dataList.remove(mDeletePosition);
				adapter.updateListView(dataList);
			} else {
				ZwyCommon.showToast(netDataDecode.getMessage());
			}
		} else if (requestType == ZwyDefine.BIDDING_REPO) {
			if (netDataDecode.isLoadOk()) {
				dataList.remove(mDeletePosition);
				adapter.updateListView(dataList);
			} else {
				ZwyCommon.showToast(netDataDecode.getMessage());
			}
		}
	}

	@Override
	public void onTouch(MotionEvent ev) {
		if (mFouceSlideView != null) {
			mFouceSlideView.onRequireTouchEvent(ev);
		}
	}

	@Override
	public void onSlide(View view, int status) {
		// Keeps only one row open: any other open row is shrunk before the new status is recorded.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		if (status == SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	private final static int SLIDE_STATUS_ON = 2;

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies the given list so the adapter keeps its own snapshot. A null list empties it.
		 */
		public void updateListView(List<CommonDataInfo> newList) {
			list.clear();
			if (newList != null) {
				list.addAll(newList);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.list.size();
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
		public View getView(final int postion, View contentView, ViewGroup viewGroup) {
			// A recycled row is a SlideView built in the branch below, with its Holder stored as
			// the tag.
			SlideView slideView = (SlideView) contentView;
			Holder holder = null;
			if (slideView == null) {
				holder = new Holder();
				slideView = new SlideView(mActivity);
				View contentView2 = View.inflate(mActivity, R.layout.my_needs_finish_item_view, null);
				slideView.addView(contentView2);
				slideView.addMergeView(R.layout.my_needs_finish_item_append_view, 100);
				holder.title = (TextView) slideView.findViewById(R.id.title);
				holder.time = (TextView) slideView.findViewById(R.id.time);
				holder.pay_state_text = (TextView) slideView.findViewById(R.id.pay_state_text);
				holder.pay_button = (Button) slideView.findViewById(R.id.cancel_button);
				holder.click_view = slideView.findViewById(R.id.click_view);
				holder.button_view = slideView.findViewById(R.id.button_view);
				slideView.setTag(holder);
			} else {
				holder = (Holder) slideView.getTag();
			}
			final CommonDataInfo dataInfo = list.get(postion);
			String car_brand = dataInfo.getString("car_brand"); // 车品牌
			String car_cate = dataInfo.getString("car_cate"); // 车类别
			String status_bidding = dataInfo.getString("status_bidding"); // 这条信息的状态
			String status_reviewed = dataInfo.getString("status_reviewed"); // 是否审核
			String date_recorded = dataInfo.getString("date_recorded"); // 发布时间
			String is_invalid = dataInfo.getString("is_invalid");

			holder.time.setText("发布时间" + date_recorded);
			// For example, a brand plus a category gives "brand(category name)", while an empty
			// category shows the brand alone.
			if (TextUtils.isEmpty(car_cate)) {
				holder.title.setText(car_brand);
			} else {
				holder.title.setText(car_brand + "(" + CarUtil.getCarCate(car_cate) + ")");
			}
			// Colors, listeners and visibility are reset on every bind because rows are reused for
			// different entries.
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			holder.time.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			// Clears the long-press listener on each bind. Only finished, invalid or rejected rows
			// add it back below.
			holder.click_view.setOnLongClickListener(null);

			// 长按切换该行按钮的显示
			View.OnLongClickListener l = new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Acts as a toggle: long-pressing the selected row hides its buttons, and
					// long-pressing another row moves the selection there.
					if (mSelectPosition == postion) {
						mSelectPosition = -1;
					} else {
						mSelectPosition = postion;
					}
					notifyDataSetChanged();
					return true;
				}
			};

			if (mSelectPosition == postion) {
				holder.button_view.setVisibility(View.VISIBLE);
				holder.click_view.setBackgroundResource(R.color.list_press_bg);
			} else {
				holder.button_view.setVisibility(View.INVISIBLE);
				holder.click_view.setBackgroundResource(R.drawable.listitem_view_bg);
			}

			holder.pay_state_text.setTextColor(getResources().getColor(R.color.color_orange));
			// Swiping is off by default and is turned on only in the same cases that add the
			// long-press listener.
			slideView.setScroll(false);
			// Set by finished or rejected rows. It decides which handler the button gets
			// at the end.
			boolean isDelete = false;
			// Maps status_bidding to a label. Only "5" (finished) also enables swiping and the
			// delete action. Any other value leaves the previous label on a reused row.
			if ("-1".equals(status_bidding)) {
				holder.pay_state_text.setText("已撤单");
			} else if ("0".equals(status_bidding)) {
				holder.pay_state_text.setText("竞标中");
			} else if ("1".equals(status_bidding)) {
				holder.pay_state_text.setText("待交车");
			} else if ("2".equals(status_bidding)) {
				holder.pay_state_text.setText("维修中");
			} else if ("3".equals(status_bidding)) {
				holder.pay_state_text.setText("待提车");
			} else if ("4".equals(status_bidding)) {
				holder.pay_state_text.setText("待评价");
			} else if ("5".equals(status_bidding)) {
				holder.pay_state_text.setText("已完成");
				holder.pay_state_text.setTextColor(getResources().getColor(R.color.tips));
				slideView.setScroll(true);
				isDelete = true;
				holder.click_view.setOnLongClickListener(l);
				holder.pay_button.setText("删除");
			}
			
			
			// Runs after the status check. So for status "5" with is_invalid "1", the label
			// becomes the repost text while isDelete stays true, and the delete handler is
			// attached below.
			if ("1".equals(is_invalid)) { //重新发布
				holder.pay_button.setText("重新\n发布");
				slideView.setScroll(true);
				holder.click_view.setOnLongClickListener(l);
			}

			// Runs last, so a rejected or pending review overrides both the status text and the
			// color set above.
			if ("-1".equals(status_reviewed)) {
				slideView.setScroll(true);
				holder.click_view.setOnLongClickListener(l);
				isDelete = true;
				holder.pay_button.setText("删除");
				holder.pay_state_text.setText("审核未通过");
				holder.pay_state_text.setTextColor(getResources().getColor(R.color.color_red));
			} else if ("0".equals(status_reviewed)) {
				holder.pay_state_text.setText("审核中");
			}

			// Opens the detail screen with the row's id field as bidding_id.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, NeedsDetailActivity.class);
					intent.putExtra("bidding_id", dataInfo.getString("id"));
					startActivity(intent);
				}
			});

			// The repost handler is attached on every bind and sends the row's id field. When
			// isDelete is true it is replaced below.
			holder.pay_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDeletePosition = postion;
					ProgressDialogManager.showWaiteDialog(mActivity, "正在重新发布，请稍后！");
					String url = ZwyDefine.getUrl(ZwyDefine.BIDDING_REPO);
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("bidding_id", dataInfo.getString("id"));
					NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.BIDDING_REPO, MyNeedsFinishFragment.this);
				}
			});

			// The delete request sends the row's bidding_id field, not its id. Its reply is
			// handled under REMOVE_BIDDING in onConectOver.
			if (isDelete) {
				holder.pay_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDeletePosition = postion;
						ProgressDialogManager.showWaiteDialog(mActivity, "正在删除，请稍后！");
						String url = ZwyDefine.getUrl(ZwyDefine.REMOVE_BIDDING);
						HashMap<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("bidding_id", dataInfo.getString("bidding_id"));
						NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.REMOVE_BIDDING, MyNeedsFinishFragment.this);
					}
				});
			}

			return slideView;
		}

		/**
		 * Caches the row's child views so that a recycled SlideView is not searched again.
		 */
		class Holder {
			public TextView title;
			public TextView time;
			public TextView pay_state_text;
			public Button pay_button;
			public View click_view; // 点击时进入订单详细页
			public View button_view;
		}
	}
}
