/*
 * Shows a paged list of every boutique order and lets the user delete completed orders. Data flows
 * from getMore, which posts page and per_page, to onConectOver, which appends results to dataList
 * and pushes a copy into the adapter through updateListView. Edit mode (flag) shows checkboxes
 * only on rows whose state is "received". Three shared structures track the selection: map
 * (position to checked), mapC (position to checkbox) and listDelete (selected order ids). Deleting
 * takes three steps: btn_delete_all builds deleteIds, a confirmation dialog opens, and
 * onClickListener posts the ids.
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

/**
 * 
 *  名称：CarBoutiqueOrderListAllFragment

 *  描述：洗车 --> 精品商店中的所有订单fragment
 */
public class CarBoutiqueOrderListAllFragment extends SuperFragment implements XListView.IXListViewListener,OnDialogClickListener{

	View view;
	
	XListView x_list;
	
	EmptyInfoManager infoManager;
	
	/**
	 * Holds one more than the page last requested: getMore increments it first and then sends page
	 * - 1.
	 */
	int page;
	
	/**
	 * Every order loaded so far, in server order. A position in this list is the key used in map
	 * and mapC.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	
	ServiceAllOrderAdapter adapter;
	
	/**
	 * Comma-joined ids of the selected orders, ending in a trailing comma that onClickListener
	 * strips before posting.
	 */
	String deleteIds ="";
	
	Button btn_delete_all , btn_set , btn_gone;
	
	ImageView img_select_all;
	
	View delete_view;
	
	View delete_view_layout;
	
	TextView tv_select_all;
	
	/**
	 * True while edit mode is on. In edit mode "received" rows show a checkbox, and row clicks
	 * toggle selection instead of opening the detail screen.
	 */
	boolean flag = false;
	
	/**
	 * Checked state per list position. updateListView resets every position to false, so a
	 * selection is lost each time the adapter is refilled.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	
	/**
	 * Checkbox views for "received" rows, filled while rows are bound and cleared by
	 * updateListView.
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	
	/**
	 * Ids of the orders picked for deletion. Entries are added only when not already present, so
	 * no id appears twice.
	 */
	List<String> listDelete = new ArrayList<String>();
	
	View content_view;
	
	View set_view_layout;
	
	/**
	 * 全选按钮状态
	 */
	boolean img_select_all_view = true ;
	
	/**
	 * True after a select-all, so that the next tap on delete_view clears the selection instead.
	 */
	boolean img_select_all_view_false = false ;
	
	/**
	 * Set to true to ask for a one-time pass in getView that unchecks every stored checkbox, sets
	 * map to false and empties listDelete.
	 */
	boolean img_select_all_view_false_two = false ;
	
	/**
	 * 是否正在执行全选
	 */
	boolean isSelectAllDelete_flag = false ;
	
	/**
	 * 每页条数
	 */
	int per_page = 10;
	
	/**
	 * Static, so any code can set it to true to make this fragment reload from page one on its
	 * next onResume.
	 */
	public static boolean refresh = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.car_boutique_order_list_all_view, container, false);
		
		initView();
		
		// Registers the fragment with ZwyContextKeeper as soon as its view is built.
		ZwyContextKeeper.addFragment(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the flag before reloading, so one request gives exactly one reload.
		if(refresh) {
			refresh = false;
			this.initData();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.delete_view:
				isSelectAll();
				break;
			case R.id.btn_delete_all:
				// With two ids "a" and "b" selected, deleteIds becomes "a,b,". The dialog opens
				// only when something is selected.
				if(listDelete.size() > 0) {
					deleteIds = "";
					for (int i = 0; i < listDelete.size(); i++) {
						deleteIds = deleteIds + listDelete.get(i) + ",";
					}
					ZwyLog.i("test", "btn_delete_all=" + listDelete.toString());
					deleteAddress();
				}else{
					ZwyCommon.showToast("请先选择要删除的项目");
				}
				break;
			case R.id.btn_gone:
				// Leaves edit mode. listDelete is emptied, but map keeps its values until the next
				// updateListView.
				flag = false;
				adapter.notifyDataSetChanged();
				listDelete.clear();
				set_view_layout.setVisibility(View.VISIBLE);
				delete_view_layout.setVisibility(View.GONE);
				
				break;
			case R.id.btn_set:
				// Enters edit mode with an empty delete list, and rebinds rows so the checkboxes
				// appear.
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
	 * 全选或取消全选
	 */
	private void isSelectAll(){
		// The two booleans act as a toggle: the first tap selects all, the next tap clears all,
		// and so on.
		if(img_select_all_view) {
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square_selected_all);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, true);
			}
			img_select_all_view = false;
			img_select_all_view_false = true ;
			
			listDelete.clear();
			
			// Passing isSelectAllDelete = true together with isSelectAllDelete_flag lets getView
			// mark every "received" row and add its id.
			adapter.updateListView(dataList, true, false);
			
			isSelectAllDelete_flag = true;
			
			img_select_all_view_false_two = false;
			
			adapter.notifyDataSetChanged();
			
		}else if(img_select_all_view_false){
			ZwyLog.i("test", "delete_view=img_select_all=" + img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square);
			for (int i = 0; i < dataList.size(); i++) {
				map.put(i, false);
			}
			
			listDelete.clear();
			
			img_select_all_view = true;
			
			img_select_all_view_false = false ;
			
			// This call resets map and mapC. img_select_all_view_false_two then asks getView to
			// uncheck the stored boxes on its next bind.
			adapter.updateListView(dataList, false, true);
			
			isSelectAllDelete_flag = false;
			
			img_select_all_view_false_two = true;
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only opens the confirmation. The delete request is sent from onClickListener when the dialog
	 * reports "ok".
	 */
	private void deleteAddress(){
		OneLineDialog dialog = new OneLineDialog(getActivity());
		dialog.showOneLine("确定要删除精品订单吗?");
		//设置dialog事件
		dialog.setOnDialogClickListener(this);
	}
	
	private void initView() {
		// The empty-state manager wraps this fragment's root view and gets this fragment as its
		// listener.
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
		//设置是否允许上拉加载更多
		x_list.setPullLoadEnable(false);
		// Loading more stays off until the first response shows a full page.
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		
		// A list built now loads fresh, which serves any reload asked for before it existed.
		refresh = false;
		initData();
	}
	
	/**
	 * Keeps its own copy of the orders. Changes to dataList appear on screen only after
	 * updateListView.
	 */
	class ServiceAllOrderAdapter extends BaseAdapter{
		
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		
		/**
		 * These two fields shadow the fragment's fields of the same names, so the adapter keeps
		 * the values passed to updateListView.
		 */
		boolean img_select_all_view_false ;

		boolean isSelectAllDelete ;
		
		/**
		 * Replaces the shown rows with the given list, resets map to false for each index and
		 * clears mapC. A null list leaves the adapter empty.
		 */
		public void updateListView(List<CommonDataInfo> list,boolean isSelectAllDelete, boolean img_select_all_view_false) {
			this.list.clear();
			
			mapC.clear();
			
			this.isSelectAllDelete = isSelectAllDelete;
			
			this.img_select_all_view_false = img_select_all_view_false;
			
			if (list != null) {
				this.list.addAll(list);
				for(int i=0;i<list.size();i++){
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder mHolder;
			// ViewHolder pattern: a row view is inflated once, and recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.service_all_oder_item, null);
				
				//订单时间
				mHolder.tv_wash_car_date = (TextView) convertView.findViewById(R.id.tv_wash_car_date);
				//订单状态
				mHolder.tv_wash_car_state = (TextView) convertView.findViewById(R.id.tv_wash_car_state);
				//商家名
				mHolder.tv_wash_car_store_name = (TextView) convertView.findViewById(R.id.tv_wash_car_store_name);
				//服务名
				mHolder.tv_wash_car_service_name = (TextView) convertView.findViewById(R.id.tv_wash_car_service_name);
				//服务总价
				mHolder.tv_wash_car_sum_money = (TextView) convertView.findViewById(R.id.tv_wash_car_sum_money);
				//商家图片
				mHolder.img_wash_car_img = (ImageView) convertView.findViewById(R.id.img_wash_car_img);
				//待收货
				mHolder.btn_wash_car_evaluate = (Button) convertView.findViewById(R.id.btn_wash_car_evaluate);
				//立即支付
				mHolder.btn_use_now = (Button) convertView.findViewById(R.id.btn_use_now);
				
				mHolder.wash_oder_click_view = convertView.findViewById(R.id.wash_oder_click_view);
				
				mHolder.checkbox_layout = convertView.findViewById(R.id.checkbox_layout);
				
				mHolder.click_view = convertView.findViewById(R.id.click_view);
				
				mHolder.line = convertView.findViewById(R.id.line);
				
				mHolder.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
				
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			CommonDataInfo dataInfo = list.get(position);
			
			dataInfo.getString("id");
			
			dataInfo.getString("source_id");
			
			dataInfo.getString("amount");
			
			dataInfo.getString("money");
			
			//订单状态
			String state = dataInfo.getString("state");
			//订单时间
			String date_recorded = dataInfo.getString("date_recorded");
			
			dataInfo.getString("source_type");
			
			dataInfo.getString("order_code");
			
			dataInfo.getString("is_commented");
			
			dataInfo.getString("refund_state");
			
			dataInfo.getString("address_id");
			
			dataInfo.getString("city_code");
			//总价
			String market_price = dataInfo.getString("market_price");
			//图片
			String img = dataInfo.getString("img");
			//服务名
			String name = dataInfo.getString("name");
			//商家名
			String store_name = dataInfo.getString("store_name");
			// While a select-all is pending, each "received" order is marked true in map as rows
			// are bound.
			for(int i=0;i< dataList.size();i++){
				String states = dataList.get(i).getString("state");
				if(!TextUtils.isEmpty(states) && states.equals("received")){
					mapC.put(i, mHolder.checkbox_select);
					if(isSelectAllDelete && isSelectAllDelete_flag) {
						map.put(i, true);
					}
				}
			}
			
			// Only "received" orders in edit mode get a checkbox. The box itself is disabled, so
			// selection changes only through the row's click views.
			if(!TextUtils.isEmpty(state) &&  state.equals("received") && flag){
				mHolder.click_view.setEnabled(true);
				mHolder.checkbox_select.setVisibility(View.VISIBLE);
				mHolder.checkbox_select.setEnabled(false);
				mHolder.click_view.setPressed(false);
				
				mHolder.wash_oder_click_view.setFocusable(false);
				mHolder.btn_wash_car_evaluate.setFocusable(false);
				mHolder.btn_use_now.setFocusable(false);
				mHolder.checkbox_layout.setFocusable(false);
				
				mHolder.wash_oder_click_view.setEnabled(true);
				
				// Makes the checkbox and listDelete match map for this position.
				if(map.get(position)){
					if(!listDelete.contains(list.get(position).getString("id"))){
						listDelete.add(list.get(position).getString("id"));
					}
					map.put(position, true);
					if(mapC.get(position) != null) {
						mapC.get(position).setChecked(true);
						mapC.get(position).setSelected(true);
					}
				}else{
					map.put(position, false);
					if(mapC.get(position) != null) {
						mapC.get(position).setChecked(false);
						mapC.get(position).setSelected(false);
					}
				}
				
				// Runs once per select-all: clearing isSelectAllDelete_flag first stops later
				// binds from repeating it.
				if(isSelectAllDelete && isSelectAllDelete_flag) {
					isSelectAllDelete_flag = false ;
					for (Iterator<Integer> iter = mapC.keySet().iterator();iter.hasNext();) {
						Integer key = iter.next();
						CheckBox value = mapC.get(key);
						value.setChecked(true);
						value.setSelected(true);
						String ids = list.get(key).getString("id");
						if(!listDelete.contains(ids)){
							listDelete.add(ids);
						}
					}
					
					adapter.notifyDataSetChanged();
				}
				
				// Runs once per "clear all" request, which select-all off, a list load and a
				// successful delete each set.
				if(img_select_all_view_false_two && img_select_all_view_false) {
					img_select_all_view_false_two = false ;
					for (Iterator<Integer> iter = mapC.keySet().iterator();iter.hasNext();) {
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
				
			}else{
				
				// Rows outside edit mode, or not "received", hide the checkbox and disable
				// click_view, so only the other click targets react.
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
			
			mHolder.tv_wash_car_sum_money.setText(market_price+"元");
			
			mHolder.tv_wash_car_service_name.setText(name);
			
			// Maps the server state to a label and buttons: "init" shows the pay button, "sended"
			// shows the receive button, and "finished" and "received" show neither. Any other
			// state leaves the recycled row's label and buttons as they were.
			if(!TextUtils.isEmpty(state) && "init".equals(state)){
				mHolder.tv_wash_car_state.setText("待支付");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setText("立即支付");
			}else if(!TextUtils.isEmpty(state) &&  state.equals("finished")){
				mHolder.tv_wash_car_state.setText("待发货");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}else if(!TextUtils.isEmpty(state) &&  state.equals("sended")){
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("待收货");
				mHolder.tv_wash_car_state.setText("待收货");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}else if(!TextUtils.isEmpty(state) &&  state.equals("received")){
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			
			// Shows preferenc_list while the order image loads.
			ImageLoaderManager.getInstance().displayImage(img, mHolder.img_wash_car_img, R.drawable.preferenc_list);
			
			// The listeners below read this tag in their instance initializers, so each listener
			// is fixed to the position bound here.
			mHolder.wash_oder_click_view.setTag(position);
			
			//订单详情
			mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() {
				int p;
				
				CommonDataInfo dataInfo;
				
				{
					// Read once, when the listener is created, which is right after setTag above.
					p = (Integer) mHolder.wash_oder_click_view.getTag();
					
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) {
					// In edit mode a tap toggles selection. It opens the detail screen only when
					// the row has no stored checkbox, meaning its order is not "received".
					if(flag) {
						if(map.get(p)){
							map.put(p, false);
							if(mapC.get(p) != null) {
								listDelete.remove(dataList.get(p).getString("id"));
								mapC.get(p).setChecked(false);
								mapC.get(p).setSelected(false);
								adapter.notifyDataSetChanged();
							}else{
								jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
							}
						}else{
							map.put(p, true);
							if(mapC.get(p) != null) {
								if(!listDelete.contains(dataList.get(p).getString("id"))){
									listDelete.add(dataList.get(p).getString("id"));
								}
								mapC.get(p).setChecked(true);
								mapC.get(p).setSelected(true);
								adapter.notifyDataSetChanged();
							}else{
								jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
							}
						}
					}else{
						// Outside edit mode every tap opens the detail screen for this order.
						jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
					}
				}
			});
			
			mHolder.btn_wash_car_evaluate.setTag(position);
			
			//待收货
			mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() {
				int p;
				
				CommonDataInfo dataInfo;
				
				{
					// Both the receive button and the pay button only open the detail screen.
					// Payment or receipt is not handled here.
					p = (Integer) mHolder.btn_wash_car_evaluate.getTag();
					
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) {
					jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
				}
			});
			
			mHolder.btn_use_now.setTag(position);
			//立即支付
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() {
				int p;
				
				CommonDataInfo dataInfo;
				
				{
					p = (Integer) mHolder.btn_use_now.getTag();
					
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) {
					jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
				}
			});
			
			mHolder.click_view.setTag(position);
			
			// Unlike the listeners above, this one parses the position from the tag at click time.
			// The toggle works the same way as the edit-mode branch of the row click.
			mHolder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo dataInfo = list.get(p);
					
					if(map.get(p)){
						map.put(p, false);
						if(mapC.get(p) != null) {
							listDelete.remove(dataList.get(p).getString("id"));
							mapC.get(p).setChecked(false);
							mapC.get(p).setSelected(false);
							adapter.notifyDataSetChanged();
						}else{
							jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
						}
					}else{
						map.put(p, true);
						if(mapC.get(p) != null) {
							if(!listDelete.contains(dataList.get(p).getString("id"))){
								listDelete.add(dataList.get(p).getString("id"));
							}
							mapC.get(p).setChecked(true);
							mapC.get(p).setSelected(true);
							adapter.notifyDataSetChanged();
						}else{
							jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class);
						}
					}
				}
			});
			
			return convertView;
		}
		
		/**
		 * Caches the views of one row so that recycling avoids repeated findViewById calls.
		 */
		class ViewHolder{
			//订单时间
			TextView tv_wash_car_date;
			//订单状态
			TextView tv_wash_car_state;
			//商家名
			TextView tv_wash_car_store_name;
			//服务名
			TextView tv_wash_car_service_name;
			//服务总价
			TextView tv_wash_car_sum_money;
			//商家图片
			ImageView img_wash_car_img;
			//待收货
			Button btn_wash_car_evaluate;
			//立即支付
			Button btn_use_now;
			
			View wash_oder_click_view;
			
			View checkbox_layout;
			
			View click_view;
			
			CheckBox checkbox_select;
			
			View line;
		}
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int id) {
		switch (id) {
			// Handles a page of orders: it stops both list animations and ends the loading state
			// before looking at the result.
			case ZwyDefine.TRADCENTER_GET_BRANDLIST:
				infoManager.end();
				x_list.stopLoadMore();
				x_list.stopRefresh();
				
				if(decode.isLoadOk()){
					List<CommonDataInfo> resultList = decode.getList();
					// A short page ends paging. With per_page 10, a reply of 7 orders turns
					// pull-to-load off, and a reply of 10 keeps it on.
					if(resultList != null && resultList.size() > 0) {
						dataList.addAll(resultList);
						if(resultList.size() < per_page){
							x_list.setPullLoadEnable(false);
						}else{
							x_list.setPullLoadEnable(true);
						}
					}else{
						x_list.setPullLoadEnable(false);
					}
				}else{
					// On failure the counter steps back, so the next getMore asks for the same
					// page again.
					page--;
				}
				
				refreshEmptyView(decode);
				
				// Refills the adapter, which resets every selection, then asks getView to clear
				// the stored checkboxes.
				adapter.updateListView(dataList,false,true);
				
				isSelectAllDelete_flag=false;
				
				img_select_all_view_false_two=true;
				break;
			// Handles the delete reply. The waiting dialog is closed whatever the result. If the
			// load fails, nothing else changes.
			case ZwyDefine.TRADCENTER_CANCEL_DISPLAY:
				ProgressDialogManager.cancelWaiteDialog();
				if(decode.isLoadOk()) {
					CommonDataInfo dataInfo = decode.getDataInfo();
					String status = dataInfo.getString("status");
					String msg = dataInfo.getString("msg");
					
					// The list and selection are cleared before status is checked, so the screen
					// is emptied even when the server rejects the delete.
					listDelete.clear();
					dataList.clear();
					adapter.updateListView(dataList,false,true);
					isSelectAllDelete_flag=false;
					img_select_all_view_false_two=true;
					
					// A status of "1" means success: the fragment unchecks the stored boxes and
					// reloads from page one. Any other status shows the server's msg, or a default
					// message if msg is empty.
					if(!TextUtils.isEmpty(status) && status.equals("1")){
						if(mapC!=null) {
							for (Iterator<Integer> iter = mapC.keySet().iterator();iter.hasNext();) {
								Integer key = iter.next();
								CheckBox value = mapC.get(key);
								value.setChecked(false);
							}
						}
						initData();
					}else {
						if(!TextUtils.isEmpty(msg)){
							ZwyCommon.showToast(msg);
						}else{
							ZwyCommon.showToast("出现错误请重试");
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Starts a full reload: it shows the loading state, empties the list and fetches page 1.
	 */
	private void initData() {
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}
	
	private void getMore() {
		// After initData sets page to 1, this makes page 2 and sends "1". The next load-more makes
		// it 3 and sends "2".
		page++;
		
		String url = ZwyDefine.getUrl(ZwyDefine.TRADCENTER_GET_BRANDLIST);
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", (page - 1) + "");
		dataMap.put("per_page", per_page + "");
		// Asks for orders in every status.
		dataMap.put("order_status", "all");
		
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADCENTER_GET_BRANDLIST, this);
	}
	
	/**
	 * Does the same steps as onRefresh and also empties listDelete. Neither method clears map, so
	 * updateListView resets it when the reply arrives.
	 */
	private void refreshData() {
		listDelete.clear();
		dataList.clear();
		page = 1;
		infoManager.start();
		this.getMore();
	}

	@Override
	public void onRefresh() {
		infoManager.start();
		listDelete.clear();
		dataList.clear();
		page = 1;
		this.getMore();
	}

	/**
	 * Fetches the next page. Results are appended to dataList in onConectOver.
	 */
	@Override
	public void onLoadMore() {
		this.getMore();
	}
	
	//传值
	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		// Passes the order record under the key "CommonDataInfo".
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}
	
	/**
	 * Shows one of three states: a "no orders" message when the load succeeded but the list is
	 * empty, a connection-failure message with a retry flag when it failed, or the list itself
	 * when it has rows.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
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
		// Only the "ok" choice sends the delete. Any other value from the dialog does nothing.
		if ("ok".equals(info)) {
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在删除订单，请稍后~");
			
			int type = ZwyDefine.TRADCENTER_CANCEL_DISPLAY;
			
			String url = ZwyDefine.getUrl(type);
	
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// Drops the trailing comma, so "a,b," is posted as "a,b".
			dataMap.put("ids", deleteIds.substring(0, deleteIds.length()-1));
			
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}
}
