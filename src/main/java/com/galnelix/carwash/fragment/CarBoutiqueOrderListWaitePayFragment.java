/*
 * Shows a pull-to-refresh list of boutique orders whose status is "init", fetched ten at a time
 * from the server. initData, refreshData and onRefresh reset page to 1, clear dataList and call
 * getMore, which posts the request. onConectOver receives the reply, appends it to dataList, turns
 * load-more on or off, updates the empty view and hands the rows to the inner adapter. The static
 * refresh flag lets other code ask for a reload, which onResume performs on the next resume.
 * Tapping a row or either of its buttons opens CarBoutiqueOrderDetailActivity with that row's
 * data.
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
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.CarBoutiqueOrderDetailActivity;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 精品订单-待支付
 */
public class CarBoutiqueOrderListWaitePayFragment extends SuperFragment  implements XListView.IXListViewListener{
	
	/**
	 * Static, so one flag is shared by every instance of this fragment; when it is true at
	 * onResume it is cleared and the list reloads from page 1.
	 */
	public static boolean refresh = false;
	
	View view;
	EmptyInfoManager infoManager;
	XListView x_list;
	ServiceAllOrderAdapter adapter;
	/**
	 * Every order received since the last reset, in page order; it is cleared before each reload
	 * and appended to by onConectOver.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * page stays one past the page last requested: getMore increments it and sends page-1, so
	 * after a reset to 1 the first request asks for page 1 and leaves page at 2. per_page is both
	 * the size sent to the server and the threshold for enabling load-more.
	 */
	int page,per_page=10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.car_boutique_order_list_waite_pay_view, container, false);
		ZwyContextKeeper.addFragment(this);
		initView();
		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		// Cleared before reloading, so a later resume does not reload again unless the flag is set
		// anew.
		if(refresh){
			refresh = false;
			initData();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			// Reloads from page 1 when the view with id refresh_image is clicked.
			case R.id.refresh_image:
				refreshData();
				break;
	
			default:
				break;
		}
	}
	
	private void initView() {
		infoManager = new EmptyInfoManager(view, this);
		
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a full page has arrived.
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		
		// A list built now loads fresh, which serves any reload asked for before it existed.
		refresh = false;
		initData();
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		
		// Runs once the request started by getMore completes. type is ignored because every
		// request here uses the same code. Both XListView indicators stop whether the call
		// succeeded or failed.
		infoManager.end();
		x_list.stopLoadMore();
		x_list.stopRefresh();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if(resultList!=null&&resultList.size()>0)
			{
				dataList.addAll(resultList);
				// A short page means nothing more to fetch: with per_page 10, a reply of 7 rows
				// turns load-more off, while exactly 10 keeps it on.
				if(resultList.size()<per_page)
				{
					x_list.setPullLoadEnable(false);
				}else {
					x_list.setPullLoadEnable(true);
				}
			}else
			{
				// An empty or null page also ends paging.
				x_list.setPullLoadEnable(false);
			}
		}else
		{
			// Undoes getMore's increment so the next load-more asks for the same page again; for
			// example, page 3 after a request for page 2 drops back to 2.
			page--;
		}
		refreshEmptyView(decode);
		// Runs on failure too, so the adapter mirrors dataList after every reply.
		adapter.updateListView(dataList);
		
	}
	private void initData() {
	
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}
	private void getMore() {
		// Incremented before the request is built, so the page sent is the new value minus one.
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.TRADCENTER_GET_BRANDLIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page-1+"");
		dataMap.put("per_page", per_page+"");
		// Selects orders in the "init" state, the state whose rows show the pay button.
		dataMap.put("order_status", "init");
		// The request is asynchronous; its result arrives in onConectOver.
		NetDataDecode.loadDataPost(url, dataMap,ZwyDefine.TRADCENTER_GET_BRANDLIST, this);
	}
	
	/**
	 * Performs the same reset as initData and onRefresh, but leaves the refresh flag as it is.
	 */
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
		
		// Requests the next page without clearing dataList, so the new rows are appended.
		getMore();
	}
	
	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		
		Intent intent = new Intent(getActivity(), cls);
		// The receiving activity must read the row under the key "CommonDataInfo".
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

	private void refreshEmptyView(NetDataDecode decode) {
		
		// A message appears only while the list is empty: the no-orders text after a successful
		// load, or the connection-failed text, with true as its last argument, after a failure.
		// Any rows hide it.
		if(dataList.size() == 0){
			if (decode.isLoadOk()) {
				infoManager.showView(true, "您没有待支付的订单", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
			
		}else{
			
			infoManager.showView(false, null, false);
		}
	}



	class ServiceAllOrderAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies the given rows into the adapter's own list, so later changes to dataList appear
		 * only after the next call; null leaves the adapter empty.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null)
				this.list.addAll(list);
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder mHolder;
			// Inflates the row and looks up its child views only for a new row; a recycled row
			// reuses the ViewHolder stored in its tag.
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
				mHolder.line = convertView
						.findViewById(R.id.line);
				mHolder.checkbox_select = (CheckBox) convertView
						.findViewById(R.id.checkbox_select);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			final CommonDataInfo dataInfo = list.get(position);
			
			dataInfo.getString("id");
			dataInfo.getString("source_id");
			dataInfo.getString("amount");
			dataInfo.getString("money");
			String order_state = dataInfo.getString("state");
			String order_date_recorded = dataInfo.getString("date_recorded");
			dataInfo.getString("source_type");
			dataInfo.getString("order_code");
			dataInfo.getString("is_commented");
			dataInfo.getString("refund_state");
			dataInfo.getString("address_id");
			dataInfo.getString("city_code");
			String order_market_price = dataInfo.getString("market_price");
			String order_img = dataInfo.getString("img");
			String order_name = dataInfo.getString("name");
			String order_store_name = dataInfo.getString("store_name");
			// Hidden on every bind, since rows in this list are not selectable.
			mHolder.checkbox_select.setVisibility(View.GONE);
			mHolder.tv_wash_car_date.setText(order_date_recorded);
			mHolder.tv_wash_car_store_name.setText(order_store_name);
			mHolder.tv_wash_car_sum_money
					.setText(order_market_price + "元");
			mHolder.tv_wash_car_service_name.setText(order_name);

			// Each state branch sets the label, divider and buttons itself because the row may be
			// recycled; a state outside these four leaves them as the row's previous use left
			// them.
			if (!TextUtils.isEmpty(order_state)&&"init".equals(order_state)) {

				mHolder.tv_wash_car_state.setText("待支付");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setText("立即支付");
				
			}else if(!TextUtils.isEmpty(order_state)&&order_state.equals("finished")){
				mHolder.tv_wash_car_state.setText("待发货");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}else if(!TextUtils.isEmpty(order_state)&&order_state.equals("sended")){
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("待收货");
				mHolder.tv_wash_car_state.setText("待收货");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			else if(!TextUtils.isEmpty(order_state)&&order_state.equals("received")){
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			
			ImageLoaderManager.getInstance().displayImage(order_img,
					mHolder.img_wash_car_img, R.drawable.preferenc_list);
			
			// The tag must be set before the listener is built, because the listener's initializer
			// reads it once to fix p and the row's data. Each bind then replaces the listener with
			// one tied to the current row.
			mHolder.wash_oder_click_view.setTag(position);
			mHolder.wash_oder_click_view
					.setOnClickListener(new View.OnClickListener() {

						int p;
						CommonDataInfo dataInfo;
						{
							p = (Integer) mHolder.wash_oder_click_view.getTag();
							dataInfo = list.get(p);
						}

						@Override
						public void onClick(View v) {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);
						}
					});
			// Same pattern as the row click, so this button also opens the detail screen for its
			// row.
			mHolder.btn_wash_car_evaluate.setTag(position);
			mHolder.btn_wash_car_evaluate
					.setOnClickListener(new View.OnClickListener() {

						int p;
						CommonDataInfo dataInfo;
						{
							p = (Integer) mHolder.btn_wash_car_evaluate
									.getTag();
							dataInfo = list.get(p);
						}

						@Override
						public void onClick(View v) {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);
						}
					});
			// Shown as the pay button for "init" rows; it opens the detail screen like the other
			// two listeners.
			mHolder.btn_use_now.setTag(position);
			mHolder.btn_use_now
					.setOnClickListener(new View.OnClickListener() {

						int p;
						CommonDataInfo dataInfo;
						{
							p = (Integer) mHolder.btn_use_now
									.getTag();
							dataInfo = list.get(p);
						}

						@Override
						public void onClick(View v) {
							jumpTo(dataInfo,
									CarBoutiqueOrderDetailActivity.class);
						}
					});
			return convertView;
		}
		
		/**
		 * Holds one row's child views so findViewById runs only once per inflated row.
		 */
		class ViewHolder {
			TextView tv_wash_car_date;
			TextView tv_wash_car_state;
			TextView tv_wash_car_store_name;
			TextView tv_wash_car_service_name;
			TextView tv_wash_car_sum_money;
			ImageView img_wash_car_img;
			Button btn_wash_car_evaluate;
			Button btn_use_now;
			View wash_oder_click_view;
			View line;
			CheckBox checkbox_select;
		}
	}
	
}
