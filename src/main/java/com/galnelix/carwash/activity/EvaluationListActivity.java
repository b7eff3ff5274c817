/*
 * Shows a paged list of user reviews for the store id in the "store_id" extra. If the
 * "source_type" extra is non-empty, getMore posts TRADING_CENTER_COMMENTLIST and rows come from
 * the reply's "comments" array; otherwise it posts EVALUATION_LIST and rows come from
 * decode.getList(). onConectOver branches on the request code, appends rows, toggles load-more,
 * rolls page back on failure and tells the adapter which field names to read. page, dataList and
 * isLoading are shared by all load paths, so only one request runs at a time.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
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

import org.json.JSONArray;

public class EvaluationListActivity extends SuperActivity implements
		XListView.IXListViewListener {
	XListView x_list;
	Adapter adapter;
	/**
	 * Pages requested so far; each request sends page - 1, so the first asks for page "0".
	 */
	int page;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	String source_type;
	String eva_type = "1";
	int per_page = 10;
	/**
	 * Set when a request is sent and cleared in onConectOver, whatever the result.
	 */
	boolean isLoading = false;
	EmptyInfoManager infoManager;
	String store_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_list_view);
		store_id = getIntent().getStringExtra("store_id");
		source_type = getIntent().getStringExtra("source_type");
		initData();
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
	public void initTitle() {
		new TitleManager(this, "用户评价", this).HideImageView(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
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
		// A second request while one is pending is refused, and both spinners are stopped so the
		// triggering gesture ends.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		// Incremented before sending; onConectOver decrements it on failure so the same page is
		// requested again.
		page++;

		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// The choice is fixed for the activity's life, since source_type is read only once in
		// onCreate.
		if (!TextUtils.isEmpty(source_type)) {
			// A source type selects the per-source comment list request
			String url = ZwyDefine.getUrl(ZwyDefine.TRADING_CENTER_COMMENTLIST);

			dataMap.put("id", store_id);
			dataMap.put("source_type", source_type);
			dataMap.put("list_type", "detial");
			
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADING_CENTER_COMMENTLIST, this);
		} else {
			String url = ZwyDefine.getUrl(ZwyDefine.EVALUATION_LIST);

			// Example: after one successful page, page is 2 here and "1" is sent.
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");
			dataMap.put("store_id", store_id);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.EVALUATION_LIST, this);
		}
	}

	/**
	 * No rows after success shows the no-comments text, no rows after failure shows the
	 * connection-failed text with the third flag true, and any rows hide the info view.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂时没有评论哦!", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}

	}

	/**
	 * Clears and restarts from the first page without checking isLoading; if a load is pending,
	 * getMore only toasts and that reply fills the cleared list.
	 */
	private void refreshData() {
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// While a load is pending the rows and page are kept as they are.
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
	public void onConectOver(NetDataDecode decode, int types) {
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();

		// Reached for every reply, so loading state and spinners reset before the request code is
		// checked.
		infoManager.end();

		// A reply with any other code only clears the loading state and refreshes the empty view.
		if (types == ZwyDefine.EVALUATION_LIST) {
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {

					dataList.addAll(resultList);
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}

			} else {
				// Undoing the increment lets the next attempt ask for the same page.
				page--;
			}
			// "3" tells the adapter to read star_level and content.
			adapter.updateListView(dataList, "3");
		} else if (types == ZwyDefine.TRADING_CENTER_COMMENTLIST) {
			if (decode.isLoadOk()) {
				// For 113000 each entry of the reply's "comments" array becomes a list row. Its size
				// decides whether more pages exist.
				CommonDataInfo dataInfo = decode.getDataInfo();
				JSONArray array = dataInfo.getJSONArray("comments");
				if (array != null && array.length() > 0) {

					dataList.addAll(CommonDataInfo.doHttpStaff(array));
					// Example: 10 comments keep load-more on; 4 turn it off.
					if (array.length() < per_page) {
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
			adapter.updateListView(dataList, "2");
		}

		// Logs the whole accumulated list on every reply.
		ZwyLog.i("test", "test=" + dataList.toString());

		refreshEmptyView(decode);

	}

	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		/**
		 * Any value other than "2" makes rows read star_level and content.
		 */
		String eva_type_adapter = "1";

		public void updateListView(List<CommonDataInfo> list, String eva_type) {
			this.list.clear();
			eva_type_adapter = eva_type;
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
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			Holder holder = null;
			// Recycled rows reuse the Holder kept in the view's tag.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(EvaluationListActivity.this,
						R.layout.evaluation_item_view, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.star_view = (LinearLayout) view
						.findViewById(R.id.star_view);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.content = (TextView) view.findViewById(R.id.content);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			CommonDataInfo dataInfo = list.get(postion);

			// 113000 rows (type "2") carry the level in "star" and the text in "comment".
			final String star_level = dataInfo.getString("2".equals(eva_type_adapter) ? "star" : "star_level");
			String content = dataInfo.getString("2".equals(eva_type_adapter) ? "comment" : "content");

			// Phone number and date use the same keys for both kinds of row.
			String phone_number = dataInfo.getString("phone_number");
			String date_recorded = dataInfo.getString("date_recorded");
			holder.time.setText(date_recorded);
			holder.title.setText(phone_number);
			holder.content.setText(content);
			holder.click_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			initStarView(star_level, holder.star_view);

			return view;
		}

		// Star level is on a 0-10 scale: two points per full star
		private void initStarView(String Average, LinearLayout Average_view) {
			if (TextUtils.isEmpty(Average) == false) {
				// An unparseable level keeps this default, drawing five full stars.
				float AverageFloat = 10f;
				try {
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {

				}
				int[] res = new int[5];
				// Example: "7" gives 3 full and 2 empty stars; the fractional part is dropped by
				// the cast.
				int temp1 = (int) AverageFloat / 2;
				int temp2 = (int) AverageFloat % 2;
				for (int i = 0; i < 5; i++) {
					if (i < temp1) {
						res[i] = R.drawable.full_star;
					} else {
						res[i] = R.drawable.null_star;
					}
				}
				// Assumes the star layout holds only ImageViews and at most five, matching res.
				for (int i = 0; i < Average_view.getChildCount(); i++) {
					ImageView starView = (ImageView) Average_view
							.getChildAt(i);
					starView.setImageResource(res[i]);
				}

			}
		}

		class Holder {
			public TextView title;
			public LinearLayout star_view;
			public TextView time;
			public TextView content;
			public View click_view;
		}

	}

}
