/*
 * Shows a paged list of service orders and lets the user switch into an edit mode, tick used
 * orders and delete them after a confirmation dialog. Loading runs initData or onRefresh, then
 * getMore, which posts a page request; onConectOver appends the result to dataList and pushes a
 * copy into the adapter. Deleting runs btn_delete_all, which builds str from listDelete, then
 * deleteAddress shows the dialog, then onClickListener("ok") posts the ids, and onConectOver
 * clears the list and reloads. The adapter's getView reads and rewrites the fragment's shared
 * selection state (map, mapC, listDelete and the select-all flags), so those fields change during
 * every redraw.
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

public class ServiceAllOderFragment extends SuperFragment implements XListView.IXListViewListener, OnDialogClickListener {
	XListView x_list;
	ServiceAllOrderAdapter adapter;
	View view;
	/**
	 * Next page number: getMore increments it before sending and sends page - 1, so after initData
	 * page is 2 and the request asks for page 1.
	 */
	int page;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	EmptyInfoManager infoManager;
	/**
	 * Static, so it is shared by every instance; onResume reloads from page 1 only when it is
	 * true, then resets it.
	 */
	public static boolean refresh = false;	
	View delete_view;
	View delete_view_layout;
	View content_view;
	View set_view_layout;
	Button btn_delete_all,btn_set, btn_gone;
	ImageView img_select_all;
	TextView tv_select_all;	
	/**
	 * Comma-joined ids built from listDelete with a trailing comma, e.g. "5,9,"; onClickListener
	 * strips the last character before sending.
	 */
	String str = "";//存储删除使用
	/**
	 * Edit mode: btn_set sets it and btn_gone clears it; getView shows checkboxes only while it is
	 * true and only for used orders.
	 */
	boolean flag = false;//设置编辑选项
	/**
	 * True means the next tap on delete_view selects all; isSelectAll flips it together with
	 * img_select_all_view_false so the two taps alternate.
	 */
	boolean img_select_all_view = true;//全选图标控制
	boolean img_select_all_view_false = false;//全选图标控制
	/**
	 * One-shot request for getView to uncheck every recorded checkbox and empty listDelete;
	 * getView clears it once it has done so.
	 */
	boolean img_select_all_view_false_two = false;//全选图标控制二  
	/**
	 * One-shot request for getView to tick every recorded checkbox and collect its id; getView
	 * clears it on first use so later redraws don't repeat it.
	 */
	boolean isSelectAllDelete_flag = false;//删除全选控制
	
	/**
	 * Page size sent to the server; a page shorter than this turns pull-to-load off.
	 */
	int per_page = 10;
	/**
	 * Position to selected state; updateListView writes false for every index, which getView
	 * relies on when it unboxes map.get(position).
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();//是否选择
	/**
	 * Position to checkbox, filled in getView only for indices whose is_used is non-empty and not
	 * "0".
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();//checkbox
	Map<Integer, View> mapView = new HashMap<Integer, View>();
	/**
	 * Ids of the orders picked for deletion; every add is guarded by contains, so an id appears at
	 * most once.
	 */
	List<String> listDelete = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.service_all_oder, container, false);
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset before initData so a later resume doesn't reload again.
		if (refresh) {
			refresh = false;
			initData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_view:
			isSelectAll();				
			break;
		case R.id.btn_delete_all:
			// Example: listDelete ["5","9"] gives str "5,9,"; with nothing picked a toast is shown
			// and no dialog opens.
			if(listDelete.size() > 0){
				str = "";
				for(int i=0;i<listDelete.size();i++){
					str += listDelete.get(i) + ",";
				}
				ZwyLog.i("test","btn_delete_all="+listDelete.toString());
				deleteAddress();
			}else{
				ZwyCommon.showToast("请先选择要删除的项目");
			}
			break;
		// Leaving edit mode drops the selection and swaps back to the settings bar; the redraw
		// then hides every checkbox.
		case R.id.btn_gone:
				flag = false;
				adapter.notifyDataSetChanged();
				listDelete.clear();
				set_view_layout.setVisibility(View.VISIBLE);
				delete_view_layout.setVisibility(View.GONE);
			break;
		// Entering edit mode starts with an empty selection and shows the delete bar.
		case R.id.btn_set:
			flag = true;
			adapter.notifyDataSetChanged();
			listDelete.clear();
			set_view_layout.setVisibility(View.GONE);
			delete_view_layout.setVisibility(View.VISIBLE);
			break;
		// Restarts loading from page 1 without going through onRefresh.
		case R.id.refresh_image:
			refreshData();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Alternates between two states held by img_select_all_view and img_select_all_view_false; a
	 * tap in any other state changes nothing.
	 */
	private void isSelectAll() {
		
		if(img_select_all_view){
			ZwyLog.i("test","delete_view=img_select_all="+img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square_selected_all);
			// updateListView resets every map entry to false right after this loop; the selection
			// then comes from getView, which marks only used items while both select-all flags are
			// set.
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
		}else if(img_select_all_view_false){
			ZwyLog.i("test","delete_view=img_select_all="+img_select_all_view);
			img_select_all.setBackgroundResource(R.drawable.chekbox_square);
			// Clearing path: passes img_select_all_view_false true to the adapter and arms the
			// _two flag, so the next redraw unchecks all recorded boxes.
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
	/**
	 * Only opens the confirmation; the user's answer arrives in onClickListener.
	 */
	private void deleteAddress() {
		OneLineDialog dialog = new OneLineDialog(getActivity());
		dialog.showOneLine("确定要删除服务订单吗?");
		dialog.setOnDialogClickListener(this);
	}


	private void initView() {
		infoManager = new EmptyInfoManager(view, this);
		img_select_all = (ImageView)view.findViewById(R.id.img_select_all);
		tv_select_all = (TextView)view.findViewById(R.id.tv_select_all);
		btn_delete_all = (Button)view.findViewById(R.id.btn_delete_all);
		btn_set = (Button)view.findViewById(R.id.btn_set);
		btn_gone = (Button)view.findViewById(R.id.btn_gone);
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
		// Pull-to-load stays off until a response returns a full page.
		x_list.setPullLoadEnable(false);

		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		initData();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Page-list response; the loading indicators are stopped whether the load succeeded or
		// failed.
		if (type == ZwyDefine.COUPON_GET_BRANDLIST) {
			infoManager.end();
			x_list.stopLoadMore();
			x_list.stopRefresh();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// Example with per_page 10: 10 items enables loading the next page, 7 items
					// disables it.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Undoes getMore's increment so the next load asks for the same page again.
				page--;
			}
			refreshEmptyView(decode);
			// Positions are rebuilt from the whole dataList, so old position-to-checkbox entries
			// are dropped and updateListView resets map.
			mapC.clear();
			adapter.updateListView(dataList, false, true);
			//全选删除标记置为false
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = true;
		} else if(type == ZwyDefine.COUPON_CANCELE_DISPLAY){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				CommonDataInfo dataInfo = decode.getDataInfo();
				String status = dataInfo.getString("status");
				String msg = dataInfo.getString("msg");
				listDelete.clear();
				dataList.clear();
				adapter.updateListView(dataList, false, true);
				//全选删除标记置为false
				isSelectAllDelete_flag = false;
				img_select_all_view_false_two = true;
				if(!TextUtils.isEmpty(status) && status.equals("1")){
					///删除成功 刷新界面
					if(mapC != null){							
						Iterator<Integer> iter = mapC.keySet().iterator();
						while (iter.hasNext()) {
						    Integer key = iter.next();
						    CheckBox value =  mapC.get(key);
						    value.setChecked(false);
						}
					}
					initData();
				}else if(!TextUtils.isEmpty(msg)){
					ZwyCommon.showToast(msg);
				}else{
					ZwyCommon.showToast("出现错误请重试");
				}
				
			}
		}
		
	}

	// 初始化数据
	private void initData() {
		// Example: page becomes 1 and getMore raises it to 2 while requesting page "1".
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}

	// 获取更多
	private void getMore() {
		// page now points at the page after the one being requested; onLoadMore after the first
		// load sends "2" and leaves page at 3.
		page++;
		int type = ZwyDefine.COUPON_GET_BRANDLIST;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page - 1 + "");
		dataMap.put("per_page", per_page + "");
		// Asks for orders of every type; there is no per-status filter.
		dataMap.put("type", "all");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	// 刷新数据
	private void refreshData() {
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
	

	/**
	 * The detail screen receives the order under the extra key "CommonDataInfo".
	 */
	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

	// 显示或隐藏空信息
	private void refreshEmptyView(NetDataDecode decode) {

		// An empty list shows one of two messages, depending on whether the request succeeded, and
		// the last argument differs between them; a non-empty list hides the empty view.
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
	/**
	 * Holds its own copy of dataList; click handlers read the row from list but take ids from
	 * dataList, and the two stay index-aligned because updateListView copies the whole of
	 * dataList.
	 */
	class ServiceAllOrderAdapter extends BaseAdapter{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		
		/**
		 * Snapshots of the flags passed to updateListView; getView needs both the snapshot and the
		 * fragment's one-shot flag before it runs a select-all or clear-all pass.
		 */
		boolean isSelectAllDelete  ;// 删除全选控制
		boolean img_select_all_view_false  ;//全选控制2
		
		/**
		 * Replaces the contents, writes false into map for each index so later unboxing finds an
		 * entry, then redraws.
		 */
		public void updateListView(List<CommonDataInfo> list,boolean isSelectAllDelete,boolean img_select_all_view_false){
			this.list.clear();
			this.isSelectAllDelete = isSelectAllDelete ;// 删除全选控制
			this.img_select_all_view_false = img_select_all_view_false ;//全选控制2
			if(list != null){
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
			// The position serves as the id; rows have no other stable id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder ;
			// View holder pattern: child views are looked up once per inflated row and reused
			// through the tag.
			if(convertView == null){
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.service_all_oder_item, null);
				//享受服务订单信息
				mHolder.tv_wash_car_date = (TextView)convertView.findViewById(R.id.tv_wash_car_date);
				mHolder.tv_wash_car_state = (TextView)convertView.findViewById(R.id.tv_wash_car_state);
				mHolder.tv_wash_car_store_name = (TextView)convertView.findViewById(R.id.tv_wash_car_store_name);
				mHolder.tv_wash_car_service_name = (TextView)convertView.findViewById(R.id.tv_wash_car_service_name);
				mHolder.tv_wash_car_sum_money = (TextView)convertView.findViewById(R.id.tv_wash_car_sum_money);
				mHolder.img_wash_car_img = (ImageView)convertView.findViewById(R.id.img_wash_car_img);
				mHolder.btn_wash_car_evaluate = (Button)convertView.findViewById(R.id.btn_wash_car_evaluate);
				mHolder.btn_use_now = (Button)convertView.findViewById(R.id.btn_use_now);	
				mHolder.wash_oder_click_view = convertView.findViewById(R.id.wash_oder_click_view);
				
				//点击事件		
				mHolder.checkbox_layout = convertView.findViewById(R.id.checkbox_layout);
				mHolder.click_view = convertView.findViewById(R.id.click_view);
				mHolder.checkbox_select = (CheckBox)convertView.findViewById(R.id.checkbox_select);				
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			final CommonDataInfo dataInfo = list.get(position);
			String order_id = dataInfo.getString("order_id");
			String store_id = dataInfo.getString("store_id");
			String coupon_id = dataInfo.getString("coupon_id");
			String code = dataInfo.getString("code");
			final String is_used = dataInfo.getString("is_used");
			String date_recorded = dataInfo.getString("date_recorded");
			String coupon_type = dataInfo.getString("coupon_type");
			final String is_commented = dataInfo.getString("is_commented");
			final String amount = dataInfo.getString("amount");
			final String money = dataInfo.getString("money");
			final String mark1 = dataInfo.getString("mark1");
			final String img = dataInfo.getString("img");
			final String mark2 = dataInfo.getString("mark2");
			//checkbox
			for(int i = 0 ;i<dataList.size();i++){
				//取出dataList 中的is_used
				String is_useds = dataList.get(i).getString("is_used");
				
				if(!TextUtils.isEmpty(is_useds) && !"0".equals(is_useds)){
					mapC.put(i, mHolder.checkbox_select);
					if(isSelectAllDelete && isSelectAllDelete_flag){
						map.put(i, true);
					}
				}
			}
			// The edit-mode branch applies only to used orders; unused ones never show a checkbox,
			// so they can't be picked for deletion.
			if(!TextUtils.isEmpty(is_used) && !"0".equals(is_used) && flag){
				if(flag){
					mHolder.click_view.setEnabled(true);
					mHolder.checkbox_select.setVisibility(View.VISIBLE);
					// The checkbox is disabled, so taps land on click_view, which does the
					// toggling.
					mHolder.checkbox_select.setEnabled(false);
					mHolder.click_view.setPressed(false);
					mHolder.wash_oder_click_view.setFocusable(false);
					mHolder.btn_wash_car_evaluate.setFocusable(false);
					mHolder.btn_use_now.setFocusable(false);	
					mHolder.checkbox_layout.setFocusable(false);					
					mHolder.wash_oder_click_view.setEnabled(true);
				}
				if(map.get(position)){
					
					// Selection is re-applied on every redraw, so the contains check keeps ids
					// from being added twice.
					if(!listDelete.contains(dataList.get(position).getString("id"))){
						listDelete.add(dataList.get(position).getString("id"));
					}					
					map.put(position, true);
					if(mapC.get(position) != null ){
						mapC.get(position).setChecked(true);		
						mapC.get(position).setSelected(true);				
					}					
				}else{
					map.put(position, false);
					if(mapC.get(position) != null ){
						mapC.get(position).setChecked(false);	
						mapC.get(position).setSelected(false);					
					}
				}
				// Clears the flag before calling notifyDataSetChanged, so the redraw it triggers
				// doesn't run this pass again.
				if(isSelectAllDelete && isSelectAllDelete_flag){
					isSelectAllDelete_flag = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while (iter.hasNext()) {
					    Integer key = iter.next();
					    CheckBox value =  mapC.get(key);
					    value.setChecked(true);
					    value.setSelected(true);
					    String ids = list.get(key).getString("id");
					    if(!listDelete.contains(ids)){
					    	listDelete.add(ids);
					    }
					    
					}		
					adapter.notifyDataSetChanged();
				}
				// Clear-all pass: unticks every recorded box, resets its map entry and empties
				// listDelete, once per arming.
				if(img_select_all_view_false_two && img_select_all_view_false ){
					img_select_all_view_false_two = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while (iter.hasNext()) {
					    Integer key = iter.next();
					    CheckBox value =  mapC.get(key);
					    value.setChecked(false);
					    value.setSelected(false);
					    map.put(key, false);
					}		
					listDelete.clear();
					adapter.notifyDataSetChanged();
				}
					
			}else{
				// Outside edit mode, or for unused orders, the checkbox is hidden and click_view
				// can't take the tap.
				mHolder.checkbox_select.setVisibility(View.GONE);
				mHolder.click_view.setFocusable(false);	
				mHolder.click_view.setEnabled(false);	
				mHolder.wash_oder_click_view.setEnabled(true);
				mHolder.btn_wash_car_evaluate.setEnabled(true);
				mHolder.btn_use_now.setEnabled(true);				
				mHolder.checkbox_layout.setEnabled(true);					
			}			
			
			//数据
			mHolder.tv_wash_car_date.setText(date_recorded);
			mHolder.tv_wash_car_store_name.setText(mark2);
			mHolder.tv_wash_car_sum_money.setText(money+"元");
			mHolder.tv_wash_car_service_name.setText(mark1);
			// is_used "0" means waiting for use; "1" with is_commented "0" means waiting for
			// review; "1" with "1" means completed with the button relabeled; any other
			// combination keeps whatever text the recycled row held.
			if(!TextUtils.isEmpty(is_used)&& "0".equals(is_used)){
				mHolder.tv_wash_car_state.setText("待使用");
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
			}else if(!TextUtils.isEmpty(is_used) && is_used.equals("1") && !TextUtils.isEmpty(is_commented) && is_commented.equals("0")){
				mHolder.tv_wash_car_state.setText("待评价");
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			else if(!TextUtils.isEmpty(is_used) && "1".equals(is_used) && !TextUtils.isEmpty(is_commented) && is_commented.equals("1") ){
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("查看评价");
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			// Shows a placeholder drawable until the image is available.
			ImageLoaderManager.getInstance().displayImage(img, mHolder.img_wash_car_img, 
					R.drawable.preferenc_list);

			// The position is stored as a tag because the row view is recycled; the listener reads
			// the row's current position rather than one captured earlier.
			mHolder.wash_oder_click_view.setTag(position);
			mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);	
					// In edit mode a tap toggles selection; otherwise it opens the order detail.
					if(flag){
					
						// The id is added or removed only when mapC holds a checkbox for p, which
						// happens only for used orders.
						if(map.get(p)){
							map.put(p, false);
							if(mapC.get(p) != null ){
								listDelete.remove(dataList.get(p).getString("id"));
								mapC.get(p).setChecked(false);
								mapC.get(p).setSelected(false);		
							}							
							adapter.notifyDataSetChanged();
						}else{
							map.put(p, true);
							if(mapC.get(p) != null ){
								if(!listDelete.contains(dataList.get(p).getString("id"))){
									listDelete.add(dataList.get(p).getString("id"));
								}								
								mapC.get(p).setChecked(true);
								mapC.get(p).setSelected(true);
							}							
							adapter.notifyDataSetChanged();
						}
							
					}else{
						jumpTo(dataInfo,ServiceOderdetailActivity.class);
					}
				
				}
			});
			
			// The review button and the use button both open the same detail screen.
			mHolder.btn_wash_car_evaluate.setTag(position);
			mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);		
					jumpTo(dataInfo,ServiceOderdetailActivity.class);
				}
			});
			
			mHolder.btn_use_now.setTag(position);
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo = list.get(p);		
					jumpTo(dataInfo,ServiceOderdetailActivity.class);
				}
			});
			//点击选中或取消选中
			mHolder.click_view.setTag(position);
			// Same toggle as the row click, reachable only while click_view is enabled, that is,
			// in edit mode on a used order.
			mHolder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					if(map.get(p)){
						map.put(p, false);
						if(mapC.get(p) != null ){
							listDelete.remove(dataList.get(p).getString("id"));
							mapC.get(p).setChecked(false);
							mapC.get(p).setSelected(false);		
						}							
						adapter.notifyDataSetChanged();
					}else{
						map.put(p, true);
						if(mapC.get(p) != null ){
							if(!listDelete.contains(dataList.get(p).getString("id"))){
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
		class ViewHolder{
			TextView tv_wash_car_date;
			TextView tv_wash_car_state;
			TextView tv_wash_car_store_name;
			TextView tv_wash_car_service_name;
			TextView tv_wash_car_sum_money;
			ImageView img_wash_car_img;
			Button btn_wash_car_evaluate;
			Button btn_use_now;		
			View wash_oder_click_view;
			
			View checkbox_layout;
			View click_view;
			CheckBox checkbox_select;
		}
	}

	@Override
	public void onClickListener(String info) {
		// Runs only on "ok"; str is non-empty here because the dialog opens only when listDelete
		// has items.
		if ("ok".equals(info)) {
			ProgressDialogManager.showWaiteDialog(getActivity(),
					"正在删除订单，请稍后~");
			int type = ZwyDefine.COUPON_CANCELE_DISPLAY;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// Drops the trailing comma: "5,9," becomes "5,9".
			dataMap.put("ids", str.substring(0,str.length() - 1));
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}	
	}
}
