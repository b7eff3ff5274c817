/*
 * Lists the user's bill entries in a paged XListView, fetched one page at a time from the
 * ORDER_LIST endpoint. getMore sends each request, and an isLoading flag blocks overlapping ones.
 * onConectOver appends the results, decides whether pull-to-load stays enabled, steps the page
 * back on failure, updates the empty-state view and hands a copy of the data to the adapter. The
 * title refresh button and pull-to-refresh both start again from the first page.
 */
package com.galnelix.carwash.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class MyBillActivity extends SuperActivity implements XListView.IXListViewListener{
	XListView x_list;
	Adapter adapter;
	/**
	 * Counts the pages requested so far; the request sends page-1, so the first call sends "0".
	 */
	int page;
	EmptyInfoManager infoManager;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Page size; a reply shorter than this ends paging.
	 */
	int per_page = 10;
	boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill_view);
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "我的账单", this).HideImageView(1);
	}


	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a full page arrives.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
	}

	private void initData() {
		page = 0;
		dataList.clear();
		getMore();
	}
	
	private void getMore() {
		// A second request while one is pending is refused, and the list's spinners are stopped so
		// they do not keep spinning.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		// For example, after initData page is 0; it becomes 1 here and "0" is sent, and the next
		// load-more sends "1".
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.ORDER_LIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page-1+"");
		dataMap.put("per_page", per_page+"");
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ORDER_LIST,this);
	}
	
	private void refreshEmptyView(NetDataDecode dataDecode) {
		// If the list is empty, a successful load shows a "no orders" notice and a failed load
		// shows a server-failure notice with true as the third argument; otherwise the notice is
		// hidden.
		if (dataList.size() == 0) {
			if (dataDecode.isLoadOk()) {
				infoManager.showView(true, "暂时没有订单", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	private void refreshData() {
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	
	@Override
	public void onRefresh() {
		// While a request is pending the list is not cleared, and getMore then refuses the new
		// call.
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
	public void onConectOver(NetDataDecode dataDecode, int type) {
		// The loading flag and the spinners are reset first, whatever the outcome.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if (dataDecode.isLoadOk()) {
			List<CommonDataInfo> result_dataList = dataDecode.getList();
			if (result_dataList != null && result_dataList.size() > 0) {
				dataList.addAll(result_dataList);
				// For example, a reply of 10 items keeps load-more on, while 7 items or an empty
				// reply turn it off.
				if (result_dataList.size() < per_page) {
					x_list.setPullLoadEnable(false);
				} else {
					x_list.setPullLoadEnable(true);
				}
			} else {
				x_list.setPullLoadEnable(false);
			}
		} else {
			// Undoes the increment made in getMore, so the next attempt asks for the same page.
			page--;
		}
		refreshEmptyView(dataDecode);
		adapter.updateListView(dataList);
	}

	class Adapter extends BaseAdapter{
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		/**
		 * Copies the given list, so later changes to the activity's list only show after the next
		 * call.
		 */
		public void updateListView(List<CommonDataInfo> data) {
			list.clear();
			if (data != null) {
				list.addAll(data);
			}
			this.notifyDataSetChanged();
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
		public View getView(int postion, View view, ViewGroup arg2) {
			Holder holder;
			// Rows are reused: child views are looked up once and kept in a Holder stored as the
			// row's tag.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(MyBillActivity.this, R.layout.my_bill_item_view, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.car_number = (TextView) view.findViewById(R.id.car_number);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.money_number_text = (TextView) view.findViewById(R.id.money_number_text);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			CommonDataInfo info = list.get(postion);
			String point = info.getString("point");
			String title  = info.getString("remark1");
			String car_number = info.getString("remark2");
			// Both the full-width and the ASCII bracketed forms of this suffix are six characters
			// long, so coloring the last six characters marks exactly the suffix in red.
			if (car_number.endsWith("（不可转赠）") || car_number.endsWith("(不可转赠)")) {
				SpannableStringBuilder builder = new SpannableStringBuilder(car_number);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				builder.setSpan(redSpan, car_number.length()-6, car_number.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				holder.car_number.setText(builder);
			}else {
				holder.car_number.setText(car_number);
			}
			
			String time = info.getString("date_recorded");
			// Negative amounts are shown as sent, and anything else gets a "+" prefix, so "5"
			// shows as "+5".
			if (point.startsWith("-")) {//减钱
				holder.money_number_text.setText(point);
			} else {//加钱
				holder.money_number_text.setText("+"+point.toString());
			}
			holder.time.setText(time);
			holder.title.setText(title);
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
			return view;
		}
		
		class Holder{
			public TextView time;
			public View click_view;
			public TextView car_number;
			public TextView money_number_text;
			public TextView title;
		}
		
	}

}
