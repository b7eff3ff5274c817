/*
 * An Android map screen that shows nearby car-wash stores around the device's location or around
 * wherever the user moves the map. Location fixes from MyLocationManager reach onLocationChanged,
 * which stores lat/lng, centres the camera on the first fix and calls getNearby; finished camera
 * moves go through isNeedRefresh before calling getNearby. NetDataDecode delivers the response to
 * onConectOver, which replaces dataList and redraws every marker through refreshData,
 * addMarkersToMap and getMarker. Tapping a store marker opens an info window built by render,
 * whose buttons lead to store details, login, booking or navigation. The isLoad flag lets only one
 * nearby request run at a time, and oldTarget remembers the centre of the last request.
 */
package com.galnelix.carwash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class AmbitusActivity extends SuperActivity implements LocationSource,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, MyLocationManager.OnLocationSucessListener,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter,
		AMap.OnMapClickListener, AMap.OnCameraChangeListener {
	private MapView mapView;
	/**
	 * Supplied by AMap in activate and set to null in deactivate; passing a fix to it draws the
	 * location dot.
	 */
	private OnLocationChangedListener mListener;
	private AMap aMap;
	public static String TAG = "AmbitusActivity";
	TitleManager titleManager;
	private TextView tv_pre_store_name;
	
	
	/**
	 * Latest device fix; both values must be above zero before a request is sent, and they also
	 * place the user marker and go to the booking and navigation screens.
	 */
	double lat;
	double lng;
	
	MyLocationManager myLocationManager;
	
	private final static int AMBITUS_LIST=0x8080;
	
	/**
	 * Stores from the last successful response; a successful load always replaces the whole list.
	 */
	ArrayList<CommonDataInfo> dataList=new ArrayList<CommonDataInfo>();
	
	/**
	 * Login state captured when the last response arrived, so isNeedRefresh can refetch once the
	 * user has logged in since then.
	 */
	boolean isLogin=false;
	/**
	 * Set by onResume and cleared by activate, so activate does not request again right after
	 * onResume already did.
	 */
	boolean isResume=false;
	
	/**
	 * True until the first fix arrives; only that fix moves and zooms the camera.
	 */
	boolean isFrist=true;
	/**
	 * True while a nearby request is in flight; getNearby ignores calls until onConectOver resets
	 * it.
	 */
	boolean isLoad=false;
	
	/**
	 * Centre of the last getNearby call, used as the reference point for the 1000 m refresh check.
	 */
	LatLng oldTarget;
	
	boolean activate=true;
	
	/**
	 * Read from the launching intent and handed back unchanged in finish.
	 */
	private int position;
	private int typeFlag;
	private int typeFlagTwo;
	
	private String store_type;
	private String coupon_id;
	private String coupon_type;
	
	/**
	 * Category sent as cate_id with every request; initView fixes it to "2".
	 */
	String type;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ambitus_view);
		ZwyContextKeeper.addActivity(this);
		mapView = (MapView) findViewById(R.id.map);
		// The MapView must receive onCreate before init calls getMap.
		mapView.onCreate(savedInstanceState);
		
		init();
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
		
		intent.putExtra("position", position);
		intent.putExtra("typeFlag", typeFlag);
		intent.putExtra("typeFlagTwo", typeFlagTwo);
		
		// typeFlagThree is 1000 when the caller's store_type equals this screen's category "2",
		// otherwise 2000.
		if(store_type.equals(type)){
			intent.putExtra("typeFlagThree", 1000);
		}else{
			intent.putExtra("typeFlagThree", 2000);
		}
		
		this.setResult(RESULT_OK, intent);
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isResume=true;
		mapView.onResume();

		// Location updates stop in onPause, so they are restarted here.
		myLocationManager.activate();
		if(oldTarget!=null){
			getNearby(oldTarget.latitude, oldTarget.longitude);
		}
		// Because getNearby ignores calls while a request is in flight, this second call only
		// sends a request when the one above did not start one, for example when oldTarget is
		// still null.
		getNearby(lat, lng);
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and drops the AMap listener while the screen is hidden.
		deactivate();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mapView.onDestroy();
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id=v.getId();
		Intent intent=new Intent();
		switch(id){
		// The title's left text acts as back, returning the result built in finish.
		case R.id.title_left_text:
			finish();
			break;
		}

	}

	@Override
	public void initTitle() {
		this.titleManager=new TitleManager(this, "地图", this);
		
	}

	@Override
	public void initView() {
		
		tv_pre_store_name=(TextView)findViewById(R.id.tv_pre_store_name);
		
		myLocationManager=MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		
		// position defaults to 0 when the caller sent none.
		position=getIntent().getIntExtra("position", 0);
		store_type=getIntent().getStringExtra("store_type");
		
		type="2";
		typeFlag=10;
		typeFlagTwo=100;
		
		if(oldTarget!=null){
			getNearby(oldTarget.latitude, oldTarget.longitude);
		}
		
	}
	

	
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}
	
	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		
		MyLocationStyle myLocationStyle=new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		// A zero stroke and fill hide the accuracy circle, leaving only the custom icon.
		myLocationStyle.strokeColor(0);
		myLocationStyle.radiusFillColor(0);
		myLocationStyle.strokeWidth(0f);
		aMap.setMyLocationStyle(myLocationStyle);

		// Registering this activity as the location source makes AMap call activate and
		// deactivate.
		aMap.setLocationSource(this);// 设置定位监听

		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

		aMap.getUiSettings().setScaleControlsEnabled(true);// 设置缩放比例尺是否显示
		aMap.getUiSettings().setCompassEnabled(true);// 设置是否可以显示指南针
		aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 添加点击marker监听事件
		aMap.setOnInfoWindowClickListener(this);// 添加点击infowindow监听事件
		aMap.setInfoWindowAdapter(this);// 添加显示infowindow监听事件
		aMap.setOnMapClickListener(this);
		aMap.setOnCameraChangeListener(this);
	}

	@Override
	public void onLocationChanged(com.amap.api.location.AMapLocation aLocation) {
		ZwyLog.i("test", "onLocationChanged");
		lat=aLocation.getLatitude();
		lng=aLocation.getLongitude();
		// Forwarding the fix to AMap's listener draws the location dot.
		mListener.onLocationChanged(aLocation);// 显示系统小蓝点
		
		//如果是第一次，就缩放到定位点
		if(isFrist){
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()), 16));
			isFrist=false;
			// The first fix only triggers a request when both coordinates are positive, so an
			// unset 0.0 position never loads stores.
			if(lat>0&&lng>0){
				getNearby(lat, lng);
			}
		}

	}
	
	/**
	 * Returns true when there is no earlier target; otherwise true only if the new centre is over
	 * 1000 m away, no stores are loaded, or the user has logged in since the last response.
	 * Example: a move of 800 m with five stores loaded and no login change gives false, while a
	 * move of 1200 m gives true.
	 */
	public boolean isNeedRefresh(LatLng old, LatLng newlatLng) {
		boolean flag = true;
		
		if(old!=null){
			flag = false;
			double distance = AMapUtils.calculateLineDistance(old, newlatLng);
			ZwyLog.i("test", "distance= "+distance);

			if(distance>1000){
				flag=true;
			}
			
			if (dataList.size() <= 0) {
				flag = true;

			}else{
				//如果登录，则刷新,否则不刷新
				if(isLogin==false&&userDataManager.isLogin()){
					flag=true;
				}
				
			}
		}
		
		return flag;

	}
	
	private void getNearby(double lat,double lng) {
		ZwyLog.i("test", "isLoad = "+isLoad);
		if(isLoad==false){
			isLoad=true;
			// oldTarget is updated before the coordinate check, so later distance checks measure
			// from this point even when no request is sent.
			oldTarget = new LatLng(lat,
					lng);
			if(lat>0&&lng>0){
				String requestUrl=ZwyDefine.getUrl(ZwyDefine.NEARBY_STORE);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				// Coordinates and category are sent as strings.
				dataMap.put("lat", lat+"");
				dataMap.put("lng", lng+"");
				dataMap.put("cate_id", type);
				
				// Runs asynchronously; the answer comes back through onConectOver.
				NetDataDecode.loadDataPost(requestUrl, dataMap, ZwyDefine.NEARBY_STORE, this);
			}else{
				// Clears the guard so that a later call with valid coordinates is not blocked.
				isLoad=false;
			}
			
		}
		
		
	}

	private void refreshData() {
		if (aMap != null) {
			// clear also removes the user-location marker, which addMarkersToMap adds again.
			aMap.clear();
			addMarkersToMap();
		}
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) {
		activate=true;
		mListener = listener;
		myLocationManager.activate();
		// Loads stores as soon as coordinates are known, unless onResume has just done so.
		if(lat>0&&lng>0&&isResume==false){
			getNearby(lat, lng);
		}
		isResume=false;
		
		ZwyLog.i("test", "activate");
		// Replays the last cached fix so the dot appears without waiting for a new one.
		if(myLocationManager.getAMapLocation()!=null){
			mListener.onLocationChanged(myLocationManager.getAMapLocation());
		}
	}

	@Override
	public void deactivate() {
		activate=false;
		mListener = null;
		myLocationManager.deactivate();
	}

	@Override
	public void onMapLoaded() {

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	@Override
	public void onMarkerDragEnd(Marker marker) {

	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A tap on a marker whose window is open closes it and consumes the event; returning false
		// leaves the tap to the map's own handling.
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
			return true;

		}

		return false;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		
	}

	@Override
	public View getInfoContents(Marker marker) {
		// The user-location marker carries no data object, so it gets no info window.
		if(marker.getObject()==null){
			return null;
		}
		View infoContent = getLayoutInflater().inflate(
				R.layout.store_info_window_view, null);
		render(marker, infoContent);
		return infoContent;
	}

	public void render(final Marker marker, View view) {
		ZwyLog.i("test", "render");
		final CommonDataInfo info=(CommonDataInfo)marker.getObject();
		TextView store_name_text = ((TextView) view
				.findViewById(R.id.store_name_text));
		TextView price_text1=((TextView) view
				.findViewById(R.id.price_text1));
		TextView price_text2=((TextView) view
				.findViewById(R.id.price_text2));
		TextView price_text3=((TextView) view
				.findViewById(R.id.price_text3));
		TextView address_text=((TextView) view
				.findViewById(R.id.address_text));
		TextView distance_text=((TextView) view
				.findViewById(R.id.distance_text));
		TextView wash_type_text=((TextView) view
				.findViewById(R.id.wash_type_text));
		
		Button button1=((Button) view.findViewById(R.id.button1));
		final Button button2=((Button) view.findViewById(R.id.button2));
		
		final ImageView preferential_view=(ImageView)view.findViewById(R.id.preferential_view);
		
		String name=info.getString("name");
		String address=info.getString("address");
		String wash_type=info.getString("wash_type");
	
		String standard=info.getString("standard");
		String suv=info.getString("suv");
		String seven=info.getString("seven");
		String dis=info.getString("dis");
		
		final String has_bespoken=info.getString("has_bespoken");
		final String in_service=info.getString("in_service");
		final String bespeak=info.getString("bespeak");
		
		store_name_text.setText(name);
		price_text1.setText(standard);
		price_text2.setText(suv);
		// A seven-seat price of "-1" means the store does not offer that service.
		if("-1".equals(seven)){
			price_text3.setText("不支持");
		}else{
			price_text3.setText(seven);
		}
		
		address_text.setText(address);
		distance_text.setText(LocationManager.getDistance(dis));
		// Any wash_type other than "manual" is shown as machine wash.
		if("manual".equals(wash_type)){
			wash_type_text.setText("人工洗");
		}else{
			wash_type_text.setText("机洗");
		}
		
		
		final String coupon_id = info.getString("coupon_id");
		final String coupon_type = info.getString("coupon_type");
		// The second button appears only when both in_service and bespeak differ from "0". The
		// badge shows the rob icon for coupon_type "1", the preferential icon for any other
		// coupon_id than "0", and nothing otherwise.
		if(!"0".equals(in_service) && !"0".equals(bespeak)){
			button2.setVisibility(View.VISIBLE);
			if(coupon_type != null){
				if(coupon_type.equals("1")){
					preferential_view.setVisibility(View.VISIBLE);
					preferential_view.setBackgroundResource(R.drawable.rob_icon);
				}else{
					if(!"0".equals(coupon_id)){
						preferential_view.setVisibility(View.VISIBLE);
						preferential_view.setBackgroundResource(R.drawable.preferential_bg);
					}else{
						preferential_view.setVisibility(View.GONE);
					}
				}
			}else{						
					if(!"0".equals(coupon_id)){
						preferential_view.setVisibility(View.VISIBLE);
						preferential_view.setBackgroundResource(R.drawable.preferential_bg);
					}else{
						preferential_view.setVisibility(View.GONE);
					}
			}
		}else{
			button2.setVisibility(View.INVISIBLE);
		}
		
		if("1".equals(has_bespoken)){
			button2.setText("导航");
		}else{
			button2.setText("预约");
		}
		// An out-of-service store never shows a badge, even if its coupon fields would show one.
		if("0".equals(in_service)){
			preferential_view.setVisibility(View.GONE);
		}
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hidemarker();
				Intent intent=new Intent();
				intent.setClass(AmbitusActivity.this, CarWashDetailNewTwoActivity.class);
				String name=info.getString("name");
				String store_id=info.getString("store_id");
				intent.putExtra("store_id", store_id);
				intent.putExtra("store_name",name);
				intent.putExtra("intent_bespeak", bespeak);
				
				// Coupon extras follow the badge rules: coupon_type "1" passes only the type, a
				// real coupon_id passes only the id, and coupon_id "0" passes both as "0".
				if(coupon_type != null){
					if(coupon_type.equals("1")){
						intent.putExtra("coupon_type",coupon_type);
					}else{
						if(!"0".equals(coupon_id)){
							intent.putExtra("coupon_id",coupon_id);
						}else{
							intent.putExtra("coupon_id","0");
							intent.putExtra("coupon_type","0");
						}
					}
				}else{						
						if(!"0".equals(coupon_id)){
							intent.putExtra("coupon_id",coupon_id);
						}else{
							intent.putExtra("coupon_id","0");
							intent.putExtra("coupon_type","0");
						}
				}
				startActivity(intent);
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				hidemarker();
				// Booking and navigation both need a logged-in user; otherwise the login screen
				// opens instead.
				if(!userDataManager.isLogin()){
					Intent intent=new Intent();
					intent.setClass(AmbitusActivity.this, LoginActivity.class);
					startActivity(intent);
				}
				else{
					String name=info.getString("name");
					String to_lng=info.getString("lng");
					String to_lat=info.getString("lat");
					String address=info.getString("address");
					Intent intent=null;
					// For a store the user has already booked, the button navigates there. If
					// LocationManager.location returns no intent, LocationActivity opens with the
					// current and target coordinates.
					if("1".equals(has_bespoken)){
						intent = LocationManager.location(address, Double
								.parseDouble(to_lat), Double
								.parseDouble(to_lng));
						if(intent==null){
							intent=new Intent();
							intent.setClass(AmbitusActivity.this, LocationActivity.class);
							intent.putExtra("lat", lat);
							intent.putExtra("lng", lng);
							intent.putExtra("to_lat", Double
									.parseDouble(to_lat));
							intent.putExtra("to_lng", Double
									.parseDouble(to_lng));
						}
						
					}else{
						// A store that has not been booked yet opens the booking screen.
						intent=new Intent();
						String store_id=info.getString("store_id");
						intent.putExtra("store_name",name);
						intent.putExtra("store_id",store_id);
						intent.putExtra("lat", lat);
						intent.putExtra("lng", lng);
						intent.setClass(AmbitusActivity.this, BespeakActivity.class);
					}
					
					startActivity(intent);
				}
			}
		});
		
	}

	@Override
	public View getInfoWindow(Marker marker) {
		if(marker.getObject()==null){
			return null;
		}
		View infoContent = getLayoutInflater().inflate(
				R.layout.store_info_window_view, null);
		render(marker, infoContent);
		return infoContent;
	}
	
	private void getMarker(CommonDataInfo dataInfo){
		if(dataInfo!=null){
			String name=dataInfo.getString("name");
			String level=dataInfo.getString("level");
			dataInfo.getString("sevenday_active");
            String hasBespoken = dataInfo.getString("has_bespoken");
            String inService = dataInfo.getString("in_service");
            // Double.parseDouble throws for null or non-numeric coordinate text.
            double lng=Double.parseDouble(dataInfo.getString("lng"));
            double lat=Double.parseDouble(dataInfo.getString("lat"));
            dataInfo.getString("standard");
            
			
			
			LatLng latng=new LatLng(lat, lng);
			MarkerOptions markerOption=new MarkerOptions();
			markerOption.position(latng);
			markerOption.title(name).snippet(name);
			markerOption.draggable(false);
			
			
			
			Marker marker = aMap.addMarker(markerOption);

			View view=View.inflate(this, R.layout.store_marker_view2, null);
			ImageView img_marker = (ImageView)view.findViewById(R.id.img_marker);
			// Icon priority is out-of-service first, then already booked, then level "2" or "3",
			// and any other level gets the fourth icon.
			if("0".equals(inService)){
				img_marker.setImageResource(R.drawable.normal_pop_icon3);
			}else{
				if("1".equals(hasBespoken)){
					img_marker.setImageResource(R.drawable.normal_pop_icon2);
					// The banner shows the name of the last booked store that a marker was drawn
					// for.
					tv_pre_store_name.setText("已预约商户:"+name);
					tv_pre_store_name.setVisibility(View.VISIBLE);
				} else {
					if(level.equals("2") || level.equals("3")){
						img_marker.setImageResource(R.drawable.normal_pop_icon1);
					}else{
						img_marker.setImageResource(R.drawable.normal_pop_icon4);
						if(img_marker.isPressed()){
							Drawable drawable = getResources().getDrawable( R.drawable.normal_pop_icon4);
							drawable.setBounds(0, 0, dp2px(this, 60), dp2px(this, 60));
							img_marker.setImageDrawable(drawable);
						}
					}
				}
			}
			
			// The inflated layout is rendered into a bitmap that becomes the marker icon.
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
			marker.setIcon(bitmapDescriptor);
			// The attached data object is what render and the info-window callbacks read back.
			marker.setObject(dataInfo);
			marker.setAnchor(0.45F,0.5F);
		}
	}
	
	public static int dp2px(Context ctx, float dpval) {
		 // Scales by densityDpi/160 and rounds to the nearest pixel; at 480 dpi, 60 dp gives 60 ×
		 // 3 + 0.5 = 180.5, which becomes 180.
		 return (int) (dpval * (ctx.getResources().getDisplayMetrics().densityDpi / 160f) + 0.5f);
		}

	private void addMarkersToMap() {
		for (CommonDataInfo dataInfo : dataList) {
			getMarker(dataInfo);
		}
		// The user-location marker has no data object, so tapping it shows no info window.
		aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
				.position(
						new LatLng(lat, lng)).icon(
						BitmapDescriptorFactory
								.fromResource(R.drawable.location_marker)));

	}

	@Override
	public void onConectOver(NetDataDecode decode,int type) {

		// The guard is cleared whatever the outcome, so the next camera move or fix can request
		// again.
		isLoad=false;
		isLogin=userDataManager.isLogin();
		List<CommonDataInfo> tempList=(List<CommonDataInfo>)decode.getList();
			// On failure the previous list is kept, yet the map is still redrawn from it.
			if(decode.isLoadOk()){
				dataList.clear();
				if(tempList!=null&&tempList.size()>0){
					dataList.addAll(tempList);
				}
				
			}
			refreshData();
		
	}

	@Override
	public void onMapClick(LatLng arg0) {
		
		hidemarker();
	}
	
	private void hidemarker(){
		if(aMap!=null){
			// Only markers currently on screen are checked.
			List<Marker> listMarker=aMap.getMapScreenMarkers();
			if(listMarker==null||listMarker.size()==0){
				return;
			}
			for(Marker marker:listMarker){
				if(marker.isInfoWindowShown()){
					marker.hideInfoWindow();
				}
			}
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		
		ZwyLog.i("test", "onCameraChangeFinish  load lat = "+cameraPosition.target.latitude+"lng = "+cameraPosition.target.longitude);
		
		// Moving the camera on the first fix also lands here; even when a refresh is needed,
		// getNearby skips it if a request is still running.
		if(isNeedRefresh(oldTarget,cameraPosition.target)){
			double lat=cameraPosition.target.latitude;
			double lng=cameraPosition.target.longitude;
			
			
			getNearby(lat, lng);
			
		}
	}
	
}
