/*
 * Shows the signed-in user's boutique flash-sale orders as a paged pull-to-refresh list. Every
 * request goes through getMore, which posts one page and sets isLoading; onConectOver clears the
 * loading state, appends the returned rows to dataList, updates the empty/error view and pushes a
 * copy to the adapter. page, isLoading and dataList are shared by the refresh, load-more and
 * restart paths, so each reset must set page back to 1 before calling getMore. Tapping a row opens
 * the payment screen for unpaid orders or the detail screen for any other state.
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
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class CarBoutiqueBillListActivity extends SuperActivity implements XListView.IXListViewListener {
	private EmptyInfoManager infoManager;
	private XListView x_list;
	private Adapter adapter;
	/**
	 * Rows collected from every page loaded since the last reset; the adapter keeps its own copy,
	 * filled only through updateListView.
	 */
	List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	TitleManager titleManager;
	/**
	 * Always one ahead of the page last requested: getMore increments it and sends page - 1.
	 */
	int page;
	int per_page = 10;
	/**
	 * True while a request is in flight; getMore refuses to start a second one until onConectOver
	 * clears it.
	 */
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_bill_list_view);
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
		// Cleared before looking at the result so that a failed request still lets the next pull
		// or retry go through.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();

		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null && resultList.size() > 0) {
				dataList.addAll(resultList);

				// A short page is taken as the last one: 10 rows keeps load-more on, while 7 rows
				// (or none) turns it off.
				if (resultList.size() < per_page) {
					x_list.setPullLoadEnable(false);
				} else {
					x_list.setPullLoadEnable(true);
				}
			} else {
				x_list.setPullLoadEnable(false);
			}
		} else {
			// Undoes getMore's increment so the next load-more asks for the same page again.
			page--;
		}

		// Runs after the append, so the empty view only shows when nothing at all has loaded, and
		// it says "no bills" or "connection failed" depending on this response.
		refreshEmptyView(decode);
		adapter.updateListView(dataList);
	}

	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无账单", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "精品闪购订单", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a first page comes back full.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		// Called after the adapter is attached because onConectOver writes to it.
		initData();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads from page 1 on return, so an order paid on the screen opened from here shows its
		// new state.
		initData();
	}

	private void initData() {
		// With page at 1, getMore bumps it to 2 and requests page 1.
		page = 1;
		infoManager.start();
		dataList.clear();
		getMore();
	}

	private void getMore() {
		// While a request is pending, only the pull indicators are stopped and a "loading" toast
		// is shown; page is left unchanged.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			page++;

			int type = ZwyDefine.TRAD_CENTER_GET_AUTOLIST;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");

			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}

	private void refreshData() {
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Resets only when idle; if a load is running, getMore below just shows the toast.
		if (!isLoading) {
			dataList.clear();
			page = 1;
			adapter.updateListView(dataList);
		}
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	public class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies the given list so that later changes to dataList do not reach the view until the
		 * next call.
		 */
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
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(CarBoutiqueBillListActivity.this).inflate(R.layout.car_boutique_list_item, null);
				holder = new ViewHolder();
				holder.clickview = (LinearLayout) convertView.findViewById(R.id.clickview);
				holder.linear_price = (LinearLayout) convertView.findViewById(R.id.linear_price);
				holder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
				holder.preferential_imageview = (ImageView) convertView.findViewById(R.id.preferential_imageview);
				holder.used_img = (ImageView) convertView.findViewById(R.id.used_img);
				holder.preferential_content = (TextView) convertView.findViewById(R.id.preferential_content);
				holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
				holder.discount_price = (TextView) convertView.findViewById(R.id.discount_price);
				holder.dis_price = (TextView) convertView.findViewById(R.id.dis_price);// 原价
				holder.now_price = (TextView) convertView.findViewById(R.id.now_price);// 现价
				holder.state = (TextView) convertView.findViewById(R.id.state);// 状态
				holder.sell_num = (TextView) convertView.findViewById(R.id.sell_num);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset on every bind because a recycled row keeps whatever visibility it had before.
			holder.sell_num.setVisibility(View.GONE);
			holder.preferential_imageview.setVisibility(View.GONE);

			CommonDataInfo dataInfo = list.get(position);
			String id = dataInfo.getString("id");
			String user_id = dataInfo.getString("user_id");
			String amount = dataInfo.getString("amount");
			String money = dataInfo.getString("money");
			String state = dataInfo.getString("state");// 状态
			String order_code = dataInfo.getString("order_code");
			String is_commented = dataInfo.getString("is_commented");
			String market_price = dataInfo.getString("market_price");
			String img = dataInfo.getString("img");
			String name = dataInfo.getString("name");

			holder.preferential_content.setText(name);
			holder.dis_price.setText("￥" + market_price);
			holder.now_price.setText("￥" + money);
			// "init" shows awaiting payment, "finished" shows awaiting receipt, and any other
			// value, including null, shows completed.
			if (state != null && state.equals("init")) {
				holder.state.setText("待支付");// 状态
			} else {
				if (state != null && state.equals("finished")) {
					holder.state.setText("待收货");// 状态
				} else {
					holder.state.setText("已完成");// 状态
				}
			}

			if (TextUtils.isEmpty(img)) {
				holder.imageview.setImageResource(R.drawable.preferenc_list);
			} else {
				// The placeholder is set first so a recycled row does not show the previous item's
				// picture while the new one loads.
				holder.imageview.setImageResource(R.drawable.preferenc_list);
				ImageLoaderManager.getInstance().displayImage(img, holder.imageview,
						R.drawable.preferenc_list, 5);
			}

			// The position is stored on the view and read back on click, so the listener picks the
			// row it is bound to now.
			holder.clickview.setTag(position);
			holder.clickview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo infors = list.get(p);

					String id = infors.getString("id");
					String state = infors.getString("state");
					String order_code = infors.getString("order_code");
					String name = infors.getString("name");
					String money = infors.getString("money");
					String market_price = infors.getString("market_price");
					String address_id = infors.getString("address_id");

					Intent intent = new Intent();
					// Unpaid orders go to the payment screen with the order fields; every other
					// state opens the detail screen with only the id.
					if (state != null && state.equals("init")) {
						intent.setClass(CarBoutiqueBillListActivity.this, CarBoutiquePayOderNewActivity.class);
						intent.putExtra("ids", id);
						intent.putExtra("jump", "jump");
						intent.putExtra("market_price", market_price);
						intent.putExtra("order_codes", order_code);
						intent.putExtra("moneys", money);// 现价
						intent.putExtra("address_id", address_id);
						intent.putExtra("common_names", name);// 名字
						startActivity(intent);
					} else {
						intent = new Intent(CarBoutiqueBillListActivity.this,
								MyNewBillBoutiqueDetailsActivity2.class);
						intent.putExtra("common_id", id);// id
						startActivity(intent);
					}
				}
			});

			return convertView;
		}

		class ViewHolder {
			LinearLayout clickview;
			LinearLayout linear_price;
			ImageView imageview;
			TextView preferential_content;
			TextView store_name;
			TextView discount_price;
			TextView dis_price;
			TextView now_price;
			TextView state;
			TextView sell_num;
			ImageView used_img, preferential_imageview;
		}
	}
}
