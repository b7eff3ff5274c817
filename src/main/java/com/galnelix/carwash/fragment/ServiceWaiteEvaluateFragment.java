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
import com.galnelix.carwash.activity.ServiceOderdetailActivity;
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

/**
 * Tab listing the user's not-yet-commented service orders, with an edit mode for picking orders
 * and deleting them in bulk. Pull to refresh reloads from page 1, and pull-up loading fetches
 * further pages.
 */
public class ServiceWaiteEvaluateFragment extends SuperFragment implements XListView.IXListViewListener,OnDialogClickListener{

	View view;
	XListView x_list;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	ServiceAllOrderAdapter adapter;

	EmptyInfoManager infoManager;
	TextView tv_select_all;
	ImageView img_select_all;
	Button btn_delete_all, btn_gone, btn_set;
	View delete_view, content_view, delete_view_layout;
	/**
	 * Set elsewhere to ask for a reload. onResume clears it before calling initData, so each
	 * request reloads exactly once.
	 */
	public static boolean refresh = false;
	View set_view_layout;
	String deleteIds = "";
	/**
	 * Edit mode. btn_set turns it on and btn_gone turns it off. getView and the row click handler
	 * both change behaviour on it.
	 */
	boolean flag = false;
	/**
	 * While true, the next tap on delete_view selects all. After that tap,
	 * img_select_all_view_false is true and the next tap clears all.
	 */
	boolean img_select_all_view = true;
	boolean img_select_all_view_false = false;
	boolean img_select_all_view_false_two = false;
	/**
	 * Raised by select-all and by nothing else. The first getView pass over a selectable row
	 * consumes it, so the bulk check-and-collect runs once per select-all.
	 */
	boolean isSelectAllDelete_flag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.service_waite_evaluate_oder, container, false);
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refresh){refresh = false;initData();}
		getArguments();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_view:
			isSelectAll();
			break;
		case R.id.btn_delete_all:
			// Builds "id," for each selected order, so ids 12 and 15 give "12,15,".
			// onClickListener strips the trailing comma. The size check guarantees the string is
			// never empty when the dialog confirms.
			if (listDelete.size() > 0){
				deleteIds = "";
				for (int i = 0; i < listDelete.size(); i++) {
					deleteIds += listDelete.get(i) + ",";
				}
				ZwyLog.i("test", "btn_delete_all=" + listDelete.toString());
				deleteAddress();
			}else{
				ZwyCommon.showToast("请先选择要删除的项目");
			}
			break;
		case R.id.btn_gone:
			flag = false;
			adapter.notifyDataSetChanged();
			listDelete.clear();
			set_view_layout.setVisibility(View.VISIBLE);
			delete_view_layout.setVisibility(View.GONE);
			break;
		case R.id.btn_set:
			flag = true;
			adapter.notifyDataSetChanged();
			listDelete.clear();
			set_view_layout.setVisibility(View.GONE);
			delete_view_layout.setVisibility(View.VISIBLE);
			break;
		case R.id.refresh_image:
			refreshData();	
			break;

		default:
			break;
		}
	}

	/**
	 * Two-state toggle for the select-all control. Neither branch runs unless one of the two flags
	 * is true.
	 */
	private void isSelectAll() {
		if (img_select_all_view == true) {// 全选
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square_selected_all);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, true);
			}
			img_select_all_view = false;
			img_select_all_view_false = true;
			listDelete.clear();
			// updateListView resets every map entry to false. The selection is rebuilt in getView
			// from isSelectAllDelete and isSelectAllDelete_flag, not from the loop above.
			adapter.updateListView(dataList,true,false);
			isSelectAllDelete_flag = true;
			img_select_all_view_false_two = false;
			adapter.notifyDataSetChanged();
		} else if (img_select_all_view_false == true) {// 取消全选
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, false);
			}
			listDelete.clear();
			img_select_all_view = true;
			img_select_all_view_false = false;
			adapter.updateListView(dataList,false,true);
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = true;
			adapter.notifyDataSetChanged();
		}
	}

	private void deleteAddress() {
		OneLineDialog dialog = new OneLineDialog(getActivity());
		dialog.showOneLine("确定要删除服务订单吗?");
		dialog.setOnDialogClickListener(this);
	}

	private void initView() {
		infoManager = new EmptyInfoManager(view,this);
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
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		initData();
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Response to the order list request. Loading indicators are stopped whether the request
		// succeeded or not.
		if (type == ZwyDefine.COUPON_GET_BRANDLIST) {
			infoManager.end();
			x_list.stopLoadMore();
			x_list.stopRefresh();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// A short page means the server has no more rows. With per_page 10, a page of
					// 7 disables pull-up loading.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Rolls back the increment made in getMore, so the next load asks for the same
				// page again.
				page--;
			}	
			refreshEmptyView(decode);
			adapter.updateListView(dataList,false,true);
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = true;
		} else if (type == ZwyDefine.COUPON_CANCELE_DISPLAY) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				String status =  dataInfo.getString("status");
				String msg =  dataInfo.getString("msg");
				// The selection and the list are cleared before status is checked, so a failed
				// delete also leaves the list empty until the next load.
				listDelete.clear();
				dataList.clear();
				adapter.updateListView(dataList,false,true);
				isSelectAllDelete_flag = false;
				img_select_all_view_false_two =  true;
				// Only status "1" counts as success. Any other value shows the server's msg, or a
				// generic retry prompt when msg is empty.
				if (!TextUtils.isEmpty(status) && status.equals("1")){
					if (mapC != null) {
						Iterator<Integer> iter = mapC.keySet().iterator();
						while (iter.hasNext()) {
							Integer key = iter.next();
							CheckBox value = mapC.get(key);
							value.setChecked(false);
						}
					}
					initData();
				}else if (!TextUtils.isEmpty(msg)) {
					ZwyCommon.showToast(msg);
				}else {
					ZwyCommon.showToast("出现错误请重试");
				}
			}
		}
	}

	private void initData() {
		infoManager.start();
		// getMore increments before sending page - 1. Starting from 1, the field becomes 2 and the
		// request asks for page 1.
		page = 1;
		dataList.clear();
		getMore();
	}

	int page;
	int per_page = 10;

	/**
	 * The field is always one ahead of the page just requested. onConectOver decrements it on
	 * failure.
	 */
	private void getMore() {
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.COUPON_GET_BRANDLIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page - 1 + "");
		dataMap.put("per_page", per_page + "");
		dataMap.put("type", "notcommented");
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.COUPON_GET_BRANDLIST, this);
	}
	
	/**
	 * Same reset as onRefresh, for the refresh_image button.
	 */
	private void refreshData(){
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		infoManager.start();
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

	/**
	 * An empty list shows the empty-orders message after a successful load, or the
	 * connection-failure message with retry enabled after a failed one.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size()==0) {
			if (decode.isLoadOk()){
				infoManager.showView(true, "您还没有订单，赶紧去购买吧", false);
			}else{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}
	
	
	@Override
	public void onClickListener(String info) {
		if ("ok".equals(info)) {
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在删除订单，请稍后~");
			int type = ZwyDefine.COUPON_CANCELE_DISPLAY;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// Removes the trailing comma, so "12,15," becomes "12,15".
			dataMap.put("ids", deleteIds.substring(0, deleteIds.length() - 1));
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}
	
	/**
	 * Row position to selected state. It is keyed by position, so it is only valid for the current
	 * contents of dataList.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	/**
	 * Server "id" values of the selected orders. The contains checks keep each id in it at most
	 * once.
	 */
	List<String> listDelete = new ArrayList<String>();
	/**
	 * Adapter over its own copy of the orders. Selection state lives in the fragment's map, mapC
	 * and listDelete.
	 */
	class ServiceAllOrderAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		boolean isSelectAllDelete;
		boolean img_select_all_view_false;

		/**
		 * Replaces the displayed rows and resets map to false for every position. The two flags
		 * are read by getView on the next pass.
		 */
		public void updateListView(List<CommonDataInfo> list,boolean isSelectAllDelete, boolean img_select_all_view_false) {
			this.list.clear();
			this.isSelectAllDelete = isSelectAllDelete;
			this.img_select_all_view_false = img_select_all_view_false;
			if (list != null) {
				this.list.addAll(list);
				for (int i = 0; i < list.size(); i++) {
					map.put(i, false);
				}
			}
			notifyDataSetChanged();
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
			// Ids are positions, which is consistent with the position-keyed selection maps.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.service_all_oder_item, null);
				
				mHolder.tv_wash_car_date = (TextView) convertView.findViewById(R.id.tv_wash_car_date);
				mHolder.tv_wash_car_state = (TextView) convertView.findViewById(R.id.tv_wash_car_state);
				mHolder.tv_wash_car_store_name = (TextView) convertView.findViewById(R.id.tv_wash_car_store_name);
				mHolder.tv_wash_car_service_name = (TextView) convertView.findViewById(R.id.tv_wash_car_service_name);
				mHolder.tv_wash_car_sum_money = (TextView) convertView.findViewById(R.id.tv_wash_car_sum_money);
				mHolder.img_wash_car_img = (ImageView) convertView.findViewById(R.id.img_wash_car_img);
				mHolder.btn_wash_car_evaluate = (Button) convertView.findViewById(R.id.btn_wash_car_evaluate);
				mHolder.btn_use_now = (Button) convertView.findViewById(R.id.btn_use_now);
				mHolder.wash_oder_click_view = convertView.findViewById(R.id.wash_oder_click_view);
				
				mHolder.checkbox_layout = convertView.findViewById(R.id.checkbox_layout);
				mHolder.click_view = convertView.findViewById(R.id.click_view);
				mHolder.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
					
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			CommonDataInfo dataInfo = list.get(position);
			dataInfo.getString("order_id");
			dataInfo.getString("store_id");
			dataInfo.getString("coupon_id");
			dataInfo.getString("code");
			String is_used = dataInfo.getString("is_used");
			String date_recorded = dataInfo.getString("date_recorded");
			dataInfo.getString("coupon_type");
			String is_commented = dataInfo.getString("is_commented");
			dataInfo.getString("amount");
			String money = dataInfo.getString("money");
			String mark1 = dataInfo.getString("mark1");
			String img = dataInfo.getString("img");
			String mark2 = dataInfo.getString("mark2");
			
			// Only orders whose is_used is non-empty and not "0" take part in selection.
			for (int i = 0; i < dataList.size(); i++) {
				String is_useds = dataList.get(i).getString("is_used");
				if (!TextUtils.isEmpty(is_useds) && !"0".equals(is_useds)) {
					mapC.put(i, mHolder.checkbox_select);
					if (isSelectAllDelete) {
						if (isSelectAllDelete_flag) {
							map.put(i, true);
						}
					}
				}
			}
			
			// Only used orders get a checkbox, and only in edit mode. Unused orders always take
			// the else branch.
			if (!TextUtils.isEmpty(is_used) && !"0".equals(is_used) && flag) {
				if (flag){
					mHolder.click_view.setEnabled(true);
					mHolder.checkbox_select.setVisibility(View.VISIBLE);
					mHolder.checkbox_select.setEnabled(false);
					mHolder.click_view.setPressed(false);
					mHolder.wash_oder_click_view.setFocusable(false);
					mHolder.btn_wash_car_evaluate.setFocusable(false);
					mHolder.btn_use_now.setFocusable(false);
					mHolder.checkbox_layout.setFocusable(false);
					
					mHolder.wash_oder_click_view.setEnabled(true);
					adapter.notifyDataSetChanged();
				}
				
				// map.get unboxes directly, so every position must already have an entry.
				// updateListView provides one.
				if (map.get(position)) {
					if (!listDelete.contains(dataList.get(position).getString("id"))) {
						listDelete.add(dataList.get(position).getString("id"));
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
				
				// Runs once after select-all. It checks every registered box and collects the ids,
				// then clears isSelectAllDelete_flag.
				if (isSelectAllDelete) {
					if (isSelectAllDelete_flag) {
						isSelectAllDelete_flag = false;
						Iterator<Integer> iter = mapC.keySet().iterator();
						while (iter.hasNext()) {
							Integer key = iter.next();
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
				}

				// Counterpart for clear-all. It unchecks every box, resets map and empties
				// listDelete once.
				if (img_select_all_view_false_two) {
					if (img_select_all_view_false) {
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
				}
				
				adapter.notifyDataSetChanged();
			}else{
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
			mHolder.tv_wash_car_store_name.setText(mark2);
			mHolder.tv_wash_car_sum_money.setText(money + "元");
			mHolder.tv_wash_car_service_name.setText(mark1);
			// Maps the order state to the label and button: "0" is awaiting use, "1"/"0" is
			// awaiting review, and "1"/"1" is complete with a view-review button. Any other
			// combination leaves the recycled row's previous text and visibility.
			if (!TextUtils.isEmpty(is_used) && "0".equals(is_used)) {
				mHolder.tv_wash_car_state.setText("待使用");
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
			} else if (!TextUtils.isEmpty(is_used) && is_used.equals("1") && !TextUtils.isEmpty(is_commented) && is_commented.equals("0")) {
				mHolder.tv_wash_car_state.setText("待评价");
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}else if (!TextUtils.isEmpty(is_used) && "1".equals(is_used) && !TextUtils.isEmpty(is_commented) && is_commented.equals("1")) {
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("查看评价");
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			ImageLoaderManager.getInstance().displayImage(img, mHolder.img_wash_car_img, R.drawable.preferenc_list); 
			mHolder.wash_oder_click_view.setTag(position);
			mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);
					// In edit mode a tap toggles the row's selection. Otherwise it opens the order
					// detail.
					if (flag == true) {
						if (map.get(p)) {
							map.put(p, false);
							if (mapC.get(p) != null) {
								listDelete.remove(dataList.get(p).getString("id"));
								mapC.get(p).setChecked(false);
								mapC.get(p).setSelected(false);
							}
							adapter.notifyDataSetChanged();
						} else {
							map.put(p, true);
							if (mapC.get(p) != null) {
								if (!listDelete.contains(dataList.get(p).getString("id"))) {
									listDelete.add(dataList.get(p).getString("id"));
								}
								mapC.get(p).setChecked(true);
								mapC.get(p).setSelected(true);
							}
							adapter.notifyDataSetChanged();
						}
					} else{
						jumpTo(dataInfo, ServiceOderdetailActivity.class);
					}
				}
			});
			
			mHolder.btn_wash_car_evaluate.setTag(position);
			mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);
					jumpTo(dataInfo, ServiceOderdetailActivity.class);
				}
			});
			
			mHolder.btn_use_now.setTag(position);
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);
					jumpTo(dataInfo, ServiceOderdetailActivity.class);
				}
			});
			
			
			mHolder.click_view.setTag(position);
			mHolder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same toggle as the row tap, applied to the checkbox area. The ids are added
					// to or removed from listDelete only when the position has a registered
					// CheckBox.
					int p = Integer.parseInt(v.getTag().toString());
					if (map.get(p)) {
						map.put(p, false);
						if (mapC.get(p) != null) {
							listDelete.remove(dataList.get(p).getString("id"));
							mapC.get(p).setChecked(false);
							mapC.get(p).setSelected(false);
						}
						adapter.notifyDataSetChanged();
					} else {
						map.put(p, true);
						if (mapC.get(p) != null) {
							if (!listDelete.contains(dataList.get(p).getString("id"))) {
								listDelete.add(dataList.get(p).getString("id"));
							}
							mapC.get(p).setChecked(true);
							mapC.get(p).setSelected(true);
						}
						adapter.notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_wash_car_date, tv_wash_car_state, tv_wash_car_store_name, tv_wash_car_service_name, tv_wash_car_sum_money;
			Button btn_wash_car_evaluate, btn_use_now;
			ImageView img_wash_car_img;
			View wash_oder_click_view, checkbox_layout, click_view;
			CheckBox checkbox_select;
		}

	}
}
