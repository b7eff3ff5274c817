/*
 * Shows a paged list of user reviews for the store or item whose id comes in the "store_id" extra,
 * with a star rating drawn from each review's score. onCreate reads the extras and calls initData,
 * which resets paging and calls getMore. getMore posts one request, choosing the endpoint by
 * whether a "source_type" extra was given, and uses isLoading to stop a second request while one
 * is pending. onConectOver clears that flag, appends rows from a TRADING_CENTER_COMMENTLIST reply,
 * copies the whole dataList into the Adapter and updates the empty-state view. Pull-to-refresh,
 * load-more and the refresh button all go back through getMore.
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
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class EvaluationListPrefeActivity extends SuperActivity implements  XListView.IXListViewListener{
	/**
	 * Every row loaded so far, across pages; the adapter gets a copy of it after each comment-list
	 * reply.
	 */
	ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
	XListView x_list;
	/**
	 * Last page requested; 0 means nothing has been requested yet, and getMore raises it before
	 * each request.
	 */
	int page;
	Adapter adapter;
	String eva_type = "1";
	EmptyInfoManager infoManager;
	String store_id;
	String source_type;
	int per_page = 10;// 显示条数默认为10条
	/**
	 * True from the moment getMore sends a request until onConectOver runs.
	 */
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_list_view);
		this.store_id = getIntent().getStringExtra("store_id");
		this.source_type = getIntent().getStringExtra("source_type");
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
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "用户评价", this).HideImageView(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this,this);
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
		// A call while a request is pending only stops the list's refresh and load-more spinners
		// and shows a toast; page is not raised.
		if(isLoading){
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		// After a reset the first call sends page 1 to the comment-list endpoint, or page 0 to the
		// evaluation-list endpoint below.
		page++;

		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// With a source_type the comment-list endpoint is used, keyed by id plus source_type;
		// without it the evaluation-list endpoint is keyed by store_id.
		if (!TextUtils.isEmpty(source_type)) {
			String url = ZwyDefine.getUrl(ZwyDefine.TRADING_CENTER_COMMENTLIST);
			dataMap.put("id", store_id);
			dataMap.put("source_type", source_type);
			dataMap.put("list_type", "detial");
			dataMap.put("page", page + "");
			dataMap.put("per_page", per_page + "");
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADING_CENTER_COMMENTLIST, this);
		} else {
			// this endpoint counts pages from 0
			String url = ZwyDefine.getUrl(ZwyDefine.EVALUATION_LIST);
			dataMap.put("page", (page - 1) + "");
			dataMap.put("per_page", per_page + "");
			dataMap.put("store_id", store_id);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.EVALUATION_LIST, this);
		}
	}
	
	private void refreshEmptyView(NetDataDecode data_decode) {
		// The empty view depends only on whether any row is held: with none, a successful load
		// shows the no-comments message and a failed one shows the connection-failure message with
		// a third argument of true.
		if (dataList.size() == 0) {
			if (data_decode.isLoadOk()) {
				infoManager.showView(true, "暂时没有评论哦!", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Unlike onRefresh, this always clears the rows and page and restarts the loading indicator,
	 * even when a request is pending.
	 */
	private void refreshData() {
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// When a request is already pending, the rows and page are kept and getMore then turns the
		// call away.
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
	public void onConectOver(NetDataDecode data_decode, int type) {
		// The flag and spinners are reset before the reply is parsed, so a later refresh or
		// load-more is accepted whatever the outcome.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if (type == ZwyDefine.TRADING_CENTER_COMMENTLIST) {
			if(data_decode.isLoadOk()) {
				JSONArray array = data_decode.getDataInfo().getJSONArray("comments");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						try {
							dataList.add(array.getJSONObject(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A full page suggests more may follow: with per_page 10, a reply of 10 rows
					// enables pull-to-load and a reply of 7 disables it.
					if (array.length() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// A failed load steps page back so the next load-more asks for the same page
				// again.
				page--;
			}
			// The adapter gets the whole list, not just the new rows, and replaces its own copy.
			adapter.updateListView(dataList, "2");
		}
		refreshEmptyView(data_decode);
	}

	class Adapter extends BaseAdapter {
		private List<JSONObject> list = new ArrayList<JSONObject>();
		String eva_type_adapter = "1";

		public void updateListView(List<JSONObject> newList,
				String eva_type_array) {
			// The adapter keeps its own list, so later changes to the caller's list show only
			// after another call here.
			list.clear();
			this.eva_type_adapter = eva_type_array;
			if (newList != null) {
				list.addAll(newList);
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder hold = null;
			// Child views are looked up once per inflated row, kept in a Holder on its tag, and
			// reused when the row is recycled.
			if (convertView == null) {
				hold = new Holder();
				convertView = View.inflate(EvaluationListPrefeActivity.this,
						R.layout.evaluation_item_view, null);
				hold.title = ((TextView) convertView.findViewById(R.id.title));
				hold.star_view = ((LinearLayout) convertView.findViewById(R.id.star_view));
				hold.time = ((TextView) convertView.findViewById(R.id.time));
				hold.content = ((TextView) convertView
						.findViewById(R.id.content));
				hold.click_view = convertView.findViewById(R.id.click_view);
				convertView.setTag(hold);
			} else {
				hold = (Holder) convertView.getTag();
			}
			JSONObject infoObj = list.get(position);
			try {
				String phone_number = infoObj.getString("phone_number");
				// These two reads discard their values but still require both keys; if any key is
				// missing, the catch skips every setText below.
				infoObj.getString("source_type");
				infoObj.getString("source_id");
				String comment = infoObj.getString("comment");
				String star = infoObj.getString("star");
				String date_recorded = infoObj.getString("date_recorded");
				hold.title.setText(phone_number);
				hold.content.setText(comment);
				hold.time.setText(date_recorded);
				initStarView(star,hold.star_view);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
		
		private void initStarView(String star, LinearLayout parent) {
			if (!TextUtils.isEmpty(star)) {
				// The score defaults to 10 (five full stars) when it does not parse as a number.
				float star_pf = 10;
				try {
					star_pf = Float.valueOf(star);
				} catch (Exception e) {
				}
				// one full star per two points of the score
				int[] res = new int[] { R.drawable.null_star,
						R.drawable.null_star, R.drawable.null_star,
						R.drawable.null_star, R.drawable.null_star };
				// The int cast applies before the division, so a score of 7.5 becomes 7 and gives
				// 3 full stars followed by 2 empty ones.
				int full = (int) star_pf / 2;
				int half = (int) star_pf % 2;
				for (int i = 0; i < 5; i++) {
					if (i < full)
						res[i] = R.drawable.full_star;
				}
				// Each child of parent is cast to ImageView and gets the drawable at its own index
				// in res.
				for (int index = 0; index < parent.getChildCount(); index++) {
					ImageView img = (ImageView) parent.getChildAt(index);
					 img.setImageResource(res[index]);
				}
			}
		}

		class Holder {
			public TextView title;
			public TextView content;
			public TextView time;
			public LinearLayout star_view;
			public View click_view;
		}
	}
}
