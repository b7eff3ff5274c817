/*
 * Shows a map centred on the device and plots a driving route from the current position (lat, lng)
 * to a destination (toLat, toLng) passed in the starting intent. Coordinates from the intent can
 * seed the start point. After that, MyLocationManager reports fixes to onLocationChanged, which
 * updates lat/lng, passes the fix to the map's location layer through mListener, and retries the
 * route search until one succeeds. Results arrive asynchronously in onDriveRouteSearched, which
 * draws the first path. Two seconds after creation a handler message shows a dialog offering to
 * download the map app.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.TitleManager;

public class LocationActivity extends SuperActivity implements LocationSource,
		RouteSearch.OnRouteSearchListener,MyLocationManager.OnLocationSucessListener{
	private MapView mapView;
	/**
	 * Set in onDestroy so that the delayed download dialog is not shown once the activity is gone.
	 */
	boolean finish;
	private AMap aMap;
	/**
	 * Start and destination coordinates, where 0 means absent: getDoubleExtra defaults to 0, and
	 * every check uses > 0. A point with a negative latitude or longitude is therefore also
	 * treated as missing.
	 */
	double lat,lng,toLat,toLng;
	// 延时弹出下载高德地图的提示
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			showDownloadDiaglog();
		}
	};
	/**
	 * Supplied by the map in activate and cleared in deactivate; location fixes reach the map's
	 * blue-dot layer only while it is non-null.
	 */
	private OnLocationChangedListener mListener;
	MyLocationManager myLocationManager;
	RouteSearch routeSearch;
	EmptyInfoManager infoManager;
	/**
	 * Set true once a route has been drawn, which stops later location fixes from starting new
	 * searches.
	 */
	boolean isSreachOk = false;
	/**
	 * The camera jumps to the user only on the first fix, so later fixes don't undo the zoomToSpan
	 * of a drawn route.
	 */
	boolean isFrist = true;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// The extras must be read before init, because setUpMap checks lat/lng to decide whether
		// to search at once.
		toLat = getIntent().getDoubleExtra("to_lat", 0);
		toLng = getIntent().getDoubleExtra("to_lng", 0);
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		setContentView(R.layout.location_view);
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(arg0);// 此方法必须重写
		myLocationManager = MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		init();
		// The 2000 ms delay lets the map appear before the download prompt pops up.
		handler.sendEmptyMessageDelayed(0, 2000);
		ZwyContextKeeper.addActivity(this);
	}
	private void showDownloadDiaglog() {
		// Both guards prevent showing a dialog on a window that is closing or already destroyed.
		if(!isFinishing()&&!finish){
			final Dialog  dialog = new Dialog(this, R.style.selectorDialog);
			dialog.setContentView(R.layout.normal_dialog_view);
			TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
			TextView dialog_message = (TextView) dialog.findViewById(R.id.dialog_message);
			TextView cancel_text = (TextView) dialog.findViewById(R.id.cancel_text);
			TextView sure_text = (TextView) dialog.findViewById(R.id.sure_text);		
			title.setText("提示");
			dialog_message.setText("下载高德地图，体验更优质导航服务");
			cancel_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});;
			sure_text.setText("下载");
			sure_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					final String url = "http://mapdownload.autonavi.com/mobileapk/amap_android.apk";
					// Any failure to start the VIEW intent, such as no app able to handle it, is
					// swallowed and nothing is shown.
					try{
						if (!TextUtils.isEmpty(url)) {
							Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
							startActivity(intent);
						}
					}catch (Exception e){
		
					}
				}
			});
			dialog.show();
		}
	}
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// Location updates restart on every resume and are stopped again in onPause through
		// deactivate, which also clears mListener.
		myLocationManager.activate();
	}

	/**
	 * 方法必须重写
	 */
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		deactivate();
	}

	/**
	 * 方法必须重写
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	protected void onDestroy() {
		super.onDestroy();
		finish = true;
		mapView.onDestroy();
		
	}

	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
	}

	public void initTitle() {
		new TitleManager(this, "导航",this).HideImageView(1);
	}

	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		infoManager.setLoadingText("正在规划路线~");
	}


	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check makes init run setup only once per activity instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		// Zero colour and zero width hide the accuracy circle, leaving only the marker icon.
		myLocationStyle.strokeColor(0);
		myLocationStyle.radiusFillColor(0);
		myLocationStyle.strokeWidth(0);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.getUiSettings().setScaleControlsEnabled(true);
		
		routeSearch = new RouteSearch(this);
		routeSearch.setRouteSearchListener(this);
		
		// The search starts immediately only when the intent supplied a start point; otherwise it
		// waits for the first location fix.
		if(lat>0&&lng>0){
			sreach();
		}
	}

	private void sreach() {
		// infoManager must already exist when this runs. The loading indicator starts before the
		// check, but a query is sent only when all four coordinates are positive.
		infoManager.start();
		if(lat>0&&lng>0&&toLat>0&&toLng>0){
			final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(lat, lng), new LatLonPoint(toLat, toLng));
			int drivingMode = 1;
			RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, drivingMode,null,
					null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
			routeSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式查询
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		myLocationManager.activate();
	}

	@Override
	public void deactivate() {
		mListener = null;
		myLocationManager.deactivate();
	}

	@Override
	public void onConectOver(NetDataDecode decodes, int type) {

	}

	@Override
	public void onBusRouteSearched(BusRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		// The loading view is closed for every result code before the branch.
		infoManager.end();
		infoManager.showView(false, "", false);
		// 0 is treated as success. 27 and 32 both show the network error, and any other code is
		// appended to the generic message; for example, 30 shows error_other followed by "30".
		if (rCode == 0) {
			if (result != null && result.getPaths() != null
					&& result.getPaths().size() > 0) {
				// Only the first returned path is drawn.
				DrivePath drivePath = result.getPaths().get(0);
				DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
						this, aMap, drivePath,
						result.getStartPos(),
						result.getTargetPos());
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				// Marks success so onLocationChanged stops issuing queries.
				isSreachOk = true;
			} else {
				ZwyCommon.showToast("对不起，没有搜索到相关数据！");
			}
		} else if (rCode == 27) {
			ZwyCommon.showToast(getResources().getString(R.string.error_network));
		} else if (rCode == 32) {
			ZwyCommon.showToast(getResources().getString(R.string.error_network));
		} else {
			ZwyCommon.showToast(getResources().getString(R.string.error_other)
					+ rCode);
		}
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult arg0, int arg1) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		if (aLocation != null) {
			lat = aLocation.getLatitude();
			lng = aLocation.getLongitude();
			// Every fix before the first success sends another query. Because results arrive
			// asynchronously, several queries can be pending at once.
			if(!isSreachOk&&lat>0&&lng>0){
				sreach();
			}
			if (mListener != null) {
				mListener.onLocationChanged(aLocation);
			}
			if(isFrist){
				// The camera centres on the fix at zoom level 25.
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aLocation.getLatitude(), aLocation.getLongitude()), 25));
				isFrist = false;
			}
		}
	}

}
