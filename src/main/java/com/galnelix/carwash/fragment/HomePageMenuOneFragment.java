/*
 * Shows a grid of home-page menu entries built from the "apps" array of the data object held
 * statically by HomePageNewMainFragment, and turns taps into web pages, login, daily check-in,
 * bookings or category searches. Location arrives two ways: from the location manager listener
 * started in onResume, and from a broadcast receiver registered in initView that carries city,
 * city code and coordinates. Both paths start a reverse geocode that fills address. Network calls
 * go through NetDataDecode with this fragment as callback, and onConectOver dispatches on the
 * request type code. Check-in replies rewrite the check-in entry's name inside the shared array
 * and refresh the adapter.
 */
package com.galnelix.carwash.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.galnelix.carwash.activity.AutoInsuranceCalculatorActivity;
import com.galnelix.carwash.activity.CarBoutiqueListActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MyBespeakCarActivity;
import com.galnelix.carwash.activity.SearchTodayPreferentialActivity;
import com.galnelix.carwash.newFrame.HomePageNewMainFragment;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageMenuOneFragment extends SuperFragment implements AdapterView.OnItemClickListener, MyLocationManager.OnLocationSucessListener{
	View view;
	GridView gv_homepager;
	/**
	 * Replaced in initView by the static instance from HomePageNewMainFragment, so this empty
	 * object only exists until onCreateView runs.
	 */
	private CommonDataInfo dataInfoMenuOne= new CommonDataInfo();
	/**
	 * The same JSONArray object is handed to the adapter, so name edits made in onConectOver show
	 * up once notifyDataSetChanged runs.
	 */
	private JSONArray array = new JSONArray();
	PictureAdapter adapter;
	/**
	 * Static, so the value is shared by every instance; it is written only by the location
	 * broadcast when its citycode extra is non-empty, and appid 2 needs it non-null.
	 */
	public static String cityCode=null;
	/**
	 * Overwritten by every location broadcast, and set to null when that extra is absent;
	 * startIntent uses it to decide whether the broadcast values can be used.
	 */
	public String city = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.homepage_menu_fragment_one, container,false);
		// Must run after view is assigned, because initView looks up the grid through it.
		initView();
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onClick(View view) {
		
	}

	/**
	 * Asks for today's check-in status with no parameters; the reply is handled in the
	 * TODAY_SIANINS branch of onConectOver.
	 */
	public void singIns(){
		int type = ZwyDefine.TODAY_SIANINS;
		String url = ZwyDefine.getUrl(type);
		NetDataDecode.loadDataPost(url, null, type,this);
	}
	
	/**
	 * "1" from the status reply means already checked in today; while it is still null, a tap on
	 * the check-in entry goes straight to signIn.
	 */
	private String isSign;
	
	/**
	 * Sends the login screen instead when logged out; otherwise the waiting dialog opened here is
	 * closed in the TODAY_SIANIN branch.
	 */
	private void signIn() {
		if(!UserDataManager.getInstance().isLogin()){
			Intent intent=new Intent();
			intent.setClass(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			return;
		}
		
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在签到");
		int type = ZwyDefine.TODAY_SIANIN;
		String url = ZwyDefine.getUrl(type);
		NetDataDecode.loadDataPost(url, null, type, this);
	}
	
	@Override
	public void onConectOver(NetDataDecode net, int returnCode) {
		if(returnCode==ZwyDefine.TODAY_SIANIN){
			ProgressDialogManager.cancelWaiteDialog();
			if (net.isLoadOk()) {
				CommonDataInfo info=net.getDataInfo();
				// The score text is shown as given, and days becomes part of the label, e.g. days
				// "5" gives 签到5天.
				String success=info.getString("score");
				String day=info.getString("days");
				myToast(success);
				try {
					for (int i = 0; i < array.length(); i++) {
						// Matched with contains because the status reply may already have appended
						// a day count, e.g. 签到3天, which an exact match would miss.
						if(array.getJSONObject(i).getString("name").contains("签到")){
							array.getJSONObject(i).put("name", "签到"+day+"天");
							adapter.updateList(array, getActivity());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else{
				CommonDataInfo info=net.getDataInfo();
				// A null data object is treated as a network failure; otherwise the server's
				// message is shown.
				if(info==null){
					myToast("请检查网络!");
				}else{

					myToast(net.getMessage());
				}
				
			}
		}
		// This branch matches with equals, so it only rewrites an entry whose name is still
		// exactly 签到.
		if(returnCode==ZwyDefine.TODAY_SIANINS){
			if (net.isLoadOk()) {
				CommonDataInfo info=net.getDataInfo();
				String day=info.getString("days");
				isSign=info.getString("isSign");
				
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object=array.getJSONObject(i);
						if(object.getString("name").equals("签到")){
							object.putOpt("name", "签到"+day+"天");
							array.getJSONObject(i).put("name", "签到"+day+"天");
							adapter.updateList(array, getActivity());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				try {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object=array.getJSONObject(i);
						if(object.getString("name").equals("签到")){
							object.putOpt("name", "签到");
							array.getJSONObject(i).put("name", "签到");
							adapter.updateList(array, getActivity());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else if(returnCode==ZwyDefine.GET_CXY){
			// On success the reply's url opens in the web page activity titled 车行易; on failure
			// only the dialog closes.
			ProgressDialogManager.cancelWaiteDialog();
			
			if (net.isLoadOk()) {
				CommonDataInfo info = net.getDataInfo();
				String url=info.getString("url");
				Intent intent=new Intent(getActivity(),AutoInsuranceCalculatorActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "车行易");
				ZwyLog.i("NetDataInfo", "url=" + url);
				startActivity(intent);
			}
		}
		
	}
	
	private void initView(){
		// Requires the static data on HomePageNewMainFragment to be loaded before this view is
		// created.
		dataInfoMenuOne=HomePageNewMainFragment.dataInfoMenuOne;
		array=dataInfoMenuOne.getJSONArray("apps");
		gv_homepager=(GridView) view.findViewById(R.id.gv_homepager);
		
		gv_homepager.setOnItemClickListener(this);
		adapter=new PictureAdapter(array,getActivity());
		gv_homepager.setAdapter(adapter);
		
		// The receiver registered here is unregistered in onDestroy.
		registerMessageReceiver();
	}
	
	/**
	 * Prefers the live fix from the location manager, then the broadcast values when city is
	 * non-empty, else shows a toast and launches nothing; address may still be "" if no geocode
	 * has finished.
	 */
	public void startIntent(Intent intent) {
		if(intent!=null) {
			location = MyLocationManager.getInstance().getAMapLocation();
			if(location != null) {
			intent.putExtra("lat", location.getLatitude());
			intent.putExtra("lng", location.getLongitude());
			intent.putExtra("district",address);
			intent.putExtra("city", location.getCity());
			intent.putExtra("cityCode", location.getCityCode());
			startActivity(intent);
			} else if(!TextUtils.isEmpty(city)){
				// 没有定位结果时使用广播传来的位置
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				intent.putExtra("district",address);
				intent.putExtra("city", city);
				intent.putExtra("cityCode", cityCode);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
		jumpTo(position);
	}
	
	/**
	 * getString throws when any of the five fields is missing, and parseInt throws on a
	 * non-numeric appid; both are caught below, so the tap does nothing. Type "wap" opens url in
	 * the web page activity, type "app" dispatches on appid, and any other value or unlisted appid
	 * is ignored.
	 */
	private void jumpTo(int position) {
		try {
			JSONObject jobj=array.getJSONObject(position);
			String name=jobj.getString("name");
			String img=jobj.getString("img");
			String url = jobj.getString("url");
			String appid = jobj.getString("appid");
			String type = jobj.getString("type");
			if(!TextUtils.isEmpty(type)&&type.equals("wap")){
				Intent intent = new Intent(getActivity(), AutoInsuranceCalculatorActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", name);
				getActivity().startActivity(intent);
			}else if(!TextUtils.isEmpty(type)&&type.equals("app")){
				switch (Integer.parseInt(appid)) {
				case 1:
					Intent intent = new Intent(getActivity(), AmbitusListActivity.class);
					startIntent(intent);
					break;
				// 爱车精品
				case 2:
					// cityCode comes only from the location broadcast, so the entry stays blocked
					// until one arrives.
					if(cityCode!=null){						
						Intent intent1=new Intent(getActivity(),CarBoutiqueListActivity.class);
						intent1.putExtra("cityCode", cityCode);
						startActivity(intent1);
					}else {
						Toast.makeText(getActivity(), "定位中~", Toast.LENGTH_SHORT).show();
					}
					
					break;
				// 签到
				case 3:
					if(!UserDataManager.getInstance().isLogin()){
						Intent intent2=new Intent();
						intent2.setClass(getActivity(), LoginActivity.class);
						getActivity().startActivity(intent2);
						break;
					}
					
					// UpdateState.total_point is set before each check-in attempt.
					if(isSign!=null){
						if(isSign.equals("1")){
							myToast("您今天已经签到过!");
						}else{
							UpdateState.total_point=true;
							signIn();
						}
					}else{
						UpdateState.total_point=true;
						signIn();
					}
					
					break;
					// 我的预约
				case 4:
					Intent intent3;
					// Logged-out users get the login screen in place of their bookings.
					if(UserDataManager.getInstance().isLogin()){
						intent3=new Intent(getActivity(),MyBespeakCarActivity.class);
					}else {
						intent3=new Intent(getActivity(),LoginActivity.class);
					}
					startActivity(intent3);
					break;
				// 车行易
				case 5:
					// Stops at the login screen; otherwise getCXY fetches the page address.
					if(!UserDataManager.getInstance().isLogin()){
						Intent logIntent = new Intent(getActivity(),LoginActivity.class);
						startActivity(logIntent);
						break;
					}
					getCXY();
					break;
				// 服务分类：按应用名打开搜索列表
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
					jumpToSearch(name);
					break;
				}
			}
			
					
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	/**
	 * 以点击的应用名作为 cate_name 打开搜索列表
	 */
	private void jumpToSearch(String name) {
		Intent intent=new Intent(getActivity(),SearchTodayPreferentialActivity.class);
		intent.putExtra("cate_name", name);
		startActivity(intent);
	}
	
/**
 * The dialog shown here is closed in the GET_CXY branch of onConectOver.
 */
private void getCXY(){
		
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在加载，请稍候~");		
		String url=ZwyDefine.getUrl(ZwyDefine.GET_CXY);
		HashMap<String, String> args=new HashMap<String, String>();
		
		NetDataDecode.loadDataPost(url, null, ZwyDefine.GET_CXY, this);
	}
	
	private void mToast(int position) {
		Toast.makeText(getActivity(), "position="+position, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Keeps its own reference to the array; updateList swaps it and refreshes through the
	 * fragment's adapter field, which holds this instance.
	 */
	class PictureAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private JSONArray array;

		public PictureAdapter (JSONArray array ,Context context) {
			this.array = array;
			this.inflater = LayoutInflater.from(context);
		}
		
		public void updateList(JSONArray array ,Context context) {
			this.inflater = LayoutInflater.from(context);
			this.array = array;
			adapter.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return array.get(position);
			} catch (JSONException e) {
			}
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.homepage_menu_fragment_item,null);
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
			
				JSONObject object = array.getJSONObject(position);
				String title = object.getString("name");
				String url = object.getString("img");
				viewHolder.title.setText(title);
				// icon_homepage_menu_1 is passed as the default image for the loader.
				ImageLoaderManager.getInstance().displayImage(url,viewHolder.image,R.drawable.icon_homepage_menu_1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	class ViewHolder {
		public TextView title;
		public ImageView image;
	}
	private Toast toast;
	/**
	 * Returns when getActivity is null, which is the case when a network reply arrives after the
	 * fragment has left its activity; otherwise shows a centered custom-layout toast.
	 */
	public void myToast(String str){
		if (getActivity() == null) {
			return;
		}
		LayoutInflater inflater=LayoutInflater.from(getActivity());
		View view=inflater.inflate(R.layout.my_toast, null);
		TextView context=(TextView) view.findViewById(R.id.context);
		context.setText(str);
		toast=new Toast(getActivity());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}
	
	
	/**
	 * Makes the status query run at most once per instance, on the first onResume that finds the
	 * user logged in.
	 */
	boolean sign_flag=false;
	

	/**
	 * Stays "" until a reverse geocode succeeds; startIntent sends it as the "district" extra.
	 */
	String address="";
	/**
	 * Reverse geocodes asynchronously within 10 metres using the "autonavi" coordinate type;
	 * address changes only when rCode is 0 and the formatted address is non-empty, so a failed
	 * lookup keeps the previous value.
	 */
	private void sreachPoint(double lat, double lng) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(getActivity());
			LatLonPoint point = new LatLonPoint(lat, lng);
		RegeocodeQuery query = new RegeocodeQuery(point, 10, "autonavi");// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			
			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				if (rCode == 0) {
					if (!TextUtils.isEmpty(result.getRegeocodeAddress().getFormatAddress())) {
						
						address=result.getRegeocodeAddress().getFormatAddress();
						ZwyLog.i("test", "address="+address);
					}
				}
			}
			
			@Override
			public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
				
			}
		});
		geocoderSearch.getFromLocationAsyn(query);
		}
	
	/**
	 * For lat and lng, an empty extra keeps the old value, and non-numeric text makes parseDouble
	 * throw; the geocode runs only when both are present.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction())) {
				city = intent.getStringExtra("city");
				if (!TextUtils.isEmpty(intent.getStringExtra("citycode"))) {
					cityCode = intent.getStringExtra("citycode");
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("lat"))) {
					lat = Double.parseDouble(intent.getStringExtra("lat"));
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("lng"))) {
					lng = Double.parseDouble(intent.getStringExtra("lng"));
				}
				if(!TextUtils.isEmpty(intent.getStringExtra("lat")) && !TextUtils.isEmpty(intent.getStringExtra("lng"))){
					sreachPoint(lat, lng);
				}
			}
		}
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		// Delivery is limited to senders holding MainActivityNew.LOCATION_PERMISSION; priority
		// 1000 affects only ordered broadcasts.
		getActivity().registerReceiver(mMessageReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
	}

	private MessageReceiver mMessageReceiver;
	private String newAddress;
	private double lng;
	private double lat;
	private AMapLocation location;

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Deactivating after the first fix limits updates to one per activation, and onResume
		// activates again. City, district and floor are joined and stored on UserDataManager.
		MyLocationManager.getInstance().deactivate();
		newAddress = new StringBuilder().append(aLocation.getCity()).append(aLocation.getDistrict()).append(aLocation.getFloor()).toString();
		UserDataManager.getInstance().setAddress(newAddress);
		sreachPoint(aLocation.getLatitude(), aLocation.getLongitude());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listener registration and activation repeat on each resume, so a fresh fix is requested
		// every time the fragment comes back.
		MyLocationManager.getInstance().addOnLocationSucessListener(this);
		MyLocationManager.getInstance().activate();
		if (UserDataManager.getInstance().isLogin() && !sign_flag) {
				sign_flag=true;
				singIns();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the listener added in onResume and the receiver registered in initView.
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		getActivity().unregisterReceiver(mMessageReceiver);
	}
}
