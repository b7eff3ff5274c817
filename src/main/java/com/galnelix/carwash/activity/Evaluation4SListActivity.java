/*
 * Shows a paged list of user reviews for one store, whose id comes from the launching intent's
 * "store_4s_id" extra. getMore posts a request for one page of up to per_page rows. onConectOver
 * appends the returned rows to dataList, decides whether pull-to-load-more stays enabled, updates
 * the empty/error view and hands dataList to the adapter. The initial load, the refresh image,
 * pull-to-refresh and load-more all go through getMore, and they share page, dataList and
 * isLoading, so only one request runs at a time.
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

public class Evaluation4SListActivity extends SuperActivity implements
		XListView.IXListViewListener {
	XListView x_list;
	Adapter adapter;
	/**
	 * Counts pages requested, starting from 1 after the first getMore; the request sends page - 1,
	 * so the server sees zero-based pages.
	 */
	int page;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Page size; a reply with fewer rows than this is taken as the last page.
	 */
	int per_page = 10;
	/**
	 * Set when a request is sent and cleared in onConectOver, whatever the result.
	 */
	boolean isLoading = false;
	EmptyInfoManager infoManager;
	String store_4s_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_list_view);
		// May be null if the extra is absent; it is then sent as a null value in the request map.
		store_4s_id = getIntent().getStringExtra("store_4s_id");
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
		// The info manager is started here and ended in onConectOver, so it spans the first load;
		// refreshData starts it again for later reloads.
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
		// A second request while one is pending is refused; both list spinners are stopped so the
		// gesture that triggered it does not keep spinning.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		// Incremented before sending; onConectOver decrements it on failure so the next attempt
		// asks for the same page again.
		page++;

		{
			String url = ZwyDefine.getUrl(ZwyDefine.EVALUATION_4S_LIST);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// Example: after two successful loads page is 3 here, so "2" is sent.
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");
			dataMap.put("store_4s_id", store_4s_id);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.EVALUATION_4S_LIST, this);
		}

	}

	/**
	 * Three outcomes: no rows after a successful load shows the no-comments text, no rows after a
	 * failed load shows the connection-failed text with the third flag true, and any rows hide the
	 * info view.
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
	 * Does not check isLoading before clearing; if a request is pending, getMore only shows the
	 * toast and the pending reply is appended to the now empty list.
	 */
	private void refreshData() {
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// While a load is pending the current rows and page are kept, and getMore just reports
		// that loading is in progress.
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
		// The flag and both spinners are reset first, for success and failure alike.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();

		infoManager.end();

		{
			// No request-code check is made, since this activity sends only one kind of request.
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {

					dataList.addAll(resultList);
					// Example: 10 rows keep load-more on; 7 rows turn it off.
					if (resultList.size() < per_page) {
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
		}

		refreshEmptyView(decode);

		// The adapter copies the rows into its own list, so later changes to dataList show only
		// after the next update.
		adapter.updateListView(dataList);
	}

	/**
	 * Holds its own copy of the rows, replaced wholesale by updateListView; getCount is the size
	 * of that copy.
	 */
	class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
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
			// Recycled rows reuse the Holder stored in the view's tag instead of looking the child
			// views up again.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(Evaluation4SListActivity.this,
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

			final String star_level = dataInfo.getString("star_level");
			String content = dataInfo.getString("content");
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

		// Star level is on a 0-5 scale here: one full star per point
		private void initStarView(String Average, LinearLayout Average_view) {
			// An empty or null level leaves the star images unchanged.
			if (TextUtils.isEmpty(Average) == false) {
				float AverageFloat = 5f;
				try {
					// An unparseable level keeps the default of 5, drawing five full stars; "3.7"
					// is cast to 3, giving three full and two empty.
					AverageFloat = Float.valueOf(Average);
				} catch (Exception e) {

				}
				int[] res = new int[5];
				int temp1 = (int) AverageFloat / 1;
				int temp2 = (int) AverageFloat % 1;
				for (int i = 0; i < 5; i++) {
					if (i < temp1) {
						res[i] = R.drawable.full_star;
					} else {
						res[i] = R.drawable.null_star;
					}
				}
				// Assumes every child of the star layout is an ImageView and that there are at
				// most five, since res has five entries.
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
