/*
 * Shows the user's car-wash bookings as a paged, pull-to-refresh list where each row can be paid,
 * rebooked, cancelled while unpaid, or, in edit mode, ticked and removed from the list. Every
 * request goes through NetDataDecode.loadDataPost with a type code, and onConectOver branches on
 * that code to append a page, mark a cancelled row, or reload after removal. The activity and its
 * inner Adapter share selection state: map (position to ticked), mapC (selectable positions to a
 * CheckBox), listDelete (order ids to remove) and two one-shot flags that getView consumes.
 * initView must run before any list result arrives, because the callbacks use x_list, adapter and
 * infoManager.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * Receives pull-to-refresh and load-more events through IXListViewListener, and gets network
 * results through onConectOver.
 */
public class MyBespeakCarActivity extends SuperActivity implements
		XListView.IXListViewListener {

	private XListView x_list;
	private Adapter adapter;

	/**
	 * Static, so it is shared by every instance; it is set by initView and the rebook button, and
	 * cleared after each list result, so onResume reloads page one only when it is true.
	 */
	public static boolean isNeedRefresh = true;

	TitleManager titleManager;

	private View economize_view;
	private TextView economize_text;

	private EmptyInfoManager infoManager; // 列表没有信息的时候的提示信息管理器

	// 编辑
	private View delete_view;
	private ImageView img_select_all;
	private TextView tv_select_all;
	private Button btn_delete_all;
	private View delete_view_layout;
	/**
	 * Comma-joined order ids built by the delete button; deleteAddress strips the trailing comma
	 * before sending them.
	 */
	String orderIds = "";
	int count = 0;
	/**
	 * True while edit mode is on; getView shows the tick boxes and click_view toggles selection
	 * only in this state.
	 */
	boolean flag = false;
	private ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_bespeak_car_view);
		ZwyContextKeeper.addActivity(this);
	}

	public void onResume() {
		super.onResume();
		// When another screen sets UpdateState.my_pre_oder, refreshData runs instead of initData,
		// because it also restarts the loading view and clears listDelete; the flag is then
		// cleared so this happens once.
		if (isNeedRefresh && !UpdateState.my_pre_oder) {
			initData();
		}
		
		if(UpdateState.my_pre_oder){
			UpdateState.my_pre_oder = false;
			refreshData();

		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void loadEconomizeData() {
		// The result is handled in the ECONMIZW branch of onConectOver.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.ECONMIZW), null, ZwyDefine.ECONMIZW, this);
	}

	public void initView() {

		// Shows the loading state until infoManager.end() runs in the BESPEAK_LIST callback.
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();

		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		// 去掉分割线
		x_list.setDivider(null);
		// Load-more stays off until a full page arrives, at which point onConectOver turns it on.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);

		economize_view = findViewById(R.id.economize_view);
		economize_view.setVisibility(View.GONE);
		economize_text = (TextView) findViewById(R.id.economize_text);

		delete_view_layout = findViewById(R.id.delete_view_layout);
		delete_view = findViewById(R.id.delete_view);
		delete_view.setOnClickListener(this);
		img_select_all = (ImageView) findViewById(R.id.img_select_all);
		tv_select_all = (TextView) findViewById(R.id.tv_select_all);
		btn_delete_all = (Button) findViewById(R.id.btn_delete_all);
		btn_delete_all.setOnClickListener(this);
		// onResume loads the first page, once for each open.
		isNeedRefresh = true;
	}

	private void initData() {
		// Resets paging and the checkbox registry but, unlike refreshData, keeps listDelete and
		// does not restart infoManager.
		page = 0;
		dataList.clear();
		mapC.clear();
		getMore();
	}

	int page = 0;
	int per_page = 10;
	boolean isLoading = false;

	private void getMore() {
		// page is raised before the request and sent as page-1, so the server sees a zero-based
		// index: the first call after a reset sends "0", the next sends "1"; a failed load
		// decrements page so the same page is asked for again.
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK_LIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page - 1 + "");
		dataMap.put("per_page", per_page + "");

		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK_LIST, this);
	}

	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		Intent intent = new Intent(MyBespeakCarActivity.this, cls);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

	/* 取消预约 */
	private void cancelBespeak(CommonDataInfo dataInfo) {
		// cancelInfo keeps the row object so the callback can set its status to "cancelled" in
		// place; the adapter holds the same objects, so the row changes when it is redrawn.
		ProgressDialogManager.showWaiteDialog(this, "正在取消，请稍候~");
		cancelInfo = dataInfo;
		String url = ZwyDefine.getUrl(ZwyDefine.CANCEL_BESPEAK);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		String order_id = dataInfo.getString("order_id");
		dataMap.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CANCEL_BESPEAK, this);
	}

	CommonDataInfo cancelInfo;

	private void refreshEmptyView(NetDataDecode decode) {
		// With no rows, the message depends on whether the last load succeeded; the true third
		// argument goes with the connection-failure text.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂时没有预约，赶快去预约吧", false);
			} else
				infoManager.showView(true, "连接服务器失败！", true);
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/*
	 * 刷新界面
	 */
	private void refreshData() {
		infoManager.start();
		mapC.clear();
		listDelete.clear();
		dataList.clear();
		page = 0;
		getMore();
	}

	// 下拉刷新
	@Override
	public void onRefresh() {
		// Does the same work as refreshData, so a pull starts from page zero with no selection.
		infoManager.start();
		mapC.clear();
		listDelete.clear();
		dataList.clear();
		page = 0;
		getMore();
	}

	// 上拉加载更多
	@Override
	public void onLoadMore() {
		ZwyLog.i("test", "page=" + page);
		getMore();
	}

	public void onConectOver(NetDataDecode decode, int type) {
		// Every list result, success or not, stops both loading spinners and clears isNeedRefresh,
		// so onResume will not reload until something sets it again.
		if (type == ZwyDefine.BESPEAK_LIST) {
			isNeedRefresh = false;
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();

			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// A short page, such as 7 rows when per_page is 10, marks the end and turns
					// load-more off; exactly 10 rows keep it on, so the next request may return an
					// empty page, which lands in the else below.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
				ZwyLog.i("test", "page=decode.isLoadOk()=" + page);
			} else {
				ZwyLog.i("test", "page=else=" + page);
				// Rolls back the increment made in getMore so load-more retries the failed page.
				page--;
			}
			refreshEmptyView(decode);
			// The adapter gets a fresh copy of the whole dataList, and every selection entry is
			// reset to false, so no pending select-all or deselect-all survives a reload.
			adapter.updateListView(dataList, false, false);
			isSelectAllDelete_flag = false;
			img_select_all_view_false_two = false;
		} else if (type == ZwyDefine.ECONMIZW) {
			if (decode.isLoadOk()) {
				String economize = decode.getDataInfo().getString("economize");
				if (!TextUtils.isEmpty(economize)) {
					economize_text.setText(economize);
					economize_view.setVisibility(View.GONE);
				}
			}

		} else if (type == ZwyDefine.CANCEL_BESPEAK) {
			// The stored start time is reset and the notification service is stopped before the
			// result is checked, so this happens even when the cancel fails.
			ZwyPreferenceManager.setStartTime(0);
			WashCarNotificationManager.stopNoticationService(); // 停止洗车通知服务
			// 正在取消
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				// 刷新；订单列表(改变取消的这条订单)
				UpdateState.carWash_oppinment = true;
				// The row is updated locally, without reloading the list.
				if (cancelInfo != null) {
					cancelInfo.put("status", "cancelled");
				}

				adapter.notifyDataSetChanged();
			}
		}else if(type == ZwyDefine.XICHE_ORDER_CANCEL_DISPLAY){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				CommonDataInfo dataInfo = decode.getDataInfo();
				String status = dataInfo.getString("status");
				String msg = dataInfo.getString("msg");
				// A status of "1" means the removal succeeded: the boxes are unticked, the
				// selection is emptied, edit mode is toggled off and page one is reloaded.
				if(!TextUtils.isEmpty(status)&&status.equals("1")){
					if(mapC!=null){
						Iterator<Integer> iter = mapC.keySet().iterator();
						while(iter.hasNext()){
							int key = iter.next();
							CheckBox value = mapC.get(key);
							value.setChecked(false);
						}
					}
					//重新刷新数据
					dataList.clear();
					listDelete.clear();
					adapter.updateListView(dataList, false, false);
					isSelectAllDelete_flag = false;
					img_select_all_view_false_two = false;
					// Removal can only start from the bottom bar, which is visible only in edit
					// mode, so this toggle turns edit mode off.
					isShowDeleteView();
					initData();
				}else if(!TextUtils.isEmpty(msg)){
					ZwyCommon.showToast(msg);
				}else{
					ZwyCommon.showToast("出现错误请重试");
				}
			}
		}
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "我的预约", this);
		titleManager.changeTextUnderLine(1, "编辑");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// The right title text toggles edit mode; its label switches between "编辑" and "返回".
		case R.id.title_right_text:
			isShowDeleteView();
			ZwyLog.i("test", "is_show_delete_view=title_right_text="
					+ img_select_all_view);
			break;
		case R.id.delete_view:
			// 全选
			isSelectAll();
			ZwyLog.i("test", "img_select_all_view=img_select_all="
					+ img_select_all_view_false);
			break;
		// For ids "12" and "15", this builds "12,15,"; the size check keeps the string non-empty,
		// so the substring in deleteAddress never gets a negative end.
		case R.id.btn_delete_all:
			if(listDelete.size()>0){
				orderIds = "";
				for (int i = 0; i < listDelete.size(); i++) {
					orderIds += listDelete.get(i)+",";
				}
				deleteAddress();
				ZwyLog.i("test", "listDelete="+listDelete.toString());
			}else{
				ZwyCommon.showToast("请先选择要删除的项目");
			}
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}

	/**
	 * img_select_all_view and img_select_all_view_false alternate, so clicks on delete_view switch
	 * between select-all and clear-all.
	 */
	boolean img_select_all_view = true;
	boolean img_select_all_view_false = false;
	//用listview控件刷新用
	boolean img_select_all_view_false_two = false;
	// 判断是否全部选择
	private void isSelectAll() {
		if (img_select_all_view) {
			ZwyLog.i("test", "delete_view=img_select_all="+img_select_all_view);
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
			return;
		}
		// Clear-all passes true as the adapter's third argument and sets
		// img_select_all_view_false_two, so the next getView unticks every registered box and
		// empties listDelete once.
		if (img_select_all_view_false) {
			ZwyLog.i("test", "delete_view=img_select_all="+img_select_all_view);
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
			return;
		}

	}

	// 显示或隐藏底部编辑框
	private void isShowDeleteView() {
		// Leaving edit mode drops the collected order ids, so a later delete starts from an empty
		// selection.
		if (flag) {
			flag = false;
			listDelete.clear();
			delete_view_layout.setVisibility(View.GONE);
			titleManager.changeTextUnderLine(1, "编辑");
			adapter.notifyDataSetChanged();
		} else {
			flag = true;
			delete_view_layout.setVisibility(View.VISIBLE);
			titleManager.changeTextUnderLine(1, "返回");
			adapter.notifyDataSetChanged();
		}
	}

	// 删除弹出警告对话框
	private void deleteAddress() {
		// Asks for confirmation; only the confirm button sends the removal request, and its result
		// is handled in the XICHE_ORDER_CANCEL_DISPLAY branch.
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.delete_dialog_view);
		TextView tv_title_delete = (TextView) configDialog
				.findViewById(R.id.tv_title_delete);

		tv_title_delete.setText("确定要删除预约订单?");
		Button sure_btn_delete = (Button) configDialog
				.findViewById(R.id.sure_btn_delete);
		Button cancel_btn_delete = (Button) configDialog
				.findViewById(R.id.cancel_btn_delete);
		sure_btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//确定删除
				ProgressDialogManager.showWaiteDialog(MyBespeakCarActivity.this, "正在删除预约订单，请稍后~");
				String url = ZwyDefine.getUrl(ZwyDefine.XICHE_ORDER_CANCEL_DISPLAY);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				// Strips the trailing comma, so "12,15," is sent as "12,15".
				dataMap.put("order_ids", orderIds.substring(0,orderIds.length()-1));
				NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.XICHE_ORDER_CANCEL_DISPLAY, MyBespeakCarActivity.this);
				configDialog.dismiss();
			}
		});
		cancel_btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();

	}

	boolean isSelectAllDelete_flag = false;
	/**
	 * Keyed by position in dataList; updateListView puts an entry for every position, which
	 * getView and click_view rely on when they unbox map.get.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	/**
	 * Each getView call maps every non-init position to the CheckBox of the row it is binding, so
	 * the keys mark the selectable positions and the values point to whichever row view was bound
	 * last.
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	List<String> listDelete = new ArrayList<String>();

	/**
	 * Keeps its own copy of the rows, refilled by updateListView, and reads and writes the
	 * activity's selection state as it binds each row.
	 */
	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * The two flags are stored for getView to read, and the map entry for each position is
		 * reset to false before the list is redrawn.
		 */
		public void updateListView(List<CommonDataInfo> list,
				boolean isSelectAllDelete, boolean img_select_all_view_false) {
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

		boolean isSelectAllDelete = false;
		boolean img_select_all_view_false;
		
		@Override
		public View getView(final int postion, View view, ViewGroup parent) {
			Holder holder = null;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(MyBespeakCarActivity.this,
						R.layout.my_bespeak_item_view3, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.car_number = (TextView) view
						.findViewById(R.id.car_number);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.pay_state_text = (TextView) view
						.findViewById(R.id.pay_state_text);
				holder.pay_button = (Button) view.findViewById(R.id.pay_button);
				holder.cancel_button = (Button) view
						.findViewById(R.id.cancel_button);
				holder.button_view = view.findViewById(R.id.button_view);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.linearLayout1 = view.findViewById(R.id.linearLayout1);
				holder.radioButton_select_layout = view.findViewById(R.id.radioButton_select_layout);
				holder.radioButton_select = (CheckBox) view.findViewById(R.id.radioButton_select);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			final CommonDataInfo dataInfo = list.get(postion);
			final String store_name = dataInfo.getString("store_name");
			String plate_number = dataInfo.getString("plate_number");
			final String status = dataInfo.getString("status");
			String date_recorded = dataInfo.getString("date_recorded");
			String from_time = dataInfo.getString("from_time");
			String to_time = dataInfo.getString("to_time");

			// Only rows with a status other than empty or "init" become selectable; when
			// select-all is pending, these rows are also marked true here.
			for(int i = 0;i<dataList.size();i++){
				String statuss = dataList.get(i).getString("status");
				if(TextUtils.isEmpty(statuss)||"init".equals(statuss)){
					
				}else{
					//可以点击
					mapC.put(i, holder.radioButton_select);
					//用来初始化选择所有
					if(isSelectAllDelete && isSelectAllDelete_flag){
						map.put(i, true);
					}
				}
			}
			// 状态判断，如果可以点击，显示小框，否则隐藏
			if(!"init".equals(status) && flag){
				holder.radioButton_select_layout.setVisibility(View.VISIBLE);
				// For a ticked row, its order id is added once to listDelete, so binding the same
				// row again does not add a duplicate.
				if(map.get(postion)){
					//已选中
					if(!listDelete.contains(dataList.get(postion).getString("order_id"))){
						listDelete.add(dataList.get(postion).getString("order_id"));
					}
					map.put(postion, true);
					if(mapC.get(postion)!=null){
						mapC.get(postion).setChecked(true);
						mapC.get(postion).setSelected(true);
					}
				}else{
					map.put(postion, false);
					if(mapC.get(postion)!=null){
						mapC.get(postion).setChecked(false);
						mapC.get(postion).setSelected(false);
					}
				}
				// A pending select-all is used by the first bind that reaches here: the flag is
				// cleared, and each box in mapC is ticked and its order id collected.
				if(isSelectAllDelete && isSelectAllDelete_flag){
					isSelectAllDelete_flag = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while(iter.hasNext()){
						int key = iter.next();
						CheckBox value = mapC.get(key);
						value.setChecked(true);
						value.setSelected(true);
						//将全部的order_id存到listDelete中
						String ids = list.get(key).getString("order_id");
						if(!listDelete.contains(ids)){
							listDelete.add(ids);
						}
					}
					//刷新
					adapter.notifyDataSetChanged();
					ZwyLog.i("test", "isSelectAllDelete"+isSelectAllDelete);
					ZwyLog.i("test", "isSelectAllDelete_flag"+isSelectAllDelete_flag);
				}
				// A pending clear-all is used once in the same way: each box is unticked, its map
				// entry is reset and listDelete is emptied.
				if(img_select_all_view_false_two && img_select_all_view_false){
					img_select_all_view_false_two = false;
					Iterator<Integer> iter = mapC.keySet().iterator();
					while(iter.hasNext()){
						int key = iter.next();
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
				holder.radioButton_select_layout.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
			}
			if (!TextUtils.isEmpty(from_time)) {
				// Drops the last three characters, so "09:30:00" becomes "09:30".
				from_time = from_time.substring(0, from_time.length() - 3);
			}
			// 解析to_time
			try {
				// If parsing or formatting the end time throws, the row shows date_recorded
				// instead of a time range.
				Date endDate = DateFormatManager.dateFormat2.parse(to_time);
				String end_time = DateFormatManager.dateFormat4.format(endDate);

				holder.time.setText(from_time + "~" + end_time);
			} catch (Exception e) {
				holder.time.setText(date_recorded);
			}

			holder.title.setText(store_name);
			holder.car_number.setText(plate_number);
			holder.title.setTextColor(getResources().getColor(
					R.color.color_deep_grey));
			holder.car_number.setTextColor(getResources().getColor(
					R.color.color_deep_grey));
			holder.time.setTextColor(getResources().getColor(
					R.color.color_deep_grey));

			// Recycled rows keep earlier settings, so the button text and cancel visibility are
			// reset before the status-specific changes below.
			holder.pay_button.setText("再次预约");
			holder.cancel_button.setVisibility(View.GONE);
			if ("init".equals(status)) { // 未支付
				holder.title.setTextColor(getResources().getColor(
						R.color.color_black));
				holder.car_number.setTextColor(getResources().getColor(
						R.color.color_black));
				holder.time.setTextColor(getResources().getColor(
						R.color.color_black));

				holder.pay_state_text.setText("等待支付");
				holder.pay_state_text
						.setBackgroundResource(R.drawable.bespeak_wait_pay);
				holder.pay_button.setText("支付");

				holder.cancel_button.setVisibility(View.VISIBLE);
				holder.cancel_button.setText("取消");
			} else if ("finished".equals(status)) { // 已完成
				holder.pay_state_text.setText("已完成");
				holder.pay_state_text
						.setBackgroundResource(R.drawable.bespeak_have_done);
			} else if ("invalid".equals(status)) { // 已失效
				holder.pay_state_text.setText("已失效");
				holder.pay_state_text
						.setBackgroundResource(R.drawable.bespeak_have_done);
			} else if ("cancelled".equals(status)) { // 已取消
				holder.pay_state_text.setText("已取消");
				holder.pay_state_text
						.setBackgroundResource(R.drawable.bespeak_have_done);
			}

			// The position is stored as the tag so the listener reads the row it belongs to when
			// clicked.
			holder.pay_button.setTag(postion);
			holder.pay_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 门店id，order id
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo dataInfo = list.get(p);
					String order_id = dataInfo.getString("order_id");
					String store_id = dataInfo.getString("store_id");

					// status is the value captured when the row was bound: an unpaid row opens
					// payment, and any other row opens a new booking at the same store.
					if ("init".equals(status)) { // 未支付
						Intent intent = new Intent();
						BeapsekPayActivity.dataInfo = dataInfo;
						intent.setClass(MyBespeakCarActivity.this,
								BeapsekPayActivity.class);
						intent.putExtra("order_id", order_id);
						intent.putExtra("store_id", store_id);
						startActivity(intent);
					} else {
						// 再次预约(进入预约界面)
						isNeedRefresh = true;
						Intent intent = new Intent();
						intent.setClass(MyBespeakCarActivity.this,
								BespeakActivity.class);
						intent.putExtra("store_id", store_id);
						intent.putExtra("store_name", store_name);
						startActivity(intent);
					}
					adapter.notifyDataSetChanged();
				}
			});

			holder.cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cancel button is visible only for "init" rows, and this check repeats
					// that condition.
					if ("init".equals(status)) {
						// 取消预约
						cancelBespeak(dataInfo);
					}
					adapter.notifyDataSetChanged();
				}
			});

			holder.click_view.setTag(postion);
			// In edit mode, a selectable row toggles its tick and order id; a row without a mapC
			// entry, or any row outside edit mode, opens the detail screen.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo dataInfo = list.get(p);
					if (flag) {
						if (map.get(p)) {
							map.put(p, false);
							if(mapC.get(p)!=null){
								listDelete.remove(dataList.get(p).getString("order_id"));
								mapC.get(p).setChecked(false);
								mapC.get(p).setSelected(false);
								adapter.notifyDataSetChanged();
							}else{
							
								// 跳转
								jumpTo(dataInfo, MyBespeakInfoActivity.class);
							}
						} else {
							map.put(p, true);
							if(mapC.get(p)!=null){
								
								if(!listDelete.contains(dataList.get(p).getString("order_id"))){
									listDelete.add(dataList.get(p).getString("order_id"));
								}
								mapC.get(p).setChecked(true);
								mapC.get(p).setSelected(true);
								adapter.notifyDataSetChanged();
							}else{
								// 跳转
								jumpTo(dataInfo, MyBespeakInfoActivity.class);
							}
						}
					} else {
						// 跳转
						jumpTo(dataInfo, MyBespeakInfoActivity.class);
					}
				}
			});

			return view;
		}

		/**
		 * Caches the row's views so recycled rows skip findViewById.
		 */
		class Holder {
			public TextView title;
			public TextView car_number;
			public TextView time;
			public TextView pay_state_text;
			public Button pay_button;
			public Button cancel_button;
			public View button_view;
			public View click_view;
			public View linearLayout1;
			private View radioButton_select_layout;
			private CheckBox radioButton_select;
		}
	}
}
