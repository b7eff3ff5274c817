/*
 * Shows a paged list of boutique orders requested with order_status "received", and lets the user
 * enter an edit mode to tick rows and delete them in one batch. initData, refreshData and
 * onRefresh reset page to 1 and clear dataList. getMore then posts the request, and onConectOver
 * appends the results and hands a copy of dataList to the adapter. Selection state is shared by
 * the fragment and the adapter through map (position to selected), mapC (position to checkbox) and
 * listDelete (order ids). The comma-joined ids in str are posted by onClickListener once the
 * confirmation dialog returns "ok", and a successful delete reloads from page 1.
 */
package com.galnelix.carwash.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.CarBoutiqueOrderDetailActivity;
import com.galnelix.carwash.dialog.OneLineDialog;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/*
 * 已完成订单（已收货）
 */
public class CarBoutiqueOrderListHaveDoneFragment extends SuperFragment implements
		XListView.IXListViewListener, OnDialogClickListener {
	/**
	 * Read and reset in onResume: when other code sets this to true before the fragment resumes,
	 * the list reloads from page 1.
	 */
	public static boolean refresh = false;
	View view;
	XListView x_list;
	ServiceAllOrderAdapter adapter;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * getMore increments this before sending and requests page - 1, so after initData sets 1 the
	 * request asks for page 1 and page becomes 2; a failed load decrements it so the next load
	 * asks for the same page again.
	 */
	int page;
	EmptyInfoManager infoManager;
	Button btn_delete_all, btn_set, btn_gone;
	View delete_view, delete_view_layout, set_view_layout, content_view;
	ImageView img_select_all;
	TextView tv_select_all;
	/**
	 * Comma-terminated id list built from listDelete when the delete button is tapped, e.g. ids
	 * "7" and "9" give "7,9,".
	 */
	String str = "";

	/**
	 * True while in edit mode: received rows show checkboxes and row taps toggle selection instead
	 * of opening the detail screen.
	 */
	boolean flag = false;
	int count = 0;
	/**
	 * Select-all switches: img_select_all_view true means the next tap selects all,
	 * img_select_all_view_false true means it clears all. isSelectAllDelete_flag and
	 * img_select_all_view_false_two each trigger a one-shot tick or untick pass in the next
	 * edit-mode getView, together with the adapter's own copies.
	 */
	boolean img_select_all_view = true, img_select_all_view_false = false,
			img_select_all_view_false_two = false, isSelectAllDelete_flag = false;
	/**
	 * Page size sent to the server; a returned page shorter than this turns load-more off.
	 */
	int per_page = 10;
	/**
	 * Keyed by list position; getView unboxes map.get(position) directly, so each bound position
	 * needs an entry, which updateListView supplies.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	Map<Integer, View> mapView = new HashMap<Integer, View>();
	/**
	 * Ids of orders marked for deletion; every add is guarded by a contains check, so ids stay
	 * unique.
	 */
	List<String> listDelete = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.car_boutique_order_list_have_done_view, container, false);
		ZwyContextKeeper.addFragment(this);
		// Wires the views and sends the first page request before the view is returned.
		initView();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset before reloading so that a later resume does not reload again.
		if (refresh) {
			refresh = false;
			initData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Toggles between selecting every row and clearing every row.
		case R.id.delete_view:// 全选
			isSelectAll();
			break;
		case R.id.btn_delete_all:
			// With no selection only a toast is shown; otherwise str is rebuilt and the confirm
			// dialog opened, e.g. ["7","9"] gives "7,9,".
			if (listDelete.size() > 0) {
				str = "";
				for (int i = 0; i < listDelete.size(); i++) {
					str += listDelete.get(i) + ",";
				}
				ZwyLog.i("test", "btn_delete_all=" + listDelete.toString());
				deleteAddress();
			} else {
				ZwyCommon.showToast("请先选择要删除的项目");
			}
			break;
		// Leaves edit mode: selected ids are dropped and the redraw hides the checkboxes, but map
		// keeps its values.
		case R.id.btn_gone:
			flag = false;
			adapter.notifyDataSetChanged();
			listDelete.clear();
			set_view_layout.setVisibility(View.VISIBLE);
			delete_view_layout.setVisibility(View.GONE);
			break;
		// Enters edit mode with an empty id list and swaps the toolbars.
		case R.id.btn_set:
			flag = true;
			adapter.notifyDataSetChanged();
			listDelete.clear();
			set_view_layout.setVisibility(View.GONE);
			delete_view_layout.setVisibility(View.VISIBLE);
			break;

		case R.id.refresh_image:
			// Reloads from page 1, the same as pull-down refresh.
			refreshData();
			break;
		}
	}

	// 全选
	private void isSelectAll() {
		// map is set to true first, but updateListView resets every entry to false; the ticks come
		// back in getView through isSelectAllDelete_flag, which is set here before the redraw
		// runs.
		if (img_select_all_view) {
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square_selected_all);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, true);
			}
			img_select_all_view = false;
			img_select_all_view_false = true;
			listDelete.clear();
			adapter.updateListView(dataList, true, false);
			isSelectAllDelete_flag = true;
			img_select_all_view_false_two = false;
			adapter.notifyDataSetChanged();

		} else if (img_select_all_view_false) {
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, false);
			}
			listDelete.clear();
			img_select_all_view = true;
			img_select_all_view_false = false;
			adapter.updateListView(dataList, false, true);
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = true;
			adapter.notifyDataSetChanged();
		}
	}
	private void deleteAddress() {
		// This fragment is registered as the dialog listener, so the user's answer arrives in
		// onClickListener.
		OneLineDialog dialog = new OneLineDialog(getActivity());
		dialog.showOneLine("确定要删除精品订单吗?");
		dialog.setOnDialogClickListener(this);
	}
	private void initView() {
		// Built on the root view with this fragment as its listener; start, end and showView drive
		// the loading and empty states.
		infoManager = new EmptyInfoManager(view, this);

		img_select_all = (ImageView) view.findViewById(R.id.img_select_all);
		tv_select_all = (TextView) view.findViewById(R.id.tv_select_all);
		btn_delete_all = (Button) view.findViewById(R.id.btn_delete_all);
		btn_set = (Button) view.findViewById(R.id.btn_set);
		btn_gone = (Button) view.findViewById(R.id.btn_gone);
		delete_view = view.findViewById(R.id.delete_view);
		delete_view_layout = view.findViewById(R.id.delete_view_layout);
		content_view = view.findViewById(R.id.content_view);
		set_view_layout = view.findViewById(R.id.set_view_layout);

		delete_view.setOnClickListener(this);
		btn_gone.setOnClickListener(this);
		btn_set.setOnClickListener(this);
		btn_delete_all.setOnClickListener(this);

		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a full first page arrives.
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);

		initData();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Page load result: both pull spinners stop whatever the outcome.
		if (type == ZwyDefine.TRADCENTER_GET_BRANDLIST) {
			infoManager.end();
			x_list.stopLoadMore();
			x_list.stopRefresh();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// A full page may have more after it: with per_page 10, 10 results enable
					// load-more and 7 disable it.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Undo the increment made by getMore so the next load asks for the failed page
				// again.
				page--;
			}
			refreshEmptyView(decode);
			// The adapter gets a fresh copy, and the flags are put in clearing mode so the next
			// edit-mode draw unticks all rows.
			adapter.updateListView(dataList, false, true);
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = true;
		} else if (type == ZwyDefine.TRADCENTER_CANCEL_DISPLAY) {
			// 删除精品订单
			ProgressDialogManager.cancelWaiteDialog();
			// A failed transport only closes the wait dialog; on success the selection and list
			// are cleared before status is checked.
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();

				String status = dataInfo.getString("status");
				String msg = dataInfo.getString("msg");

				listDelete.clear();

				dataList.clear();
				adapter.updateListView(dataList, false, true);
				isSelectAllDelete_flag = false;
				img_select_all_view_false_two = true;
				// Status "1" unticks the registered checkboxes and reloads from page 1; any other
				// status shows the server msg, or a generic message when msg is empty.
				if (!TextUtils.isEmpty(status) && status.equals("1")) {

					if (mapC != null) {
						Iterator<Integer> iter = mapC.keySet().iterator();
						while (iter.hasNext()) {
							Integer key = iter.next();
							CheckBox value = mapC.get(key);
							value.setChecked(false);
						}
					}
					initData();
				} else {
					if (!TextUtils.isEmpty(msg)) {
						ZwyCommon.showToast(msg);
					} else {
						ZwyCommon.showToast("出现错误请重试");
					}
				}
			}
		}
	}

	private void initData() {
		// The loading state starts before the list is cleared and the first page is requested.
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}

	private void getMore() {
		// Increment first, then request page - 1: with page 2 after the first load, onLoadMore
		// raises it to 3 and asks for page 2.
		page++;
		int type = ZwyDefine.TRADCENTER_GET_BRANDLIST;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		int p = page - 1;
		dataMap.put("page", p + "");
		dataMap.put("per_page", per_page + "");
		// Only orders with status "received" are requested.
		dataMap.put("order_status", "received");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	// 刷新按钮
	private void refreshData() {
		// Same reset as initData, used by the retry action.
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh: restarts from page 1, and onConectOver replaces the list.
		infoManager.start();
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore() {
		// Appends the next page without clearing; onConectOver adds the results to dataList.
		getMore();
	}

	/**
	 * Draws from its own copy of the orders but reads and writes the fragment's selection fields
	 * and dataList directly.
	 */
	class ServiceAllOrderAdapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		boolean isSelectAllDelete, img_select_all_view_false;

		public void updateListView(List<CommonDataInfo> list,
				boolean isSelectAllDelete, boolean img_select_all_view_false) {
			// Replaces the copy, stores the select-all mode and resets map to false for every
			// index of the new list, so earlier selections are dropped.
			this.list.clear();
			this.isSelectAllDelete = isSelectAllDelete;
			this.img_select_all_view_false = img_select_all_view_false;

			if (list != null) {
				this.list.addAll(list);
				for (int i = 0; i < list.size(); i++) {
					map.put(i, false);
				}
			}
			adapter.notifyDataSetChanged();

		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Row views are recycled through convertView, with their child views cached in a
			// ViewHolder tag.
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.service_all_oder_item, null);

				mHolder.tv_wash_car_date = (TextView) convertView
						.findViewById(R.id.tv_wash_car_date);
				mHolder.tv_wash_car_state = (TextView) convertView
						.findViewById(R.id.tv_wash_car_state);
				mHolder.tv_wash_car_store_name = (TextView) convertView
						.findViewById(R.id.tv_wash_car_store_name);
				mHolder.tv_wash_car_service_name = (TextView) convertView
						.findViewById(R.id.tv_wash_car_service_name);
				mHolder.tv_wash_car_sum_money = (TextView) convertView
						.findViewById(R.id.tv_wash_car_sum_money);

				mHolder.img_wash_car_img = (ImageView) convertView
						.findViewById(R.id.img_wash_car_img);

				mHolder.btn_wash_car_evaluate = (Button) convertView
						.findViewById(R.id.btn_wash_car_evaluate);
				mHolder.btn_use_now = (Button) convertView
						.findViewById(R.id.btn_use_now);

				mHolder.wash_oder_click_view = convertView
						.findViewById(R.id.wash_oder_click_view);
				mHolder.checkbox_layout = convertView
						.findViewById(R.id.checkbox_layout);
				mHolder.click_view = convertView.findViewById(R.id.click_view);

				mHolder.line = convertView.findViewById(R.id.line);
				mHolder.checkbox_select = (CheckBox) convertView
						.findViewById(R.id.checkbox_select);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo dataInfo = list.get(position);

			dataInfo.getString("id");
			dataInfo.getString("source_id");
			dataInfo.getString("amount");
			dataInfo.getString("money");
			String state = dataInfo.getString("state");
			String date_recorded = dataInfo.getString("date_recorded");
			dataInfo.getString("source_type");
			dataInfo.getString("order_code");
			dataInfo.getString("is_commented");
			dataInfo.getString("refund_state");
			dataInfo.getString("address_id");
			dataInfo.getString("city_code");

			String market_price = dataInfo.getString("market_price");
			String img = dataInfo.getString("img");
			String name = dataInfo.getString("name");
			String store_name = dataInfo.getString("store_name");

			// For every received order in dataList, maps its position to the checkbox of the row
			// being bound, so after each call every entry points at that row's checkbox; in
			// select-all mode it also marks those positions selected.
			for (int i = 0; i < dataList.size(); i++) {
				String states = dataList.get(i).getString("state");
				if (!TextUtils.isEmpty(states) && states.equals("received")) {
					mapC.put(i, mHolder.checkbox_select);
					if (isSelectAllDelete && isSelectAllDelete_flag) {
						map.put(i, true);
					}
				}
			}
			// Edit-mode branch for received orders; the checkbox itself is disabled, so taps reach
			// click_view instead.
			if (!TextUtils.isEmpty(state) && state.equals("received") && flag) {
				mHolder.click_view.setEnabled(true);
				mHolder.checkbox_select.setVisibility(View.VISIBLE);
				mHolder.checkbox_select.setEnabled(false);
				mHolder.click_view.setPressed(false);
				mHolder.wash_oder_click_view.setFocusable(false);
				mHolder.btn_wash_car_evaluate.setFocusable(false);
				mHolder.btn_use_now.setFocusable(false);
				mHolder.checkbox_layout.setFocusable(false);

				mHolder.wash_oder_click_view.setEnabled(true);

				// A selected position adds its id to listDelete and ticks its checkbox; an
				// unselected one is unticked.
				if (map.get(position)) {
					if (!listDelete.contains(dataInfo.getString("id"))) {
						listDelete.add(dataInfo.getString("id"));
					}
					map.put(position, true);
					if (mapC.get(position) != null) {
						mapC.get(position).setChecked(true);
						mapC.get(position).setSelected(true);
					}
				} else {
					map.put(position, false);
					if (mapC.get(position) != null) {
						mapC.get(position).setChecked(false);
						mapC.get(position).setSelected(false);
					}
				}
				// One-shot select-all pass: the flag is cleared first so it runs once, keys at or
				// beyond the list size are skipped, and every other registered checkbox is ticked
				// and its id added.
				if (isSelectAllDelete && isSelectAllDelete_flag) {
					isSelectAllDelete_flag = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while (iter.hasNext()) {
						Integer key = iter.next();
						if (key >= list.size()) {
							continue;
						}
						CheckBox value = mapC.get(key);
						value.setChecked(true);
						value.setSelected(true);
						String ids = list.get(key).getString("id");
						if (!listDelete.contains(ids)) {
							listDelete.add(ids);
						}
					}
					adapter.notifyDataSetChanged();
				}

				// One-shot clear pass: unticks every registered checkbox, sets its map entry false
				// and empties listDelete.
				if (img_select_all_view_false_two && img_select_all_view_false) {
					img_select_all_view_false_two = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while (iter.hasNext()) {
						Integer key = iter.next();
						CheckBox value = mapC.get(key);
						value.setChecked(false);
						value.setSelected(false);
						map.put(key, false);
					}
					listDelete.clear();
					adapter.notifyDataSetChanged();
				}
				adapter.notifyDataSetChanged();

			} else {
				// Non-edit mode or non-received order: the checkbox is hidden and click_view
				// disabled.
				mHolder.checkbox_select.setVisibility(View.GONE);
				mHolder.click_view.setFocusable(false);
				mHolder.click_view.setEnabled(false);

				mHolder.wash_oder_click_view.setEnabled(true);
				mHolder.btn_wash_car_evaluate.setEnabled(true);
				mHolder.btn_use_now.setEnabled(true);
				mHolder.checkbox_layout.setEnabled(true);

				adapter.notifyDataSetChanged();
			}

			mHolder.tv_wash_car_date.setText(date_recorded);
			mHolder.tv_wash_car_store_name.setText(store_name);
			mHolder.tv_wash_car_sum_money.setText(market_price + "元");
			mHolder.tv_wash_car_service_name.setText(name);
			// Label by state: init shows pay now, finished awaits shipping, sended awaits receipt,
			// received is complete; other states keep the recycled row's label and buttons.
			if (!TextUtils.isEmpty(state) && "init".equals(state)) {
				mHolder.tv_wash_car_state.setText("待支付");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setText("立即支付");
			} else if (!TextUtils.isEmpty(state) && state.equals("finished")) {
				mHolder.tv_wash_car_state.setText("待发货");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);

			} else if (!TextUtils.isEmpty(state) && state.equals("sended")) {
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("待收货");
				mHolder.tv_wash_car_state.setText("待收货");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);

			} else if (!TextUtils.isEmpty(state) && state.equals("received")) {
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}

			// Loads the order image, with a placeholder drawable until it arrives.
			ImageLoaderManager.getInstance().displayImage(img,
					mHolder.img_wash_car_img, R.drawable.preferenc_list);

			// The listener fields read the tag while the listener is created, so p and dataInfo
			// hold this binding's position.
			mHolder.wash_oder_click_view.setTag(position);
			mHolder.wash_oder_click_view
					.setOnClickListener(new View.OnClickListener() {
						int p = Integer
								.parseInt(mHolder.wash_oder_click_view.getTag()
										.toString());
						CommonDataInfo dataInfo = list.get(p);

						// In edit mode a position found in mapC toggles selection; one not in
						// mapC, or any tap outside edit mode, opens the detail screen.
						public void onClick(View v) {// 编辑
							if (flag) {
								if (map.get(p)) {
									map.put(p, false);
									if (mapC.get(p) != null) {
										listDelete.remove(dataList.get(p)
												.getString("id"));
										mapC.get(p).setChecked(false);
										mapC.get(p).setSelected(false);
										adapter.notifyDataSetChanged();
									} else {
										jumpTo(dataInfo,
												CarBoutiqueOrderDetailActivity.class);
									}
								} else {
									map.put(p, true);
									if (mapC.get(p) != null) {
										if (!listDelete.contains(dataList.get(p)
												.getString("id"))) {
											listDelete.add(dataList.get(p)
													.getString("id"));
										}
										mapC.get(p).setChecked(true);
										mapC.get(p).setSelected(true);
										adapter.notifyDataSetChanged();
									} else {
										jumpTo(dataInfo,
												CarBoutiqueOrderDetailActivity.class);
									}
								}

							} else {
								jumpTo(dataInfo,
										CarBoutiqueOrderDetailActivity.class);

							}

						}
					});
			mHolder.btn_wash_car_evaluate.setTag(position);
			// Both row buttons open the same detail screen with this row's order.
			mHolder.btn_wash_car_evaluate
					.setOnClickListener(new View.OnClickListener() {
						int p = Integer
								.parseInt(mHolder.btn_wash_car_evaluate.getTag()
										.toString());
						CommonDataInfo dataInfo = list.get(p);

						public void onClick(View v) {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);

						}
					});
			mHolder.btn_use_now.setTag(position);
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() {
				int p = Integer
						.parseInt(mHolder.btn_use_now.getTag().toString());
				CommonDataInfo dataInfo = list.get(p);

				public void onClick(View v) {// 立即支付
					jumpTo(dataInfo, CarBoutiqueOrderDetailActivity.class);
				}
			});
			mHolder.click_view.setTag(position);
			// Unlike the other listeners, this one reads the position from the tag at click time.
			mHolder.click_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {// 选中/取消选中
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo dataInfo = list.get(p);

					if (map.get(p)) {
						map.put(p, false);
						if (mapC.get(p) != null) {
							listDelete.remove(dataList.get(p).getString("id"));
							mapC.get(p).setChecked(false);
							mapC.get(p).setSelected(false);
							adapter.notifyDataSetChanged();
						} else {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);
						}
					} else {
						map.put(p, true);
						if (mapC.get(p) != null) {
							if (!listDelete.contains(dataList.get(p)
									.getString("id"))) {
								listDelete.add(dataList.get(p).getString("id"));
							}
							mapC.get(p).setChecked(true);
							mapC.get(p).setSelected(true);
							adapter.notifyDataSetChanged();
						} else {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);
						}
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_wash_car_date, tv_wash_car_state, tv_wash_car_sum_money,
					tv_wash_car_store_name, tv_wash_car_service_name;
			ImageView img_wash_car_img;
			CheckBox checkbox_select;
			Button btn_wash_car_evaluate, btn_use_now;
			View wash_oder_click_view, checkbox_layout, click_view, line;
		}
	}
	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		// putExtra has no plain Object overload, so CommonDataInfo must be Serializable or
		// Parcelable for this to compile.
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}
	private void refreshEmptyView(NetDataDecode decode) {
		// An empty list with a good load shows the no-orders prompt; an empty list after a failed
		// load shows the connection error with its retry option.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
					infoManager.showView(true, "您还没有订单，赶紧去购买吧", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}
	@Override
	public void onClickListener(String info) {
		// On "ok", shows a wait dialog and posts the ids without the trailing comma ("7,9,"
		// becomes "7,9"); the delete branch of onConectOver closes the dialog.
		if ("ok".equals(info)) {
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在删除订单，请稍后~");

			int type = ZwyDefine.TRADCENTER_CANCEL_DISPLAY;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("ids", str.substring(0, str.length() - 1));
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}
}
