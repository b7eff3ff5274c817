/*
 * Shows a paged list of today's deals fetched from the server for a location and city code, and
 * opens a deal's details when a row is tapped. initView reads lat, lng and cityCode from the
 * launching intent, sets up the pull list and adapter, then initData starts the first request.
 * Each getMore increments page and posts a request, and onConectOver appends the returned rows to
 * dataList, rolls page back on failure and hands the adapter a fresh copy. The refresh paths (pull
 * to refresh and the refresh image) first reread the location from MyLocationManager, then clear
 * the list and restart from page 1.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 今日特惠-列表
 * 
 */
public class TodayPreferentialActivity extends SuperActivity implements
		XListView.IXListViewListener, MyLocationManager.OnLocationSucessListener {
	private XListView x_list;
	private Adapter adapter;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * per_page is both the page size sent to the server and the threshold for a short last page;
	 * page is always one more than the page number last sent.
	 */
	int per_page = 10, page;
	boolean isLoading = false;
	private EmptyInfoManager infoManager;
	private double lat;
	private double lng;
	private AMapLocation location;
	String cityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_preferential_list);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_text:
			// 判断是否登录
			if (UserDataManager.getInstance().isLogin()) {
				Intent intent = new Intent(TodayPreferentialActivity.this,
						MypreferentialListActivity.class);
				startActivity(intent);
			} else {
				Intent intents = new Intent();
				intents.setClass(TodayPreferentialActivity.this,
						LoginActivity.class);
				startActivity(intents);
			}
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		case R.id.title_left_text:
			finish();
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Every response stops both the pull-down and load-more indicators, whichever one started
		// the request.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null && resultList.size() > 0) {
				dataList.addAll(resultList);
				// A page shorter than per_page is taken as the end: for example, 7 rows with
				// per_page 10 turns load more off.
				if (resultList.size() < per_page) {
					x_list.setPullLoadEnable(false);
				} else {
					x_list.setPullLoadEnable(true);
				}
			} else {
				// 没有更多数据
				x_list.setPullLoadEnable(false);
			}
		} else {
			// Undoes getMore's increment, so the next load more asks for the same page again.
			page--;
		}
		refreshEmptyView(decode);
		// The adapter copies dataList into its own list, so rows appear only after this call.
		adapter.updateListView(dataList);
	}

	// 请求特惠列表
	private void getMore() {
		page++;
		// 特惠列表请求类型
		int type = ZwyDefine.TODAY_PRE;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();

		dataMap.put("cityCode", cityCode);
		dataMap.put("version", "1");
		dataMap.put("lat", lat + "");
		dataMap.put("lng", lng + "");
		// After initData sets page to 1, getMore makes it 2 and sends "1"; the next load more
		// sends "2".
		dataMap.put("page", (page - 1) + "");
		dataMap.put("per_page", per_page + "");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	// 从第一页重新请求特惠列表
	private void initData() {
		infoManager.start();

		page = 1;
		// Clearing before the request makes onConectOver's append start from an empty list.
		dataList.clear();

		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onRefresh() {
		// 获取当前位置
		getLatLng();
		// Runs after getLatLng, so the request uses the freshest location when one is available.
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void initTitle() {
		TitleManager t = new TitleManager(this, "今日特惠列表", this);
		t.showImageView(1);
		t.changeTextUnderLine(1, "我的订单");
	}

	@Override
	public void initView() {
		// Missing extras default to 0.0 and cityCode to null until a refresh rereads the location.
		lat = getIntent().getDoubleExtra("lat", 0.0);
		lng = getIntent().getDoubleExtra("lng", 0.0);
		cityCode = getIntent().getStringExtra("cityCode");

		infoManager = new EmptyInfoManager(TodayPreferentialActivity.this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load more stays off until a full first page arrives.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		initData();
	}

	public class Adapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * 刷新数据
		 * 
		 * @param list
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
			// Returns the position itself, not the row's data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(
						TodayPreferentialActivity.this).inflate(
						R.layout.today_preferential_list_item, null);
				holder.click_views = (LinearLayout) convertView
						.findViewById(R.id.click_views);
				holder.imageview = (ImageView) convertView
						.findViewById(R.id.imageview);
				holder.preferential_content = (TextView) convertView
						.findViewById(R.id.preferential_content);
				holder.store_name = (TextView) convertView
						.findViewById(R.id.store_name);
				holder.discount_text = (TextView) convertView
						.findViewById(R.id.discount_text);

				holder.text_dis = (TextView) convertView
						.findViewById(R.id.text_dis);
				holder.tv_original_price = (TextView) convertView
						.findViewById(R.id.tv_original_price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 获取折扣内容
			CommonDataInfo infor = list.get(position);
			// 直接金额
			String now_price = infor.getString("now_price");
			// 价格的来源：1 显示floor_price, 2 显示floor_price起, 3 显示floor_price~ceil_price
			String src_type = infor.getString("src_type");
			// 原始价格
			String floor_price = infor.getString("floor_price");
			// 最高价格
			String ceil_price = infor.getString("ceil_price");

			// 特惠的方式 1，直接金额，2，折扣
			String cur_type = infor.getString("cur_type");
			// 折扣
			String discount = infor.getString("discount");

			// 页面原价格设置
			if (!TextUtils.isEmpty(src_type)) {
				// An unknown src_type hides the original price; an empty src_type leaves the view
				// unchanged.
				if (src_type.equals("1")) {
					// 设置划线效果
					strikThroughSpan(floor_price + "元", holder.tv_original_price);
				} else if (src_type.equals("2")) {
					strikThroughSpan(floor_price + "元起", holder.tv_original_price);
				} else if (src_type.equals("3")) {
					// For example, floor_price 30 and ceil_price 50 give a struck-through
					// "30元~50元".
					strikThroughSpan(floor_price + "元~" + ceil_price + "元",
							holder.tv_original_price);
				} else {
					holder.tv_original_price.setVisibility(View.INVISIBLE);
				}
			}

			// 页面显示特惠的金额
			if (!TextUtils.isEmpty(cur_type)) {
				// cur_type "1" shows the fixed price, such as "25元"; "2" shows the discount, such
				// as "7折"; any other value leaves the view unchanged.
				if (cur_type.equals("1")) {
					holder.discount_text.setText(now_price + "元");
				} else if (cur_type.equals("2")) {
					holder.discount_text.setText(discount + "折");
				}
			}

			// 特惠内容
			String title = infor.getString("title");
			// 图片
			String img = infor.getString("img");
			// 距离
			String dis = infor.getString("dis");

			holder.text_dis.setText(LocationManager.getDistance(dis));

			// item设置
			// 名称
			String name = infor.getString("name");
			// 特惠内容
			holder.preferential_content.setText(title);
			// 名称
			holder.store_name.setText(name);

			// 图片处理[路径，id，高斯]
			if (TextUtils.isEmpty(img)) {
				holder.imageview.setImageResource(R.drawable.preferenc_list);
			} else {
				// The placeholder is set first so a recycled row never shows the previous row's
				// image while the new one loads.
				holder.imageview.setImageResource(R.drawable.preferenc_list);
				ImageLoaderManager.getInstance().displayImage(img,
						holder.imageview, R.drawable.preferenc_list, 5);
			}
			// The position is stored as a tag and parsed back on click to find the row in the
			// adapter's own list.
			holder.click_views.setTag(position);
			holder.click_views.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag() + "");
					// 获取折扣id
					String id = list.get(p).getString("id");
					String discount = list.get(p).getString("discount");

					Intent i = new Intent(TodayPreferentialActivity.this,
							TodayPreferentialDetailsActivity.class);
					// The details screen gets the deal id and discount, and titleFlag true.
					i.putExtra("id", id);
					i.putExtra("discount", discount);
					i.putExtra("titleFlag", true);
					startActivity(i);

				}
			});
			return convertView;
		}

		public class ViewHolder {
			LinearLayout click_views;
			ImageView imageview;
			TextView discount_text;
			TextView preferential_content;
			TextView store_name;
			TextView text_dis;
			TextView tv_original_price;

		}

	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		// 获取当前位置
		getLatLng();
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
	}

	public void getLatLng() {
		// With no fix yet, the previous lat, lng and cityCode are kept and the request still goes
		// out with them.
		location = MyLocationManager.getInstance().getAMapLocation();
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			cityCode = location.getCityCode();
		} else {
			// A duration of 0 is Toast.LENGTH_SHORT.
			Toast.makeText(TodayPreferentialActivity.this, "定位中~", 0).show();
		}
	}

	/**
	 * 在textview中间划线
	 * 
	 * @param price
	 * @param tv
	 */
	private void strikThroughSpan(String price, TextView tv) {
		SpannableString sps = new SpannableString(price);
		StrikethroughSpan lineThrougthSpan = new StrikethroughSpan();
		// The span covers the whole string, so the price and its unit are both struck through.
		sps.setSpan(lineThrougthSpan, 0, price.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(sps);
	}

	/**
	 * 根据返回的状态控制空view显示
	 * 
	 * @param decode
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		// The empty view is used only when no rows are held. Success with no rows, or a failure
		// whose list is non-null and whose message is "没有数据", shows the coming-soon text. Any
		// other failure shows the connection-failed text with the third argument true.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "在路上...敬请期待!", false);
			} else {
				if (decode.getList() != null) {
					if (decode.getMessage().equals("没有数据")) {
						infoManager.showView(true, "在路上...敬请期待!", false);
					} else {
						infoManager.showView(true, "连接服务器失败！", true);
					}

				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

}
