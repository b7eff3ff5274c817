/*
 * Lists car-wash stores around a position in two tabs: the first tab sends category "2" as cate_id
 * and the second sends "3". The position comes from the launching intent, a MyLocationManager fix
 * or a HOMEPAGE_LOCATION_ACTICON broadcast, and whichever supplies it first calls initData.
 * getMore posts a request, and onConectOver appends the answer to dataList and hands the adapter a
 * copy. isLoading and reloadPending keep one request in flight at a time. With the isSelect extra,
 * the nearby endpoint is used without paging and a tap opens direct payment instead of the store
 * detail.
 */
package com.galnelix.carwash.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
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

public class AmbitusListActivity extends SuperActivity implements
		XListView.IXListViewListener, MyLocationManager.OnLocationSucessListener {
	/**
	 * Selected tab index, where 0 is the first tab and 1 the second; it comes back from the map
	 * screen and is returned to the caller in finish.
	 */
	private int position;
	private String type;
	/**
	 * typeFlag, typeFlagTwo and typeFlagThree are set only in onActivityResult and read only in
	 * onResume.
	 */
	private int typeFlag;
	private int typeFlagTwo;
	private int typeFlagThree;
	/**
	 * Set when a row is tapped; while true, onResume skips its reload unless typeFlagThree is
	 * 2000.
	 */
	private boolean intentFlag;
	TitleManager titleManager;
	TextView select_text;
	XListView x_list;
	Adapter adapter;
	EmptyInfoManager infoManager;
	/**
	 * Taken from the isSelect intent extra; it switches the endpoint, turns paging off and changes
	 * where a tapped row leads.
	 */
	boolean isSelect = false;

	private int[] ids = { R.id.title_left_text, R.id.title_right_text };
	/**
	 * Every item loaded for the current selection; the adapter keeps its own copy.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	private TextView bill_text;
	private TextView give_text;
	/**
	 * Count of pages requested so far, starting at 1 after the first getMore; the server receives
	 * page - 1.
	 */
	int page;
	
	/**
	 * Holds the two tab views, first then second; initView fills it, so selectOne and selectTwo
	 * need initView to have run.
	 */
	List<TextView> textCache = new ArrayList<TextView>();
	/**
	 * Page size sent to the server and compared with each answer to decide whether more pages
	 * exist.
	 */
	int per_page = 10;

	MyLocationManager myLocationManager;
	private static final int AMBITUS_LIST = 0x8080;

	/**
	 * A value of zero or below in either coordinate counts as no position yet.
	 */
	double lat;
	double lng;
	String store_type;
	/**
	 * True from getMore until onConectOver receives the answer.
	 */
	boolean isLoading = false;
	boolean reloadPending = false;
	private MessageReceiver mReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ambitus_list_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reload the selected tab unless the flags returned by the map screen or an item click say otherwise
		if (typeFlagThree == 2000) {
			if (position == 0) {
				selectOne();
			} else if (position == 1) {
				selectTwo();
			}
		}else if(typeFlag == 10 && typeFlagTwo == 100){
		}else if(typeFlag == 20 && typeFlagTwo == 200){
		}else if(intentFlag){
		}else{
			if (position == 0) {
				selectOne();
			} else if (position == 1) {
				selectTwo();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops locating while hidden; on resume, selectOne or selectTwo starts it again if there
		// is still no position.
		myLocationManager.deactivate();
	}

	/**
	 * Highlights the first tab and picks category "2", then loads it if a position is known,
	 * otherwise starts locating so that onLocationChanged loads it.
	 */
	private void selectOne() {
		textCache.get(0).setTextColor(
				getResources().getColor(R.color.light_blue));
		textCache.get(0).setBackgroundResource(
				R.drawable.pay_item_selected_left);

		textCache.get(1).setTextColor(
				getResources().getColor(R.color.color_white));
		textCache.get(1).setBackgroundResource(
				R.drawable.pay_item_unselected_right);
		store_type = "2";

		if (!(lat <= 0 || lng <= 0))
			initData();
		if (lat <= 0 || lng <= 0) {
			myLocationManager.activate();
		}
	}

	/**
	 * Mirror of selectOne for the second tab, picking category "3".
	 */
	private void selectTwo() {
		textCache.get(0).setTextColor(
				getResources().getColor(R.color.color_white));
		textCache.get(0).setBackgroundResource(
				R.drawable.pay_item_unselected_left);
		textCache.get(1)
				.setTextColor(getResources().getColor(R.color.light_blue));
		textCache.get(1).setBackgroundResource(
				R.drawable.pay_item_selected_right);
		store_type = "3";

		if (!(lat <= 0 || lng <= 0))
			initData();
		if (lat <= 0 || lng <= 0) {
			myLocationManager.activate();
		}
	}

	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.bill_text:
			selectOne();
			break;
		case R.id.give_text:
			selectTwo();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		// Opens the map screen with the current position and selection; its result returns through
		// onActivityResult.
		case R.id.title_right_text:
			Intent intent = new Intent();
			intent.setClass(this, AmbitusActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			
			intent.putExtra("position", position);
			intent.putExtra("store_type", store_type);
			
			startActivityForResult(intent, AMBITUS_LIST);
			break;
		default:
			break;
		}
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK,intent);
		super.finish();
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "商户列表", this);
		// The right title text becomes the map link handled in onClick.
		titleManager.changeTextUnderLine(1, "地图");
	}

	@Override
	public void initView() {
		
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until onConectOver sees a full page.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		select_text = (TextView) findViewById(R.id.select_text);
		isSelect = getIntent().getBooleanExtra("isSelect", false);
		if (isSelect) {
			select_text.setVisibility(View.VISIBLE);
		}

		for (int i : ids) {
			findViewById(i).setOnClickListener(this);
		}

		bill_text = (TextView) findViewById(R.id.bill_text);
		give_text = (TextView) findViewById(R.id.give_text);

		bill_text.setOnClickListener(this);
		give_text.setOnClickListener(this);
		
		textCache.add(bill_text);
		textCache.add(give_text);
		
		
		bill_text.setTextColor(getResources().getColor(R.color.light_blue));
		give_text.setTextColor(getResources().getColor(R.color.white_text_color));

		// Missing extras default to 0, which counts as no position and starts locating below.
		lat = getIntent().getDoubleExtra("lat", 0.00);
		lng = getIntent().getDoubleExtra("lng", 0.00);
		store_type = "2";

		myLocationManager = MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		if (lat <= 0 || lng <= 0) {
			myLocationManager.activate();
		}
		// Only broadcasts sent by holders of MainActivityNew.LOCATION_PERMISSION are delivered;
		// onDestroy unregisters the receiver.
		registerReceiver(mReceiver = new MessageReceiver(), new IntentFilter("HOMEPAGE_LOCATION_ACTICON"),
				MainActivityNew.LOCATION_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	private void initData() {
		infoManager.start();
		// Restarts at the first page, because getMore raises page to 1 before sending.
		page = 0;
		dataList.clear();
		// A request still in flight belongs to the previous selection, so its response is
		// dropped and this load is sent once it arrives.
		if (isLoading) {
			reloadPending = true;
			return;
		}
		getMore();
	}

	private void getMore() {
		isLoading = true;
		// page rises before the request: after initData sets 0, the first request sends page "0"
		// with per_page "10", and the next sends page "1".
		page++;
		int type = ZwyDefine.STORE_LIST;

		if (isSelect) {
			type = ZwyDefine.NEARBY_STORE;
		}
		
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("lat", String.valueOf(lat));
		dataMap.put("lng", String.valueOf(lng));
		dataMap.put("cate_id", store_type);
		// The nearby endpoint is unpaged, so it gets no page fields.
		if (!isSelect) {
			dataMap.put("page", String.valueOf(page - 1));
			dataMap.put("per_page", String.valueOf(per_page));
		}

		// The answer arrives in onConectOver with type as its request code.
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	private void refreshEmptyView(NetDataDecode dataDecode) {
		// With an empty list, a successful load shows the no-stores message and a failed one shows
		// the connection error with the last flag true; otherwise the placeholder is hidden.
		if (dataList.size() == 0) {
			if (dataDecode.isLoadOk()) {
				infoManager.showView(true, "您的周边空空如也，我们会尽快增加洗车行", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	private void refreshData() {
		// Unlike initData, it sends at once without checking isLoading.
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts from the first page only when no request is in flight; getMore
		// is called either way.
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
	public void onLocationChanged(AMapLocation aLocation) {
		// Only the first fix is used: it fills the position and starts loading, then locating
		// stops, and later fixes fail this check.
		if (lat <= 0 || lng <= 0) {
			lat = aLocation.getLatitude();
			lng = aLocation.getLongitude();
			initData();
			myLocationManager.deactivate();
		}
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int requestCode) {
		isLoading = false;
		// The answer being dropped belonged to the earlier selection; dataList is already cleared
		// and page is back at 0, so getMore fetches the first page again.
		if (reloadPending) {
			reloadPending = false;
			getMore();
			return;
		}
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		List<CommonDataInfo> infoList;
		if (isSelect) {
			// Nearby results come in a single response, so load-more stays off.
			x_list.setPullLoadEnable(false);
			if (dataDecode.isLoadOk()) {
				infoList = dataDecode.getList();
				if (infoList != null && infoList.size() > 0) {
					dataList.addAll(infoList);
				}
			}
		} else {
			if (dataDecode.isLoadOk()) {
				infoList = dataDecode.getList();
				if (infoList != null && infoList.size() > 0) {
					dataList.addAll(infoList);
					// A short page marks the end: 7 items turn load-more off, while 10 keep it on.
					if (infoList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// A failed page is rolled back, so the next load asks for the same page again.
				page--;
			}
		}
		refreshEmptyView(dataDecode);
		// The adapter copies dataList, so later changes to dataList appear only after the next
		// update.
		adapter.updateListView(dataList);
	}

	/**
	 * Binds store rows from its own list, which updateListView replaces wholesale.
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
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup arg2) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(AmbitusListActivity.this,
						R.layout.ambitus_list_item_view, null);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.seven_half_discount = (ImageView) view
						.findViewById(R.id.seven_half_discount);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.address = (TextView) view.findViewById(R.id.address);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.distance = (TextView) view.findViewById(R.id.distance);

				holder.click_view = (LinearLayout) view
						.findViewById(R.id.click_view_ambi);
				holder.unable_icon = view.findViewById(R.id.unable_icon);
				holder.preferential_view = (ImageView) view.findViewById(R.id.preferential_view);
				holder.img_order = (ImageView) view.findViewById(R.id.img_order);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			// The row position travels on the tag so the click listener can read it back.
			holder.click_view.setTag(postion);
			CommonDataInfo dataInfo = list.get(postion);
			
			final String bespeak = dataInfo.getString("bespeak");
			final String store_id = dataInfo.getString("store_id");
			final String store_name = dataInfo.getString("name");
			String img = dataInfo.getString("img");
			String address = dataInfo.getString("address");
			String level = dataInfo.getString("level");
			final String sevenday_active = dataInfo.getString("sevenday_active");
			// The discount badge shows only when bespeak and sevenday_active are both "1" and
			// level is "2" or "3".
			if (TextUtils.isEmpty(bespeak) || !bespeak.equals("1")
					|| TextUtils.isEmpty(sevenday_active)
					|| !sevenday_active.equals("1") || TextUtils.isEmpty(level)
					|| !(level.equals("2") || level.equals("3"))) {

				holder.seven_half_discount.setVisibility(View.GONE);
			} else {
				holder.seven_half_discount.setVisibility(View.VISIBLE);
			}
			
			String wash_type = dataInfo.getString("wash_type");
			final String standard = dataInfo.getString("standard");
			final String suv = dataInfo.getString("suv");
			final String seven = dataInfo.getString("seven");
			String dis = dataInfo.getString("dis");
			String preferential = dataInfo.getString("coupon_id");
			final String in_service = dataInfo.getString("in_service");
			if (TextUtils.isEmpty(img)) {
				holder.icon.setImageResource(R.drawable.preferenc_list);
			} else {
				ImageLoaderManager.getInstance().displayImage(img, holder.icon,
						R.drawable.preferenc_list, 10);
			}
			// Only the exact string "0" hides the offer badge, so a null coupon_id shows it.
			if(!"0".equals(preferential)){
				holder.preferential_view.setVisibility(View.VISIBLE);
			}else {
				holder.preferential_view.setVisibility(View.GONE);
			}
			
			final String coupon_id = dataInfo.getString("coupon_id");
			final String coupon_type = dataInfo.getString("coupon_type");
			// For stores in service the badge is decided again: with bespeak "1", coupon_type "1"
			// shows the rob icon, and otherwise any coupon_id other than "0" shows the offer
			// background.
			if ("1".equals(in_service)) {

				holder.unable_icon.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(bespeak) && bespeak.equals("1")) {
					holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_true));
					if (coupon_type != null) {
						if (coupon_type.equals("1")) {
							holder.preferential_view.setVisibility(View.VISIBLE);
							holder.preferential_view.setBackgroundResource(R.drawable.rob_icon);
						}else {
							if(!"0".equals(coupon_id)){
								holder.preferential_view.setVisibility(View.VISIBLE);
								holder.preferential_view.setBackgroundResource(R.drawable.preferential_bg);
							}else {
								holder.preferential_view.setVisibility(View.GONE);
							}
						}
					}else {
						if(!"0".equals(coupon_id)){
							holder.preferential_view.setVisibility(View.VISIBLE);
							holder.preferential_view.setBackgroundResource(R.drawable.preferential_bg);
						}else {
							holder.preferential_view.setVisibility(View.GONE);
						}
					}
				} else if (!TextUtils.isEmpty(bespeak) && bespeak.equals("0")) {
					holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_false));
				}

			} else {

				// A store out of service gets the no-order icon and the unavailable mark, and no
				// offer badge.
				holder.img_order.setImageDrawable(getResources().getDrawable(
						R.drawable.oder_false));
				holder.unable_icon.setVisibility(View.VISIBLE);
				holder.preferential_view.setVisibility(View.GONE);
			}
			holder.title.setText(store_name);
			holder.address.setText(address);
			holder.distance.setText(LocationManager.getDistance(dis));
			holder.price.setText(standard);

			// A new listener is set on each bind and captures this row's values.
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 点击item跳转
					intentFlag = true;
						int pp = Integer.parseInt(v.getTag().toString());
						CommonDataInfo dataInfo = list.get(pp);
						Intent intent = new Intent();
						// Selection mode goes straight to direct payment with the prices.
						// Otherwise the store detail gets either coupon_type "1" alone or a
						// coupon_id, and both are sent as "0" when there is no coupon.
						if (isSelect) {
							intent.setClass(AmbitusListActivity.this,
									DirectPayActivity.class);
							intent.putExtra("store_id", store_id);
							intent.putExtra("store_name", store_name);
							intent.putExtra("standard", standard);
							intent.putExtra("suv", suv);
							intent.putExtra("seven", seven);
							intent.putExtra("in_service", in_service);
						}
                        else {
							intent.setClass(AmbitusListActivity.this,
							    CarWashDetailNewTwoActivity.class);
							intent.putExtra("store_id", store_id);
							intent.putExtra("intent_bespeak", bespeak);
							intent.putExtra("store_name", store_name);
							intent.putExtra("sevenday_active", sevenday_active);
							if(coupon_type != null){
							    if(coupon_type.equals("1")){
								    intent.putExtra("coupon_type", coupon_type);
							    }else {
								    if(!"0".equals(coupon_id)){
									    intent.putExtra("coupon_id", coupon_id);
								    }else {
									    intent.putExtra("coupon_id", "0");
									    intent.putExtra("coupon_type", "0");
								    }
							    }
						    }else {
							    if(!"0".equals(coupon_id)){
								    intent.putExtra("coupon_id", coupon_id);
							    }else {
								    intent.putExtra("coupon_id", "0");
								    intent.putExtra("coupon_type", "0");
							    }
						    }
                        }
                        startActivity(intent);

				}

			});

			return view;
		}

		class Holder {
			public ImageView icon;
			public ImageView seven_half_discount;
			public TextView title;
			public TextView address;
			public TextView price;
			public TextView distance;
			public LinearLayout click_view;
			public View unable_icon;
			public ImageView preferential_view;
			
			private ImageView img_order;
		}
	}

	/**
	 * Like a fix, a broadcast is used only while no position is known, so it loads at most once.
	 * Empty lat or lng extras keep the previous value. A non-numeric value makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while no position is known.
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction()) && (lat <= 0 || lng <= 0)) {
				if (!(TextUtils.isEmpty(intent.getStringExtra("lat")))) {
					lat = Double.parseDouble(intent.getStringExtra("lat"));
				}
				if (!(TextUtils.isEmpty(intent.getStringExtra("lng")))) {
					lng = Double.parseDouble(intent.getStringExtra("lng"));
				}
				// Resets the category to the first tab's "2"; loading starts only once both
				// coordinates are above zero.
				store_type = "2";
				if (!(lat <= 0 || lng <= 0))
					initData();
				ZwyLog.i("test", "MainActivityNew.LOCATION_ACTICON");
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && requestCode == AMBITUS_LIST){
			// On return, onActivityResult runs before onResume, so these values steer the reload
			// there.
			position = data.getIntExtra("position", 0);
			typeFlag = data.getIntExtra("typeFlag", 0);
			typeFlagTwo = data.getIntExtra("typeFlagTwo", 0);
			typeFlagThree = data.getIntExtra("typeFlagThree", 0);
		}
	}
}
