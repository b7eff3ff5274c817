/*
 * Lists the user's own reviews with paging and pull-to-refresh, and opens the detail screen for a
 * tapped review. Every load path (first load, refresh button, pull refresh and load more) goes
 * through getMore, which posts the page number and page size. onConectOver appends the returned
 * records to dataList, decides whether more pages can be pulled, and copies dataList into the
 * adapter. The page counter is shared by these paths and stays one ahead of the last page
 * requested, so a failed load decrements it. Each row hands its record fields to the detail screen
 * as string extras under matching keys.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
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

public class MyOderEvaluateListActivity extends SuperActivity implements XListView.IXListViewListener {

	ServiceAllOrderAdapter adapter;
	View view;
	public static boolean refresh = false;
	EmptyInfoManager infoManager;
	XListView x_list;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * One more than the last page requested; getMore increments it and then sends page - 1.
	 */
	int page;
	int per_page = 10;// 每页显示的数目
	TitleManager titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_oder_evaluate_list);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
	public void onConectOver(NetDataDecode decode, int type) {
		switch (type) {
		case ZwyDefine.TRADCENTER_MYCOMMENT_LIST:
			// Stops both the list's load-more footer and its refresh header, whichever action
			// started the load.
			infoManager.end();
			x_list.stopLoadMore();
			x_list.stopRefresh();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// A full page of 10 may have more behind it, so load-more stays on; a reply of
					// 7 records means the last page was reached.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Rolls back the increment from getMore so the next load-more asks for the same
				// page again.
				page--;
			}
			refreshEmptyView(decode);
			// The adapter copies dataList, so rows cleared from dataList by a refresh stay visible
			// until this reply replaces them.
			adapter.updateListView(dataList);
			break;
		}
		// Runs for any request code, after the list-specific handling above.
		refreshEmptyView(decode);
	}

	@Override
	public void initTitle() {
		// 初始化标题头
		titleManager = new TitleManager(this, "我的评价", this);
	}

	/**
	 * 获取数据
	 */
	private void initData() {
		infoManager.start();
		// Set to 1 here and bumped to 2 by getMore, which sends page 1; the next load-more sends
		// page 2 with the counter at 3.
		page = 1;
		dataList.clear();
		getMore();
	}

	private void getMore() {
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.TRADCENTER_MYCOMMENT_LIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", ((page - 1) + ""));
		dataMap.put("per_page", (per_page + ""));
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADCENTER_MYCOMMENT_LIST, this);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		initData();
	}

	private void refreshData() {
		// Same reset as initData; the refresh button also restarts the loading state through
		// infoManager.start.
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Pull refresh skips infoManager.start; the list header shows progress and is stopped in
		// onConectOver.
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore() {
		// No reset: continues from the current page counter and appends the reply to dataList.
		getMore();
	}

	class ServiceAllOrderAdapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies into its own list so that clearing dataList does not change the rows until the
		 * next update; a null argument yields an empty list.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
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
			// Inflates the row and caches its views in a ViewHolder tag only for new rows;
			// recycled rows reuse the holder.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(MyOderEvaluateListActivity.this).inflate(R.layout.my_oder_evaluate_list_item, null);
				mHolder.evaluate_store_name = (TextView) convertView.findViewById(R.id.evaluate_store_name);
				mHolder.evaluate_service_name = (TextView) convertView.findViewById(R.id.evaluate_service_name);
				mHolder.evaluate_date = (TextView) convertView.findViewById(R.id.evaluate_date);
				mHolder.evaluate_content = (TextView) convertView.findViewById(R.id.evaluate_content);
				mHolder.star_view = (LinearLayout) convertView.findViewById(R.id.star_view);
				mHolder.click_view = (LinearLayout) convertView.findViewById(R.id.click_view);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo dataInfo = list.get(position);
			String type = dataInfo.getString("type");
			dataInfo.getString("store_id");
			String star = dataInfo.getString("star");
			String comment = dataInfo.getString("comment");
			String date_recorded = dataInfo.getString("date_recorded");
			dataInfo.getString("order_id");
			String storename = dataInfo.getString("storename");
			mHolder.evaluate_store_name.setText(storename);
			if (!TextUtils.isEmpty(type) && type.equals("1")) {
				mHolder.evaluate_service_name.setText("特惠");
			} else if (!TextUtils.isEmpty(type) && type.equals("2")) {
				mHolder.evaluate_service_name.setText("洗车");
			} else {
				mHolder.evaluate_service_name.setText("洗车");
			}
			mHolder.evaluate_date.setText(date_recorded);
			if (TextUtils.isEmpty(comment) || comment.equals("null")) {
				mHolder.evaluate_content.setText("暂无评论");
			} else {
				mHolder.evaluate_content.setText(comment);
			}

			initStarView(star, mHolder.star_view);
			// The position is stored on the view and read back in the listener, so a recycled row
			// opens the record it currently shows.
			mHolder.click_view.setTag(position);
			mHolder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = (Integer) v.getTag();
					CommonDataInfo dataInfo =list.get(p);
					String type = dataInfo.getString("type");
					String order_id = dataInfo.getString("order_id");
					String star = dataInfo.getString("star");
					String comment = dataInfo.getString("comment");
					String date_recorded = dataInfo.getString("date_recorded");
					String storename = dataInfo.getString("storename");
					
					// The extra keys must match the ones MyOderEvaluateDetailActivity reads in
					// initView.
					Intent intent = new Intent(MyOderEvaluateListActivity.this,MyOderEvaluateDetailActivity.class);
					intent.putExtra("type", type);
					intent.putExtra("order_id", order_id);
					intent.putExtra("star", star);
					intent.putExtra("comment", comment);
					intent.putExtra("date_recorded", date_recorded);
					intent.putExtra("storename", storename);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView evaluate_store_name; // 门店名称
			TextView evaluate_service_name; // 服务名称
			TextView evaluate_date; // 评价时间
			TextView evaluate_content; // 评价内容
			LinearLayout star_view; // 评价星级
			LinearLayout click_view; // 点击监听
		}
	}

	/**
	 * 设置评分的星级
	 * 
	 * @param Average
	 * @param Average_view
	 */
	private void initStarView(String Average, LinearLayout Average_view) {
		// Uses the same scoring as the detail screen: the score is out of ten, truncated and then
		// halved, so "6" gives 3 full stars. An unparsable value keeps the default of 10 and fills
		// all five.
		if (!TextUtils.isEmpty(Average)) {
			float AverageFloat = 10;
			try {
				AverageFloat = Float.valueOf(Average);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int[] res = new int[5];
			int temp1 = ((int) AverageFloat) / 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}
			// Each child must be an ImageView; child i gets res[i].
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				((ImageView) Average_view.getChildAt(i)).setImageResource(res[i]);
			}
		}
	}

	/**
	 * 界面跳转，并传送数据CommonDataInfo dataInfo
	 * 
	 * @param cls
	 *            要跳转的类名
	 */
	private void jumpTo(CommonDataInfo dataInfo, Class<?> cls) {
		Intent intent = new Intent(this, cls);
		// Sends the whole record as one extra under the key "CommonDataInfo", unlike the row
		// clicks, which send separate string fields.
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}

	private void refreshEmptyView(NetDataDecode decode) {
		// Any record in dataList hides the panel, even after a failed load-more; only an empty
		// list shows a message, chosen by whether the last reply succeeded.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "您还没有评论过，赶紧去购买评论吧", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

}
