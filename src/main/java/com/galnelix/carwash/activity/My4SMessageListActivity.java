/*
 * Loads and pages the messages for one bidding, whose id comes from the launching intent. getMore
 * sends one page request at a time, guarded by isLoading. onConectOver appends each reply to
 * dataList, and pull-to-load stays on only after a full page. Refresh paths reset the page counter
 * and list before fetching again. Tapping any row opens the detail screen for the same bidding.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * 4S店服务器消息记录
 */
public class My4SMessageListActivity extends SuperActivity implements
		XListView.IXListViewListener {
	XListView x_list;
	Adapter adapter;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	EmptyInfoManager infoManager;
	/**
	 * Page size sent with each request; a reply shorter than this is taken as the last page.
	 */
	int per_page = 10;
	/**
	 * Count of pages requested so far; the request sends page - 1, a zero-based index.
	 */
	int page;
	String bidding_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_bill_view);
		bidding_id = getIntent().getStringExtra("bidding_id");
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
		TitleManager titleManager = new TitleManager(this, "竞标消息详情", this);
		titleManager.HideImageView(1);

	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a reply returns a full page.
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
		// A request is already in flight: the list spinners stop and nothing is sent, so at most
		// one request runs at a time.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		} else {
			isLoading = true;
			page++;
			String url = ZwyDefine.getUrl(ZwyDefine.MY_4S_MESSAGE_DETAIL_LIST);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("bidding_id", bidding_id);
			// Example: after a reset page goes 0 to 1 and "0" is sent; the next load-more sends
			// "1".
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");

			NetDataDecode.loadDataPost(url, dataMap,
					ZwyDefine.MY_4S_MESSAGE_DETAIL_LIST, this);
		}
	}

	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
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
		// During a load the list is kept, and getMore only shows the loading toast.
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

	boolean isLoading = false;

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Cleared first so the next pull or refresh can send a request, whatever the outcome.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		 if (decode.isLoadOk()){
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null && resultList.size() > 0) {

				dataList.addAll(resultList);
				// Example: 10 rows enable load-more; 7 rows, or an empty reply, disable it.
				if (resultList.size() < per_page)
					x_list.setPullLoadEnable(false);
				else
					x_list.setPullLoadEnable(true);

			} else {
				x_list.setPullLoadEnable(false);
			}
		}else{
			// Undoes the increment from getMore, so a retry asks for the same page again; a page-2
			// failure leaves page at 1, and the next getMore sends "1" again.
			page--;
		}
		refreshEmptyView(decode);
		// The adapter copies the whole accumulated list each time, not only the new rows.
		adapter.updateListView(dataList);
	}

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> rows) {
			list.clear();
			if (rows != null) {
				list.addAll(rows);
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
		public View getView(int postion, View view, ViewGroup arg2) {
			Holder holder = null;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(My4SMessageListActivity.this,
						R.layout.my_needs_runing_item_view, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			CommonDataInfo dataInfo = list.get(postion);
			String message = dataInfo.getString("message");
			String date_recorded = dataInfo.getString("date_recorded");
			holder.time.setText(date_recorded);
			holder.title.setText(message);
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							My4SMessageListActivity.this,
							NeedsDetailActivity.class);
					// Every row opens the same bidding's details, whatever its message.
					intent.putExtra("bidding_id", bidding_id);
					startActivity(intent);
				}
			});
			return view;
		}

		class Holder {
			public TextView title;
			public TextView time;
			public View click_view;

		}
	}
}
