/*
 * Runs the app's home screen. It fires a set of POST requests through NetDataDecode for banner
 * ads, two menu pages, the user's points, user settings, a nearby discount list and a
 * traffic-limit text, and every reply comes back to onConectOver, which branches on the request
 * type constant. Location arrives in two ways: through the MyLocationManager callback and through
 * a broadcast caught by MessageReceiver, which fills city, cityCode, lat and lng. Several click
 * handlers and the discount request wait on those values. Each handled reply sets one of flag1 to
 * flag7 and posts a message, and the handler sends a single update broadcast once all seven are
 * set. A scheduled task started in onStart moves the banner pager forward every five seconds
 * through that same handler.
 */
package com.galnelix.carwash.newFrame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AdvertisementActivity;
import com.galnelix.carwash.activity.AutoInsuranceCalculatorActivity;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.SearchActivity;
import com.galnelix.carwash.activity.SearchTodayPreferentialActivity;
import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.carwash.activity.TrafficActivity;
import com.galnelix.carwash.adpater.HomePageMenuFragmentPagerAdaper;
import com.galnelix.carwash.adpater.HomePageMenuTwoOnPageChangeListener;
import com.galnelix.carwash.fragment.HomePageMenuOneFragment;
import com.galnelix.carwash.fragment.HomePageMenuOneNoNetworkFragment;
import com.galnelix.carwash.fragment.HomePageMenuThreeFragment;
import com.galnelix.carwash.fragment.HomePageMenuTwoFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.UpdateManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageNewMainFragment extends SuperFragment implements
		MyLocationManager.OnLocationSucessListener {

	/**
	 * These are static, so they outlive any one fragment instance. They are overwritten whenever a
	 * menu page reply for page "1" or "2" is handled.
	 */
	public static CommonDataInfo dataInfoMenuOne;
	public static CommonDataInfo dataInfoMenuTwo;

	View mainView;
	
	private View insurance_calc;
	private View car_boutique_linear;
	private ImageView img_banner;
	private View location_layout;
	private TextView tv_location_name;
	private View traffic_view;
	private View search_homepage_layout;
	private View go_home_maintenance;
	/**
	 * Both coordinates stay at 0.0 until a broadcast supplies them, and getPrefList reads a zero
	 * in either one as "not located yet".
	 */
	private double lng;
	private double lat;
	private TextView tv_homepage_search;
	private TextView ceshi_text;
	
	private TextView limit_number;
	private ViewPager vp_gl;
	private ViewPager view_pager_homepage;
	private LinearLayout imageview_caches;
	private LinearLayout imageview_caches_two;
	private FragmentManager manager;

	private HomePageMenuOneFragment homePageMenuOneFragment;
	private HomePageMenuOneNoNetworkFragment oneNoNetworkFragment;
	private HomePageMenuThreeFragment homePageMenuThreeFragment;
	private HomePageMenuTwoFragment homePageMenuTwoFragment;
	private HomePageMenuFragmentPagerAdaper adapter;
	private FrameLayout framelayout_no_network_menu;
	private FrameLayout framelayout_one_menu;
	/**
	 * Holds the page of the most recent menu request. The menu branch of onConectOver reads this
	 * field, not the page the reply was for, to decide which branch to run.
	 */
	private String page = "1";
	
	/**
	 * Pages for the two-page menu pager. The page-2 branch appends a fresh pair of fragments each
	 * time it runs.
	 */
	private List<Fragment> viewsCache = new ArrayList<>();
	Context context = ZwyContextKeeper.getInstance();

	/**
	 * One ImageView per banner entry, at the same index as its entry in resultList. MyPageAdapter
	 * depends on that alignment.
	 */
	List<View> viewsCache_image = new ArrayList<>();
	List<CommonDataInfo> resultList = new ArrayList<>();
	/**
	 * Index of the banner page. The page listener writes it and the scheduled task advances it.
	 */
	private int currentItem = 0;
	MyPageAdapter adapter_imge = new MyPageAdapter();
	private TextView tv_all_store;
	private TextView btn_limit_tips;
	/**
	 * The what codes the handler switches on: MESSAGE scrolls the banner and HANDLER_FLAG_SETFLAG
	 * runs the all-loaded check.
	 */
	private static final int MESSAGE = 5001;
	private static final int HANDLER_FLAG_SETFLAG = 5002;
	private FragmentTransaction transaction;

	private List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private ListAdapter listAdapter;
	private MyListView list_pref_homepage;

	/**
	 * Registers the location listener before any view exists, so a fix can arrive early. onDestroy
	 * removes it again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZwyContextKeeper.addFragment(this);
		MyLocationManager.getInstance().addOnLocationSucessListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mainView has to exist before initView, because every findViewById lookup and the
		// EmptyInfoManager go through it.
		mainView = inflater.inflate(R.layout.home_page_new, container, false);

		initView();
		loadAdInfoTwo();

		// A guest makes no points request, so flag3 is set at once. Without that, the all-loaded
		// check could never pass for a guest.
		if (UserDataManager.getInstance().isLogin()) {
			getTotalMoney();
		} else {
			flag3 =true;
		}
		userSetSetting();
		// Sends a request here only if coordinates are already known. Otherwise the first location
		// broadcast triggers it through receiver_flag.
		getPrefList();
		return mainView;
	}

	/**
	 * When the fragment is shown again, location updates restart. Once the receiver has handled
	 * its first broadcast (receiver_flag false), it is unregistered here and nulled, which also
	 * makes onDestroy skip it.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			MyLocationManager.getInstance().activate();
			if (!receiver_flag && mReceiver != null) {
				getActivity().unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
	}

	/**
	 * onLocationChanged deactivates location after each fix, so it is turned on again on every
	 * resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MyLocationManager.getInstance().addOnLocationSucessListener(this);
		MyLocationManager.getInstance().activate();
	}

	// 加载 首页轮播图
	public void loadAdInfoTwo() {
		// The AD_GETADLIST branch of onConectOver fills resultList and the banner views from this
		// reply.
		String url = ZwyDefine.getUrl(ZwyDefine.AD_GETADLIST);

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("type", "home_page");
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AD_GETADLIST, this);
	}

	/**
	 * The reply is stored in UserDataManager and sets flag3. It is only called for a logged-in
	 * user.
	 */
	private void getTotalMoney() {
		String url = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TOTAL_MONEY, this);
	}

	/**
	 * The reply is written into the "config" SharedPreferences and sets flag5, whatever its
	 * content.
	 */
	private void userSetSetting() {

		String url = ZwyDefine.getUrl(ZwyDefine.USER_SET_SETTING);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.USER_SET_SETTING, this);

	}

	/**
	 * The waiting dialog opened here is closed in the AutomobileInsurance branch of onConectOver,
	 * which then opens the calculator page.
	 */
	public void getCityData() {
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.AutomobileInsurance);

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("city_code", cityCode);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AutomobileInsurance, this);
	}

	/**
	 * Skips the request when either coordinate is still 0.0. infoManager.start shows a loading
	 * state that the STORE_FIRST_ONSALE_LIST branch ends.
	 */
	private void getPrefList() {
		if (lng!=0&&lat!=0) {
			infoManager.start();
			String url = ZwyDefine.getUrl(ZwyDefine.STORE_FIRST_ONSALE_LIST);
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("city_code", cityCode);
			hashMap.put("lng", lng);
			hashMap.put("lat", lat);
			NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.STORE_FIRST_ONSALE_LIST, this);
		}
	}

	/**
	 * is_click_view only becomes true after a successful menu reply, and until then most entries
	 * do nothing. The boutique and traffic entries also need cityCode from the broadcast and show
	 * a toast without it. location_layout has a listener but no case here, so its clicks reach
	 * default.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_boutique_linear:
			if (cityCode != null && is_click_view) {
				Intent intent = new Intent(getActivity(),
						CarBoutiqueListActivity.class);
				intent.putExtra("cityCode", cityCode);
				startActivity(intent);
			} else {
				ZwyCommon.showShortToast("定位中~");
			}

			break;
		case R.id.insurance_calc:
			if (is_click_view) {
				getCityData();
			}
			break;
		case R.id.go_home_maintenance:
			// This entry checks login instead of is_click_view and sends guests to the login
			// screen without making a request.
			if (!UserDataManager.getInstance().isLogin()) {// 没登录要跳登录界面
				startActivity(new Intent(getActivity(), LoginActivity.class));
				return;
			}
			getAdJ();
			break;
		case R.id.tv_all_store:
			if (is_click_view) {
				Intent intent = new Intent(getActivity(),
						SearchTodayPreferentialActivity.class);
				startIntent(intent);
			}

			break;
		case R.id.search_homepage_layout:
			if (is_click_view) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}

			break;
		case R.id.traffic_view:

			if (cityCode != null && is_click_view) {
				ZwyLog.i("test", "citycode=" + cityCode);
				Intent intent = new Intent(getActivity(),
						TrafficActivity.class);
				intent.putExtra("city", city);
				intent.putExtra("type", "limit");
				intent.putExtra("cityCode", cityCode);
				startActivity(intent);
			} else {
				ZwyCommon.showShortToast("定位中~");
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Sends whatever lat and lng hold, which is 0.0 before any broadcast. The GET_ADJ branch
	 * closes the dialog and opens the returned url with a fixed title.
	 */
	private void getAdJ() {
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.GET_ADJ);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("lng", lng);
		hashMap.put("lat", lat);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.GET_ADJ, this);
	}

	private AMapLocation location;
	private String newAddress;
	private String url;

	/**
	 * Location extras are taken from the live AMapLocation when MyLocationManager has one.
	 * Otherwise they come from the fields the broadcast filled, which needs a non-empty city, and
	 * failing both a toast is shown. The district extra is the reverse-geocoded address, which
	 * stays an empty string until that lookup answers.
	 */
	public void startIntent(Intent intent) {
		if (intent != null) {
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
				if (!TextUtils.isEmpty(city)) {
					intent.putExtra("lat", lat);
					intent.putExtra("lng", lng);

					String district = address;
					intent.putExtra("district", district);
					intent.putExtra("city", city);
					intent.putExtra("cityCode", cityCode);

					startActivity(intent);
				} else {
					ZwyLog.i("test", "test+378");
					Toast.makeText(getActivity(), "定位中~", 0).show();
				}
			}
		}

	}

	/**
	 * getMenuOne and getMenuTwo call the same endpoint and differ only in the page value, which
	 * they also store in the page field.
	 */
	private void getMenuOne() {
		String url = ZwyDefine.getUrl(ZwyDefine.APP_NEW_MENU_MANAGER_GETLIST);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		page = "1";
		hashMap.put("page", page);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.APP_NEW_MENU_MANAGER_GETLIST, this);
	}

	private void getMenuTwo() {
		String url = ZwyDefine.getUrl(ZwyDefine.APP_NEW_MENU_MANAGER_GETLIST);
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		page = "2";
		hashMap.put("page", page);
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.APP_NEW_MENU_MANAGER_GETLIST, this);
	}

	// 网络数据解析完毕后回调的函数
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Every request type lands here. Nothing is handled once the activity is gone, finishing
		// or destroyed. flag1, flag2 and flag3 are only set when the load succeeds, while flag4 to
		// flag7 are set in every case, so the update broadcast waits on a successful menu and
		// points reply.
		if (this != null
				&& (getActivity() != null
						&& !getActivity().isFinishing() && !getActivity()
								.isDestroyed())) {
			if (type == ZwyDefine.APP_NEW_MENU_MANAGER_GETLIST) {// 菜单
				if (decode.isLoadOk()) {
					is_click_view = true;
					// The count field decides whether a second menu page exists. A count of "12"
					// calls getMenuTwo, and flag2 is then set in the page-2 branch. A count of "8"
					// sets flag2 here at once. A count that is not numeric makes parseInt throw.
					if (page.equals("1")) {
						dataInfoMenuOne = decode.getDataInfo();
						String count = dataInfoMenuOne.getString("count");

						ZwyLog.i("test", "count=" + count);
						int count_num = Integer.parseInt(count);
						flag1= true;
						setFlag();
						if (count_num> 8) {
							getMenuTwo();
						} else {
							flag2= true;
							setFlag();
						}

						if (this != null
								&& (getActivity() != null
										&& !getActivity().isFinishing() && !getActivity()
												.isDestroyed())) {
							// Shows the first-menu frame in place of the no-network placeholder
							// and hides the two-page pager.
							FragmentTransaction menuTransaction = getActivity()
									.getSupportFragmentManager()
									.beginTransaction();
							framelayout_one_menu.setVisibility(View.VISIBLE);
							framelayout_no_network_menu.setVisibility(View.GONE);
							vp_gl.setVisibility(View.GONE);
							menuTransaction.replace(R.id.framelayout_one_menu,
									homePageMenuOneFragment);
							menuTransaction.show(homePageMenuOneFragment);
							transaction.hide(oneNoNetworkFragment);
							menuTransaction.commitAllowingStateLoss();
						}

					} else if (page.equals("2")) {
						// initImg adds the two page dots before the pager is built.
						initImg();
						dataInfoMenuTwo = decode.getDataInfo();
						
						transaction.hide(oneNoNetworkFragment);
						framelayout_no_network_menu.setVisibility(View.GONE);
						framelayout_one_menu.setVisibility(View.GONE);
						vp_gl.setVisibility(View.VISIBLE);
						Context context = ZwyContextKeeper.getInstance()
								.getApplicationContext();
						Resources resources = context.getResources();
						DisplayMetrics dm = resources.getDisplayMetrics();
						float density = dm.densityDpi;
						// Converts 165 dp to pixels and rounds to the nearest pixel. For example,
						// densityDpi 480 gives 165 × 3 + 0.5 = 495.5, which becomes 495.
						int h = (int) (165 * (density / 160) + 0.5f);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, h);
						vp_gl.setLayoutParams(params);
						homePageMenuThreeFragment = new HomePageMenuThreeFragment();
						homePageMenuTwoFragment = new HomePageMenuTwoFragment();
						viewsCache.add(homePageMenuThreeFragment);
						viewsCache.add(homePageMenuTwoFragment);
						ZwyLog.i("test", "viewsCache.size()=" + viewsCache.size());
							if (this != null
									&& (getActivity() != null
											&& !getActivity().isFinishing() && !getActivity()
													.isDestroyed())) {
								// The adapter receives every fragment in viewsCache, including
								// pairs added by earlier runs of this branch. The listener
								// receives the dot container and a page count of 2.
								adapter = new HomePageMenuFragmentPagerAdaper(
										getActivity()
												.getSupportFragmentManager(),
										viewsCache);
								vp_gl.setAdapter(adapter);
								vp_gl.setCurrentItem(0);
								vp_gl.setOnPageChangeListener(new HomePageMenuTwoOnPageChangeListener(
										viewsCache, imageview_caches_two, 2));
								flag2= true;
								setFlag();
								
						}

					}
				}
			} else if (type == ZwyDefine.TOTAL_MONEY) {
				// Points values are saved to UserDataManager before flag3 is set.
				if (decode.isLoadOk()) {
					CommonDataInfo dataInfo = decode.getDataInfo();
					String total_point = dataInfo.getString("total_point");
					String max_gift_points = dataInfo
							.getString("max_gift_point");
					UserDataManager.getInstance().setMaxGiftPoint(
							max_gift_points);
					UserDataManager.getInstance().setTotalPoint(total_point);
					UserDataManager.getInstance().save();
					flag3 =true;
					setFlag();
				}

			} else if (type == ZwyDefine.AD_GETADLIST) {
				if (decode.isLoadOk()) {
					resultList = decode.getList();

					// When the list is empty, the static img_banner placeholder is shown instead
					// of the pager.
					if (resultList.size() > 0) {
						img_banner.setVisibility(View.GONE);
						view_pager_homepage.setVisibility(View.VISIBLE);
					} else {
						img_banner.setVisibility(View.VISIBLE);
						view_pager_homepage.setVisibility(View.GONE);
					}
					if (resultList.size() > 0) {
						// Each entry starts with a default drawable. MyPageAdapter.instantiateItem
						// later loads the real image from that entry's "img" field.
						for (int i = 0; i < resultList.size(); i++) {
							ImageView imageView = new ImageView(
									ZwyContextKeeper.getInstance()
											.getApplicationContext());
							imageView
									.setImageResource(R.drawable.home_page_banner_new);
							imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							viewsCache_image.add(imageView);

							ImageView dotView = new ImageView(
									ZwyContextKeeper.getInstance()
											.getApplicationContext());
							if (i == 0) {
								dotView.setBackgroundResource(R.drawable.icon_selected);
							} else {
								dotView.setBackgroundResource(R.drawable.icon_normal);
							}
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 0, 5, 0);
							dotView.setLayoutParams(params);
							dotView.setScaleType(ImageView.ScaleType.FIT_XY);
							// Dots are added only when there are at least two banners, so a single
							// banner shows no indicator.
							if (resultList.size() > 1)
								imageview_caches.addView(dotView);
						}
						adapter_imge.notifyDataSetChanged();
					}
				}
				flag4 =true;
				setFlag();
			
			} else if (type == ZwyDefine.AutomobileInsurance) {
				// The dialog is closed before the success check, so a failed load does not leave
				// it open. The calculator page is opened in either case, with whatever the url
				// field holds at that moment.
				ProgressDialogManager.cancelWaiteDialog();
				
				if (decode.isLoadOk()) {

					HashMap<String, Object> dataMap = decode.getMapInfo();
					comName = (String) dataMap.get("comName");
					carrier = (String) dataMap.get("carrier");
					channel = (String) dataMap.get("channel");
					cityID = (String) dataMap.get("cityID");
					url = (String) dataMap.get("url");
				}
				
				if (this != null
						&& (getActivity() != null
								&& !getActivity().isFinishing() && !getActivity()
										.isDestroyed())) {
					Intent intent = new Intent(getActivity(),
							AutoInsuranceCalculatorActivity.class);
					intent.putExtra("url", url);
					ZwyLog.i("NetDataInfo", "url=" + url);
					startActivity(intent);
				}
				
			} else if (type == ZwyDefine.USER_SET_SETTING) {
				// Both keys are always written. A reply that is empty, is not JSON, or lacks any
				// of the three keys read below writes "0" for both. For example, a reply with
				// sevenday_active but no book_active throws at that getString, before either key
				// is saved.
				SharedPreferences preferences = context.getSharedPreferences(
						"config", 0);
				String infos = decode.getMessage();

				if (!TextUtils.isEmpty(infos)) {
					JSONObject dataInfo;
					try {
						dataInfo = new JSONObject(infos);

						String sevenday_active = dataInfo
								.getString("sevenday_active");
						if (!TextUtils.isEmpty(sevenday_active)) {
							if (sevenday_active.equals("1")) {
							}
						}

						dataInfo.getString("book_active");

						String picc_active_1 = dataInfo
								.getString("picc_active_1");

						preferences.edit()
								.putString("sevenday_active", sevenday_active)
								.commit();
						preferences.edit()
								.putString("picc_active_1", picc_active_1)
								.commit();

					} catch (JSONException e) {
						e.printStackTrace();

						preferences.edit().putString("sevenday_active", "0")
								.commit();
						preferences.edit().putString("picc_active_1", "0")
								.commit();
					}
				} else {
					preferences.edit().putString("sevenday_active", "0")
							.commit();
					preferences.edit().putString("picc_active_1", "0").commit();
				}
				flag5 =true;
				setFlag();
			
			} else if (type == ZwyDefine.STORE_FIRST_ONSALE_LIST) {// 获取优惠列表
				// On a failed load dataList keeps its previous contents, and updateListView copies
				// that list into the adapter.
				infoManager.end();
				infoManager.showView(false, null, false);
				
				if (decode.isLoadOk()) {
					dataList = decode.getList();

				} 
				ZwyLog.i("test", "dataList.size()=" + dataList.size());

				listAdapter.updateListView(dataList);
				flag6 =true;
				setFlag();
				
			} else if (type == ZwyDefine.GET_ADJ) {
				// Closes the dialog opened by getAdJ and opens the returned url only on success.
				ProgressDialogManager.cancelWaiteDialog();
				if (decode.isLoadOk()) {
					CommonDataInfo dataInfo = decode.getDataInfo();
					String url = dataInfo.getString("url");
					
					if (this != null
							&& (getActivity() != null
									&& !getActivity().isFinishing() && !getActivity()
											.isDestroyed())) {
						Intent intent = new Intent(getActivity(),
								AutoInsuranceCalculatorActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("title", "爱代驾");
						ZwyLog.i("NetDataInfo", "url=" + url);
						startActivity(intent);
					}
				}
				
			}else if (type == ZwyDefine.LIMIT_NUMBER) {
				// The raw message text is styled by patterns. flag7 is set whether or not it is
				// usable.
				String limitInfor = decode.getMessage();
				ZwyLog.i("test", "ZwyDefine.LIMIT_NUMBER="+limitInfor);
				patterns(limitInfor);
				flag7 =true;
				setFlag();
			}
		}
	}

	/**
	 * Adds two dots for the two menu pages, each with a 10 px right margin, and marks the first
	 * one as selected.
	 */
	private void initImg() {
		for (int i = 0; i < 2; i++) {// 菜单两页对应的小圆点
			ImageView dotView = new ImageView(ZwyContextKeeper.getInstance()
					.getApplicationContext());

			if (i == 0) {
				dotView.setBackgroundResource(R.drawable.icon_selected);
			} else {
				dotView.setBackgroundResource(R.drawable.icon_normal);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 10, 0);
			dotView.setLayoutParams(params);
			dotView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageview_caches_two.addView(dotView);
		}
	}

	/**
	 * Must run after mainView is inflated. It ends by building the placeholder fragment,
	 * requesting menu page 1 and registering the location receiver, so these start before the
	 * other requests in onCreateView.
	 */
	private void initView() {
		infoManager = new EmptyInfoManager(mainView, this);
		insurance_calc = mainView.findViewById(R.id.insurance_calc);
		car_boutique_linear = mainView.findViewById(R.id.car_boutique_linear);
		location_layout = mainView.findViewById(R.id.location_layout);
		traffic_view = mainView.findViewById(R.id.traffic_view);
		search_homepage_layout = mainView
				.findViewById(R.id.search_homepage_layout);
		go_home_maintenance = mainView.findViewById(R.id.go_home_maintenance);

		insurance_calc.setOnClickListener(this);
		car_boutique_linear.setOnClickListener(this);
		location_layout.setOnClickListener(this);
		traffic_view.setOnClickListener(this);
		search_homepage_layout.setOnClickListener(this);
		go_home_maintenance.setOnClickListener(this);
		tv_all_store = (TextView) mainView.findViewById(R.id.tv_all_store);
		tv_all_store.setOnClickListener(this);
		ceshi_text = (TextView) mainView.findViewById(R.id.ceshi_text);
		limit_number = (TextView) mainView.findViewById(R.id.limit_number);
		tv_location_name = (TextView) mainView
				.findViewById(R.id.tv_location_name);
		btn_limit_tips = (TextView) mainView.findViewById(R.id.btn_limit_tips);
		tv_homepage_search = (TextView) mainView
				.findViewById(R.id.tv_homepage_search);
		tv_homepage_search.setFocusable(true);
		view_pager_homepage = (ViewPager) mainView
				.findViewById(R.id.view_pager_homepage);
		view_pager_homepage.setAdapter(adapter_imge);
		// The listener's constructor calls onPageSelected(0), but resultList is still empty here,
		// so no dot is touched.
		view_pager_homepage.setOnPageChangeListener(new MyOnPageChangeListener());

		// ceshi_text is only visible when ZwyDefine.OFFICIAL is false.
		if (ZwyDefine.OFFICIAL) {
			ceshi_text.setVisibility(View.GONE);
		} else {
			ceshi_text.setVisibility(View.VISIBLE);
		}
		img_banner = (ImageView) mainView.findViewById(R.id.img_banner);
		imageview_caches = (LinearLayout) mainView
				.findViewById(R.id.imageview_caches);
		framelayout_no_network_menu = (FrameLayout) mainView
				.findViewById(R.id.framelayout_no_network_menu);
		framelayout_one_menu = (FrameLayout) mainView
				.findViewById(R.id.framelayout_one_menu);
		vp_gl = (ViewPager) mainView.findViewById(R.id.vp_gl);
		imageview_caches_two = (LinearLayout) mainView
				.findViewById(R.id.imageview_caches_two);
		list_pref_homepage = (MyListView) mainView
				.findViewById(R.id.list_pref_homepage);
		list_pref_homepage.setDivider(null);
		listAdapter = new ListAdapter();
		list_pref_homepage.setAdapter(listAdapter);

		initFragment();
		getMenuOne();
		registerMessageReceiver();
	}

	/**
	 * Puts the no-network placeholder into its frame. The transaction field keeps this transaction
	 * for the later hide calls in onConectOver.
	 */
	private void initFragment() {
		homePageMenuOneFragment = new HomePageMenuOneFragment();
		oneNoNetworkFragment = new HomePageMenuOneNoNetworkFragment();
		if (this != null
				&& (getActivity() != null
						&& !getActivity().isFinishing() && !getActivity()
								.isDestroyed())) {

			manager = getActivity().getSupportFragmentManager();
			transaction = manager.beginTransaction();
			transaction.replace(R.id.framelayout_no_network_menu,
					oneNoNetworkFragment);
			transaction.commitAllowingStateLoss();
			
		}

	}

	/**
	 * Location is deactivated after each fix, and onResume and onHiddenChanged turn it back on.
	 * The traffic-limit request goes out only while limit_number is empty or still shows the
	 * placeholder text compared below, so a shown result is not requested again.
	 */
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		MyLocationManager.getInstance().deactivate();

		String newAddress = aLocation.getCity() + aLocation.getDistrict()
				+ aLocation.getFloor();
		UserDataManager.getInstance().setAddress(newAddress);
		ZwyLog.i("test", "newAddress=" + UserDataManager.getInstance().getAddress());
		sreachPoint(aLocation.getLatitude(), aLocation.getLongitude());
		
		ZwyLog.i("test", "lat="+aLocation.getLatitude());
		ZwyLog.i("test", "lng="+aLocation.getLongitude());
		String limts = limit_number.getText().toString();
		if (TextUtils.isEmpty(limts) || limts.equals("定位中")) {
			getLimitData(aLocation.getCityCode());
		}

	}

	// 逆地理编码(坐标转地址)
	String address = "";

	/**
	 * Runs an asynchronous AMap reverse-geocode with radius 10 in the "autonavi" coordinate type.
	 * The callback writes address only when rCode is 0 and the formatted address is non-empty. Any
	 * exception inside the callback is caught and logged, and address keeps its old value.
	 */
	private void sreachPoint(final double lat, final double lng) {
		if (this != null
				&& (getActivity() != null
						&& !getActivity().isFinishing() && !getActivity()
								.isDestroyed())) {
			GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
			LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10,
					"autonavi");
			geocoderSearch
					.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
						@Override
						public void onRegeocodeSearched(RegeocodeResult result,
								int rCode) {
							try {
								if (rCode == 0) {

									if (!TextUtils.isEmpty(result
											.getRegeocodeAddress()
											.getFormatAddress())) {
										address = result.getRegeocodeAddress()
												.getFormatAddress();
										ZwyLog.i("test", "address="
												+ address);
									}
								}
								
							} catch (Exception e) {
								ZwyLog.i("test", "addressException="
										+ address);
								ZwyLog.i("test", "latException=" + lat);
								ZwyLog.i("test", "latException=" + lng);
								e.printStackTrace();
							}
						}

						@Override
						public void onGeocodeSearched(GeocodeResult arg0,
								int arg1) {
						}
					});

			geocoderSearch.getFromLocationAsyn(query);
		}

	}

	// 定位消息广播
	public void registerMessageReceiver() {

		// The filter accepts only the location action at priority 1000, and the registration
		// requires the sender to hold MainActivityNew.LOCATION_PERMISSION. mReceiver is assigned
		// even when the activity check fails and nothing is registered.
		mReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		if (this != null
				&& (getActivity() != null
						&& !getActivity().isFinishing() && !getActivity()
								.isDestroyed())) {
			getActivity().registerReceiver(mReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
		}
		
	}

	/**
	 * The city code is sent under the key "city". The reply is handled in the LIMIT_NUMBER branch.
	 */
	private void getLimitData(String cityCode) {
		ZwyLog.i("test", "getLimitData");
		String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("city", cityCode);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.LIMIT_NUMBER, this);
	}

	// 文字数字变红
	private void patterns(String desc) {
		// When desc lacks the literal checked below, the first occurrence of each digit 0 to 9 is
		// turned red. For example, "13" colors index 0 and index 1, while in "3 3" only the first
		// 3 is colored. When desc contains the literal, the whole text is red. A null desc throws
		// inside the try and ends in the plain setText fallback.
		try {
			
			SpannableStringBuilder style = new SpannableStringBuilder(desc);
			if (!desc.contains("不限行")){
				for (int i = 0; i < 10; i++) {
					if (desc.contains(i + "")) {
						style.setSpan(
								new ForegroundColorSpan(Color.RED),
								desc.indexOf(i + ""),
								desc.indexOf(i + "") + 1,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
				limit_number.setText(style);
				String str = limit_number.getText().toString();
				if (TextUtils.isEmpty(str)) {
				} else if (str.equals("无限行")) {
				} else {
					
				}
			}else {
				style.setSpan(
						new ForegroundColorSpan(Color.RED),
						0,
						desc.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				limit_number.setText(style);
				
			}
			
		} catch (Exception e) {
			limit_number.setText(desc);
		}

	}

	/**
	 * 给想要添加删除线的文字加删除线
	 */
	private void strikThroughSpan(String str, TextView textView) {
		// Strikes through the whole string, index 0 to length, and replaces any text already in
		// the view.
		SpannableString ss = new SpannableString(str);
		StrikethroughSpan ds = new StrikethroughSpan();
		ss.setSpan(ds, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
	}

	/**
	 * A static field, so the value set by the broadcast is shared across instances and read
	 * through returnCityCode. It stays null until a broadcast with a non-empty citycode arrives.
	 */
	public static String cityCode = null;

	public static String returnCityCode() {
		return cityCode;
	}

	/**
	 * A new single-thread executor is created on every start. The first tick comes after 5 seconds
	 * and then one every 5 seconds. The task only posts to the handler, which changes the pager on
	 * the thread that created it.
	 */
	@Override
	public void onStart() {
		scheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 5, 5,
				TimeUnit.SECONDS);
		super.onStart();
	}

	/**
	 * shutdown stops any further banner ticks. onStart creates a fresh executor next time.
	 */
	@Override
	public void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	/**
	 * Stays true until the first broadcast has triggered getPrefList. After that, onHiddenChanged
	 * may unregister the receiver.
	 */
	private boolean receiver_flag = true;
	public String city = null;
	/**
	 * Set to true only by a successful menu reply. It gates most of the click handlers.
	 */
	private boolean is_click_view = false;
	private ScheduledExecutorService scheduledExecutorService;
	private String cityID;

	/**
	 * Unregisters only when mReceiver is still set, meaning onHiddenChanged has not already
	 * removed it, and the activity is alive.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		
		if (mReceiver != null 
				&& (this != null
				&& (getActivity() != null
						&& !getActivity().isFinishing() && !getActivity()
								.isDestroyed()))) {
			getActivity().unregisterReceiver(mReceiver);
		}
       
	}

	private MessageReceiver mReceiver;
	private String carrier;
	private String channel;
	private String comName;
	EmptyInfoManager infoManager;

	/**
	 * Each extra is applied only when it is non-empty, so a partial broadcast keeps the other
	 * fields. lat and lng are parsed with Double.parseDouble, which throws on non-numeric text.
	 * The reverse geocode runs only when both arrive together, and the first broadcast also
	 * requests the discount list.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction())) {

				if (!TextUtils.isEmpty(intent.getStringExtra("city"))) {
					city = intent.getStringExtra("city");
					StringDataManager.getInstance().setCity(city);
					tv_location_name.setText(city);
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("citycode"))) {
					cityCode = intent.getStringExtra("citycode");
					ZwyLog.i("test", "cityCode="+cityCode);
					StringDataManager.getInstance().setCityCode(cityCode);
					String limts = limit_number.getText().toString();
					if (TextUtils.isEmpty(limts) || limts.equals("定位中")) {
						getLimitData(cityCode);
					}
					
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
					lat = Double.parseDouble(intent.getStringExtra("lat"));
					StringDataManager.getInstance().setLat(lat);
				}

				if (!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
					lng = Double.parseDouble(intent.getStringExtra("lng"));
				}

				if (!TextUtils.isEmpty(intent.getStringExtra("lat"))
						&& !TextUtils.isEmpty(intent.getStringExtra("lng"))) {
					StringDataManager.getInstance().setLng(lng);
					sreachPoint(lat, lng);
				}
				if (receiver_flag) {
					getPrefList();
					receiver_flag = false;
				}
			}
		}
	}

	/**
	 * Resets every dot to normal, then marks the selected one. It stores the position in
	 * currentItem so auto-advance continues from a page the user swiped to.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public MyOnPageChangeListener() {
			onPageSelected(0);
		}

		int pos_rec = 0;

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			if (resultList.size() > 0) {
				for (int i = 0; i < resultList.size(); i++) {
					imageview_caches.getChildAt(i).setBackgroundResource(
							R.drawable.icon_normal);
				}
				imageview_caches.getChildAt(position).setBackgroundResource(
						R.drawable.icon_selected);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}

	/**
	 * Serves the banner views from viewsCache_image. Each page reads the resultList entry at the
	 * same index for its image and click url.
	 */
	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewsCache_image.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewsCache_image.get(position));

		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Pages with a non-empty url open AdvertisementActivity with that url, and pages
			// without one are disabled.
			if (viewsCache_image.size() >0) {
				ImageView imageView = (ImageView) viewsCache_image.get(position);
				CommonDataInfo dataInfo = resultList.get(position);
				String img = dataInfo.getString("img");
				final String url = dataInfo.getString("url");
				ImageLoaderManager.getInstance().displayImage(img, imageView);
				if (!TextUtils.isEmpty(url)) {
					viewsCache_image.get(position).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											AdvertisementActivity.class);
									intent.putExtra("url", url);
									startActivity(intent);
								}
							});
				} else {
					viewsCache_image.get(position).setEnabled(false);

				}
				container.addView(viewsCache_image.get(position));
				return viewsCache_image.get(position);
			} else {
				return viewsCache_image.get(position);
			}
			
		}
	}

	/**
	 * Routes the check through the handler, so the flags are always tested on the handler's
	 * thread, one message at a time.
	 */
	private void setFlag() {
		handler.sendEmptyMessage(HANDLER_FLAG_SETFLAG);
	}
	/**
	 * flag1 is menu page one, flag2 is menu page two (or no second page needed), flag3 is points
	 * (or guest), flag4 is banners, flag5 is settings, flag6 is the discount list and flag7 is the
	 * traffic limit. flag8 records that the update broadcast has been sent.
	 */
	private boolean flag1 = false;
	private boolean flag2 = false;
	private boolean flag3 = false;
	private boolean flag4 = false;
	private boolean flag5 = false;
	private boolean flag6 = false;
	private boolean flag7 = false;
	private boolean flag8 = false;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_FLAG_SETFLAG:
				boolean flag = !flag8&&flag1&&flag2&&flag3&&flag4&&flag5&&flag6&&flag7;
				ZwyLog.i("test", "==>flag1==" + flag1);
				ZwyLog.i("test", "==>flag2==" + flag2);
				ZwyLog.i("test", "==>flag3==" + flag3);
				ZwyLog.i("test", "==>flag4==" + flag4);
				ZwyLog.i("test", "==>flag5==" + flag5);
				ZwyLog.i("test", "==>flag6==" + flag6);
				ZwyLog.i("test", "==>flag7==" + flag7);
				ZwyLog.i("test", "==>flag8==" + flag8);
				ZwyLog.i("test", "==>flag=========" + flag);
				
				// flag8 is set before sending, so later messages with all flags true send nothing
				// more.
				if (!flag8&&flag1&&flag2&&flag3&&flag4&&flag5&&flag6&&flag7){
					flag8 = true;
					Intent intent_broadcast = new Intent(UpdateManager.updaue_action);
					intent_broadcast.putExtra("update_flag", true);
					intent_broadcast.putExtra("homepage_flag", true);
					ZwyContextKeeper.getInstance().sendBroadcast(intent_broadcast);
					ZwyLog.i("test", "==homepage_5002");
				}
				break;
			case MESSAGE:
				// Reads the currentItem field directly. The bundle attached by ViewPagerTask is
				// not used here.
				view_pager_homepage.setCurrentItem(currentItem);
				break;

			default:
				break;
			}
		}

	};

	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			// 轮播图未加载时跳过，避免取模为零
			if (resultList.size() == 0) {
				return;
			}
			// Wraps back to the first banner. For example, with 3 banners and currentItem 2 it
			// computes (2 + 1) % 3 = 0.
			currentItem = (currentItem + 1) % resultList.size();
			Message msg = new Message();
			msg.what = MESSAGE;
			Bundle bundle = new Bundle();
			bundle.putInt("currentItem", currentItem);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Keeps its own list. updateListView clears it and copies the given entries, and a null list
	 * leaves it empty.
	 */
	class ListAdapter extends BaseAdapter {
		List<CommonDataInfo> list = new ArrayList<>();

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

		class ViewHolder {
			LinearLayout click_views;
			ImageView imageview;
			TextView preferential_content;
			TextView store_name;
			TextView discount_text;
			TextView text_dis;
			TextView tv_original_price;
		}

		/**
		 * Rows are reused through ViewHolder. Only the first element of each entry's "onsale"
		 * array is shown. Any JSON error is caught and logged, which leaves the rest of the row
		 * with whatever a reused view held.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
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

			try {
				CommonDataInfo info = list.get(position);

				JSONArray array = info.getJSONArray("onsale");

				JSONObject infor = array.getJSONObject(0);
				String now_price = infor.getString("now_price");//现价，单位元（cur_type=1时显示）
				String src_type = infor.getString("src_type");//原价显示方式（1、2、3，其余隐藏原价）
				String floor_price = infor.getString("floor_price");//最低价格
				String ceil_price = infor.getString("ceil_price");//价格区间终点
				String cur_type = infor.getString("cur_type");//（1=金额，2=折扣）
				String discount = infor.getString("discount");//折扣（cur_type=2时显示）
				// Builds the struck-through original price. For example, floor "20" and ceil "50"
				// give "20元" for type 1, "20元起" for type 2 and "20元~50元" for type 3. Any other
				// non-empty type hides the view, and an empty type leaves it untouched.
				if(!TextUtils.isEmpty(src_type)){
					if(src_type.equals("1")){
						strikThroughSpan(floor_price+"元", holder.tv_original_price);
					}else if (src_type.equals("2")) {
						strikThroughSpan(floor_price+"元起", holder.tv_original_price);
					}else if (src_type.equals("3")) {
						strikThroughSpan(floor_price+"元~"+ceil_price+"元", holder.tv_original_price);
					}else{
						holder.tv_original_price.setVisibility(View.INVISIBLE);
					}
				}
				// Type "1" shows now_price in yuan and type "2" shows the discount value. Other
				// values leave the text as it was.
				if(!TextUtils.isEmpty(cur_type)){
					if(cur_type.equals("1")){
						holder.discount_text.setText(now_price+"元");
					}else if (cur_type.equals("2")) {
						holder.discount_text.setText(discount+"折");
					}
				}
				String title = infor.getString("title");
				String img = info.getString("img");
				String dis = info.getString("dis");

				holder.text_dis.setText(LocationManager.getDistance(dis));
				String name = info.getString("name");// 商家名字

				holder.preferential_content.setText(title);
				holder.store_name.setText(name);
				// The placeholder is set in both branches so a reused row never briefly shows an
				// old image while the loader fetches the new one.
				if (TextUtils.isEmpty(img)) {
					holder.imageview
							.setImageResource(R.drawable.preferenc_list);
				} else {
					holder.imageview
							.setImageResource(R.drawable.preferenc_list);
					ImageLoaderManager.getInstance().displayImage(img,
							holder.imageview, R.drawable.preferenc_list, 5);
				}

				// The row's position is stored as a tag, and the click reads it back. It opens the
				// detail page with the id and discount of that entry's first onsale item.
				holder.click_views.setTag(position);
				holder.click_views.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							int p = Integer.parseInt(v.getTag().toString());
							JSONArray array = list.get(p).getJSONArray(
									"onsale");
							JSONObject infor = array.getJSONObject(0);
							String id = infor.getString("id");
							String discount = infor.getString("discount");
							Intent intent = new Intent(getActivity(),
									TodayPreferentialDetailsActivity.class);
							intent.putExtra("id", id);
							intent.putExtra("discount", discount);
							intent.putExtra("titleFlag", true);
							getActivity().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
