/*
 * Runs the app's home screen: it wires the service buttons, shows the user's points and daily
 * sign-in state, and rotates a banner carousel filled from an ad list request. Every network
 * request goes through NetDataDecode.loadDataPost with a ZwyDefine type tag, and onConectOver
 * dispatches each reply on that same tag to update the views or start another screen. Location
 * arrives two ways: MyLocationManager calls onLocationChanged, which triggers a reverse-geocode
 * that fills address, and a broadcast receiver supplies city and the static cityCode, which then
 * trigger the traffic-limit request. onStart starts a five-second timer whose thread advances
 * currentItem and posts to a main-thread Handler to turn the pager, and onStop shuts that timer
 * down.
 */
package com.galnelix.carwash.activity;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomePageActivity extends SuperActivity implements MyLocationManager.OnLocationSucessListener, View.OnTouchListener {

	ImageView img_banner;

	private TextView txtPhone;
	private TextView txtMoney;

	private String isSign;

	/**
	 * Created and registered in registerMessageReceiver from initView; onDestroy unregisters it.
	 */
	private MessageReceiver mMessageReceiver;
	private View view_traffic_info;
	private TextView limit_number;
	private TextView today_sign_in_text;
	private TextView left_one, left_two, left_twos, left_three, left_four;
	private TextView right_one, right_two, right_three;
	private TextView ceshi_text;
	private ViewPager view_pager_homepage;
	private String comName;
	private String carrier;
	private String channel;
	private String cityID;
	private Typeface fontFace;
	/**
	 * Refreshed from MyLocationManager on each startIntent call, so it holds the latest fix at the
	 * moment a screen was launched.
	 */
	private AMapLocation location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		// The listener is removed in onDestroy; onLocationChanged is then called whenever the
		// manager, activated in onResume, gets a fix.
		MyLocationManager.getInstance().addOnLocationSucessListener(this);

		loadAdInfoTwo();

		// Points are requested only for a logged-in user; the reply under TOTAL_MONEY fills
		// txtPhone and txtMoney through updateInfo.
		if (userDataManager.isLogin()) {
			initData();
		}

		ZwyContextKeeper.addActivity(this);

	}

	/**
	 * Requests the list of home-page banners; onConectOver fills resultList and the carousel from
	 * the AD_GETADLIST reply.
	 */
	public void loadAdInfoTwo() {
		String url = ZwyDefine.getUrl(ZwyDefine.AD_GETADLIST);//首页banner
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("type", "home_page");
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AD_GETADLIST, this);
	}

	/**
	 * Requests a single banner under AD_INFO; its reply sets the image of img_banner and stores
	 * the target url in the view's tag for the click handler.
	 */
	public void loadAdInfo() {
		String url = ZwyDefine.getUrl(ZwyDefine.AD_INFO);//首页banner
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("type", "home_page");
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AD_INFO, this);
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
		view_traffic_info = findViewById(R.id.view_traffic_info);
		view_traffic_info.setOnClickListener(this);
		txtPhone = (TextView) findViewById(R.id.txt_phone);
		txtMoney = (TextView) findViewById(R.id.txt_money);


		//测试
		float size = txtPhone.getTextSize();
		DisplayMetrics dm = ZwyOSInfo.getDisplayMetrics();
		float density = dm.density;
		float scaledDensity = dm.scaledDensity;
		float densityDpi = dm.densityDpi;
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		ZwyLog.i("test", "size = " + size + " density" + density + " scaledDensity = " + scaledDensity + " densityDpi = " + densityDpi
				+ " widthPixels=" + widthPixels + " heightPixels=" + heightPixels + " xdpi = " + xdpi + " ydpi=" + ydpi);

		Resources resources = getResources();
		float dimension = resources.getDimension(R.dimen.text_size_18);


		// Every id here gets both this activity's click handler and its touch handler, which plays
		// the press and release scale animations.
		int[] views = new int[]{
				R.id.btn_wash_car,

				R.id.btn_4s_shop,
				R.id.btn_maintenance_repair,
				R.id.btn_beauty_decoration,
				R.id.btn_publish_needs,
				R.id.btn_limit_tips,
				R.id.home_page_limit,
		};

		for (int id : views) {
			findViewById(id).setOnClickListener(this);
			findViewById(id).setOnTouchListener(this);
		}

		// setOnClickListener marks a view clickable, so this must come after the loop to leave the
		// limit-tips button unclickable.
		findViewById(R.id.btn_limit_tips).setClickable(false);

		img_banner = (ImageView) findViewById(R.id.img_banner);
		img_banner.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the url stored by the AD_INFO reply; while it is empty a tap does
				// nothing.
				String url = (String) v.getTag();
				if (!TextUtils.isEmpty(url)) {
					Intent intent = createIntent(AdvertisementActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		});

		//车饰精品
		findViewById(R.id.car_boutique_linear).setOnClickListener(this);
		findViewById(R.id.car_boutique_linear).setOnTouchListener(this);
		//今日特惠
		findViewById(R.id.today_pre).setOnClickListener(this);
		findViewById(R.id.today_pre).setOnTouchListener(this);
		//今日签到
		findViewById(R.id.today_sign_in).setOnClickListener(this);
		findViewById(R.id.today_sign_in).setOnTouchListener(this);

		//车险估价
		findViewById(R.id.insurance_calc).setOnClickListener(this);
		findViewById(R.id.insurance_calc).setOnTouchListener(this);
		limit_number = (TextView) findViewById(R.id.limit_number);
		today_sign_in_text = (TextView) findViewById(R.id.today_sign_in_text);
		left_one = (TextView) findViewById(R.id.left_one);
		left_two = (TextView) findViewById(R.id.left_two);
		left_twos = (TextView) findViewById(R.id.left_twos);
		left_three = (TextView) findViewById(R.id.left_three);
		left_four = (TextView) findViewById(R.id.left_four);
		right_one = (TextView) findViewById(R.id.right_one);
		right_two = (TextView) findViewById(R.id.right_two);
		right_three = (TextView) findViewById(R.id.right_three);
		ceshi_text = (TextView) findViewById(R.id.ceshi_text);
        view_pager_homepage = (ViewPager) findViewById(R.id.view_pager_homepage);
		// The pager shows viewsCache through adapter; both are empty until the AD_GETADLIST reply
		// arrives.
		view_pager_homepage.setAdapter(adapter);
		view_pager_homepage.setOnPageChangeListener(new MyOnPageChangeListener());

		// The test label is shown only in non-official builds.
		if (ZwyDefine.OFFICIAL) {
			ceshi_text.setVisibility(View.GONE);
		} else {
			ceshi_text.setVisibility(View.VISIBLE);
		}

		setFontStyle(today_sign_in_text);
		setFontStyle(left_one);
		setFontStyle(left_two);
		setFontStyle(left_twos);
		setFontStyle(left_three);
		setFontStyle(left_four);
		setFontStyle(right_one);
		setFontStyle(right_two);
		setFontStyle(right_three);

		registerMessageReceiver();

		imageview_caches = (LinearLayout) findViewById(R.id.imageview_caches);
	}

	public void setFontStyle(TextView textView) {
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
			// The three cases that pass the city code wait for the broadcast in MessageReceiver;
			// until cityCode is set they only show a short locating toast.
			case R.id.home_page_limit:
				// 限行
				if (cityCode != null) {
					intent = createIntent(LimitLinesActivity.class);
					intent.putExtra("city", city);
					intent.putExtra("cityCode", cityCode);
					startActivity(intent);
				} else {
					Toast.makeText(HomePageActivity.this, "定位中~", Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.view_traffic_info:

				if (cityCode != null) {
					intent = createIntent(TrafficInfoActivity.class);
					intent.putExtra("city", city);
					intent.putExtra("cityCode", cityCode);
					startActivity(intent);
				} else {
					Toast.makeText(HomePageActivity.this, "定位中~", Toast.LENGTH_SHORT).show();
				}

				break;
			//车饰精品
			case R.id.car_boutique_linear:

				if (cityCode != null) {
					intent = createIntent(CarBoutiqueListActivity.class);
					intent.putExtra("cityCode", cityCode);
					startActivity(intent);
				} else {
					Toast.makeText(HomePageActivity.this, "定位中~", Toast.LENGTH_SHORT).show();
				}

				break;
			// These cases go through startIntent, which adds the current coordinates and address
			// and refuses to start when no location fix exists yet.
			case R.id.btn_wash_car:
				// 洗车美容
				intent = createIntent(AmbitusListActivity.class);
				startIntent(intent);
				break;
			case R.id.btn_4s_shop:
				// 4S店
				intent = createIntent(_4SSelectCarActivity.class);
				startIntent(intent);
				break;
			case R.id.btn_beauty_decoration:
				// 美容装饰
				intent = createIntent(StoreTpyeListActivity.class);
				// The parent_id values select the store category shown by StoreTpyeListActivity;
				// the title is shown on that screen.
				intent.putExtra("title", "美容装饰");
				intent.putExtra("parent_id", "4");
				startActivity(intent);
				break;
			case R.id.btn_maintenance_repair:
				// 养护维修
				intent = createIntent(StoreTpyeListActivity.class);
				intent.putExtra("title", "养护维修");
				intent.putExtra("parent_id", "30");
				startActivity(intent);
				break;
			case R.id.btn_publish_needs:
				// 发布需求
				intent = createIntent(PublishNeedsDetailActivity.class);
				startIntent(intent);
				break;
			case R.id.today_pre:
				intent = createIntent(TodayPreferentialActivity.class);
				startIntent(intent);
				break;
			case R.id.insurance_calc:
				// The insurance screen is not started here; it is launched from the
				// AutomobileInsurance reply in onConectOver.
				getCityData();
				break;
			case R.id.today_sign_in:


				if (!UserDataManager.getInstance().isLogin()) {
					Intent intents = new Intent();
					intents.setClass(HomePageActivity.this, LoginActivity.class);
					startActivity(intents);

				} else {
					// isSign comes from the sign-in status reply; "1" means already signed today,
					// while null (status not loaded yet) or any other value goes on to a sign-in
					// request.
					if (isSign != null) {
						if (isSign.equals("1")) {
							myToast("您今天已经签到过!");
						} else {
							// The shared flag is raised before the request is sent.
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

	//车险获取城市数据
	public void getCityData() {

		// The waiting dialog stays up until onConectOver handles the AutomobileInsurance reply and
		// cancels it.
		ProgressDialogManager.showWaiteDialog(HomePageActivity.this, "正在加载，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.AutomobileInsurance);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// cityCode is the static value set by MessageReceiver; the request is posted whatever its
		// value.
		hashMap.put("city_code", cityCode);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AutomobileInsurance, this);
	}

	/**
	 * 启动Activity
	 *
	 * @param intent
	 */
	public void startIntent(Intent intent) {
		if (intent != null) {
			// The screen receives lat, lng, district, city and cityCode; district is the
			// reverse-geocoded address, which stays "" until the geocode search has answered.
			location = MyLocationManager.getInstance().getAMapLocation();
			if (location != null) {
				intent.putExtra("lat", location.getLatitude());
				intent.putExtra("lng", location.getLongitude());
				String district = address;
				intent.putExtra("district", district);
				intent.putExtra("city", location.getCity());
				intent.putExtra("cityCode", location.getCityCode());

				startActivity(intent);
			} else {
				Toast.makeText(HomePageActivity.this, "定位中~", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * 查询签到状态
	 */
	public void singIns() {
		// The reply under TODAY_SIANINS sets isSign and the sign-in day count label; it is sent
		// with no parameters.
		String url = ZwyDefine.getUrl(ZwyDefine.TODAY_SIANINS);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TODAY_SIANINS, this);
	}

	private void signIn() {

		// 先判断用户是否已经登陆
		if (!UserDataManager.getInstance().isLogin()) {
			Intent intent = new Intent();
			intent.setClass(HomePageActivity.this, LoginActivity.class);
			startActivity(intent);

		} else {
			ProgressDialogManager.showWaiteDialog(HomePageActivity.this, "正在签到");
			String url = ZwyDefine.getUrl(ZwyDefine.TODAY_SIANIN);

			NetDataDecode.loadDataPost(url, null, ZwyDefine.TODAY_SIANIN, this);
		}

	}

	/**
	 * Keeps onResume from re-querying the sign-in status on every resume; onRestart clears it so
	 * the status is queried again after the activity has been stopped.
	 */
	boolean sing_flag = false;

	@Override
	protected void onStart() {
		// A shut-down executor cannot be restarted, so each onStart builds a new one to replace
		// the one onStop shut down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// 当Activity显示出来后，每五秒钟切换一次图片显示
		scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 5, 5, TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Turns location updates on; onLocationChanged turns them off after the first fix, so each
		// resume yields one new fix.
		MyLocationManager.getInstance().activate();

		if (UserDataManager.getInstance().isLogin() && !sing_flag) {
			sing_flag = true;
			singIns();
		}
	}

	@Override
	protected void onRestart() {
		sing_flag = false;
		super.onRestart();
	}

	@Override
	protected void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		unregisterReceiver(mMessageReceiver);
	}

	/**
	 * 更新界面
	 */
	private void updateInfo() {

		String phone = userDataManager.getPhoneNumber();
		if (TextUtils.isEmpty(phone)) {
			txtPhone.setText("未绑定");
		} else {
			txtPhone.setText(phone);
		}
		// With total_point "12" the label reads the coin prefix, 12 and the unit; an empty value
		// clears the label.
		String money = userDataManager.getTotalPoint();
		if (!TextUtils.isEmpty(money)) {
			txtMoney.setText("美车币：" + userDataManager.getTotalPoint() + "元");
		} else {
			txtMoney.setText("");
		}

	}

	private void initData() {
		String url = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TOTAL_MONEY, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Each branch matches the type tag that was passed to loadDataPost for that request.
		if (type == ZwyDefine.TOTAL_MONEY) {
			if (decode.isLoadOk()) {
				String total_point = decode.getDataInfo().getString("total_point");
				userDataManager.setTotalPoint(total_point);
				// The points are saved before updateInfo reads them back from userDataManager.
				userDataManager.save();
				updateInfo();
			}
		} else if (type == ZwyDefine.AD_INFO) {
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				String img = dataInfo.getString("img");
				String url = dataInfo.getString("url");
				img_banner.setTag(url);
				ImageLoaderManager.getInstance().displayImage(img, img_banner);
			}
		}

		if (type == ZwyDefine.AD_GETADLIST) {
			if (decode.isLoadOk()) {
				resultList = decode.getList();

				// A non-empty list shows the pager and hides the single banner; an empty list does
				// the reverse.
				if(resultList.size()>0){
					img_banner.setVisibility(View.GONE);
					view_pager_homepage.setVisibility(View.VISIBLE);
				}else{
					img_banner.setVisibility(View.VISIBLE);
					view_pager_homepage.setVisibility(View.GONE);
				}

				if (resultList.size() > 0) {
					// Each entry gets a placeholder page image in viewsCache and a dot in
					// imageview_caches, with only the first dot marked selected; index i of
					// resultList, viewsCache and the dots refer to the same banner.
					for (int i = 0; i < resultList.size(); i++) {
						ImageView imageView = new ImageView(this);
						imageView.setImageResource(R.drawable.home_page_banner_new);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						viewsCache.add(imageView);

						ImageView imageView1 = new ImageView(this);
						if(i == 0){
							imageView1.setBackgroundResource(R.drawable.icon_selected);
						}else{
							imageView1.setBackgroundResource(R.drawable.icon_normal);
						}
						imageView1.setPadding(0, 0, 5, 0);
						imageview_caches.addView(imageView1);


						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		if (type == ZwyDefine.TODAY_SIANIN) {
			// The dialog opened by signIn is closed before the reply is checked, so it closes on
			// both success and failure.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				String score = dataInfo.getString("score");
				String days = dataInfo.getString("days");
				myToast(score);
				today_sign_in_text.setText(days);
			} else {
				CommonDataInfo dataInfo = decode.getDataInfo();
				// A failed reply with no data info is shown as a network problem; otherwise the
				// server's message is shown.
				if (dataInfo == null) {
					myToast("请检查网络!");
				} else {
					myToast(decode.getMessage());
				}
			}
		}

		if (type == ZwyDefine.TODAY_SIANINS) {
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				String days = dataInfo.getString("days");
				// Read by the today_sign_in click case to decide whether to send a sign-in.
				isSign = dataInfo.getString("isSign");
				today_sign_in_text.setText("签到" + days + "天");
			} else {
				today_sign_in_text.setText("今日签到");
			}
		} else if (type == ZwyDefine.AutomobileInsurance) {
			// Cancels the dialog opened by getCityData; the calculator is then started whether or
			// not the load succeeded, using the four values kept from the last successful reply
			// (null before any).
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {

				HashMap<String, Object> dataMap = decode.getMapInfo();
				comName = (String) dataMap.get("comName");
				carrier = (String) dataMap.get("carrier");
				channel = (String) dataMap.get("channel");
				cityID = (String) dataMap.get("cityID");
				ZwyLog.i("test", "channel=" + channel);

			}

			Intent intent = new Intent(HomePageActivity.this, AutoInsuranceCalculatorActivity.class);
			String url = "http://www.epicc.com.cn/wap/cooperE/?" + "cityCode=" + cityID + "&comName=" + comName + "&carrier=" + carrier + "&channel="
					+ channel;
			intent.putExtra("url", url);
			ZwyLog.i("url", url);
			ZwyLog.i("NetDataInfo", "url=" + url);
			startActivity(intent);
		} else if (type == ZwyDefine.LIMIT_NUMBER) {
			String limitInfor = decode.getMessage();
			ZwyLog.i("test", "ZwyDefine.LIMIT_NUMBER=" + limitInfor);
			// The message text is shown in limit_number through patterns, which colours its
			// digits.
			patterns(limitInfor);
		}
	}

	/**
	 * 自定义toast
	 */
	private Toast toast;

	public void myToast(String str) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.my_toast, null);
		TextView context = (TextView) view.findViewById(R.id.context);
		context.setText(str);
		// A new Toast with the inflated custom layout is built on every call and kept in the toast
		// field.
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	String address = "";
	public String city = null;

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Stops updates after this first fix, so onResume has to activate the manager again to get
		// another.
		MyLocationManager.getInstance().deactivate();

		// City, district and floor are joined with no separator, so a fix in city A and district B
		// gives "AB" followed by the floor value.
		String n_address = aLocation.getCity() + aLocation.getDistrict() + aLocation.getFloor();
		userDataManager.setAddress(n_address);
		ZwyLog.i("test", "newAddress=" + userDataManager.getAddress());

		sreachPoint(aLocation.getLatitude(), aLocation.getLongitude());
		ZwyLog.i("test", "lat=" + aLocation.getLatitude());
		ZwyLog.i("test", "lng=" + aLocation.getLongitude());

	}

	/**
	 * 按下缩放动画
	 */

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets the same event go on to the view's click handling, so the scale
		// animation and the click both happen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			scaleIn(v);
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			scaleOut(v);
		}

		return false;
	}

	public void scaleOut(View view) {

		Animator anim = AnimatorInflater.loadAnimator(this, R.animator.scale_out);
		anim.setTarget(view);
		anim.start();
	}

	public void scaleIn(View view) {
		Animator anim = AnimatorInflater.loadAnimator(this, R.animator.scale_in);
		anim.setTarget(view);
		anim.start();
	}

	/**
	 * 逆地理编码搜索
	 */
	private void sreachPoint(double lat, double lon) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		LatLonPoint latLonPoint = new LatLonPoint(lat, lon);
		// Looks up the address around the point within a radius of 10, using the AMap coordinate
		// type; the answer arrives asynchronously in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, GeocodeSearch.AMAP);
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// Only rCode 0 is taken as success; only then does address receive the formatted
				// address, which startIntent later passes as district.
				if (rCode == 0) {
					List<PoiItem> items = result.getRegeocodeAddress().getPois();
					for (PoiItem item : items) {
					}
					address = result.getRegeocodeAddress().getFormatAddress();
					ZwyLog.i("test", "address=" + address);
				}

			}

			@Override
			public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

			}
		});
		geocoderSearch.getFromLocationAsyn(query);

	}

	private void patterns(String temp) {
		try {

			SpannableStringBuilder style = new SpannableStringBuilder(temp);

			// Text that contains the no-restriction phrase is coloured red in full; otherwise only
			// digits are coloured.
			if (!temp.contains("不限行")) {
				// For each digit 0 to 9 found, only its first occurrence turns red: with "3 and 8
				// and 3" the first 3 and the 8 are coloured, the second 3 is not.
				for (int i = 0; i < 10; i++) {
					if (temp.contains(i + "")) {
						style.setSpan(new ForegroundColorSpan(Color.RED), temp.indexOf(i + ""), temp.indexOf(i + "") + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}

				limit_number.setText(style);
			} else {
				style.setSpan(new ForegroundColorSpan(Color.RED), 0, temp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				limit_number.setText(style);
			}


		} catch (Exception e) {
			// If temp is null or the span calls throw, the raw text is shown without colour.
			limit_number.setText(temp);
		}
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority and a sender permission of MainActivityNew.LOCATION_PERMISSION: only
		// senders that hold that permission can deliver this action.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		registerReceiver(mMessageReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
	}

	private void getLimitData(String cityCode) {
		String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// The server parameter is named city but carries the city code from the broadcast.
		hashMap.put("city", cityCode);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.LIMIT_NUMBER, this);
	}

	/**
	 * Static, so it is shared by every instance of this activity and stays set after one is
	 * destroyed; returnCityCode exposes it.
	 */
	public static String cityCode = null;

	public static String returnCityCode() {
		return cityCode;
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The city code is read from the lowercase "citycode" extra; it is stored and then
			// used at once to request the limit number.
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction())) {
				city = intent.getStringExtra("city");
				cityCode = intent.getStringExtra("citycode");
				getLimitData(cityCode);
			}
		}
	}

	//双向指示器的内容
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;

	/**
	 * Runs on the scheduler's thread every five seconds; it only computes the next index and hands
	 * the page change to the main-thread handler.
	 */
	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			// 列表为空时取模会抛异常并终止定时任务
			if (resultList.size() > 0) {
				// Wraps around: with three banners, index 2 moves to 0.
				currentItem = (currentItem + 1) % resultList.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	//切换图片
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			view_pager_homepage.setCurrentItem(currentItem);
		}
	};

	private LinearLayout imageview_caches;

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int pos_rec = 0;

		public MyOnPageChangeListener() {
			// Called from the constructor to start at page 0; with resultList still empty this
			// only resets currentItem.
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the timer in step with manual swipes, so the next automatic step continues
			// from the page the user chose.
			currentItem = position;
			if (resultList.size() > 0) {
				// Every dot is reset and then the one at position is marked; this relies on one
				// dot per resultList entry at matching indexes.
				for (int i = 0; i < resultList.size(); i++) {
					imageview_caches.getChildAt(i).setBackgroundResource(R.drawable.icon_normal);
				}
				imageview_caches.getChildAt(position).setBackgroundResource(R.drawable.icon_selected);
			}
		}
	}

	/**
	 * viewsCache holds the page views, resultList the banner data, at the same indexes; both are
	 * filled by the AD_GETADLIST reply.
	 */
	List<View> viewsCache = new ArrayList<View>();
	List<CommonDataInfo> resultList = new ArrayList<CommonDataInfo>();
	MyPageAdapter adapter = new MyPageAdapter();

	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key object, so identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes only the view; it stays in viewsCache to be added back when the page is
			// needed again.
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cached view is reused: its image is loaded from the entry's img and its click
			// opens the advertisement page with that entry's url.
			ImageView imageView = (ImageView) viewsCache.get(position);
			CommonDataInfo dataInfo = resultList.get(position);
			String img = dataInfo.getString("img");
			final String url = dataInfo.getString("url");
			ImageLoaderManager.getInstance().displayImage(img, imageView);

			viewsCache.get(position).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = createIntent(AdvertisementActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});

			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}
	}
}
