/*
 * Lists the fine-wash categories of one store. initData starts the loading state and posts
 * store_id to STORE_GETCATE_LIST. onConectOver stores the returned rows, updates the empty-state
 * view and hands the rows to the adapter. Each row shows the name, a struck-through original price
 * and the current price, and tapping an enabled row opens FeaturesDetailActivity with the row id
 * and the store phone. A row is disabled when either price is "0.0", or when the in_service flag
 * from the Intent is present and not "1".
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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

//精洗类别列表状态
public class FeaturesListActivity extends SuperActivity {

	TitleManager titleManager;
	EmptyInfoManager infoManager;
	private ListView listView_features;
	MyAdapter adapter;
	List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private String store_id, name, tel;
	/**
	 * When the flag is not passed (null), rows are not disabled on its account.
	 */
	private String in_service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.features_list_view);
		store_id = getIntent().getStringExtra("store_id");
		tel = getIntent().getStringExtra("tel");
		in_service = getIntent().getStringExtra("in_service");
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// The refresh control reloads the list from the server.
		case R.id.refresh_image:
			initData();
			break;
		}
	}
	private void initData() {
		// start() runs before the request, and onConectOver calls end() when the reply arrives.
		infoManager.start();
		getData();
	}
	private void getData() {
		String type = ZwyDefine.getUrl(ZwyDefine.STORE_GETCATE_LIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(type, dataMap, ZwyDefine.STORE_GETCATE_LIST, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		infoManager.end();
		// On failure dataList is left as it was, so a failed refresh keeps showing the previous
		// rows.
		if (decode.isLoadOk()) {
			// 解析得到的数据
			dataList = decode.getList();
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
		refreshEmptyView(decode);
		// The adapter copies the rows into its own list; a null list just clears it.
		adapter.updateListView(dataList);
	}
	private void refreshEmptyView(NetDataDecode decode) {
		// A message appears only for an empty list: "no data" after a successful load, or a
		// connection error with its third flag set after a failed one.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}

	}
	@Override
	public void initTitle() {
		// The store name from the Intent becomes the screen title.
		name = getIntent().getStringExtra("name");
		titleManager = new TitleManager(this, name, this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "");
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		listView_features = (ListView) findViewById(R.id.listView_features);
		listView_features.setDivider(null);
		adapter = new MyAdapter();
		listView_features.setAdapter(adapter);

	}

	public class MyAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> newList) {
			// Clearing before copying keeps old and new rows from mixing.
			list.clear();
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
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are looked up once per inflated row and reused through the view's tag.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(FeaturesListActivity.this,
						R.layout.features_list_view_item, null);
				holder.features_name = (TextView) convertView
						.findViewById(R.id.features_name); // 名字
				holder.features_original_price = (TextView) convertView
						.findViewById(R.id.features_original_price); // 原价
				holder.features_now_price = (TextView) convertView
						.findViewById(R.id.features_now_price); // 现价
				holder.features_list_item_container = (LinearLayout) convertView.findViewById(R.id.features_list_item_container);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo dataInfo = list.get(position);
			final String id = dataInfo.getString("id");
			String cate_name = dataInfo.getString("cate_name");
			String original_price = dataInfo.getString("original_price");
			String now_price = dataInfo.getString("now_price");
			holder.features_name.setText(cate_name);
			// Re-enabled on every bind because a recycled row may have been disabled for an
			// earlier item.
			holder.features_list_item_container.setEnabled(true);
			// The string "0.0" counts as no price: the text is cleared and the row disabled. Any
			// other value, e.g. "38.0", shows as "38.0元".
			if (original_price == null || !original_price.equals("0.0")) {
				holder.features_original_price.setText(original_price + "元");
			} else {
				holder.features_list_item_container.setEnabled(false);
				holder.features_original_price.setText("");
			}
			// The flag is set on every bind, so the original price is always drawn struck through.
			holder.features_original_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			if (now_price == null || !now_price.equals("0.0")){ // 现在的价格
				holder.features_now_price.setText(now_price + "元");
			}else{
				holder.features_list_item_container.setEnabled(false);
				holder.features_now_price.setText("");
			}
			// Checked after the prices, so an out-of-service store disables every row whatever its
			// prices.
			if (in_service != null && !in_service.equals("1")) {
				holder.features_list_item_container.setEnabled(false);
			}
			// Under standard View click handling a disabled container does not fire this listener,
			// so only enabled rows open the detail screen.
			holder.features_list_item_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FeaturesListActivity.this, FeaturesDetailActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("tel", tel);
					startActivity(intent);
				}
			});
			return convertView;
		}

		class ViewHolder { // 再次缓存
			public TextView features_name; // 名字
			public TextView features_original_price; // 原价
			public TextView features_now_price; // 现价
			public LinearLayout features_list_item_container;
		}
	}

}
