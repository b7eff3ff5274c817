/*
 * Shows the details of one car-wash store, chosen by the "store_id" intent extra, and links out to
 * coupons, booking, reviews, navigation and phone dialing. onCreate starts the load through
 * initData and getData. If the local "carwash_details" table has rows, selectDataFromBasic
 * rebuilds a JSON object from this store's row on a background thread, renders it on the main
 * thread and then still asks the server. Otherwise the server is asked straight away. Every server
 * reply arrives in onConectOver, which caches it through insertIntoBasic and intoData and may
 * re-render through refreshView.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The string fields filled by refreshView are shared state, read later by the click handlers,
 * jumpActivity, showRob and the phone dialog, so they hold null or their initial values until the
 * first successful render.
 */
public class CarWashDetailactivity extends SuperActivity {
	
    TitleManager titleManager;
	View locationView;
	View phoneView;
	View evaluation_view;
	
	TextView nameText;
	TextView addressText;
	TextView telText;
	TextView wash_typeText;
	TextView standardText;
	TextView suvText;
	TextView sevenText;
	TextView business_scopeText;
	TextView introText;
	TextView immediate_price_text;
	
	ImageView img_view;
	ImageView preferential_left_imageview;
	ImageView rob_imageview;
	
	View preferential_view;
	View immediate_view;
	View phone_parent_view;
	View in_service_image;
	TextView preferential_text;
	/**
	 * These hold raw strings copied from dataInfo by refreshView, with no conversion; lat and lng
	 * are parsed into doubles only when the navigation row is tapped.
	 */
	String tel;
	String name;
	String address;
	String lat;
	String lng;
	String intro;
	String business_scope;
	String opening_time;
	String closing_time;
	/**
	 * First set from the intent extra so getData can put it into the request, then overwritten by
	 * refreshView with the value from the loaded data.
	 */
	String store_id;
	String immediately_wash_price;
	String coupon_id;
	/**
	 * Both are rebuilt by every getData call and reused by the later refresh request that
	 * selectDataFromBasic sends after showing cached data.
	 */
	private String url;
	private HashMap<String, Object> dataMap;
	/**
	 * Null until the first render; onConectOver uses that null to decide whether a failed reply
	 * may still replace what is on screen.
	 */
	CommonDataInfo dataInfo;
	EmptyInfoManager infoManager;
	
	LinearLayout star_view;
	
	//记入数据库
	JSONObject jsonR;
	/**
	 * Taken from the DBManager singleton in onCreate and used from the background threads in
	 * selectFromBasic, selectDataFromBasic and insertIntoBasic as well as the main thread.
	 */
	private DBManager dbm;
	private SQLiteDatabase write;
	private SQLiteDatabase read;
	/**
	 * Progress updates are ignored; the listener is passed only because displayImage takes one.
	 */
	ImageLoadingProgressListener progressListener = new ImageLoadingProgressListener(){

		@Override
		public void onProgressUpdate(String arg0, View arg1, int arg2, int arg3) {
		
		}            	  
	};

	/**
	 * Each image callback except cancellation calls showRob, so the badge over the picture is
	 * worked out again whenever a load starts, fails or completes. It uses coupon_id, in_service
	 * and bespeak, which refreshView assigns before it calls displayImage.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// The placeholder background stays until the bitmap arrives, and it is also what
			// remains after a failed load.
			img_view.setBackgroundResource(R.drawable.bac_details);
			showRob();
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			img_view.setBackgroundResource(R.drawable.bac_details);
			showRob();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
			// The placeholder background is removed so it does not show around the loaded bitmap.
			img_view.setBackgroundResource(0);
			img_view.setImageBitmap(loadedImage);
			showRob();
		}

		// A cancelled load does not call showRob, so the badge keeps whatever visibility it had
		// before.
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		
		}
	};
	/**
	 * Set when the booking button sends a logged-out user to the login screen. onResume reads it
	 * to continue to booking and clears it.
	 */
	boolean need_bespeak = false;
	/**
	 * 优惠券信息
	 */
	private String coupon_idIntent;
	/**
	 * The default "0" is overwritten in onCreate by the extra, which may be null. showRob treats
	 * null the same as any value other than "1".
	 */
	private String coupon_typeIntent = "0";
	/**
	 * With these empty defaults, showRob's final check hides the badge and the coupon row until
	 * refreshView stores the real values.
	 */
	private String in_service = "";
	private String bespeak = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_wash_detal_view);
		// The database handles must be ready before initData, because getData calls dbm straight
		// away to choose between cache and network.
		dbm = DBManager.getInstance();
		write = dbm.getWrite();
		read = dbm.getRead();
		// Read before initData so getData can put it into the request map.
		store_id = getIntent().getStringExtra("store_id");
		initData();
		
		// These coupon extras are read only after the load has started. Each one may be null.
		coupon_typeIntent = getIntent().getStringExtra("coupon_type");
		coupon_idIntent = getIntent().getStringExtra("coupon_id");
		ZwyContextKeeper.addActivity(this);
	}
	/**
	 * Picks the badge over the store picture. A store whose in_service is not "1" gets no badge.
	 * Otherwise a "coupon_type" extra of "1" shows rob_icon, and any other type shows
	 * preferential_bg, but only when a "coupon_id" extra was passed and the loaded coupon_id is
	 * not "0". Example: in_service "1", coupon_type "2", extra present and coupon_id "5" gives
	 * preferential_bg. A bespeak value other than "1" then hides it again.
	 */
	public void showRob(){
		
		// A null in_service falls through to the coupon checks below, just like "1".
		if(in_service!=null&&!"1".equals(in_service)){
			rob_imageview.setVisibility(View.GONE);
		}else{
			if(coupon_typeIntent != null ){
				if(coupon_typeIntent.equals("1")){
					rob_imageview.setVisibility(View.VISIBLE);
					rob_imageview.setImageResource(R.drawable.rob_icon);
				}else{
					if(coupon_idIntent != null){
						// This compares the coupon_id loaded from store data, not the
						// coupon_idIntent extra; the extra only has to be non-null. A null
						// coupon_id also counts as "not 0".
						if(!"0".equals(coupon_id)){
							rob_imageview.setVisibility(View.VISIBLE);
							rob_imageview.setImageResource(R.drawable.preferential_bg);
						}else{
							rob_imageview.setVisibility(View.GONE);
						}
					}else{
						rob_imageview.setVisibility(View.GONE);
					}
				}
			}else{
				// This branch repeats the non-"1" coupon-type path above for a missing coupon_type
				// extra.
				if(coupon_idIntent != null){
					if(!"0".equals(coupon_id) ){
						rob_imageview.setVisibility(View.VISIBLE);
						rob_imageview.setImageResource(R.drawable.preferential_bg);    
					}else{
						rob_imageview.setVisibility(View.GONE);
					}
				}else{
					rob_imageview.setVisibility(View.GONE);
				}
			}
		}
		
		// Runs last, so a store that cannot be booked loses the badge and the coupon row whatever
		// was decided above.
		if(bespeak!=null&&!"1".equals(bespeak)){
			rob_imageview.setVisibility(View.GONE);
			preferential_view.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		// Every click listener set in initView points here, so each case is matched to a view id.
		int id = view.getId();
		switch (id) {
		// 跳转到优惠
		case R.id.preferential_view:
			Intent intent = new Intent();
			intent.setClass(this, PreferentialActivity.class);
			intent.putExtra("store_name", name);
			intent.putExtra("coupon_id", coupon_id);
			// The coupon type is sent under the key "coupon_typeIntent", which is not the key
			// "coupon_type" that this screen reads.
			intent.putExtra("coupon_typeIntent", coupon_typeIntent);
			startActivity(intent);
			break;
        // 直接返回
		case R.id.title_left_text:
			finish();
			break;
		// 跳转到预约页面
		case R.id.title_right_text:
			// 是否登陆
			if (!userDataManager.isLogin()) {
				// The booking request is remembered here and carried out by onResume after the
				// login screen returns.
				need_bespeak = true;
				Intent intent0 = new Intent();
				intent0.setClass(this, LoginActivity.class);
				startActivity(intent0);
			} else {
				Intent intent1 = new Intent();
				intent1.putExtra("store_name", name);
				intent1.putExtra("store_id", store_id);
				
				// On this path the address and coordinates are sent but not the opening and
				// closing times that jumpActivity adds after a login.
				intent1.putExtra("address", address);
				intent1.putExtra("lat", lat);
				intent1.putExtra("lng", lng);
				
				intent1.setClass(this, BespeakActivity.class);
				startActivity(intent1);
			}
			break;

		// 拨打电话
		case R.id.phone_view:
			showPhoneDialog();
			break;

		// 导航
		case R.id.loaction_view:
			try {
				// Null or non-numeric coordinates make parseDouble throw, and the catch below
				// swallows it, so the tap does nothing.
				Intent i = LocationManager.location(address,Double.parseDouble(lat), Double.parseDouble(lng));
				// A null result from LocationManager falls back to the in-app LocationActivity,
				// which gets the target coordinates as doubles.
				if(i == null){
					i= new Intent();
					i.setClass(this, LocationActivity.class);
					i.putExtra("to_lat",Double.parseDouble(lat));
					i.putExtra("to_lng",Double.parseDouble(lng));
				}
				startActivity(i);
			} catch (Exception e) {

			}
			break;
		// 到店即洗
		case R.id.immediate_view:
			// The price string is inserted into the message as loaded. refreshView enables this
			// row only when immediately_wash and in_service are both "1".
			showInfoDialog("该店支持到店即洗功能，只要加价" +immediately_wash_price   +"元即可享受VIP服务，免排队，随到随洗。");
			break;
		// 用户口碑
		case R.id.evaluation_view:
			Intent intent3=new Intent();
			intent3.setClass(this, EvaluationListActivity.class);
			intent3.putExtra("store_name", name);
			intent3.putExtra("store_id", store_id);
			startActivity(intent3);
			break;
		// 刷新界面
		case R.id.refresh_image:
			// Runs the whole load again, with the loading state, the cache check and a server
			// request.
			initData();
			break;

		default:
			break;
		}

	}

	@Override
	public void initTitle() {
		// The title starts with image 1 hidden; refreshView shows it again only when the store's
		// bespeak value is "1".
		titleManager = new TitleManager(this, "详情", this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "预约洗车");
	}

	@Override
	public void initView() {
		// infoManager is created here and initData uses it straight away, so this must have run
		// before initData in onCreate.
		locationView = findViewById(R.id.loaction_view);
		phoneView = findViewById(R.id.phone_view);
		evaluation_view = findViewById(R.id.evaluation_view);
		preferential_left_imageview=(ImageView) findViewById(R.id.preferential_left_imageview);
		preferential_view = findViewById(R.id.preferential_view);
		preferential_text = (TextView) findViewById(R.id.preferential_text);
		immediate_view = findViewById(R.id.immediate_view);
		immediate_price_text = (TextView) findViewById(R.id.immediate_price_text);
		immediate_view.setOnClickListener(this);
		locationView.setOnClickListener(this);
		phoneView.setOnClickListener(this);
		evaluation_view.setOnClickListener(this);
		preferential_view.setOnClickListener(this);
		infoManager = new EmptyInfoManager(this, this);
		nameText = (TextView) findViewById(R.id.name_text);
		addressText = (TextView) findViewById(R.id.address_text);
		telText = (TextView) findViewById(R.id.tel_text);
		phone_parent_view = findViewById(R.id.phone_parent_view);
		wash_typeText = (TextView) findViewById(R.id.wash_type_text);
		standardText = (TextView) findViewById(R.id.standard_text);
		suvText = (TextView) findViewById(R.id.suv_text);
		sevenText = (TextView) findViewById(R.id.seven_text);
		business_scopeText = (TextView) findViewById(R.id.business_scope_text);
		introText = (TextView) findViewById(R.id.intro_text);
		img_view = (ImageView) findViewById(R.id.img_view);
		rob_imageview = (ImageView) findViewById(R.id.rob_imageview);
		in_service_image = findViewById(R.id.in_service_image);
		star_view = (LinearLayout)findViewById(R.id.star_view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a login detour this continues to booking. The flag is cleared either way, so a
		// cancelled login does not trigger booking on later resumes.
		if (need_bespeak) {
			jumpActivity();
		}
		need_bespeak = false;
	}
	
	/**
	 * Opens booking only if the user is now logged in; otherwise nothing happens. It passes the
	 * opening and closing times besides the store and coordinates.
	 */
	private void jumpActivity() {
		// 是否登陆
		if (userDataManager.isLogin()) {
			Intent intent0 = new Intent();
			intent0.setClass(this, BespeakActivity.class);
			intent0.putExtra("store_name", name);
			intent0.putExtra("store_id", store_id);
			intent0.putExtra("opening_time", opening_time);
			intent0.putExtra("closing_time", closing_time);
			intent0.putExtra("lat", lat);
			intent0.putExtra("lng", lng);
			startActivity(intent0);
		}
	}
	private void initData() {
		// 显示加载动画
		infoManager.start();
		// 从本地或网络获取数据
		getData();
	}

	/**
	 * The cache is used only when the table exists and is not empty. That check covers the whole
	 * table, so selectDataFromBasic still checks for this store and asks the server if its row is
	 * missing.
	 */
	private void getData() {
		url = ZwyDefine.getUrl(ZwyDefine.STORE_DETAIL);
		// A fresh map is built on each call so a refresh sends the current store_id.
		dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		 //判断表是否存在
		if(dbm.tableExits("carwash_details")){
			//若表不为空
			if(!dbm.exitsNull("carwash_details")){
				//向本地获取数据
				selectDataFromBasic();
			}else{
				// 若数据库为空获取网络数据，然后记入数据库
				NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL,this);
			}
		}else{
			// 若表不存在，获取网络数据
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL,this);
		}		
	}

	/**
	 * 更新界面
	 */
	private void refreshView() {
		// 数据没有加载出来
		if (dataInfo == null) {
			// With no data at all, the empty-info view shows a connection-failure message instead
			// of the details.
			infoManager.showView(true, "连接服务器失败！", true);
		} else {
			// 数据加载出来了，将加载动画去掉
			infoManager.showView(false, null, true);
			
			
			// bespeak is stored in the field as well, because showRob checks it again whenever the
			// image callbacks fire.
			bespeak = dataInfo.getString("bespeak");
			if(!"1".equals(bespeak)){
				titleManager.HideImageView(1);
				rob_imageview.setVisibility(View.GONE);
				preferential_view.setVisibility(View.INVISIBLE);
			}else{
				titleManager.showImageView(1);
			}
			
			// 开业时间
			opening_time=dataInfo.getString("opening_time");
			closing_time=dataInfo.getString("closing_time");
			// 获取店名
			name = dataInfo.getString("name");
			// 获取ID
			store_id = dataInfo.getString("store_id");
			// 获取地址
			address = dataInfo.getString("address");
			// 电话
			tel = dataInfo.getString("tel");
			// 电话控件是否显示
			if (TextUtils.isEmpty(tel)) {
				// The phone row is only hidden here, never shown again, so it stays hidden after a
				// later render that has a number.
				phone_parent_view.setVisibility(View.GONE);
			}
			// 获取经度
			lng = dataInfo.getString("lng");

			// 获取纬度
			lat = dataInfo.getString("lat");
			
			//coupon_id是否为0
			coupon_id = dataInfo.getString("coupon_id");
			
			
			// 图片地址
			String img = dataInfo.getString("img");
			// 小轿车
			String standard = dataInfo.getString("standard");
			// SUV
			String suv = dataInfo.getString("suv");
			// 7座以上
			String seven = dataInfo.getString("seven");
			String wash_type = dataInfo.getString("wash_type");
			//（忙，闲）
			in_service = dataInfo.getString("in_service");
			intro = dataInfo.getString("intro");
			business_scope = dataInfo.getString("business_scope");
			String immediate_flag = dataInfo.getString("immediately_wash");
			immediately_wash_price = dataInfo.getString("immediately_wash_price");
			String evaluation_score = dataInfo.getString("star_level");
			// With no image URL, displayImage is never called, so showRob does not run and the
			// badge keeps the state set by this method.
			if(TextUtils.isEmpty(img)){
				img_view.setBackgroundResource(R.drawable.item_icon);
			}else{
				// The image loads asynchronously; the listener fields handle the placeholder and
				// the badge.
				ImageLoaderManager.getInstance().displayImage(img,img_view,null,listener,progressListener);
			}
			// 优惠折扣
			
			
			
			//coupon_id是否有值
			if (!"0".equals(coupon_id) && "1".equals(in_service)) {
				
				// The coupon row is usable only when coupon_id is not "0" and the store's
				// in_service is "1"; otherwise it is disabled and its icon and text are hidden.
				preferential_text.setTextColor(getResources().getColor(R.color.color_deep_grey));
				preferential_view.setEnabled(true);
				preferential_left_imageview.setImageResource(R.drawable.preferential_normal_icon);
			} else {
				preferential_text.setTextColor(getResources().getColor(R.color.text_color_enable));
				preferential_view.setEnabled(false);
				preferential_left_imageview.setImageResource(R.drawable.preferential_unable_icon);
				preferential_text.setVisibility(View.INVISIBLE);
				preferential_left_imageview.setVisibility(View.INVISIBLE);
			}

			// 到店即洗功能
			if ("1".equals(immediate_flag) && "1".equals(in_service)) {
				// The extra-price option needs both immediately_wash and in_service to be "1";
				// otherwise it reads as unsupported.
				immediate_view.setEnabled(true);
				immediate_price_text.setText("加价" + immediately_wash_price + "元");
			
			} else {
				immediate_view.setEnabled(false);
				immediate_price_text.setText("暂不支持");
				
				immediate_price_text.setTextColor(getResources().getColor(R.color.text_color_enable));
				immediate_price_text.setBackgroundResource(R.drawable.button_enable_bg);
			}
			
			// Checked after the bespeak block, so a store whose in_service is not "1" ends with
			// image 1, the badge and the coupon row hidden even when booking is allowed.
			if(in_service!=null&&!"1".equals(in_service)){
				titleManager.HideImageView(1);
				in_service_image.setBackgroundResource(R.drawable.stop_service_icon);
				in_service_image.setVisibility(View.VISIBLE);
				rob_imageview.setVisibility(View.GONE);
				preferential_view.setVisibility(View.INVISIBLE);
			}
			 
			// 名称
			nameText.setText(name);
			// 地址
			addressText.setText("导航到：" + address);
			// 电话
			telText.setText(tel);
			// 洗车方式
			if ("machine".equals(wash_type)) {
				// Only the exact value "machine" shows machine washing; every other value, null
				// included, shows manual washing.
				wash_typeText.setText("机洗");
			} else {
				wash_typeText.setText("人工");
			}
			// 小轿车
			standardText.setText(standard);
			// SUV
			suvText.setText(suv);
			// 7座以上
			try{
				// A price above zero is shown. "0", negative values, null and unparsable text all
				// lead to the unsupported text, null and unparsable text through the catch below.
				// Example: "35" is shown, "0" hides the label.
				if(Float.parseFloat(seven)>0){
					sevenText.setText(seven);
				}else{
					findViewById(R.id.seven_info_text).setVisibility(View.GONE);
					sevenText.setText("暂不支持");
					sevenText.setTextColor(getResources().getColor(R.color.text_color_enable));
				}
			}catch(Exception e){
				findViewById(R.id.seven_info_text).setVisibility(View.GONE);
				sevenText.setText("暂不支持");
				sevenText.setTextColor(getResources().getColor(R.color.text_color_enable));
			}
			// 经营范围
			if (TextUtils.isEmpty(business_scope)) {
				business_scopeText.setText("暂无！");
			} else {
				business_scopeText.setText(business_scope);
			}
			// 店面介绍
			if (TextUtils.isEmpty(intro)) {
				introText.setText("暂无！");
			} else {
				introText.setText(intro);
			}
			//设置星级
			initStarView(evaluation_score, star_view);
		}
	}
	/**
	 * 设置星级
	 * @param Average
	 * @param Average_view
	 */
	private void initStarView(String Average,LinearLayout Average_view){
		// An empty score leaves the stars as they were. Otherwise the score is halved and rounded
		// down to give the number of full stars, filled from the left.
		if(!TextUtils.isEmpty(Average)){
			// If the score does not parse, this default of 10 stays, which gives five full stars.
			float AverageFloat=10;
			try {
				AverageFloat=Float.valueOf(Average);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int [] res=new int[5];
			// The cast applies before the division: a score of 7.9 becomes 7, then 7/2 = 3 full
			// stars, while 10 gives 5.
			int temp1=  (int) AverageFloat/2;
			for(int i =0;i<5;i++){
				if(i<temp1){
					res[i]= R.drawable.full_star;
				}else{
					res[i] = R.drawable.null_star;
				}
			}
			// Every child of the star layout must be an ImageView, and there can be at most five
			// children, because res has five entries.
			for(int i =0;i<Average_view.getChildCount();i++){
				ImageView iv = (ImageView) Average_view.getChildAt(i);
				iv.setImageResource(res[i]);
			}
		}
	}
	/**
	 * 拨打电话的dialog显示
	 */
	private void showPhoneDialog() {
		// The dialog shows the stored number. Tapping it hands the number to the dialer, and the
		// cancel text closes the dialog.
		final Dialog phoneDialog = new Dialog(this, R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);
		TextView phoneText = (TextView) phoneDialog.findViewById(R.id.call_phone_text);
		phoneText.setText(tel);
		
		phoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent1 = new Intent();  
                 // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                 // to place the call.
                 intent1.setAction(Intent.ACTION_DIAL);  
                intent1.setData(Uri.parse("tel:" + tel));  
                startActivity(intent1);
                phoneDialog.cancel();
			}
		});
        
		View cancleText = phoneDialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				phoneDialog.cancel();
			}
		});
		
		phoneDialog.show();
	}
	
	/**
	 * 是否到店即洗
	 */
	private void showInfoDialog(String content){
		// Shows a one-button notice: the cancel button is hidden, so only the confirm text closes
		// the dialog.
		final Dialog infoDialog=new Dialog(this,R.style.selectorDialog);
		infoDialog.setContentView(R.layout.normal_dialog_view);
		TextView title=(TextView)infoDialog.findViewById(R.id.dialog_title);
		TextView dialog_message=(TextView)infoDialog.findViewById(R.id.dialog_message);
		TextView cancel_text=(TextView)infoDialog.findViewById(R.id.cancel_text);
		TextView sure_text=(TextView)infoDialog.findViewById(R.id.sure_text);
		title.setText("到店即洗");
		sure_text.setText("确定");
		cancel_text.setVisibility(View.GONE);
		dialog_message.setText(content);
		sure_text.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				infoDialog.dismiss();
			}
			
		});
		infoDialog.show();
	}
	/**
	 *如表中存在store_id，则取出来与当前的store_id比对 
	 */
	public String selectFromBasic(String store_id){
		// Returns the store_id of the last matching row, or null when the table is missing or has
		// no row for that id. The background threads call it to test whether a row exists.
		String store_ids = null;
		if(dbm.tableExits("carwash_details")){
			Cursor c = read.rawQuery("select store_id from carwash_details where store_id=? ",new String[]{store_id});
    		while(c.moveToNext()){
    			store_ids=c.getString(c.getColumnIndex("store_id"));
    		}
    		 // Errors from closing the cursor are ignored so the lookup still returns its result.
    		 try {
                 c.close();
			
		         } catch (Exception e) {               		
			               	
			}
		}
		return store_ids;
		
	}
	/**
	 * 从本地数据库获取数据并保存唯一的json值，用于提取保存的数据
	 */
	public void selectDataFromBasic(){
		// The database reads run on a new thread, and the rendering is posted back to the main
		// thread through the shared handler.
		new Thread(){
			@Override
              public void run() {
				// The table checks are repeated inside the thread. If they fail here, the thread
				// ends without sending a server request.
				if(dbm.tableExits("carwash_details")&&!dbm.exitsNull("carwash_details")){
					// If this store has no cached row, the else branch asks the server instead.
					if(selectFromBasic(store_id)!=null){
						jsonR = new JSONObject();
						try {
							// The result code mimics a successful reply so that the code building
							// CommonDataInfo can treat cached and server data the same way.
							jsonR.put("result_code", 200);
						} catch (Exception e) {
							e.printStackTrace();
						}
						 Cursor c = null;
						 try{
							 c = read.rawQuery("select * from carwash_details where store_id=? ",new String[]{store_id});
							 // Each row replaces "info", so with duplicate rows the last one is
							 // used. A row that throws, for example on a missing column, is
							 // skipped before it is stored.
							 while(c.moveToNext()){
								 try{
								 JSONObject json = new JSONObject();
									//ID
					    			String store_id = c.getString(c.getColumnIndex("store_id"));
					    			json.put("store_id", store_id);
					    			//名字
					    			String name = c.getString(c.getColumnIndex("name"));
					    			json.put("name", name);
					    			//地址
					    			String address = c.getString(c.getColumnIndex("address"));
					    			json.put("address", address);
					    			//电话
					    			String tel = c.getString(c.getColumnIndex("tel"));
					    			json.put("tel", tel);
					    			//经度
					    			String lng = c.getString(c.getColumnIndex("lng"));
					    			json.put("lng", lng);
					    			//纬度
					    			String lat = c.getString(c.getColumnIndex("lat"));
					    			json.put("lat", lat);
					    			//地理位置
					    			String geo = c.getString(c.getColumnIndex("geo"));
					    			json.put("geo", geo);
					    			//图片
					    			String img = c.getString(c.getColumnIndex("img"));
					    			json.put("img", img);
					    			//洗车类型
					    			String wash_type = c.getString(c.getColumnIndex("wash_type"));
					    			json.put("wash_type", wash_type);
					    			//小轿车
					    			String standard = c.getString(c.getColumnIndex("standard"));
					    			json.put("standard", standard);
					    			//SUV
					    			String  suv = c.getString(c.getColumnIndex("suv"));
					    			json.put("suv", suv);
					    			//七座
					    			String seven = c.getString(c.getColumnIndex("seven"));
					    			json.put("seven", seven);
					    			//开业时间
					    			String opening_time = c.getString(c.getColumnIndex("opening_time"));
					    			json.put("opening_time", opening_time);
					    			//打样时间
					    			String closing_time = c.getString(c.getColumnIndex("closing_time"));
					    			json.put("closing_time", closing_time);
					    			//上午开业时间
					    			String am_start_time = c.getString(c.getColumnIndex("am_start_time"));
					    			json.put("am_start_time", am_start_time);
					    			//上午打样时间
					    			String am_end_time = c.getString(c.getColumnIndex("am_end_time"));
					    			json.put("am_end_time", am_end_time);
					    			//下午上班时间
					    			String pm_start_time = c.getString(c.getColumnIndex("pm_start_time"));
					    			json.put("pm_start_time", pm_start_time);
					    			//下午下班时间
					    			String pm_end_time = c.getString(c.getColumnIndex("pm_end_time"));
					    			json.put("pm_end_time", pm_end_time);
					    			//经营范围
					    			String business_scope = c.getString(c.getColumnIndex("business_scope"));
					    			json.put("business_scope", business_scope);
					    			//服务能力
					    			String capability = c.getString(c.getColumnIndex("capability"));
					    			json.put("capability", capability);
					    			//自我介绍
					    			String intro = c.getString(c.getColumnIndex("intro"));
					    			json.put("intro", intro);
					    			//可预约
					    			String bespeak = c.getString(c.getColumnIndex("bespeak"));
					    			json.put("bespeak", bespeak);
					    			//预约优惠
					    			String bespeak_reward = c.getString(c.getColumnIndex("bespeak_reward"));
					    			json.put("bespeak_reward", bespeak_reward);
					    			//忙或闲
					    			String in_service = c.getString(c.getColumnIndex("in_service"));
					    			json.put("in_service", in_service);
					    			//审核状态
					    			String status = c.getString(c.getColumnIndex("status"));
					    			json.put("status", status);
					    			//账号状态
					    			String is_valid = c.getString(c.getColumnIndex("is_valid"));
					    			json.put("is_valid", is_valid);
					    			//所属商家
					    			String bd_id = c.getString(c.getColumnIndex("bd_id"));
					    			json.put("bd_id", bd_id);
					    			//LED
					    			String led_num = c.getString(c.getColumnIndex("led_num"));
					    			json.put("led_num", led_num);
					    			//更新时间
					    			String updated_time = c.getString(c.getColumnIndex("updated_time"));
					    			json.put("updated_time", updated_time);
					    			//录入时间
					    			String date_recorded = c.getString(c.getColumnIndex("date_recorded"));
					    			json.put("date_recorded", date_recorded);
					    			//类别名称
					    			String cate_name = c.getString(c.getColumnIndex("cate_name"));
					    			json.put("cate_name", cate_name);
					    			//类别ID
					    			String cate_id = c.getString(c.getColumnIndex("cate_id"));
					    			json.put("cate_id", cate_id);
					    			//类别父ID
					    			String cate_parent_id = c.getString(c.getColumnIndex("cate_parent_id"));
					    			json.put("cate_parent_id", cate_parent_id);
					    			//类别名称s
					    			String cate_names = c.getString(c.getColumnIndex("cate_names"));
					    			json.put("cate_names", cate_names);
					    			//立即洗车
					    			String immediately_wash = c.getString(c.getColumnIndex("immediately_wash"));
					    			json.put("immediately_wash", immediately_wash);
					    			//立即洗车的价格
					    			String immediately_wash_price = c.getString(c.getColumnIndex("immediately_wash_price"));
					    			json.put("immediately_wash_price", immediately_wash_price);
					    			//星级 
					    			String star_level = c.getString(c.getColumnIndex("star_level"));
					    			json.put("star_level", star_level);
					    			//优惠
					    			String coupon = c.getString(c.getColumnIndex("coupon"));
					    			json.put("coupon", coupon);
					    			//coupon_id 是否为零
					    			String coupon_id = c.getString(c.getColumnIndex("coupon_id"));
					    			json.put("coupon_id", coupon_id);
									jsonR.put("info", json);
								 }catch(Exception e){
									 e.printStackTrace();
								 }
							 }  
						 }finally{
							 // The cursor is closed even if reading fails, before the result is
							 // posted to the main thread.
							 if(c != null){
								 c.close();
							 }
						 }
						   // jsonR is filled completely before this post, so the main-thread
						   // runnable reads a finished object.
						   ZwyContextKeeper.getHandler().post(new Runnable(){

							@Override
							public void run() {
								infoManager.end();
								if(jsonR.toString()!=null){
		    						CommonDataInfo data = new CommonDataInfo(jsonR.toString());
		    				        HashMap<String, Object> mapInfo = data.getHashMapByKey("info");
		    				        // Setting dataInfo here means a failed server reply afterwards
		    				        // will not overwrite the cached details in onConectOver.
		    				        dataInfo = new CommonDataInfo(mapInfo);
		    				        refreshView();
		    				        // After showing cached data, fresh data is still requested,
		    				        // and its reply goes to onConectOver.
		    				        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL,CarWashDetailactivity.this);
		    					}
							}
						    	  
						   });
					}else{//本地没有存入目标数据
						// This store has no cached row, so the server is asked instead.
						NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL,CarWashDetailactivity.this);
						
					}					
				}
			
			}
			
		}.start();	
        	
		}
	/**
	 * 第一次运行插入本地,该号已经存在则不插入
	 * 更新本地数据库
	 */
	public void insertIntoBasic(final NetDataDecode decode){
		// Caching runs on its own thread and only for a successful reply when the table already
		// exists; this code never creates the table.
		new Thread(){
			@Override
			public void run() {
				if(decode.isLoadOk()){
					if(dbm.tableExits("carwash_details")){
						ContentValues values = new ContentValues();
				    	CommonDataInfo dataInfos = decode.getDataInfo();	
				    	//ID
				    	String store_id=dataInfos.getString("store_id");
				    	
				    	// A reply without store_id is not cached.
				    	if(store_id!=null){
				    	  if(selectFromBasic(store_id)!=null){
				    		// An existing row is updated in place; a store with no row gets a new
				    		// insert.
				    		if(store_id.equals(selectFromBasic(store_id))){
				    			 try{
				    			 ContentValues value = intoData(values,dataInfos,store_id);
				    			 // Update failures are ignored, so the row may stay as it was.
				    			 write.update("carwash_details", value, "store_id=?", new String[]{store_id});
				    			 } catch (Exception e) {
				    				 } 
				    		}else{//插入不同数值
				    			write.insert("carwash_details", null, intoData(values,dataInfos,store_id));
				    		  }
				    	}else{//若都不存在插入新值
				    		write.insert("carwash_details", null, intoData(values,dataInfos,store_id));
				           }
						}
					}
			   }
			}
				
			}.start();
		
	}
	/*
	 * 获得数据
	 */
	public ContentValues intoData(ContentValues values,CommonDataInfo dataInfos,String store_id){
		//ID
    	values.put("store_id", store_id);
    	//名字
    	String name = dataInfos.getString("name");
    	// These columns are the same ones selectDataFromBasic reads back, so a new field has to be
    	// added in both places and in the table.
    	values.put("name", name);
    	//地址 
    	String address = dataInfos.getString("address");
    	values.put("address", address);
    	//电话
    	String tel = dataInfos.getString("tel");
    	values.put("tel", tel);
    	//经度
    	String lng = dataInfos.getString("lng");
    	values.put("lng", lng);
    	//纬度
    	String lat = dataInfos.getString("lat");
    	values.put("lat", lat);
    	//地理位置
    	String geo = dataInfos.getString("geo");
    	values.put("geo", geo);
    	//图片
    	String img = dataInfos.getString("img");
    	values.put("img", img);
    	//洗车类型
    	String wash_type = dataInfos.getString("wash_type");
    	values.put("wash_type", wash_type);
    	//小轿车
    	String standard = dataInfos.getString("standard");
    	values.put("standard", standard);
    	//SUV
    	String  suv = dataInfos.getString("suv");
    	values.put("suv", suv);
    	//七座
    	String seven = dataInfos.getString("seven");
    	values.put("seven", seven);
    	//开业时间
    	String opening_time = dataInfos.getString("opening_time");
    	values.put("opening_time", opening_time);
    	//打样时间
    	String closing_time = dataInfos.getString("closing_time");
    	values.put("closing_time", closing_time);
    	//上午开业时间
    	String am_start_time = dataInfos.getString("am_start_time");
    	values.put("am_start_time", am_start_time);
    	//上午打样时间
    	String am_end_time = dataInfos.getString("am_end_time");
    	values.put("am_end_time", am_end_time);
    	//下午上班时间
    	String pm_start_time = dataInfos.getString("pm_start_time");
    	values.put("pm_start_time", pm_start_time);
    	//下午下班时间
    	String pm_end_time = dataInfos.getString("pm_end_time");
    	values.put("pm_end_time", pm_end_time);
    	//经营范围
    	String business_scope = dataInfos.getString("business_scope");
    	values.put("business_scope", business_scope);
    	//服务能力
    	String capability = dataInfos.getString("capability");
    	values.put("capability", capability);
    	//自我介绍
    	String intro = dataInfos.getString("intro");
    	values.put("intro", intro);
    	//可预约
    	String bespeak = dataInfos.getString("bespeak");
    	values.put("bespeak", bespeak);
    	//预约优惠
    	String bespeak_reward = dataInfos.getString("bespeak_reward");
    	values.put("bespeak_reward", bespeak_reward);
    	//忙或闲
    	String in_service = dataInfos.getString("in_service");
    	values.put("in_service", in_service);
    	//审核状态
    	String status = dataInfos.getString("status");
    	values.put("status", status);
    	//账号状态
    	String is_valid = dataInfos.getString("is_valid");
    	values.put("is_valid", is_valid);
    	//所属商家
    	String bd_id = dataInfos.getString("bd_id");
    	values.put("bd_id", bd_id);
    	//LED
    	String led_num = dataInfos.getString("led_num");
    	values.put("led_num", led_num);
    	//更新时间
    	String updated_time = dataInfos.getString("updated_time");
    	values.put("updated_time", updated_time);
    	//录入时间
    	String date_recorded = dataInfos.getString("date_recorded");
    	values.put("date_recorded", date_recorded);
    	//类别名称
    	String cate_name = dataInfos.getString("cate_name");
    	values.put("cate_name", cate_name);
    	//类别ID
    	String cate_id = dataInfos.getString("cate_id");
    	values.put("cate_id", cate_id);
    	//类别父ID
    	String cate_parent_id = dataInfos.getString("cate_parent_id");
    	values.put("cate_parent_id", cate_parent_id);
    	//类别名称s
    	String cate_names = dataInfos.getString("cate_names");
    	values.put("cate_names", cate_names);
    	//立即洗车
    	String immediately_wash = dataInfos.getString("immediately_wash");
    	values.put("immediately_wash", immediately_wash);
    	//立即洗车的价格
    	String immediately_wash_price = dataInfos.getString("immediately_wash_price");
    	values.put("immediately_wash_price", immediately_wash_price);
    	//星级 
    	String star_level = dataInfos.getString("star_level");
    	values.put("star_level", star_level);
    	//优惠
    	String coupon = dataInfos.getString("coupon");
    	values.put("coupon", coupon);
    	//优惠id不为零
    	String coupon_id = dataInfos.getString("coupon_id");
    	values.put("coupon_id", coupon_id);
    	// Returns the same ContentValues object it was given, now holding all the fields.
    	return values;
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Every reply is handed to insertIntoBasic, which checks for itself whether the load
		// succeeded.
		insertIntoBasic(decode);
		infoManager.end();
		// A successful reply always replaces the shown data. A failed one is used only when
		// nothing is shown yet, so that refreshView can show the error view.
		if (decode.isLoadOk() || dataInfo == null) {
			dataInfo = decode.getDataInfo();
			refreshView();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
