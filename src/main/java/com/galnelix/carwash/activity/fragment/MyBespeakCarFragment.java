/*
 * Shows the user's wash bookings in a pull-to-refresh XListView, fetched page by page from
 * BESPEAK_LIST, plus a savings figure fetched separately from ECONMIZW. Every network reply comes
 * back through onConectOver, which branches on the request type constant. The page counter and the
 * isLoading and pendingRefresh flags keep only one list request in flight, and a refresh asked for
 * mid-load is replayed once that load ends. The inner Adapter renders rows by status, and the
 * shared index field decides which single row shows its pay and cancel buttons.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.BeapsekPayActivity;
import com.galnelix.carwash.activity.BespeakActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class MyBespeakCarFragment extends Fragment implements XListView.IXListViewListener,
		NetDataDecode.OnNetRequestListener, View.OnClickListener {
	private Adapter adapter;
	private EmptyInfoManager infoManager;
	private XListView x_list;
	private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private Activity mActivity;
	/**
	 * Starts true so the first onResume loads page one. It becomes false after any list reply and
	 * true again when the rebook button leaves for BespeakActivity.
	 */
	private boolean isNeedRefresh = true;
	private View economize_view;
	private TextView economize_text;

	public MyBespeakCarFragment() {
	}

	public MyBespeakCarFragment(Activity mActivity) {
		this.mActivity = mActivity;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces whatever the constructor stored. Row inflation, the waiting dialog, colours and
		// intents all read mActivity.
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_beapsek_car_view, container, false);
		initView(view);
		// Sent once per view creation. The reply only ever reveals economize_view, never hides it.
		loadEconomizeData();
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isNeedRefresh) {
			initData();
		}

		// The static flag is cleared before reloading, so each time it is raised causes exactly
		// one reload of the list and the savings figure.
		if (UpdateState.my_pre_oder) {
			UpdateState.my_pre_oder = false;
			refreshData();
			loadEconomizeData();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.refresh_image:

			refreshData();
			break;

		default:
			break;
		}
	}

	private void loadEconomizeData() {
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.ECONMIZW), null,
				ZwyDefine.ECONMIZW, this);
	}

	/**
	 * The adapter is created here, before any request can reply, because onConectOver calls it
	 * unconditionally. Pull-to-load stays disabled until a full page arrives.
	 */
	public void initView(View view) {
		infoManager = new EmptyInfoManager(view, this);
		infoManager.start();
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		economize_view = view.findViewById(R.id.economize_view);
		economize_view.setVisibility(View.GONE);
		economize_text = (TextView) view.findViewById(R.id.economize_text);
	}

	/**
	 * Same reset as refreshData but without restarting infoManager, since initView already started
	 * it.
	 */
	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}

	/**
	 * page counts pages already requested, while the server index sent is page - 1. After a reset
	 * page is 0, getMore makes it 1 and sends "0", and the next load-more sends "1".
	 */
	int page;
	int per_page = 10;
	/**
	 * isLoading spans from sending a list request to handling its reply. pendingRefresh remembers
	 * a pull-to-refresh that arrived during that span.
	 */
	boolean isLoading = false;
	boolean pendingRefresh = false;

	private void getMore() {
		// A busy call is dropped, not queued. Both spinners are stopped so the gesture does not
		// hang, and a toast is shown.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			// Incremented before sending. A failed reply decrements it so the next attempt asks
			// for the same page.
			page++;
			String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_LIST);
			HashMap<String, Object> dataMap =new HashMap<String, Object>();
			dataMap.put("page", page - 1+"");
			dataMap.put("per_page", per_page+"");
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK_LIST, this);
		}
	}

	/**
	 * The reply carries only the decoder and the type, so the row being cancelled is kept here. A
	 * second cancel before the reply replaces it.
	 */
	CommonDataInfo cancelInfo;

	/**
	 * The waiting dialog shown here is dismissed in the CANCEL_BESPEAK branch whether or not the
	 * call succeeded.
	 */
	private void cancelBespeak(CommonDataInfo dataInfo) {
		ProgressDialogManager.showWaiteDialog(mActivity, "正在取消，请稍候~");
		cancelInfo = dataInfo;
		String url = ZwyDefine.getUrl(ZwyDefine.CANCEL_BESPEAK);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		String order_id = dataInfo.getString("order_id");
		dataMap.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CANCEL_BESPEAK, this);
	}

	/* 设置空的提醒 */
	private void refreshEmptyView(NetDataDecode netDataDecode) {
		// With no rows, a successful but empty load and a failed load show different messages and
		// pass a different third flag. Any rows hide the info view.
		if (dataList.size() == 0) {
			if (netDataDecode.isLoadOk()) {
				infoManager.showView(true, "暂时没有预约，赶快去预约吧", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	private void refreshData() {
		infoManager.start();
		dataList.clear();
		page = 0;
		getMore();
	}

	@Override
	public void onRefresh() {
		// During a load the spinner keeps running. The in-flight reply is then discarded and
		// onConectOver issues a fresh page-zero request.
		if (isLoading) {
			pendingRefresh = true;
			return;
		}
		dataList.clear();
		page = 0;
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.BESPEAK_LIST) {
			// isLoading is cleared first so the new getMore is not rejected as busy. The stale
			// reply's rows are never added.
			if (pendingRefresh) {
				pendingRefresh = false;
				isLoading = false;
				dataList.clear();
				page = 0;
				getMore();
				return;
			}
			
			// Runs for success and failure alike, so a later onResume reloads only if something
			// sets isNeedRefresh again.
			isNeedRefresh = false;
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// With per_page 10, a reply of 10 rows enables load-more, while 7 rows marks
					// the last page and disables it.
					if (resultList.size() < per_page) {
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
			refreshEmptyView(decode);
			// The adapter copies the list, so later clears of dataList do not touch the visible
			// rows until the next update.
			adapter.updateListView(dataList);
		} else if (type == ZwyDefine.ECONMIZW) {
			if (decode.isLoadOk()) {
				String economize = decode.getDataInfo().getString("economize");
				if (!TextUtils.isEmpty(economize)) {
					economize_text.setText(economize);
					economize_view.setVisibility(View.VISIBLE);
				}
			}

		} else if (type == ZwyDefine.CANCEL_BESPEAK) {
			// Runs even when cancellation fails: the stored start time is zeroed, the notification
			// service is stopped and the dialog is dismissed.
			ZwyPreferenceManager.setStartTime(0L);
			WashCarNotificationManager.stopNoticationService();
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				UpdateState.carWash_oppinment = true;
				if (cancelInfo != null) {
					// Both lists hold references to the same CommonDataInfo objects, so setting
					// the status here turns the row into "cancelled" without refetching.
					cancelInfo.put("status", "cancelled");
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Position of the expanded row, or -1 for none. Being a single shared field, at most one row
	 * is expanded at a time.
	 */
	int index = -1;

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int postion, View view, ViewGroup arg2) {
			Holder holder;
			// Recycled rows keep their Holder in the view tag, so findViewById runs only once per
			// inflated row.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mActivity, R.layout.my_bespeak_item_view, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.car_number = (TextView) view.findViewById(R.id.car_number);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.pay_state_text = (TextView) view.findViewById(R.id.pay_state_text);
				holder.pay_button = (Button) view.findViewById(R.id.pay_button);
				holder.cancel_button = (Button) view.findViewById(R.id.cancel_button);
				holder.button_view = view.findViewById(R.id.button_view);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			final CommonDataInfo dataInfo = list.get(postion);
			final String store_name = dataInfo.getString("store_name");
			final String plate_number = dataInfo.getString("plate_number");
			final String status = dataInfo.getString("status");
			String date_recorded = dataInfo.getString("date_recorded");
			String from_time = dataInfo.getString("from_time");
			String to_time = dataInfo.getString("to_time");
			if (!TextUtils.isEmpty(from_time)) {
				// Drops the last three characters, so "10:30:00" shows as "10:30".
				from_time = from_time.substring(0, from_time.length() - 3);
			}
			// to_time is parsed with dateFormat2 and re-formatted with dateFormat4. Any exception,
			// including a null value, falls back to showing date_recorded alone.
			try {
				Date dateStar = DateFormatManager.dateFormat2.parse(to_time);
				String end_time = DateFormatManager.dateFormat4.format(dateStar);
				holder.time.setText(from_time + "~" + end_time);
			} catch (Exception e) {
				holder.time.setText(date_recorded);
			}
			holder.title.setText(store_name);
			holder.car_number.setText(plate_number);
			// Defaults are reset on every bind because views are recycled: deep grey text, the
			// rebook label and a hidden cancel button. Only the "init" status overrides them.
			holder.title.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			holder.car_number.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			holder.time.setTextColor(mActivity.getResources().getColor(R.color.color_deep_grey));
			holder.pay_button.setText("再次预约");
			holder.cancel_button.setVisibility(View.GONE);

			// An "init" booking awaits payment: black text, a pay label and a visible cancel
			// button.
			if ("init".equals(status)) {
				holder.title.setTextColor(mActivity.getResources().getColor(R.color.color_black));
				holder.car_number.setTextColor(mActivity.getResources().getColor(R.color.color_black));
				holder.time.setTextColor(mActivity.getResources().getColor(R.color.color_black));
				holder.pay_state_text.setText("等待支付");
				holder.pay_button.setText("支付");
				holder.cancel_button.setVisibility(View.VISIBLE);
				holder.cancel_button.setText("取消");
			} else if ("finished".equals(status)) {
				holder.pay_state_text.setText("已完成");
			} else if ("invalid".equals(status)) {
				holder.pay_state_text.setText("已失效");
			} else if ("cancelled".equals(status)) {
				holder.pay_state_text.setText("已取消");
			}
			// An expanded row swaps its status text for the button strip and uses the pressed
			// background.
			if (postion == index) {
				holder.click_view.setBackgroundResource(R.color.list_press_bg);
				holder.button_view.setVisibility(View.VISIBLE);
				holder.pay_state_text.setVisibility(View.GONE);
			} else {
				holder.click_view.setBackgroundResource(R.drawable.listitem_view_bg);
				holder.button_view.setVisibility(View.GONE);
				holder.pay_state_text.setVisibility(View.VISIBLE);
			}

			// The pay listener reads the row position back from this tag. Status, however, is the
			// value captured at bind time.
			holder.pay_button.setTag(postion);
			holder.pay_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo dataInfo = list.get(p);
					String order_id = dataInfo.getString("order_id");
					String store_id = dataInfo.getString("store_id");
					index = -1;
					if ("init".equals(status)) {
						Intent intent = new Intent();
						// Besides the intent extras, the whole row is handed over through the
						// static BeapsekPayActivity.dataInfo field.
						BeapsekPayActivity.dataInfo = dataInfo;
						intent.setClass(mActivity, BeapsekPayActivity.class);
						intent.putExtra("order_id", order_id);
						intent.putExtra("store_id", store_id);
						startActivity(intent);
					} else {
						// Makes the next onResume reload from page one after rebooking.
						isNeedRefresh = true;
						Intent intent = new Intent();
						intent.setClass(mActivity, BespeakActivity.class);
						intent.putExtra("store_id", store_id);
						intent.putExtra("store_name", store_name);
						startActivity(intent);
					}
					notifyDataSetChanged();

				}
			});
			holder.cancel_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					index = -1;
					// Only unpaid bookings can be cancelled. Either way the row collapses.
					if ("init".equals(status)) {
						cancelBespeak(dataInfo);
					}
					notifyDataSetChanged();

				}
			});

			holder.click_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Tapping the expanded row collapses it. Tapping another row moves the
					// expansion there.
					if (index == postion) {
						index = -1;
					} else {
						index = postion;
					}
					notifyDataSetChanged();
				}
			});

			return view;
		}

		class Holder {
			public TextView title;
			public TextView car_number;
			public TextView time;
			public TextView pay_state_text;
			public Button pay_button;
			public Button cancel_button;
			public View button_view;
			public View click_view;
		}

	}
}
