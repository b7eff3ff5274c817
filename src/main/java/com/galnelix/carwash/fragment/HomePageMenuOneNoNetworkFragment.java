/*
 * Shows a grid of eight service shortcuts on the home page. Each tap opens a search, listing,
 * booking or login screen, or sends a daily sign-in request. Location arrives in two ways, the
 * location manager's listener and an app broadcast; both pass coordinates to sreachPoint, which
 * reverse-geocodes them into the shared address field. startIntent later attaches that address and
 * the coordinates to the listing screen. Both sign-in replies land in onConectOver, which rewrites
 * the eighth title and rebuilds the grid. The receiver is registered from initView and
 * unregistered in onDestroy.
 */
package com.galnelix.carwash.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AmbitusListActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MyBespeakCarActivity;
import com.galnelix.carwash.activity.SearchTodayPreferentialActivity;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.List;

public class HomePageMenuOneNoNetworkFragment extends SuperFragment
		implements AdapterView.OnItemClickListener, MyLocationManager.OnLocationSucessListener {

	GridView gv_homepager;
	View view;
	private MessageReceiver mMessageReceiver;
	public String city = null;
	/**
	 * Static, so a code set by one instance's receiver is seen by every instance; the receiver
	 * only overwrites it with a non-empty value, so an older code survives a broadcast that lacks
	 * one.
	 */
	public static String cityCode = null;
	/**
	 * Coordinates from the last broadcast; they stay 0.0 until a broadcast carries parseable
	 * values.
	 */
	private double lat;
	private double lng;
	PictureAdapter adapter;
	/**
	 * Sign-in flag from the status query. Only "1" blocks a repeat sign-in tap; null (not loaded
	 * yet, or the query failed) lets the tap through.
	 */
	private String isSign;
	private Toast toast;
	/**
	 * Formatted address from the latest successful reverse geocode; it starts empty and is sent as
	 * the district extra.
	 */
	String address = "";
	/**
	 * Limits the sign-in status query to once per fragment instance, on the first resume while
	 * logged in.
	 */
	boolean sign_flag = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.homepage_menu_fragment_one, container,
				false);
		// Must follow inflation, because initView looks up the grid inside view.
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onClick(View v) {
	}

	private void initView() {
		gv_homepager = (GridView) view.findViewById(R.id.gv_homepager);

		gv_homepager.setOnItemClickListener(this);
		// The adapter pairs titles and images by index, so both arrays must keep the same length
		// and the order the onItemClick cases expect.
		adapter = new PictureAdapter(titles, images, getActivity());
		gv_homepager.setAdapter(adapter);
		registerMessageReceiver();
	}

	/**
	 * Index 7 is overwritten with the streak count by onConectOver. Indexes 1, 2, 4, 5 and 6
	 * double as search category names for jumpToSearch.
	 */
	private String[] titles = new String[] { "洗车", "内饰清洗", "贴膜", "预约", "封釉",
			"发动机清洗", "包真皮", "签到" };

	private int[] images = new int[] { R.drawable.icon_homepage_menu_0,
			R.drawable.icon_homepage_menu_1, R.drawable.icon_homepage_menu_2,
			R.drawable.icon_homepage_menu_3, R.drawable.icon_homepage_menu_4,
			R.drawable.icon_homepage_menu_5, R.drawable.icon_homepage_menu_6,
			R.drawable.icon_homepage_menu_7 };

	// 签到查询数据
	public void singIns() {
		// Posts with no parameters; the reply comes back to onConectOver with type TODAY_SIANINS.
		int type = ZwyDefine.TODAY_SIANINS;
		String url = ZwyDefine.getUrl(type);
		NetDataDecode.loadDataPost(url, null, type, HomePageMenuOneNoNetworkFragment.this);
	}


	// 签到数据及显示
	private void signIn() {
		// Logged-out users are sent to login instead. The wait dialog opened in the else branch is
		// closed by onConectOver when the TODAY_SIANIN reply arrives.
		if (!UserDataManager.getInstance().isLogin()) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
		} else {
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在签到");
			int type = ZwyDefine.TODAY_SIANIN;
			String url_goods = ZwyDefine.getUrl(type);
			NetDataDecode.loadDataPost(url_goods, null, type,
					HomePageMenuOneNoNetworkFragment.this);
		}
	}

	// GridView适配器
	class PictureAdapter extends BaseAdapter {

		private List<Picture> pictures = new ArrayList<Picture>();
		private LayoutInflater inflater;

		public PictureAdapter(String[] titleStrings, int[] imageIds,
							  Context context) {
			inflater = LayoutInflater.from(context);
			// The loop runs over imageIds, so titleStrings needs at least as many entries or the
			// index lookup throws.
			for (int i = 0; i < imageIds.length; i++) {
				Picture picture = new Picture(titleStrings[i], imageIds[i]);
				pictures.add(picture);
			}
		}

		// 刷新列表
		public void updateList(String[] titleStrings, int[] imageIds,
							   Context context) {
			// Replaces the list rather than clearing it, then tells the grid to redraw through the
			// fragment's adapter field.
			pictures = new ArrayList<Picture>();
			inflater = LayoutInflater.from(context);
			for (int i = 0; i < imageIds.length; i++) {
				Picture picture = new Picture(titleStrings[i], imageIds[i]);
				pictures.add(picture);
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pictures != null ? pictures.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflation and view lookup run only for a new cell; a recycled cell reuses the holder
			// stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.homepage_menu_fragment_item, null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.title.setText(pictures.get(position).getTitle());
			viewHolder.image.setImageResource(pictures.get(position)
					.getImageId());

			return convertView;
		}

	}

	// Image实体类
	class Picture {

		private String title;
		private int imageId;

		public Picture() {
		}

		public Picture(String title, int imageId) {
			this.title = title;
			this.imageId = imageId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

	}

	class ViewHolder {
		public TextView title;
		public ImageView image;
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.TODAY_SIANIN) {
			// Closes the wait dialog before the success check, so it goes away on both outcomes.
			// On success, days "5" turns the label into 签到5天.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				CommonDataInfo info = decode.getDataInfo();
				String point = info.getString("score");
				String days = info.getString("days");
				myToast(point);
				titles[7] = "签到" + days + "天";
				ZwyLog.i("test", "titles[7]=" + titles[7]);
				adapter.updateList(titles, images, getActivity());
			} else {
				CommonDataInfo commonDataInfo = decode.getDataInfo();
				// A null data object is treated as a network failure; otherwise the server's own
				// message is shown.
				if (commonDataInfo == null) {
					myToast("请检查网络!");
				} else {
					myToast(decode.getMessage());
				}
			}
		}
		// On success this also stores isSign. On failure the label falls back to plain 签到 and
		// isSign keeps its previous value.
		if (type == ZwyDefine.TODAY_SIANINS) {
			if (decode.isLoadOk()) {
				CommonDataInfo info = decode.getDataInfo();
				String days = info.getString("days");
				isSign = info.getString("isSign");
				titles[7] = "签到" + days + "天";
			} else {
				titles[7] = "签到";
			}
			adapter.updateList(titles, images, getActivity());
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		switch (position) {

		// 洗车
		case 0:
			// The car wash entry goes through startIntent so the listing receives location extras.
			Intent intent = new Intent(getActivity(),
					AmbitusListActivity.class);
			startIntent(intent);
			break;

		// 内饰清洗
		case 1:
			jumpToSearch(titles[1]);
			break;

		// 贴膜
		case 2:
			jumpToSearch(titles[2]);
			break;

		// 预约
		case 3:
			Intent intentBes;
			boolean bl = UserDataManager.getInstance().isLogin();
			// Booking requires login; otherwise the same tap opens the login screen.
			if (bl) {
				// 跳转到预约項目
				intentBes = new Intent(getActivity(),
						MyBespeakCarActivity.class);
			} else {
				intentBes = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(intentBes);

			break;

		// 封釉
		case 4:
			jumpToSearch(titles[4]);
			break;

		// 发动机清洗
		case 5:
			jumpToSearch(titles[5]);
			break;

		// 包真皮
		case 6:
			jumpToSearch(titles[6]);
			break;

		// 签到
		case 7:
			if (!UserDataManager.getInstance().isLogin()) {
				Intent intents = new Intent();
				intents.setClass(getActivity(), LoginActivity.class);
				getActivity().startActivity(intents);

			} else {
				// Only "1" counts as already signed. A null or any other value sets
				// UpdateState.total_point and sends the sign-in request.
				if (isSign != null) {
					if (isSign.equals("1")) {
						myToast("您今天已经签到过!");
					} else {
						UpdateState.total_point = true;
						signIn();
					}
				} else {
					UpdateState.total_point = true;
					signIn();
				}
			}

			break;

		default:
			break;
		}

	}

	/**
	 * 查询今日优惠,通过分类名称
	 */
	private void jumpToSearch(String cate_name){
		Intent intent = new Intent(getActivity(), SearchTodayPreferentialActivity.class);
		// The label text itself is the category, so renaming a title changes what gets searched.
		intent.putExtra("cate_name", cate_name);
		startActivity(intent);
	}

	/**
	 * 带上位置信息启动页面
	 * @param intent
	 */
	public void startIntent(Intent intent) {
		if (intent != null) {

			// Fetched on every call, so a fix that has since gone null falls through to the
			// broadcast values.
			location = MyLocationManager.getInstance().getAMapLocation();

			// A live fix takes priority. The broadcast values are used once a broadcast has set
			// city. The district is whatever the last reverse geocode produced, which may still be
			// empty.
			if (location != null) {// 定位优先

				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lng", location.getLongitude());

				String district =   address;

				intent.putExtra("district", district);

				intent.putExtra("city", location.getCity());
				intent.putExtra("cityCode", location.getCityCode());

				startActivity(intent);

			} else if (!TextUtils.isEmpty(city)) {
				String district = address;
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				intent.putExtra("district", district);
				intent.putExtra("city", city);
				intent.putExtra("cityCode", cityCode);
				startActivity(intent);
			} else {
				// With neither a live fix nor a broadcast city, nothing is started and only a
				// short locating notice appears.
				Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
			}

		}

	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction())) {
				// Assigned without a check, so a broadcast with no city clears it. startIntent
				// then shows the notice unless a live fix exists.
				city = intent.getStringExtra("city");
				if (!TextUtils.isEmpty(intent.getStringExtra("citycode"))) {
					cityCode = intent.getStringExtra("citycode");
				}
				// A malformed value returns before geocoding. If lat parses and lng does not, lat
				// keeps the new value and lng the old one.
				try {
					if (!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
						lat = Double.parseDouble(intent.getStringExtra("lat"));
					}
					if (!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
						lng = Double.parseDouble(intent.getStringExtra("lng"));
					}
				} catch (NumberFormatException e) {
					return;
				}
				// Geocoding needs both strings present. A broadcast carrying only one updates that
				// coordinate but leaves address unchanged.
				if (!TextUtils.isEmpty(intent.getStringExtra("lat"))
						&& !TextUtils.isEmpty(intent.getStringExtra("lng"))) {
					sreachPoint(lat, lng);
				}
			}
		}
	}

	/**
	 * 注册定位广播接收器
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority only affects delivery order for ordered broadcasts.
		filter.setPriority(1000);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		// From API 33 the export flag is passed, and below it the app's signature permission, so
		// only broadcasts from this app or the system reach the receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(mMessageReceiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mMessageReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
		}
	}

	/**
	 * 自定义吐司
	 * @param str
	 */
	public void myToast(String str) {
		// Builds a new custom view and Toast on each call, replacing the toast field; the result
		// is shown centered for a short duration.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.my_toast, null);
		TextView context = (TextView) view.findViewById(R.id.context);
		context.setText(str);
		toast = new Toast(getActivity());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	// 将经纬度转为地址
	private void sreachPoint(double lat, double lng) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
		LatLonPoint point = new LatLonPoint(lat, lng);
		// Asks for a reverse geocode within a radius of 10 using the autonavi coordinate type; the
		// answer arrives later on the listener below.
		RegeocodeQuery query = new RegeocodeQuery(point, 10, "autonavi");

		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// rCode 0 is treated as success. A failed or blank result keeps the previous
				// address, so address can lag behind the newest coordinates.
				if (rCode == 0
						&& !TextUtils.isEmpty(result.getRegeocodeAddress()
						.getFormatAddress())) {
					address = result.getRegeocodeAddress().getFormatAddress();
					ZwyLog.i("test", "address="+address);
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
			}
		});
		geocoderSearch.getFromLocationAsyn(query);
	}

	private AMapLocation location;
	private String newAddress;

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Stops updates after the first fix; onResume reactivates them, giving one fix per resume.
		MyLocationManager.getInstance().deactivate();
		// This city, district and floor text goes to the user data manager, separate from the
		// geocoded address that startIntent sends.
		newAddress = aLocation.getCity() + aLocation.getDistrict()
				+ aLocation.getFloor();
		UserDataManager.getInstance().setAddress(newAddress);
		// -- 定位之地址转换为地址
		sreachPoint(aLocation.getLatitude(), aLocation.getLongitude());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered before activation so the first fix reaches onLocationChanged.
		MyLocationManager.getInstance().addOnLocationSucessListener(this);
		MyLocationManager.getInstance().activate();
		if (UserDataManager.getInstance().isLogin()) {
			if (!sign_flag) {
				sign_flag = true;
				//查询签到数据
				singIns();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the location listener added in onResume and the receiver registered in initView.
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		getActivity().unregisterReceiver(mMessageReceiver);
	}
}
