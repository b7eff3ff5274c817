/*
 * Runs a home screen fragment. It inflates the layout, sends several POST requests through
 * NetDataDecode with itself as the callback, and routes every reply through onConectOver by
 * request type. The replies update points, the banner pager, sign-in state, feature switches, the
 * insurance link and traffic-limit text. Location comes both from the location manager callback
 * and from a broadcast that also carries city, city code and coordinates; both paths start a
 * reverse-geocode lookup that fills the address field. Buttons open other screens, several only
 * once a city code or location is known. A background task advances the banner pager every five
 * seconds through a Handler, so currentItem is shared between that thread and the main thread.
 */
package com.galnelix.carwash.newFrame;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AdvertisementActivity;
import com.galnelix.carwash.activity.AmbitusListActivity;
import com.galnelix.carwash.activity.AutoInsuranceCalculatorActivity;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.HomePageFragmentActivityTest;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.PublishNeedsDetailActivity;
import com.galnelix.carwash.activity.StoreTpyeListActivity;
import com.galnelix.carwash.activity.TodayPreferentialActivity;
import com.galnelix.carwash.activity.TrafficActivity;
import com.galnelix.carwash.activity._4SSelectCarActivity;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.MyLocationManager.OnLocationSucessListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.UpdateManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.service.CommonUpdateService;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageFragment extends SuperFragment implements OnLocationSucessListener,OnTouchListener
{
	
	View view;
	private TextView txtMoney, txtPhone;

	private View view_traffic_info;
	private TextView left_one;
	private TextView ceshi_text;
	private ImageView five_discount_img;

	private TextView limit_number,right_three, right_two, right_one, left_four, left_three, left_two, left_twos,today_sign_in_text;

	/**
	 * Created and registered in registerMessageReceiver, which initView calls, and unregistered in
	 * onDestroy.
	 */
	private MessageReceiver mMessageReceiver;
	
	private Toast toast;
	
	/**
	 * These five fields are filled only by a successful insurance reply; of them, only url is read
	 * again, when the calculator screen is launched.
	 */
	private String channel;
	private String carrier;
	private String comName;
	private String cityID;
	private String url;
	// 高德地图定位信息
	private AMapLocation location;

	/**
	 * Static, so every instance shares it. Only MessageReceiver sets it, and only when the
	 * broadcast carries a non-empty citycode. Until then it stays null, and the traffic, limit and
	 * boutique buttons show a "locating" toast instead of opening a screen.
	 */
	public static String cityCode = null;
	/**
	 * Fallback coordinates parsed from the location broadcast; startIntent uses them only when the
	 * location manager has no fix.
	 */
	private double lat, lng;
	/**
	 * Single banner, shown only when the ad list comes back empty. Its tag holds the link url read
	 * by its click listener.
	 */
	ImageView img_banner;
	/**
	 * City name from the broadcast. When it is non-empty, startIntent can fall back to the
	 * broadcast data.
	 */
	public String city = null;
	
	//viewpaer自动滑动的相关控件
	private ViewPager view_pager_homepage;
	/**
	 * A new executor is created in each onStart and shut down in onStop.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Kept parallel to resultList by index: the page view at position i shows the ad entry at
	 * position i.
	 */
	List<View> viewsCache = new ArrayList<View>();
	List<CommonDataInfo> resultList = new ArrayList<CommonDataInfo>();
	MyPageAdapter adapter = new MyPageAdapter();
	/**
	 * Written by ViewPagerTask on the executor thread and by the page listener on the main thread,
	 * then read by the handler.
	 */
	private int currentItem = 0; // 当前页
	Context context = ZwyContextKeeper.getInstance();
	
	private Typeface fontFace;
	private LinearLayout imageview_caches;
	
	/**
	 * Makes sure the sign-in status query runs at most once per fragment instance, whether it is
	 * first reached through onResume or onHiddenChanged.
	 */
	boolean sing_flag = false;
	
	 private String isSign;    //  0 没签到过  1 签到过
	 
	 private String newAddress; //最新的地址
	 /**
	  * Formatted address from the last successful reverse geocode, or "" before any success. It is
	  * passed to other screens as the "district" extra.
	  */
	 String address = "";
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );
		ZwyContextKeeper.addFragment( this );
		// 定位
		MyLocationManager.getInstance().addOnLocationSucessListener( this );

	}

	private void updateVersion()
	{// 检测版本更新
		// Starts the update service, then broadcasts the update action with show_update set to
		// true.
		Intent intent = new Intent();
		intent.setClass( this.getActivity(), CommonUpdateService.class );
		this.getActivity().startService( intent );
		Intent intent2 = new Intent( UpdateManager.updaue_action );
		intent2.putExtra( "show_update", true );
		this.getActivity().sendBroadcast( intent2 );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState )
	{

		  view= inflater.inflate( R.layout.home_page, container, false );
            // Cleared so that the ad-list reply appends its page views to an empty cache and
            // positions match resultList.
            viewsCache.clear();
            loadAdInfoTwo();
            // Points are only requested for a logged-in user; their reply fills the phone and
            // money text.
            if (UserDataManager.getInstance().isLogin()) {
              initData();
            }
            userSetSetting();
			initView();
		
			ZwyLog.i("test","HomePageFragment=onCreateView");
		
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Each time the fragment is shown again, location is reactivated. The sign-in status is
		// queried here only if it has not been queried yet.
		if(!hidden){
			MyLocationManager.getInstance().activate();
			
			if(UserDataManager.getInstance().isLogin()){
				if(!sing_flag){
					sing_flag = true;
					// 签到
					singIns();
				}
			}
			ZwyLog.i("test", "onHiddenChanged_homepageFragment_");
			
		}
	}

	
	/**
	 * 获取轮播数据
	 */
	public void loadAdInfoTwo(){
		// The reply is handled in the AD_GETADLIST branch, which fills the banner pager.
		String url = ZwyDefine.getUrl(ZwyDefine.AD_GETADLIST);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "home_page");
		NetDataDecode.loadDataPost(url, params, ZwyDefine.AD_GETADLIST, this);
	}
	
	public void loadAdInfo() {
		// The reply is handled in the AD_INFO branch, which fills the single banner and its link
		// tag.
		String url = ZwyDefine.getUrl(ZwyDefine.AD_INFO);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", "home_page");
		NetDataDecode.loadDataPost(url, params, ZwyDefine.AD_INFO, this);
	}
	
	public void initView() {
		view_traffic_info = view.findViewById( R.id.view_traffic_info );
		view_traffic_info.setOnClickListener( this );
		txtPhone = (TextView) view.findViewById( R.id.txt_phone );
		txtMoney = (TextView) view.findViewById( R.id.txt_money );
		// These display metric values are only written to the log.
		float size = txtPhone.getTextSize();
		DisplayMetrics dm = ZwyOSInfo.getDisplayMetrics();
		float density = dm.density;
		float scaledDensity = dm.scaledDensity;
		float densityDpi = dm.densityDpi;
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		float xdpi = dm.xdpi;
		float ydpi = dm.ydpi;
		ZwyLog.i("test", "size = "+size+" density"+density+" scaledDensity = "+scaledDensity+" densityDpi = "+densityDpi+" widthPixels="+widthPixels+" heightPixels="+heightPixels+" xdpi = "+xdpi+" ydpi="+ydpi);
		float text_size_18 = getResources().getDimension(R.dimen.text_size_18);
		

		// Every id here gets both the click handler and the touch handler. The touch handler only
		// plays the press animation and returns false, so the click still fires.
		int[] btn_names=new int[]{R.id.btn_4s_shop, R.id.btn_maintenance_repair, R.id.btn_beauty_decoration, R.id.btn_publish_needs,R.id.btn_limit_tips,R.id.home_page_limit,R.id.fram_btn_wash_car };
		
		for (int i = 0; i < btn_names.length; i++) 
		{
			view.findViewById(btn_names[i]).setOnClickListener( this );
			view.findViewById(btn_names[i]).setOnTouchListener(this);
		}
		// This must come after setOnClickListener, because setting a click listener makes a view
		// clickable again.
		view.findViewById(R.id.btn_limit_tips).setClickable(false);
		img_banner = (ImageView) view.findViewById( R.id.img_banner );
		img_banner.setOnClickListener( new OnClickListener()
		{
			
			@Override
			public void onClick( View v )
			{
				// The tag is set by the AD_INFO reply; while it is empty, a tap does nothing.
				String url = (String) v.getTag();
				if ( !TextUtils.isEmpty( url ) )
				{
					Intent ints = new Intent( getActivity(), AdvertisementActivity.class );
					ints.putExtra( "url", url );
					startActivity( ints );
				}
			}
		} );
		
		view.findViewById( R.id.car_boutique_linear ).setOnClickListener( this );
		view.findViewById( R.id.car_boutique_linear ).setOnTouchListener(this);
		view.findViewById( R.id.today_pre ).setOnClickListener( this );
		view.findViewById( R.id.today_pre ).setOnTouchListener(this);
		view.findViewById( R.id.today_sign_in ).setOnClickListener( this );
		view.findViewById( R.id.today_sign_in ).setOnTouchListener(this);
		view.findViewById( R.id.insurance_calc ).setOnClickListener( this );
		view.findViewById( R.id.insurance_calc ).setOnTouchListener(this);
		
		limit_number = (TextView) view.findViewById( R.id.limit_number );
		today_sign_in_text= (TextView)view.findViewById(R.id.today_sign_in_text);
		left_one = (TextView) view.findViewById( R.id.left_one );
		left_two = (TextView) view.findViewById( R.id.left_two );
		left_twos = (TextView) view.findViewById( R.id.left_twos );
		left_three = (TextView) view.findViewById( R.id.left_three );
		left_four = (TextView) view.findViewById( R.id.left_four );

		right_one = (TextView) view.findViewById( R.id.right_one );
		right_two = (TextView) view.findViewById( R.id.right_two );
		right_three = (TextView) view.findViewById( R.id.right_three );
		five_discount_img = ( ImageView ) view.findViewById( R.id.five_discount_img );
		ceshi_text = (TextView) view.findViewById( R.id.ceshi_text );
		
		view_pager_homepage = (ViewPager)view.findViewById(R.id.view_pager_homepage);
		view_pager_homepage.setAdapter(adapter);
		// The listener's constructor calls onPageSelected(0) at once, which only highlights a dot
		// if ad data is already present.
		view_pager_homepage.setOnPageChangeListener(new MyOnPageChangeListener());
		

		// The ceshi_text label is hidden only when ZwyDefine.OFFICIAL is set.
		if(ZwyDefine.OFFICIAL){
			ceshi_text.setVisibility(View.GONE);
		}else {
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
		
		imageview_caches = (LinearLayout)view.findViewById(R.id.imageview_caches);
	}
	
	public void setFontStyle(TextView textView) {
	}
	
	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.view_traffic_info://车主出行
				// These cases need the city code from the location broadcast; without it the user
				// sees a "locating" toast.
				if(cityCode != null){
					Intent trafficInfo = new Intent(getActivity(), TrafficActivity.class);
					trafficInfo.putExtra("type", "info");
					trafficInfo.putExtra("city", city);
					trafficInfo.putExtra("cityCode", cityCode);
					startActivity(trafficInfo);
				}else{
					Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.home_page_limit://限行消息
				if(cityCode != null){
					Intent trafficInfo = new Intent(getActivity(), TrafficActivity.class);
					trafficInfo.putExtra("city", city);
					trafficInfo.putExtra("type", "limit");
					trafficInfo.putExtra("cityCode", cityCode);
					startActivity(trafficInfo);
				}else{
					Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
				}
				
				
				break;
			case R.id.car_boutique_linear://車精品
				if(cityCode != null){
					Intent trafficInfo = new Intent(getActivity(), CarBoutiqueListActivity.class);
					trafficInfo.putExtra("cityCode", cityCode);
					startActivity(trafficInfo);
				}else{
					Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.fram_btn_wash_car:// 洗车
				// 查询周边地点
				Intent wash = new Intent( HomePageFragment.this.getActivity(),
						AmbitusListActivity.class );
				// startIntent adds location extras before launching, or shows a toast if no
				// location is known.
				startIntent( wash );
				
				break;
			case R.id.btn_4s_shop:// 4S店
				Intent _4s = new Intent( HomePageFragment.this.getActivity(),
						_4SSelectCarActivity.class );
				startIntent( _4s );
				break;
			case R.id.btn_beauty_decoration:// 美容装饰
				Intent beauty_decoratio = new Intent(
						HomePageFragment.this.getActivity(),
						StoreTpyeListActivity.class );
				beauty_decoratio.putExtra( "title", "美容装饰" );
				beauty_decoratio.putExtra( "parent_id", "4" );
				startActivity( beauty_decoratio );
				break;
			case R.id.btn_maintenance_repair:// 保养维修
				Intent maintenance_repair = new Intent(
						HomePageFragment.this.getActivity(),
						StoreTpyeListActivity.class );
				maintenance_repair.putExtra( "title", "养护维修" );
				maintenance_repair.putExtra( "parent_id", "30" );
				startActivity( maintenance_repair );
				break;
			case R.id.btn_publish_needs:// 发布需求
				Intent publish = new Intent( HomePageFragment.this.getActivity(),
						PublishNeedsDetailActivity.class );
				startIntent( publish );
				break;
			case R.id.today_pre:// 今日优惠
				Intent today_pre = new Intent( HomePageFragment.this.getActivity(),
						TodayPreferentialActivity.class );
				startIntent( today_pre );
				break;
			case R.id.insurance_calc:// 车险咨询
				Intent insurance_calc = new Intent( HomePageFragment.this.getActivity(), HomePageFragmentActivityTest.class );
				startActivity( insurance_calc );
				break;
			case R.id.today_sign_in:
					// A user who is not logged in is sent to login first.
					if(!UserDataManager.getInstance().isLogin()){
						 Intent intents = new Intent();
						 intents.setClass(getActivity(), LoginActivity.class);
						 getActivity().startActivity(intents);	
					}else {
						// A null isSign, meaning the status query has not answered or failed, is
						// treated the same as not signed in yet.
						if(isSign!=null){					  
						if(isSign.equals("1")){		
							myToast("您今天已经签到过!");
						}else {
							// UpdateState.total_point is set before the request is sent, in both
							// branches.
							UpdateState.total_point = true;
							signIn();
						}			
						}
						else{  
							UpdateState.total_point = true;
							signIn();
						}
						
					}
				
				break;
			default:
				break;
		}
	}
	

	
	//保险所用
	public void getCityData(){
		// The waiting dialog is cancelled in the AutomobileInsurance branch of onConectOver.
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.AutomobileInsurance);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// cityCode may still be null here if no location broadcast has arrived.
		params.put("city_code", cityCode);
		NetDataDecode.loadDataPost(url, params, ZwyDefine.AutomobileInsurance, this);
	}

	public void startIntent( Intent intent )
	{
		if ( intent != null )
		{
			// A live fix from the location manager is preferred. City and cityCode then come from
			// that fix, not from the broadcast fields.
			location = MyLocationManager.getInstance().getAMapLocation();
			ZwyLog.i("test", "test+367");
			if ( location != null )
			{
				ZwyLog.i("test", "test+369");
				intent.putExtra( "lat", location.getLatitude() );
				intent.putExtra( "lng", location.getLongitude() );
				// The district extra carries the reverse-geocoded address, which may still be "".
				String district = address;
				intent.putExtra( "district",district );
				intent.putExtra( "city", location.getCity() );
				intent.putExtra( "cityCode", location.getCityCode() );
				startActivity( intent );
			}else {
				// Falls back to the broadcast values. A non-empty city is taken to mean that lat,
				// lng and cityCode came with it.
				if(!TextUtils.isEmpty(city)) {
					intent.putExtra( "lat", lat );
					intent.putExtra( "lng", lng );
					String district = address;
					intent.putExtra("district",district);
					intent.putExtra( "city", city );
					intent.putExtra( "cityCode", cityCode );
					startActivity( intent );
				}else {
					ZwyLog.i("test", "test+378");
					Toast.makeText( getActivity(), "定位中~", Toast.LENGTH_SHORT ).show();
				}
			}
		}
	}
	
	/**
	 * Queries today's sign-in state. The reply sets isSign and the day-count text.
	 */
	public void singIns() {
		int type = ZwyDefine.TODAY_SIANINS;
		String str = ZwyDefine.getUrl( type );
		NetDataDecode.loadDataPost( str, null, type, this );
	}
	/**
	 * 签到
	 */
	private void signIn() {
		// Login is checked again because signIn can be reached from more than one path.
		if(!UserDataManager.getInstance().isLogin()){
			Intent intent = new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
		}else {
			// The dialog is cancelled at the start of the TODAY_SIANIN branch, whether the request
			// succeeded or not.
			ProgressDialogManager.showWaiteDialog(getActivity(), "正在签到");
			int type = ZwyDefine.TODAY_SIANIN;
		    NetDataDecode.loadDataPost(ZwyDefine.getUrl(type), null, type, this);
		}
	}
	
	@Override
	public void onStart()
	{
		// 使用定时机制动态改变广告图片
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first advance comes five seconds after start, then one every five seconds; each run
		// only schedules a page change on the handler.
		scheduledExecutorService.scheduleAtFixedRate(new ViewPagerTask(), 5, 5, TimeUnit.SECONDS);
		super.onStart();
	}
	@Override
	public void onResume()
	{

		super.onResume();
		// 定位
		MyLocationManager.getInstance().addOnLocationSucessListener( this );
		MyLocationManager.getInstance().activate();
		if(UserDataManager.getInstance().isLogin()){
			if(!sing_flag){
				sing_flag = true;
				// 签到
				singIns();
			}
		}
	}
	@Override
	public void onStop() {
		// Assumes onStart has run. After shutdown no further page advances are scheduled until the
		// next onStart.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	@Override
	public void onDestroy()
	{

		super.onDestroy();
        // Undoes the listener and receiver registrations made in onCreate and initView.
        MyLocationManager.getInstance().removeOnLocationSucessListener( this );
		this.getActivity().unregisterReceiver( mMessageReceiver );
	}

	// 设置积分
	private void updateInfo()
	{
		String phone = UserDataManager.getInstance().getPhoneNumber();

		// An empty phone number shows the "not bound" text instead.
		if ( TextUtils.isEmpty( phone ) )
		{
			txtPhone.setText( "未绑定" );
		} else
		{
			txtPhone.setText( phone );
		}
		String num = UserDataManager.getInstance().getTotalPoint();

		if ( !TextUtils.isEmpty( num ) )
		{
			// A stored total of "120" is shown as "美车币：120元"; an empty total clears the text.
			txtMoney
					.setText( "美车币：" + UserDataManager.getInstance().getTotalPoint() + "元" );
		} else
		{
			txtMoney.setText( "" );
		}

	}

	/**
	 * 设置积分
	 */
	private void initData()
	{
		// The TOTAL_MONEY reply stores the points and then refreshes the text.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null, ZwyDefine.TOTAL_MONEY, this);
	}
	
	/*
	 * 查询活动开关
	 */
	private void userSetSetting() {
		int type = ZwyDefine.USER_SET_SETTING;
		// The reply's message is parsed as JSON in the USER_SET_SETTING branch.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(type), null, type, this);
	}
	
	
	@Override
	public void onConectOver( NetDataDecode decode, int type )
	{

		// Replies are dispatched on the request type passed to loadDataPost; each branch handles
		// one request defined in this fragment.
		if ( type == ZwyDefine.TOTAL_MONEY )
		{
			if ( decode.isLoadOk() )
			{
				CommonDataInfo temp = (CommonDataInfo) decode.getDataInfo();
				String total_point = (String) temp.getString( "total_point" );
				String max_gift_points = (String) temp.getString( "max_gift_point" );
				// Both values are stored and saved before updateInfo reads the total back from the
				// manager.
				UserDataManager.getInstance().setMaxGiftPoint( max_gift_points );
				UserDataManager.getInstance().setTotalPoint( total_point );
				UserDataManager.getInstance().save();

				updateInfo();
			}
		} else if ( type == ZwyDefine.AD_INFO )
		{
			if ( decode.isLoadOk() )
			{
				CommonDataInfo temp = decode.getDataInfo();
				String imgurl = temp.getString( "img" );
				String url = temp.getString( "url" );
				// The link goes into the tag, where the banner's click listener reads it.
				img_banner.setTag( url );
				ImageLoaderManager.getInstance().displayImage( imgurl, img_banner );
			}
		}
		
		if(type == ZwyDefine.AD_GETADLIST){
			if(decode.isLoadOk()){
				// Replaces the list, while viewsCache is appended to. The pager is shown only when
				// there is at least one entry; otherwise the single banner is shown.
				resultList = decode.getList();
				if(resultList.size() > 0){
					img_banner.setVisibility(View.GONE);
					view_pager_homepage.setVisibility(View.VISIBLE);
				}else {
					img_banner.setVisibility(View.VISIBLE);
					view_pager_homepage.setVisibility(View.GONE);
				}
				if(resultList.size() > 0){
					for (int i = 0; i < resultList.size(); i++) {
						// A placeholder drawable; the real image is loaded in instantiateItem when
						// the page is created.
						ImageView imageCache = new ImageView(ZwyContextKeeper.getInstance().getApplicationContext());
						imageCache.setImageResource(R.drawable.home_page_banner_new);
						imageCache.setScaleType(ScaleType.FIT_XY);
						viewsCache.add(imageCache);
						
						//加载底部的小点
						ImageView imageview_cache = new ImageView(ZwyContextKeeper.getInstance().getApplicationContext());
						// The first dot starts selected, matching page 0.
						if(i == 0){
							imageview_cache.setBackgroundResource(R.drawable.icon_selected);
						}else {
							imageview_cache.setBackgroundResource(R.drawable.icon_normal);
						}
						imageview_cache.setPadding(0, 0, 5, 0);
						// Dots are added to the indicator row only when there are at least two
						// entries.
						if(resultList.size() > 1){
							imageview_caches.addView(imageview_cache);
						}
					}
					// The pager re-reads getCount, which now returns the cache size.
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		if ( type == ZwyDefine.TODAY_SIANIN )
		{
			ProgressDialogManager.cancelWaiteDialog();
			if ( decode.isLoadOk() )
			{
				CommonDataInfo temp = (CommonDataInfo) decode.getDataInfo();
				String score = (String) temp.getString( "score" );
				String days = (String) temp.getString( "days" );
				// The score text from a successful sign-in is shown as a toast, and the day count
				// goes into the label.
				myToast(score);
				today_sign_in_text.setText(days);
			} else
			{
				CommonDataInfo temp = (CommonDataInfo) decode.getDataInfo();
				// Null data on failure is shown as a network error; otherwise the server message
				// is shown.
				if(temp == null){
					myToast("请检查网络!");
					return;
				}
				myToast(decode.getMessage());
			}
		}
		if(type == ZwyDefine.TODAY_SIANINS){
			if(decode.isLoadOk()){
				CommonDataInfo temp = (CommonDataInfo) decode.getDataInfo();
				String days = (String) temp.getString( "days" );
				// Stores the sign-in state that the today_sign_in click checks. With 5 days the
				// label reads "签到5天".
				isSign = (String) temp.getString( "isSign" );
				today_sign_in_text.setText("签到"+days+"天");
			}else{
				today_sign_in_text.setText("今日签到");
			}
		}else if(type == ZwyDefine.AutomobileInsurance){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				HashMap<String, Object> map = decode.getMapInfo();
				comName = (String) map.get("comName");
			    carrier = (String) map.get("carrier");
			    channel = (String) map.get("channel");
				cityID = (String) map.get("cityID");
				url = (String) map.get("url");
				}
			// The calculator is started whether or not the load succeeded. After a failure it gets
			// the url stored by the last success, or null if there was none.
			Intent carInsuranceIntent=new Intent(getActivity(),AutoInsuranceCalculatorActivity.class);
			carInsuranceIntent.putExtra("url", url);
			ZwyLog.i("NetDataInfo", "url="+url);
			startActivity(carInsuranceIntent);
		}else if(type == ZwyDefine.USER_SET_SETTING) {
			String infos = decode.getMessage();
			SharedPreferences shared = context.getSharedPreferences("config", Context.MODE_PRIVATE);
			// An empty message, or JSON missing any of the three keys read, stores "0" for both
			// switches. getString throws when a key is absent, which leads to the catch.
			if(!TextUtils.isEmpty(infos)) {
				try {
					JSONObject secretObject = new JSONObject(infos);
					String sevenday_active = secretObject.getString("sevenday_active");
					if(!TextUtils.isEmpty(sevenday_active)) {
						// The discount image is only ever made visible here, never hidden.
						if(sevenday_active.equals("1")) {
							five_discount_img.setVisibility(View.VISIBLE);
						}
					}
					String book_active = secretObject.getString("book_active");
					String picc_active_1 = secretObject.getString("picc_active_1");
					// Stored in the "config" preferences so other screens can read the switches.
					shared.edit().putString("sevenday_active", sevenday_active).commit();
					shared.edit().putString("picc_active_1", picc_active_1).commit();
				} catch (JSONException e) {
					e.printStackTrace();
					shared.edit().putString("sevenday_active", "0").commit();
					shared.edit().putString("picc_active_1", "0").commit();
				}
			}else {
				shared.edit().putString("sevenday_active", "0").commit();
				shared.edit().putString("picc_active_1", "0").commit();
			}
		}else if(type == ZwyDefine.LIMIT_NUMBER) {
			String infor = decode.getMessage();
			ZwyLog.i("test","ZwyDefine.LIMIT_NUMBER="+infor);
			// Colours the limit text before showing it.
			patterns(infor);
		}
		
		
		
	}
	
    /**
     * Builds a new centred toast with the custom layout on each call, replacing the one kept in
     * the field.
     */
    public void myToast(String str) {
    	//toast
    	LayoutInflater inflater = LayoutInflater.from(getActivity());   
    	View layout = inflater.inflate(R.layout.my_toast, null); 
    	
    	TextView context = (TextView)layout.findViewById(R.id.context);
    	
    	context.setText(str);
    	
    	toast = new Toast(getActivity());
    	
    	toast.setGravity(Gravity.CENTER, 0, 0);   //居中
    	toast.setDuration(Toast.LENGTH_SHORT);     //设置显示时间
    	toast.setView(layout);     //设置需要显示的布局
    	//显示
    	toast.show();
    }

	/**
	 * Gives static access to the shared city code; it stays null until the location broadcast
	 * supplies one.
	 */
	public static String returnCityCode() {
		return cityCode;
	}

	// 定位回调
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Location is switched off after the first fix and switched on again in onResume and
		// onHiddenChanged.
		MyLocationManager.getInstance().deactivate();
		// Joins city, district and floor into one string and stores it in the user data manager.
		String newAddress = aLocation.getCity() + aLocation.getDistrict() + aLocation.getFloor();
		UserDataManager.getInstance().setAddress(newAddress);
		ZwyLog.i("test", "newAddress=" + UserDataManager.getInstance().getAddress());
		// Starts a reverse-geocode lookup whose callback fills the address field.
		sreachPoint(aLocation.getLatitude(),aLocation.getLongitude());

		ZwyLog.i("test","lat="+aLocation.getLatitude());
		ZwyLog.i("test","lng="+aLocation.getLongitude());
	}
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shrinks the view on press and restores it on release; other actions are ignored.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			scaleIn(v);
		}else if(MotionEvent.ACTION_UP == event.getAction()){
			scaleOut(v);
		}
		// Returning false leaves the event unconsumed, so the click listener still receives it.
		return false;
	}

	public void scaleOut(View view){
		// A new animator is loaded from resources on each call and targets the given view.
		Animator hide = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_out);
		hide.setTarget(view);
		hide.start();
	}
	
	public void scaleIn(View view){
		Animator show = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_in);
		show.setTarget(view);
		show.start();
	}
	
	
	/**
     * viewpager适配器
     */
	class MyPageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// The page count follows the cache, which only the AD_GETADLIST reply fills.
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the cached view; it stays in viewsCache and is added again when the
			// page comes back.
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			if(viewsCache.size() > 0){
				// Uses the same position in both lists, relying on the cache and the data list
				// having the same order.
				ImageView image = (ImageView)viewsCache.get(position);
				CommonDataInfo dataInfo = resultList.get(position);
				String path = dataInfo.getString("img");
				final String url = dataInfo.getString("url");
				ImageLoaderManager.getInstance().displayImage(path, image);
				// With a link, a tap opens the advertisement screen; without one, the image is
				// disabled so taps do nothing.
				if(!TextUtils.isEmpty(url)){
					((ImageView)viewsCache.get(position)).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), AdvertisementActivity.class);
							intent.putExtra("url", url);
							startActivity(intent);
						}
					});
				}else{
					viewsCache.get(position).setEnabled(false);
				}
				// The cached view is added to the container and also returned as the page key.
				container.addView(viewsCache.get(position));
				return viewsCache.get(position);
			}else{
				return viewsCache.get(position);
			}
		}
	}
	
	class MyOnPageChangeListener implements OnPageChangeListener {
		int pos_rec = 0;
		public MyOnPageChangeListener(){
			// While resultList is empty, this call only sets currentItem to 0 and returns.
			onPageSelected(0);
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		@Override
		public void onPageScrolled(int toPosition, float arg1, int arg2) {
			
		}
		@Override
		public void onPageSelected(int toPosition) {
			currentItem = toPosition;
			// Every dot is reset to normal, then the dot for the new page is marked selected.
			if(resultList.size() > 0){
				for (int i = 0; i < resultList.size(); i++) {
					imageview_caches.getChildAt(i).setBackgroundResource(R.drawable.icon_normal);
				}
				imageview_caches.getChildAt(toPosition).setBackgroundResource(R.drawable.icon_selected);
			}else{
				return;
			}

		}
	}
	
	
	/**
	 * Created when the fragment is constructed, so it is bound to that thread's looper. This lets
	 * the executor task change pages on the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Moves the pager to the page ViewPagerTask computed.
			view_pager_homepage.setCurrentItem(currentItem);
		}
	};
	
	private class ViewPagerTask implements Runnable {
		@Override
		public void run() {
			// 轮播数据未加载时跳过，避免任务因异常被取消
			if (resultList.size() == 0) {
				return;
			}
			// Wraps around the list: with 3 entries, currentItem 2 becomes 0.
			currentItem = (currentItem + 1) % resultList.size();   
			handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
		}
		
	}
	
	
	/**
	 * Sends an asynchronous reverse-geocode query for the given point; the result arrives in the
	 * listener below.
	 */
	private void sreachPoint(double lat,double lng) {

		GeocodeSearch geocoderSearch;
		geocoderSearch = new GeocodeSearch(getActivity());

		LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 10, GeocodeSearch.AMAP);
		geocoderSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// Only when rCode is 0 and the formatted address is non-empty is address updated;
				// otherwise the previous value stays.
				if (rCode == 0) {
					if (!TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
						address = result.getRegeocodeAddress().getFormatAddress();
						ZwyLog.i("test","address="+address);
					}
				}
			}

			@Override
			public void onGeocodeSearched(GeocodeResult arg0, int arg1) {

			}
		});
		geocoderSearch.getFromLocationAsyn(query);

	}

	private void patterns(String infor) {
		try{
			SpannableStringBuilder builder = new SpannableStringBuilder(infor);
			// When the text does not say there is no restriction, the first occurrence of each
			// digit 0–9 is coloured red. For "尾号3和8", the 3 and the 8 turn red.
			if(!infor.contains("不限行")){
				for (int i = 0; i < 10; i++) {
					if(infor.contains(i+"")){
						ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
						// indexOf finds only the first occurrence, so a repeated digit such as the
						// second 1 in "1和1" stays uncoloured.
						builder.setSpan(redSpan, infor.indexOf(i+""), infor.indexOf(i+"")+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
				limit_number.setText(builder);
			}else{
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				// When the text says there is no restriction, the whole string is coloured red.
				builder.setSpan(redSpan, 0, infor.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				limit_number.setText(builder);
			}
		
		}catch(Exception e) {
			// If building the spans throws, the text is shown without colour.
			limit_number.setText(infor);
		}
	
}
	
    /**
     * 广播接收者
     *
     */
    public class MessageReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Only this action is handled, matching the single action in the filter.
    		if("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction())){
    			        // The city is overwritten on every broadcast, even when the extra is
    			        // absent.
    			        city = intent.getStringExtra("city");
    			if(!TextUtils.isEmpty(intent.getStringExtra("citycode"))){
    				// A non-empty city code updates the shared static value and immediately
    				// requests that city's limit text.
    				cityCode = intent.getStringExtra("citycode");
    				getLimitData(cityCode);
    			}
    			
    			 if(!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
    				 // The coordinates arrive as strings and are parsed only when present.
    				 lat = Double.parseDouble(intent.getStringExtra("lat"));
    			 }
    			 if(!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
    			    lng = Double.parseDouble(intent.getStringExtra("lng"));
    			 }
    			
    			 // The reverse geocode runs only when both coordinates came with the broadcast.
    			 if(!TextUtils.isEmpty(intent.getStringExtra("lat")) && !TextUtils.isEmpty(intent.getStringExtra("lng"))) {
    				 sreachPoint(lat,lng);
    			 }
    		}
    		
    	}
    }
    
    
    /**
     * 注册广播
     */
    public void registerMessageReceiver() {
    	mMessageReceiver = new MessageReceiver();
    	IntentFilter filter = new IntentFilter();
    	// The priority only affects ordering for ordered broadcasts.
    	filter.setPriority(1000); 
    	filter.addAction("HOMEPAGE_LOCATION_ACTICON");
    	// Only senders holding MainActivityNew.LOCATION_PERMISSION can reach this receiver.
    	getActivity().registerReceiver(mMessageReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
    }
    
    
    /**
     * 获得限行信息
     */
    private void getLimitData(String city) {
        String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER);
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The key is "city", but the value passed in is the city code.
		map.put("city", city);
		
		// The reply is coloured by patterns in the LIMIT_NUMBER branch.
		NetDataDecode.loadDataPost(url, map, ZwyDefine.LIMIT_NUMBER, this);
    }


}
