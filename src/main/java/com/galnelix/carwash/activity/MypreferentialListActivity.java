/*
 * Lists the user's "today's special" orders, both discount coupons and packages, as a paged
 * pull-to-refresh list loaded from the TRADING_MY_PREFRENCE endpoint. initView triggers the first
 * load. Each reply to onConectOver is appended to dataList and then copied into the adapter, whose
 * rows show refund state, used mark, image and price details. Tapping a row opens the coupon or
 * package detail screen. The static UpdateState flags connect this list to other screens: it
 * clears them on creation, and on resume any flag found set causes a reload from the first page.
 * The isLoading flag keeps a second request from starting while one is still in flight.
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
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class MypreferentialListActivity extends SuperActivity implements
		XListView.IXListViewListener {
	private XListView x_list;
	private String order_code;
	private Adapter adapter;

	private EmptyInfoManager infoManager;// 空图管理者
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_preferential_list);
		// Clears all four reload flags so that values left over from earlier screens do not
		// trigger a second load right after initView's own load.
		UpdateState.myprefrence_now_user = false;
		UpdateState.myprefrence_back_money = false;
		UpdateState.Today_Preferential_Details_Activity=false;
		UpdateState.myprefrence_pay = false;
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			this.finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each flag is cleared before reloading, so one change causes one reload. If several flags are
	 * set at once, the later initData calls arrive while the first request is still loading and
	 * only show the loading toast.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(UpdateState.myprefrence_now_user){
			UpdateState.myprefrence_now_user = false;
			initData();
		}
		if(UpdateState.myprefrence_back_money){
			UpdateState.myprefrence_back_money = false;
			initData();
		}
		if(UpdateState.Today_Preferential_Details_Activity){
			UpdateState.Today_Preferential_Details_Activity = false;
			initData();
		}
		if(UpdateState.myprefrence_pay){
			UpdateState.myprefrence_pay = false;
			initData();
		}
	}
	
	/**
	 * The reply type is not checked, because this screen only sends one kind of request. isLoading
	 * is reset first, so the next pull can start a new request even when this one failed.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null && resultList.size() > 0) {
				dataList.addAll(resultList);
				// With per_page 10, a page of 10 rows leaves pull-to-load on, while a page of 7
				// rows or an empty page turns it off because no further page is expected.
				if (resultList.size() < per_page) {
					x_list.setPullLoadEnable(false);
				} else {
					x_list.setPullLoadEnable(true);
				}
			} else {
				x_list.setPullLoadEnable(false);
			}
		} else {
			// Reverses getMore's increment, so a retry sends the same page number again.
			page--;
		}
		refreshEmptyView(decode);
		adapter.updateListView(dataList);
	}
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			// 一条数据都没有时，请求成功显示空提示，否则显示失败
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无优惠", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "今日特惠订单", this);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		initData();
	}

	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	int page;
	int per_page = 10;

	/**
	 * Sets page to 1 so that getMore increments it to 2 and sends "1" as the first page. Later
	 * pulls send "2", "3" and so on.
	 */
	private void initData() {
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}

	boolean isLoading = false;

	/**
	 * While a request is in flight, this only stops the list's spinners and shows a toast. page is
	 * not changed, so no page number is skipped.
	 */
	private void getMore() {
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			page++;
			int type = ZwyDefine.TRADING_MY_PREFRENCE;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("page", "" + (page - 1));
			dataMap.put("per_page", "" + per_page);
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}

	private void refreshData() {
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	/**
	 * Clears the rows only when no request is running; otherwise getMore just shows the loading
	 * toast and the running request continues.
	 */
	@Override
	public void onRefresh() {
		if (!isLoading) {
			dataList.clear();
			page = 1;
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
		 * Replaces the adapter's own copy with the given list. getCount and getView read this
		 * copy, so rows only change when this is called.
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
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// Binds one order row: refund label, used mark, image, and a layout chosen by
			// coupon_type. The row's position is stored in the click view's tag for the tap
			// handler.
			final ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(MypreferentialListActivity.this)
						.inflate(R.layout.tradcenter_my_prefrence_list_item, null);
				holder = new ViewHolder();
				holder.clickview = (LinearLayout) view
						.findViewById(R.id.clickview);
				holder.linear_price =  (LinearLayout) view
						.findViewById(R.id.linear_price);
				holder.amount_layout = (LinearLayout) view
						.findViewById(R.id.amount_layout);
				holder.imageview = (ImageView) view
						.findViewById(R.id.imageview);
				holder.preferential_imageview = (ImageView) view
						.findViewById(R.id.preferential_imageview);
				holder.used_img = (ImageView) view.findViewById(R.id.used_img);
				holder.preferential_content = (TextView) view
						.findViewById(R.id.preferential_content);
				holder.store_name = (TextView) view
						.findViewById(R.id.store_name);
				holder.discount_price = (TextView) view
						.findViewById(R.id.discount_price);
				holder.dis_price = (TextView) view
						.findViewById(R.id.dis_price);
				holder.now_price = (TextView) view
						.findViewById(R.id.now_price);
				holder.tv_amount_prelist = (TextView) view.findViewById(R.id.tv_amount_prelist);
				holder.tv_sum_money_prelist = (TextView) view.findViewById(R.id.tv_sum_money_prelist);
				holder.refund_state_prefrence = (TextView) view
						.findViewById(R.id.refund_state_prefrence);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final CommonDataInfo infor = list.get(position);
			String amount = infor.getString("amount");
			String money = infor.getString("money");
			holder.tv_sum_money_prelist.setText(money+"元");
			holder.tv_amount_prelist.setText(amount+"件");
			infor.getString("coupon_id");
			final String coupon_type = infor.getString("coupon_type");
			String mark1 = infor.getString("mark1");
			String mark2 = infor.getString("mark2");
			final String mark3 = infor.getString("mark3");
			final String img = infor.getString("img");
			String original_price = infor.getString("original_price");
			String now_price = infor.getString("now_price");
			final String is_used = infor.getString("is_used");
			//判断是否为已退款，退款中或未退款
			String refund_state = infor.getString("refund_state");
			// Only the two in-progress or finished refund states show a label; "noRefund", null or
			// any unknown state hides it.
			if(refund_state != null && refund_state.equals("noRefund")){//未退款
				holder.refund_state_prefrence.setText("");
				holder.refund_state_prefrence.setVisibility(View.GONE);
			}else if(refund_state != null && refund_state.equals("inRefund")){//正在退款
				holder.refund_state_prefrence.setText("申请退款中");
				holder.refund_state_prefrence.setVisibility(View.VISIBLE);
			}else if(refund_state != null && refund_state.equals("haveRefund")){//已退款
				holder.refund_state_prefrence.setText("已退款");
				holder.refund_state_prefrence.setVisibility(View.VISIBLE);
			}else{//其他情况不显示
				holder.refund_state_prefrence.setText("");
				holder.refund_state_prefrence.setVisibility(View.GONE);
			}
			holder.preferential_content.setText(mark1);
			holder.store_name.setText(mark2);
			// Only the exact string "0" counts as unused; any other value shows the used mark.
			if (is_used.equals("0")) {
				holder.used_img.setVisibility(View.GONE);
			} else {
				holder.used_img.setVisibility(View.VISIBLE);
			}
			// The placeholder is set first so a recycled row never shows the previous order's
			// image while the new one loads.
			if (TextUtils.isEmpty(img)) {
				holder.imageview.setImageResource(R.drawable.preferenc_list);
			} else {
				holder.imageview
						.setImageResource(R.drawable.preferenc_list);
				ImageLoaderManager.getInstance().displayImage(img,
						holder.imageview, R.drawable.preferenc_list, 5);
			}
			// For "0" (coupon) the discount text comes from mark3; for "1" (package) the original
			// and current prices are shown. For any other value, visibility is left as the
			// recycled row had it.
			if (coupon_type.equals("0")) { //优惠券
				holder.preferential_imageview.setVisibility(View.VISIBLE);
				holder.discount_price.setVisibility(View.VISIBLE);
				holder.discount_price.setText(mark3);
				holder.linear_price.setVisibility(View.GONE);
				holder.amount_layout.setVisibility(View.GONE);
			} else if (coupon_type.equals("1")) {//套餐
				holder.preferential_imageview.setVisibility(View.GONE);
				holder.discount_price.setVisibility(View.GONE);
				holder.linear_price.setVisibility(View.GONE);
				holder.amount_layout.setVisibility(View.VISIBLE);
				holder.dis_price.setText(original_price);
				holder.now_price.setText(now_price);
			}
			holder.clickview.setTag(position);
			holder.clickview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position back from the tag and fetches the row from the adapter's
					// list, then stores its order_code in the activity field.
					int p = Integer.parseInt(v.getTag().toString());
					Intent intent = null;
					CommonDataInfo infors = list.get(p);
					order_code = infors.getString("order_code");
					String refund_states = infors.getString("refund_state");
					String coupon_id = infors.getString("coupon_id");
					String coupon_type = infors.getString("coupon_type");
					String mark3 = infors.getString("mark3");//折扣券描述
					String is_used = infors.getString("is_used");
					String is_commented = infors.getString("is_commented");
					String user_coupon_order_id = infors.getString("user_coupon_order_id");
					if(coupon_type.equals("0")){
						intent = new Intent(MypreferentialListActivity.this,
								PreferentialActivity.class);
						intent.putExtra("coupon_id", coupon_id);
						try {
							// Keeps the text after the first colon, trimmed, so "X: 123" gives
							// "123". If mark3 has no colon, indexing [1] throws, the catch
							// swallows it, and the "code" extra is simply left out.
							mark3 = mark3.split(":")[1].trim();
							intent.putExtra("code", mark3);
						} catch (Exception e) {
						}
					}else if(coupon_type.equals("1")){
						// Package orders pass coupon_id as source_id, together with the order,
						// refund, used and comment state the detail screen needs.
						intent = new Intent(MypreferentialListActivity.this,
								TodayPreferentialDetailsActivity.class);
						intent.putExtra("source_id", coupon_id);
						intent.putExtra("order_code", order_code);
						intent.putExtra("refund_state", refund_states);
						intent.putExtra("visible_bottom", "visible_bottom");
						intent.putExtra("mark", mark3);
						intent.putExtra("is_used", is_used);
						intent.putExtra("is_commented", is_commented);
						intent.putExtra("user_coupon_order_id", user_coupon_order_id);
					}
					startActivity(intent);
				}
			});

			return view;
		}

	}

	/**
	 * Holds the row's views, found once at inflation, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		LinearLayout clickview, linear_price;
		LinearLayout amount_layout;	//消费（支付）金额
		ImageView imageview;
		ImageView preferential_imageview;
		TextView store_name;
		ImageView used_img;
		TextView preferential_content, discount_price, dis_price, now_price, tv_amount_prelist, tv_sum_money_prelist;
		TextView refund_state_prefrence;
	}
}
