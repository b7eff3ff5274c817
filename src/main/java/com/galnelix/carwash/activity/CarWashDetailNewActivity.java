/*
 * Shows one car-wash store's detail screen (contact, prices, wash type, up to three services and
 * up to three comments) and keeps a local SQLite copy of it. onCreate reads the intent extras and
 * calls initData, which starts the loading state and getData. getData either rebuilds a cached
 * response on a worker thread, posts it to refreshView and then asks the server, or asks the
 * server directly. The server reply arrives in onConectOver, which hands it to insertIntoBasic for
 * caching and to refreshView for display. refreshView copies store values into fields and
 * SetFeaturesDetailId setters, and later clicks and the image listener read those values.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.SetFeaturesDetailId;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides hooks declared in its supertypes (initView, initTitle, onClick, onConectOver) and uses
 * the inherited userDataManager for login checks.
 */
public class CarWashDetailNewActivity extends SuperActivity {

	/**
	 * Clickable rows wired to this activity in initView; onClick tells them apart by view id.
	 */
	View phone_view;
	View loaction_view;
	View immediate_view;
	View features_one_view;
	View features_two_view;
	View features_three_view;
	/**
	 * initStarView casts each child of these layouts to ImageView and indexes a five-entry array,
	 * so they must hold only image views, five at most.
	 */
	LinearLayout evaluation_star_view_one;
	LinearLayout evaluation_star_view_two;
	LinearLayout evaluation_star_view_three;
	/**
	 * Two alternative service panels: refreshView hides container two when a non-empty cate_id was
	 * given, and container one otherwise, so only one panel's rows and ids are filled per refresh.
	 */
	View features_container_one;
	View features_container_two;
	View features_one_view_two;
	View features_two_view_two;
	View features_three_view_two;
	View no_comments;
	/**
	 * Dividers for the service rows: line1 to line3 belong to panel one and line4 to line6 to
	 * panel two, and each follows the visibility of its matching row.
	 */
	View line1;
	View line2;
	View line3;
	View line4;
	View line5;
	View line6;
	View evaluation_one;
	View evaluation_two;
	View evaluation_three;
	/**
	 * img_view and rob_imageview are also changed from the image listener's callbacks, after
	 * refreshView has started a load.
	 */
	ImageView img_view;
	ImageView in_service_image;
	ImageView rob_imageview;
	ImageView seven_half_discount_img;
	TextView name_text;
	TextView tel_text;
	TextView address_text;
	TextView immediate_price_text;
	TextView intro_text;
	TextView wash_type_text;
	TextView normal_car_price;
	TextView five_car_price;
	TextView seven_car_price;
	TextView features_more;
	TextView features_more_two;
	/**
	 * The original-price labels get a strike-through paint in initView; the now-price labels
	 * beside them keep plain text.
	 */
	TextView features_one_original_price;
	TextView features_one_original_price_two;
	TextView features_one_now_price;
	TextView features_one_now_price_two;
	TextView features_two_original_price;
	TextView features_two_original_price_two;
	TextView features_two_now_price;
	TextView features_two_now_price_two;
	TextView features_three_original_price;
	TextView features_three_original_price_two;
	TextView features_three_now_price;
	TextView features_three_now_price_two;
	TextView evaluation_more;
	TextView evaluation_phone_one;
	TextView evaluation_time_one;
	TextView evaluation_content_one;
	TextView evaluation_phone_two;
	TextView evaluation_time_two;
	TextView evaluation_content_two;
	TextView evaluation_phone_three;
	TextView evaluation_time_three;
	TextView evaluation_content_three;
	TextView features_one;
	TextView features_two;
	TextView features_three;
	TextView features_one_two;
	TextView features_two_two;
	TextView features_three_two;
	TextView now_wash;

	/**
	 * Passed to displayImage in refreshView; progress updates are ignored.
	 */
	ImageLoadingProgressListener progressListener = new ImageLoadingProgressListener() {

		@Override
		public void onProgressUpdate(String arg0, View arg1, int arg2, int arg3) {
		}
	};

	/**
	 * Handles the store image load started in refreshView; start, failure and completion each end
	 * by calling showRob, so the badge over the image is only decided once a load has begun.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
			// Start and failure both show the bundled placeholder, so a slow or broken image URL
			// still leaves a picture in place.
			img_view.setImageResource(R.drawable.carwash_detail_bac);
			showRob();
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			img_view.setImageResource(R.drawable.carwash_detail_bac);
			showRob();
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			// Removes any background before the loaded bitmap replaces the placeholder image.
			img_view.setBackgroundResource(0);
			img_view.setImageBitmap(arg2);
			showRob();
		}

		// Picks the badge over the image from in_service, the coupon_type and coupon_id extras,
		// coupon_id from store_info, and bespeak. Example: in_service "1", coupon_type "1" and
		// bespeak "1" gives rob_icon; in_service "1", coupon_type "2", a non-null coupon_id extra,
		// store coupon_id "5" and bespeak "1" gives preferential_bg; in_service "0" hides the
		// badge whatever else is set.
		public void showRob() {
			// in_service starts as "" and is only replaced in refreshView; that happens before the
			// image load begins, so this test sees the value of the current refresh.
			if (in_service != null && !"1".equals(in_service)) {
				rob_imageview.setVisibility(View.GONE);
			} else {
				// coupon_typeIntent holds whatever getStringExtra returned in onCreate, so it can
				// be null even though its initializer is "0".
				if (coupon_typeIntent != null) {
					if (coupon_typeIntent.equals("1")) {
						rob_imageview.setVisibility(View.VISIBLE);
						rob_imageview.setImageResource(R.drawable.rob_icon);
					} else {
						// The null test is on the coupon_id extra, while the "0" test is on
						// coupon_id copied from store_info in refreshView.
						if (coupon_idIntent != null) {
							if (!"0".equals(coupon_id)) {
								rob_imageview.setVisibility(View.VISIBLE);
								rob_imageview
										.setImageResource(R.drawable.preferential_bg);
							} else {
								rob_imageview.setVisibility(View.GONE);
							}
						} else {
							rob_imageview.setVisibility(View.GONE);
						}
					}
				} else {
					// Without a coupon_type extra, the same coupon_id rule alone decides whether
					// the preferential badge shows.
					if (coupon_idIntent != null) {
						if (!"0".equals(coupon_id)) {
							rob_imageview.setVisibility(View.VISIBLE);
							rob_imageview
									.setImageResource(R.drawable.preferential_bg);
						} else {
							rob_imageview.setVisibility(View.GONE);
						}
					} else {
						rob_imageview.setVisibility(View.GONE);
					}
				}
				// Runs after the coupon branches, so a store whose bespeak is not "1" hides the
				// badge even when a coupon matched.
				if (bespeak != null && !"1".equals(bespeak)) {
					rob_imageview.setVisibility(View.GONE);
				}
			}
		}

		// A cancelled load leaves img_view and the badge as they were.
		@Override
		public void onLoadingCancelled(String arg0, View arg1) {
		}
	};

	/**
	 * Set to true in onClick when the booking title button is tapped while logged out, just before
	 * LoginActivity opens.
	 */
	boolean need_bespeak = false;

	/**
	 * Created in initTitle; refreshView shows or hides its slot 1 image according to bespeak and
	 * in_service.
	 */
	TitleManager titleManager;
	/**
	 * Request URL and parameters built in getData and reused by the delayed server request in
	 * selectDataFromBasic.
	 */
	private String url;
	private HashMap<String, Object> dataMap;
	CommonDataInfo dataInfo;

	/**
	 * From the store_id extra; it keys the request, every cache query, and the extras passed to
	 * the evaluation, service list, pay and booking screens.
	 */
	private String store_id;

	String sevenday_active;

	EmptyInfoManager infoManager;

	/**
	 * Coordinates kept as strings from store_info; the location click parses them, and before any
	 * refresh they are null, so that click then does nothing.
	 */
	String lat, lng;

	String opening_time;
	String closing_time;
	/**
	 * tel, address and name are set by refreshView and read later by onClick and the phone dialog,
	 * so they reflect the most recent refresh, whether it came from the cache or the server.
	 */
	String tel;
	String address;
	String business_scope;
	String intro;
	/**
	 * Car prices from store_info, also handed to SetFeaturesDetailId so the now_wash click can
	 * pass them to DirectPayActivity.
	 */
	private String standard;
	private String suv;
	private String seven;
	String immediately_wash_price;
	String name;
	/**
	 * DBManager handles taken once in onCreate; read serves the cache queries and write the cache
	 * inserts and updates, both used from worker threads.
	 */
	private DBManager dbm;
	private SQLiteDatabase write;
	private SQLiteDatabase read;

	@Override
	public void initView() {
		// Looks up every view and registers this activity as the click listener. infoManager is
		// created here and initData needs it, so this must have run before onCreate calls
		// initData.
		sevenday_active = getIntent().getStringExtra("sevenday_active");
		// cate_id decides which service panel is used and whether the pay button appears; a null
		// here is later turned into "" by getData.
		cate_id = getIntent().getStringExtra("cate_id");
		ZwyLog.i("test", "cate_id=" + cate_id);
		infoManager = new EmptyInfoManager(this, this);
		phone_view = findViewById(R.id.phone_view);
		loaction_view = findViewById(R.id.loaction_view);
		immediate_view = findViewById(R.id.immediate_view);
		features_one_view = findViewById(R.id.features_one_view);
		features_two_view = findViewById(R.id.features_two_view);
		features_three_view = findViewById(R.id.features_three_view);
		evaluation_star_view_one = (LinearLayout) findViewById(R.id.evaluation_star_view_one);
		evaluation_star_view_two = (LinearLayout) findViewById(R.id.evaluation_star_view_two);
		evaluation_star_view_three = (LinearLayout) findViewById(R.id.evaluation_star_view_three);
		features_container_one = findViewById(R.id.features_container_one);
		features_container_two = findViewById(R.id.features_container_two);
		features_one_view_two = findViewById(R.id.features_one_view_two);
		features_two_view_two = findViewById(R.id.features_two_view_two);
		features_three_view_two = findViewById(R.id.features_three_view_two);
		no_comments = findViewById(R.id.no_comments);
		line1 = findViewById(R.id.line1);
		line2 = findViewById(R.id.line2);
		line3 = findViewById(R.id.line3);
		line4 = findViewById(R.id.line4);
		line5 = findViewById(R.id.line5);
		line6 = findViewById(R.id.line6);
		phone_view.setOnClickListener(this);
		loaction_view.setOnClickListener(this);
		immediate_view.setOnClickListener(this);
		features_one_view.setOnClickListener(this);
		features_two_view.setOnClickListener(this);
		features_three_view.setOnClickListener(this);
		evaluation_star_view_one.setOnClickListener(this);
		evaluation_star_view_two.setOnClickListener(this);
		evaluation_star_view_three.setOnClickListener(this);
		features_one_view_two.setOnClickListener(this);
		features_two_view_two.setOnClickListener(this);
		features_three_view_two.setOnClickListener(this);
		evaluation_one = findViewById(R.id.evaluation_one);
		evaluation_two = findViewById(R.id.evaluation_two);
		evaluation_three = findViewById(R.id.evaluation_three);

		img_view = (ImageView) findViewById(R.id.img_view);
		in_service_image = (ImageView) findViewById(R.id.in_service_image);
		rob_imageview = (ImageView) findViewById(R.id.rob_imageview);
		seven_half_discount_img = (ImageView) findViewById(R.id.seven_half_discount_img);

		name_text = (TextView) findViewById(R.id.name_text);
		tel_text = (TextView) findViewById(R.id.tel_text);
		address_text = (TextView) findViewById(R.id.address_text);
		immediate_price_text = (TextView) findViewById(R.id.immediate_price_text);
		intro_text = (TextView) findViewById(R.id.intro_text);
		wash_type_text = (TextView) findViewById(R.id.wash_type_text);

		normal_car_price = (TextView) findViewById(R.id.normal_car_price);
		five_car_price = (TextView) findViewById(R.id.five_car_price);
		seven_car_price = (TextView) findViewById(R.id.seven_car_price);
		features_more = (TextView) findViewById(R.id.features_more);
		features_more.setOnClickListener(this);
		features_more_two = (TextView) findViewById(R.id.features_more_two);
		features_more_two.setOnClickListener(this);
		features_one_original_price = (TextView) findViewById(R.id.features_one_original_price);
		// setFlags replaces the paint's flags, so anti-aliasing is set again alongside the
		// strike-through.
		features_one_original_price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_one_now_price = (TextView) findViewById(R.id.features_one_now_price);
		features_two_original_price = (TextView) findViewById(R.id.features_two_original_price);
		features_two_original_price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_two_now_price = (TextView) findViewById(R.id.features_two_now_price);
		features_three_original_price = (TextView) findViewById(R.id.features_three_original_price);
		features_three_original_price.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_three_now_price = (TextView) findViewById(R.id.features_three_now_price);

		features_one_original_price_two = (TextView) findViewById(R.id.features_one_original_price_two);
		features_one_original_price_two.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_one_now_price_two = (TextView) findViewById(R.id.features_one_now_price_two);
		features_two_original_price_two = (TextView) findViewById(R.id.features_two_original_price_two);
		features_two_original_price_two.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_two_now_price_two = (TextView) findViewById(R.id.features_two_now_price_two);
		features_three_original_price_two = (TextView) findViewById(R.id.features_three_original_price_two);
		features_three_original_price_two.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_three_now_price_two = (TextView) findViewById(R.id.features_three_now_price_two);

		evaluation_more = (TextView) findViewById(R.id.evaluation_more);
		evaluation_more.setOnClickListener(this);
		evaluation_phone_one = (TextView) findViewById(R.id.evaluation_phone_one);
		evaluation_time_one = (TextView) findViewById(R.id.evaluation_time_one);
		evaluation_content_one = (TextView) findViewById(R.id.evaluation_content_one);
		evaluation_phone_two = (TextView) findViewById(R.id.evaluation_phone_two);
		evaluation_time_two = (TextView) findViewById(R.id.evaluation_time_two);
		evaluation_content_two = (TextView) findViewById(R.id.evaluation_content_two);
		evaluation_phone_three = (TextView) findViewById(R.id.evaluation_phone_three);
		evaluation_time_three = (TextView) findViewById(R.id.evaluation_time_three);
		evaluation_content_three = (TextView) findViewById(R.id.evaluation_content_three);

		features_one = (TextView) findViewById(R.id.features_one);
		features_two = (TextView) findViewById(R.id.features_two);
		features_three = (TextView) findViewById(R.id.features_three);

		features_one_two = (TextView) findViewById(R.id.features_one_two);
		features_two_two = (TextView) findViewById(R.id.features_two_two);
		features_three_two = (TextView) findViewById(R.id.features_three_two);

		// now_wash opens the direct pay screen. It is hidden here when a cate_id extra exists, and
		// refreshView only shows it again when cate_id is null or empty.
		now_wash = (TextView) findViewById(R.id.now_wash);
		now_wash.setOnClickListener(this);

		if (cate_id != null) {
			now_wash.setVisibility(View.GONE);
		}
	}

	/**
	 * Read in both initView and initTitle; getData then changes a null value to "", which
	 * refreshView and the booking checks treat the same as null.
	 */
	private String cate_id;
	/**
	 * in_service, bespeak and coupon_id start as empty strings and take the store_info values in
	 * refreshView; showRob reads all three.
	 */
	private String in_service = "";
	private String bespeak = "";
	String coupon_id = "";
	/**
	 * Overwritten in onCreate by the coupon_type extra, which may be null.
	 */
	private String coupon_typeIntent = "0";
	private String coupon_idIntent;
	private String immediately_wash = "";
	private String store_name;
	/**
	 * Service ids set by the one/two/three service helpers; the click handlers read the ids back
	 * through SetFeaturesDetailId rather than from these fields.
	 */
	private String id_one;
	private String id_two;
	private String id_three;
	private String id_one_two;
	private String id_two_two;
	private String id_three_two;
	private boolean flag = false;
	/**
	 * jsonR and jsonRellay hold the response rebuilt from the cache; they are filled on a worker
	 * thread and read in the runnable that thread posts.
	 */
	JSONObject jsonR;
	JSONObject jsonRellay;

	/**
	 * Order matters here: the layout must be set before views are found, dbm before getData checks
	 * the cache, and store_id before the request map is built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_wash_detal_view_new);
		dbm = DBManager.getInstance();
		write = dbm.getWrite();
		read = dbm.getRead();
		store_id = getIntent().getStringExtra("store_id");
		coupon_typeIntent = getIntent().getStringExtra("coupon_type");
		coupon_idIntent = getIntent().getStringExtra("coupon_id");
		store_name = getIntent().getStringExtra("store_name");
		// Starts the first load; the infoManager it uses comes from initView.
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * Single click handler for the title bar and every view registered in initView; the shared
	 * intent serves the service, list, pay and booking cases.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			// Runs the cache-then-server load again, as on first open.
			initData();
			break;
		case R.id.phone_view:
			showPhoneDialog();
			break;
		case R.id.loaction_view:
			// LocationManager.location may return null, and then LocationActivity is opened with
			// the target coordinates. Any exception, such as null or non-numeric lat and lng
			// before data arrives, is swallowed and nothing is started.
			try {

				Intent locationIntent = LocationManager.location(address,
						Double.parseDouble(lat), Double.parseDouble(lng));
				if (locationIntent == null) {
					locationIntent = new Intent();
					locationIntent.setClass(CarWashDetailNewActivity.this,
							LocationActivity.class);
					locationIntent.putExtra("to_lat", Double.parseDouble(lat));
					locationIntent.putExtra("to_lng", Double.parseDouble(lng));
				}
				startActivity(locationIntent);
			} catch (Exception e) {
			}
			break;
		case R.id.immediate_view:
			// The message embeds immediately_wash_price; the row only responds when refreshView
			// enabled it, which needs immediately_wash and in_service both "1".
			showInfoDialog("该店支持到店即洗功能，只要加价" + immediately_wash_price
					+ "元即可享受VIP服务，免排队，随到随洗。");
			break;
		case R.id.evaluation_more:
			Intent evaluationIntent = new Intent();
			evaluationIntent.setClass(CarWashDetailNewActivity.this,
					EvaluationListActivity.class);
			evaluationIntent.putExtra("store_name", store_name);
			evaluationIntent.putExtra("store_id", store_id);
			startActivity(evaluationIntent);
			break;
		// Service rows pass the id stored through SetFeaturesDetailId by the matching helper in
		// refreshView, plus the store phone.
		case R.id.features_one_view:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_one());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.features_two_view:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_two());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.features_three_view:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_three());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		// Opens this store's full service list with its phone and in_service flag; the panel-two
		// variant below also passes the store name.
		case R.id.features_more:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesListActivity.class);
			intent.putExtra("tel", tel);
			intent.putExtra("store_id", store_id);
			intent.putExtra("in_service", in_service);
			startActivity(intent);
			break;
		case R.id.features_one_view_two:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_one_two());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.features_two_view_two:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_two_two());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.features_three_view_two:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesDetailActivity.class);
			intent.putExtra("id", SetFeaturesDetailId.getId_three_two());
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.features_more_two:
			intent.setClass(CarWashDetailNewActivity.this,
					FeaturesListActivity.class);
			intent.putExtra("tel", tel);
			intent.putExtra("store_id", store_id);
			intent.putExtra("name", SetFeaturesDetailId.getName());
			intent.putExtra("in_service", in_service);
			startActivity(intent);
			break;
		// Passes the three car prices stored by refreshView; a logged-out user gets a toast and
		// the login screen instead.
		case R.id.now_wash:
			if (userDataManager.isLogin()) {
				intent.setClass(CarWashDetailNewActivity.this,
						DirectPayActivity.class);
				intent.putExtra("store_id", store_id);
				intent.putExtra("store_name", store_name);
				intent.putExtra("standard", SetFeaturesDetailId.getStandard());
				intent.putExtra("suv", SetFeaturesDetailId.getSuv());
				intent.putExtra("seven", SetFeaturesDetailId.getSeven());
				startActivity(intent);
			} else {
				ZwyCommon.showToast("请先登录账号");
				intent.setClass(CarWashDetailNewActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.title_right_text:
			// Booking needs a login and sends name, address and coordinates from the last refresh;
			// otherwise need_bespeak is set and the login screen opens.
			if (userDataManager.isLogin()) {
				intent.putExtra("store_name", name);
				intent.putExtra("store_id", store_id);
				intent.putExtra("address", address);
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				intent.setClass(CarWashDetailNewActivity.this,
						BespeakActivity.class);
				startActivity(intent);
			} else {
				need_bespeak = true;
				intent.setClass(CarWashDetailNewActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * infoManager.start puts the screen into its loading state; it is ended in onConectOver or in
	 * the runnable posted after a cache read.
	 */
	private void initData() {
		infoManager.start();
		getData();
	}

	/**
	 * Builds a fresh parameter map on every call, with cate_id sent as "" when absent, then
	 * chooses the cache or the server.
	 */
	private void getData() {

		url = ZwyDefine.getUrl(ZwyDefine.STORE_DETAIL_NEW);
		dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		// cate_id is replaced by "" here, so after the first load the field is no longer null;
		// refreshView and the click handlers test for both.
		if (cate_id == null) {
			cate_id = "";
			dataMap.put("cate_id", cate_id + "");
		} else {
			dataMap.put("cate_id", cate_id + "");
		}

		// The cache path is taken only when carwash_details exists and is not empty; in every
		// other case the server is asked straight away.
		if (dbm.tableExits("carwash_details")) {
			if (!dbm.exitsNull("carwash_details")) {
				// This try only covers starting the thread; exceptions thrown inside the thread's
				// run method do not reach this catch.
				try {
					selectDataFromBasic();
				} catch (Exception e) {
					NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW, this);
				}
			} else {
				NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW, this);
			}
		} else {
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW, this);
		}
	}

	/**
	 * Worker thread that turns this store's cached rows into a response shaped like the server's:
	 * result_code 200 and info holding store_info, services and comment_info. It posts that for
	 * display and a fresh server request. When the store has no cached row the server is asked
	 * directly; when the table checks fail here, nothing happens.
	 */
	public void selectDataFromBasic() {
		new Thread() {

			@Override
			public void run() {
				if (dbm.tableExits("carwash_details")
						&& !dbm.exitsNull("carwash_details")) {
					// selectFromBasic returns null when no carwash_details row has this store_id.
					if (selectFromBasic(store_id) != null) {
						// rebuild the server response from the cached tables
						jsonR = new JSONObject();
						jsonRellay = new JSONObject();
						try {
							jsonR.put("result_code", 200);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						Cursor c = null;
						Cursor cS = null;
						Cursor cM = null;
						try {
							c = read.rawQuery(
									"select * from carwash_details where store_id=? ",
									new String[] { store_id });
							// Each matching row replaces store_info, so with duplicate rows the
							// last one read wins; a column missing from the table makes that row's
							// reads throw and the row is skipped.
							while (c.moveToNext()) {
								try {
									JSONObject json = new JSONObject();
									json.put("store_id", c.getString(c.getColumnIndex("store_id")));
									json.put("name", c.getString(c.getColumnIndex("name")));
									json.put("level", c.getString(c.getColumnIndex("level")));
									json.put("sevenday_active", c.getString(c.getColumnIndex("sevenday_active")));
									json.put("address", c.getString(c.getColumnIndex("address")));
									json.put("tel", c.getString(c.getColumnIndex("tel")));
									json.put("lng", c.getString(c.getColumnIndex("lng")));
									json.put("lat", c.getString(c.getColumnIndex("lat")));
									json.put("geo", c.getString(c.getColumnIndex("geo")));
									json.put("img", c.getString(c.getColumnIndex("img")));
									json.put("wash_type", c.getString(c.getColumnIndex("wash_type")));
									json.put("standard", c.getString(c.getColumnIndex("standard")));
									json.put("suv", c.getString(c.getColumnIndex("suv")));
									json.put("seven", c.getString(c.getColumnIndex("seven")));
									json.put("opening_time", c.getString(c.getColumnIndex("opening_time")));
									json.put("closing_time", c.getString(c.getColumnIndex("closing_time")));
									json.put("am_start_time", c.getString(c.getColumnIndex("am_start_time")));
									json.put("am_end_time", c.getString(c.getColumnIndex("am_end_time")));
									json.put("pm_start_time", c.getString(c.getColumnIndex("pm_start_time")));
									json.put("pm_end_time", c.getString(c.getColumnIndex("pm_end_time")));
									json.put("business_scope", c.getString(c.getColumnIndex("business_scope")));
									json.put("capability", c.getString(c.getColumnIndex("capability")));
									json.put("intro", c.getString(c.getColumnIndex("intro")));
									json.put("bespeak", c.getString(c.getColumnIndex("bespeak")));
									json.put("bespeak_reward", c.getString(c.getColumnIndex("bespeak_reward")));
									json.put("in_service", c.getString(c.getColumnIndex("in_service")));
									json.put("status", c.getString(c.getColumnIndex("status")));
									json.put("is_valid", c.getString(c.getColumnIndex("is_valid")));
									json.put("bd_id", c.getString(c.getColumnIndex("bd_id")));
									json.put("led_num", c.getString(c.getColumnIndex("led_num")));
									json.put("updated_time", c.getString(c.getColumnIndex("updated_time")));
									json.put("date_recorded", c.getString(c.getColumnIndex("date_recorded")));
									json.put("cate_name", c.getString(c.getColumnIndex("cate_name")));
									json.put("cate_id", c.getString(c.getColumnIndex("cate_id")));
									json.put("cate_parent_id", c.getString(c.getColumnIndex("cate_parent_id")));
									json.put("cate_names", c.getString(c.getColumnIndex("cate_names")));
									json.put("immediately_wash", c.getString(c.getColumnIndex("immediately_wash")));
									json.put("immediately_wash_price", c.getString(c.getColumnIndex("immediately_wash_price")));
									json.put("star_level", c.getString(c.getColumnIndex("star_level")));
									json.put("coupon", c.getString(c.getColumnIndex("coupon")));
									json.put("coupon_id", c.getString(c.getColumnIndex("coupon_id")));
									jsonRellay.put("store_info", json);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							cS = read.rawQuery(
									"select * from carwash_details_services where store_id=? ",
									new String[] { store_id });
							// Services are added in cursor order, and refreshView shows the first
							// three of this array.
							JSONArray jas = new JSONArray();
							while (cS.moveToNext()) {
								try {
									JSONObject json = new JSONObject();
									json.put("id", cS.getString(cS.getColumnIndex("id")));
									json.put("store_id", cS.getString(cS.getColumnIndex("store_id")));
									json.put("cate_id", cS.getString(cS.getColumnIndex("cate_id")));
									json.put("original_price", cS.getString(cS.getColumnIndex("original_price")));
									json.put("now_price", cS.getString(cS.getColumnIndex("now_price")));
									json.put("is_valid", cS.getString(cS.getColumnIndex("is_valid")));
									json.put("sum", cS.getString(cS.getColumnIndex("sum")));
									json.put("intr", cS.getString(cS.getColumnIndex("intr")));
									json.put("notice", cS.getString(cS.getColumnIndex("notice")));
									json.put("date_recorded", cS.getString(cS.getColumnIndex("date_recorded")));
									jas.put(json);
								} catch (Exception e1) {
								}
							}
							try {
								jsonRellay.put("services", jas);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							cM = read.rawQuery(
									"select * from carwash_details_comment_info where store_id=? ",
									new String[] { store_id });
							// Comments are gathered the same way, and refreshView shows the first
							// three.
							JSONArray jam = new JSONArray();
							while (cM.moveToNext()) {
								try {
									JSONObject json = new JSONObject();
									json.put("id", cM.getString(cM.getColumnIndex("id")));
									json.put("store_id", cM.getString(cM.getColumnIndex("store_id")));
									json.put("user_id", cM.getString(cM.getColumnIndex("user_id")));
									json.put("star_level", cM.getString(cM.getColumnIndex("star_level")));
									json.put("content", cM.getString(cM.getColumnIndex("content")));
									json.put("parent_id", cM.getString(cM.getColumnIndex("parent_id")));
									json.put("is_valid", cM.getString(cM.getColumnIndex("is_valid")));
									json.put("operator", cM.getString(cM.getColumnIndex("operator")));
									json.put("operation_time", cM.getString(cM.getColumnIndex("operation_time")));
									json.put("date_recorded", cM.getString(cM.getColumnIndex("date_recorded")));
									json.put("comment_type", cM.getString(cM.getColumnIndex("comment_type")));
									json.put("phone_number", cM.getString(cM.getColumnIndex("phone_number")));
									jam.put(json);
								} catch (Exception e1) {
								}
							}
							try {
								jsonRellay.put("comment_info", jam);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						} finally {
							// Each cursor is closed even if a query or a read throws; a query that
							// fails leaves the later cursors null.
							if (c != null) {
								c.close();
							}
							if (cS != null) {
								cS.close();
							}
							if (cM != null) {
								cM.close();
							}
						}
						try {
							jsonR.put("info", jsonRellay);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// View updates are posted to ZwyContextKeeper's handler instead of being
						// made on this worker thread, as Android views must be changed on the UI
						// thread.
						ZwyContextKeeper.getHandler().post(new Runnable() {

							@Override
							public void run() {
								infoManager.end();
								if (jsonR.toString() != null) {
									// The JSON text is parsed back through CommonDataInfo, so
									// refreshView gets the same info structure it gets from a
									// server reply.
									HashMap<String, Object> mapInfo = new CommonDataInfo(
											jsonR.toString()).getHashMapByKey("info");
									CommonDataInfo dataInfom = new CommonDataInfo(mapInfo);
									refreshView(dataInfom);
									try {
										// The sleep blocks the handler's thread for 200 ms between
										// the cached refresh and the server request.
										Thread.sleep(200L);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// show the cached data first, then reload from the server
									NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW,
											CarWashDetailNewActivity.this);
								}
							}
						});
					} else {
						// Store not cached: the server is asked from this worker thread.
						NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW,
								CarWashDetailNewActivity.this);
					}
				}
			}
		}.start();
	}

	/**
	 * Re-reads cate_id from the extras, so it does not depend on initView. Both branches hide the
	 * slot 1 image; without a cate_id, slot 1 also gets the booking label, and refreshView shows
	 * the image again only for bookable stores.
	 */
	@Override
	public void initTitle() {
		cate_id = getIntent().getStringExtra("cate_id");
		titleManager = new TitleManager(this, "详情", this);
		if (cate_id != null) {
			titleManager.HideImageView(1);
		} else {
			titleManager.HideImageView(1);
			titleManager.changeText(1, "预约洗车");
		}
	}

	/**
	 * Returns the store_id of the last carwash_details row matching the argument, or null when
	 * none matches or the table is missing; insertIntoBasic uses it to choose between update and
	 * insert.
	 */
	public String selectFromBasic(String store_id) {
		String store_ids = null;
		if (dbm.tableExits("carwash_details")) {
			Cursor c = read.rawQuery(
					"select store_id from carwash_details where store_id=? ",
					new String[] { store_id });
			while (c.moveToNext()) {
				store_ids = c.getString(c.getColumnIndex("store_id"));
			}
			// Errors on close are ignored; the result has already been read.
			try {
				c.close();
			} catch (Exception e) {
			}
			return store_ids;
		}
		return store_ids;
	}

	/**
	 * On a worker thread, saves a successful server reply into the three cache tables: store_info
	 * by store_id, and services and comments by their own ids. A store already cached is updated,
	 * and an unknown store is inserted with all its services and comments. Failures in each part
	 * are swallowed, so the other parts still run.
	 */
	public void insertIntoBasic(final NetDataDecode decode) {
		new Thread() {

			@Override
			public void run() {
				// Failed loads write nothing, so the cache keeps its previous copy.
				if (decode.isLoadOk()) {
					if (dbm.tableExits("carwash_details")) {
						ContentValues values = new ContentValues();
						ContentValues values_service = new ContentValues();
						ContentValues values_common = new ContentValues();
						HashMap<String, Object> store_info = decode
								.getDataInfo()
								.getHashMapByKey("store_info");
						String store_id = (String) store_info
								.get("store_id");
						if (store_id != null) {
							if (selectFromBasic(store_id) != null) {
								// selectFromBasic runs a second time here; when it returns this
								// store_id the rows are updated, otherwise they are inserted.
								if (store_id.equals(selectFromBasic(store_id))) {
									try {
										ContentValues value = intoData(values,
												store_info, store_id);
										write.update("carwash_details", value,
												"store_id=?",
												new String[] { store_id });
									} catch (Exception e) {
									}
									try {
										JSONArray servicesArray = decode
												.getDataInfo()
												.getJSONArray("services");
										// intoData_services is called again on every pass. List
										// index i lines up with servicesArray index i only while
										// no element was dropped for a missing key. Rows are
										// matched by id, so only service ids already cached are
										// changed.
										for (int i = 0; i < intoData_services(
												values_service, servicesArray,
												store_id).size(); i++) {
											write.update(
													"carwash_details_services",
													intoData_services(
															values_service,
															servicesArray,
															store_id).get(i),
													"id=?",
													new String[] { servicesArray
															.getJSONObject(i)
															.getString("id") });
										}
									} catch (Exception e) {
									}
									try {
										JSONArray commentArray = decode
												.getDataInfo()
												.getJSONArray("comment_info");
										// Comments follow the same update rule, matched on comment
										// id.
										for (int i = 0; i < intoData_common(
												values_common, commentArray,
												store_id).size(); i++) {
											write.update(
													"carwash_details_comment_info",
													intoData_common(
															values_common,
															commentArray,
															store_id).get(i),
													"id=?",
													new String[] { commentArray
															.getJSONObject(i)
															.getString("id") });
										}
									} catch (Exception e) {
									}
								} else {
									// Same insert sequence as for a store with no cached row: the
									// store row first, then each service and comment.
									write.insert(
											"carwash_details",
											null,
											intoData(values, store_info,
													store_id));
									try {
										JSONArray servicesArray = decode
												.getDataInfo()
												.getJSONArray("services");
										if (servicesArray.length() > 0) {
											for (int i = 0; i < intoData_services(
													values_service,
													servicesArray, store_id)
													.size(); i++) {
												write.insert(
														"carwash_details_services",
														null,
														intoData_services(
																values_service,
																servicesArray,
																store_id).get(i));
											}
										}
									} catch (Exception e) {
									}
									try {
										JSONArray commentArray = decode
												.getDataInfo()
												.getJSONArray("comment_info");
										if (commentArray.length() > 0) {
											for (int i = 0; i < intoData_common(
													values_common,
													commentArray, store_id)
													.size(); i++) {
												write.insert(
														"carwash_details_comment_info",
														null,
														intoData_common(
																values_common,
																commentArray,
																store_id).get(i));
											}
										}
									} catch (Exception e) {
									}
								}
							} else {
								// New store: the store row is inserted, then one row per service
								// and one per comment; an empty array inserts none.
								write.insert("carwash_details", null,
										intoData(values, store_info, store_id));
								try {
									JSONArray servicesArray = decode
											.getDataInfo()
											.getJSONArray("services");
									if (servicesArray.length() > 0) {
										for (int i = 0; i < intoData_services(
												values_service, servicesArray,
												store_id).size(); i++) {
											write.insert(
													"carwash_details_services",
													null,
													intoData_services(
															values_service,
															servicesArray,
															store_id).get(i));
										}
									}
								} catch (Exception e) {
								}
								try {
									JSONArray commentArray = decode
											.getDataInfo()
											.getJSONArray("comment_info");
									if (commentArray.length() > 0) {
										for (int i = 0; i < intoData_common(
												values_common, commentArray,
												store_id).size(); i++) {
											write.insert(
													"carwash_details_comment_info",
													null,
													intoData_common(
															values_common,
															commentArray,
															store_id).get(i));
										}
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}

			}
		}.start();
	}

	/**
	 * Turns each service JSON object into a ContentValues with the columns selectDataFromBasic
	 * reads back; store_id comes from each element. An element lacking any of these keys throws
	 * JSONException, is logged and left out, so the list can be shorter than the array.
	 */
	public List<ContentValues> intoData_services(ContentValues value,
			JSONArray commentArray, String store_ids) {
		List<ContentValues> lv = new ArrayList<ContentValues>();
		for (int i = 0; i < commentArray.length(); i++) {
			try {
				ContentValues values = new ContentValues();
				String id = commentArray.getJSONObject(i).getString("id");
				String store_id = commentArray.getJSONObject(i).getString(
						"store_id");
				String cate_id = commentArray.getJSONObject(i).getString(
						"cate_id");
				String original_price = commentArray.getJSONObject(i)
						.getString("original_price");
				String now_price = commentArray.getJSONObject(i).getString(
						"now_price");
				String is_valid = commentArray.getJSONObject(i).getString(
						"is_valid");
				String sum = commentArray.getJSONObject(i).getString("sum");
				String intr = commentArray.getJSONObject(i).getString("intr");
				String notice = commentArray.getJSONObject(i).getString(
						"notice");
				String date_recorded = commentArray.getJSONObject(i).getString(
						"date_recorded");
				values.put("id", id);
				values.put("store_id", store_id);
				values.put("cate_id", cate_id);
				values.put("original_price", original_price);
				values.put("now_price", now_price);
				values.put("is_valid", is_valid);
				values.put("sum", sum);
				values.put("intr", intr);
				values.put("notice", notice);
				values.put("date_recorded", date_recorded);
				lv.add(values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lv;
	}

	/**
	 * Same pattern as intoData_services for comments, with the comment columns and store_id taken
	 * from each element.
	 */
	public List<ContentValues> intoData_common(ContentValues value,
			JSONArray commentArray, String store_ids) {
		List<ContentValues> lv = new ArrayList<ContentValues>();
		for (int i = 0; i < commentArray.length(); i++) {
			try {
				ContentValues values = new ContentValues();
				String id = commentArray.getJSONObject(i).getString("id");
				String store_id = commentArray.getJSONObject(i).getString(
						"store_id");
				String user_id = commentArray.getJSONObject(i).getString(
						"user_id");
				String star_level = commentArray.getJSONObject(i).getString(
						"star_level");
				String content = commentArray.getJSONObject(i).getString(
						"content");
				String parent_id = commentArray.getJSONObject(i).getString(
						"parent_id");
				String is_valid = commentArray.getJSONObject(i).getString(
						"is_valid");
				String operator = commentArray.getJSONObject(i).getString(
						"operator");
				String operation_time = commentArray.getJSONObject(i)
						.getString("operation_time");
				String date_recorded = commentArray.getJSONObject(i).getString(
						"date_recorded");
				String comment_type = commentArray.getJSONObject(i).getString(
						"comment_type");
				String phone_number = commentArray.getJSONObject(i).getString(
						"phone_number");
				values.put("id", id);
				values.put("store_id", store_id);
				values.put("user_id", user_id);
				values.put("star_level", star_level);
				values.put("content", content);
				values.put("parent_id", parent_id);
				values.put("is_valid", is_valid);
				values.put("operator", operator);
				values.put("operation_time", operation_time);
				values.put("date_recorded", date_recorded);
				values.put("comment_type", comment_type);
				values.put("phone_number", phone_number);
				lv.add(values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lv;
	}

	/**
	 * Copies the store_info map into the given ContentValues under the column names
	 * selectDataFromBasic reads, and returns that same object. Each value is cast to String, so a
	 * key holding another type throws ClassCastException, while a missing key stores null.
	 */
	public ContentValues intoData(ContentValues values,
			HashMap<String, Object> store_info, String store_id) {
		values.put("store_id", store_id);
		String name = (String) store_info.get("name");
		values.put("name", name);
		String address = (String) store_info.get("address");
		values.put("address", address);
		String sevenday_active = (String) store_info.get("sevenday_active");
		values.put("sevenday_active", sevenday_active);
		String level = (String) store_info.get("level");
		values.put("level", level);
		String tel = (String) store_info.get("tel");
		values.put("tel", tel);
		String lng = (String) store_info.get("lng");
		values.put("lng", lng);
		String lat = (String) store_info.get("lat");
		values.put("lat", lat);
		String geo = (String) store_info.get("geo");
		values.put("geo", geo);
		String img = (String) store_info.get("img");
		values.put("img", img);
		String wash_type = (String) store_info.get("wash_type");
		values.put("wash_type", wash_type);
		String standard = (String) store_info.get("standard");
		values.put("standard", standard);
		String suv = (String) store_info.get("suv");
		values.put("suv", suv);
		String seven = (String) store_info.get("seven");
		values.put("seven", seven);
		String opening_time = (String) store_info.get("opening_time");
		values.put("opening_time", opening_time);
		String closing_time = (String) store_info.get("closing_time");
		values.put("closing_time", closing_time);
		String am_start_time = (String) store_info.get("am_start_time");
		values.put("am_start_time", am_start_time);
		String am_end_time = (String) store_info.get("am_end_time");
		values.put("am_end_time", am_end_time);
		String pm_start_time = (String) store_info.get("pm_start_time");
		values.put("pm_start_time", pm_start_time);
		String pm_end_time = (String) store_info.get("pm_end_time");
		values.put("pm_end_time", pm_end_time);
		String business_scope = (String) store_info.get("business_scope");
		values.put("business_scope", business_scope);
		String capability = (String) store_info.get("capability");
		values.put("capability", capability);
		String intro = (String) store_info.get("intro");
		values.put("intro", intro);
		String bespeak = (String) store_info.get("bespeak");
		values.put("bespeak", bespeak);
		String bespeak_reward = (String) store_info.get("bespeak_reward");
		values.put("bespeak_reward", bespeak_reward);
		String in_service = (String) store_info.get("in_service");
		values.put("in_service", in_service);
		String status = (String) store_info.get("status");
		values.put("status", status);
		String is_valid = (String) store_info.get("is_valid");
		values.put("is_valid", is_valid);
		String bd_id = (String) store_info.get("bd_id");
		values.put("bd_id", bd_id);
		String led_num = (String) store_info.get("led_num");
		values.put("led_num", led_num);
		String updated_time = (String) store_info.get("updated_time");
		values.put("updated_time", updated_time);
		String date_recorded = (String) store_info.get("date_recorded");
		values.put("date_recorded", date_recorded);
		String cate_name = (String) store_info.get("cate_name");
		values.put("cate_name", cate_name);
		String cate_id = (String) store_info.get("cate_id");
		values.put("cate_id", cate_id);
		String cate_parent_id = (String) store_info.get("cate_parent_id");
		values.put("cate_parent_id", cate_parent_id);
		String cate_names = (String) store_info.get("cate_names");
		values.put("cate_names", cate_names);
		String immediately_wash = (String) store_info.get("immediately_wash");
		values.put("immediately_wash", immediately_wash);
		String immediately_wash_price = (String) store_info
				.get("immediately_wash_price");
		values.put("immediately_wash_price", immediately_wash_price);
		String star_level = (String) store_info.get("star_level");
		values.put("star_level", star_level);
		String coupon = (String) store_info.get("coupon");
		values.put("coupon", coupon);
		String coupon_id = (String) store_info.get("coupon_id");
		values.put("coupon_id", coupon_id);
		return values;
	}

	/**
	 * Server callback for this request. The cache write starts first on its own thread, then the
	 * loading state ends, the reply is shown or its message toasted, and finally the empty or
	 * error view is set. Because the write runs in the background, the cache may still hold old
	 * data while the new reply is on screen.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		try {
			insertIntoBasic(decode);
		} catch (Exception e) {
		}

		infoManager.end();
		if (decode.isLoadOk()) {
			CommonDataInfo dataInfos = decode.getDataInfo();
			refreshView(dataInfos);
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
		refreshEmptyView(decode);
	}

	/**
	 * Treats a data string of two characters or fewer as empty. Empty and loaded shows the no-data
	 * text; empty and failed shows the connection-failed text; anything longer hides the empty
	 * view, even after a failed load.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (decode.getDataInfo().toString().length() <= 2) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Copies one store response onto the screen. The six service rows are enabled first because
	 * the service helpers and the in_service check may disable them, and each refresh must start
	 * from that state. Fields and SetFeaturesDetailId values set here are what later clicks and
	 * showRob read.
	 */
	private void refreshView(CommonDataInfo dataInfo) {
		// Shows the content area; in onConectOver, refreshEmptyView may change this again straight
		// afterwards.
		infoManager.showView(false, null, true);
		features_one_view.setEnabled(true);
		features_two_view.setEnabled(true);
		features_three_view.setEnabled(true);
		features_one_view_two.setEnabled(true);
		features_two_view_two.setEnabled(true);
		features_three_view_two.setEnabled(true);
		JSONArray commentArray = dataInfo.getJSONArray("comment_info");
		// Up to three comments are shown; with more than three, only the first three appear.
		if (commentArray.length() == 0) {
			evaluation_one.setVisibility(View.GONE);
			evaluation_two.setVisibility(View.GONE);
			evaluation_three.setVisibility(View.GONE);
		} else if (commentArray.length() == 1) {
			oneComment(commentArray);
			evaluation_one.setVisibility(View.VISIBLE);
			evaluation_two.setVisibility(View.GONE);
			evaluation_three.setVisibility(View.GONE);
		} else if (commentArray.length() == 2) {
			oneComment(commentArray);
			twoComment(commentArray);
			evaluation_one.setVisibility(View.VISIBLE);
			evaluation_two.setVisibility(View.VISIBLE);
			evaluation_three.setVisibility(View.GONE);
		} else {
			evaluation_one.setVisibility(View.VISIBLE);
			evaluation_two.setVisibility(View.VISIBLE);
			evaluation_three.setVisibility(View.VISIBLE);
			oneComment(commentArray);
			twoComment(commentArray);
			threeComment(commentArray);
		}
		JSONArray servicesArray = dataInfo.getJSONArray("services");
		// A non-empty cate_id fills panel one and hides panel two; null or "" does the reverse.
		// Example: two services with a cate_id of "3" show features_one_view and features_two_view
		// with line1 and line2, and hide the third row and line3.
		if (cate_id != null && !cate_id.equals("")) {
			features_container_two.setVisibility(View.GONE);
			if (servicesArray.length() == 0) {
				features_one_view.setVisibility(View.GONE);
				features_two_view.setVisibility(View.GONE);
				features_three_view.setVisibility(View.GONE);
				line1.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
			} else if (servicesArray.length() == 1) {
				features_one_view.setVisibility(View.VISIBLE);
				features_two_view.setVisibility(View.GONE);
				features_three_view.setVisibility(View.GONE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				oneServiceOne(servicesArray);
			} else if (servicesArray.length() == 2) {
				features_one_view.setVisibility(View.VISIBLE);
				features_two_view.setVisibility(View.VISIBLE);
				features_three_view.setVisibility(View.GONE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.GONE);
				oneServiceOne(servicesArray);
				twoServiceOne(servicesArray);
			} else if (servicesArray.length() >= 3) {
				features_one_view.setVisibility(View.VISIBLE);
				features_two_view.setVisibility(View.VISIBLE);
				features_three_view.setVisibility(View.VISIBLE);
				line1.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				oneServiceOne(servicesArray);
				twoServiceOne(servicesArray);
				threeServiceOne(servicesArray);
			}
		} else {
			features_container_one.setVisibility(View.GONE);
			if (servicesArray.length() == 0) {
				features_one_view_two.setVisibility(View.GONE);
				features_two_view_two.setVisibility(View.GONE);
				features_three_view_two.setVisibility(View.GONE);
				line4.setVisibility(View.GONE);
				line5.setVisibility(View.GONE);
				line6.setVisibility(View.GONE);
			} else if (servicesArray.length() == 1) {
				features_one_view_two.setVisibility(View.VISIBLE);
				features_two_view_two.setVisibility(View.GONE);
				features_three_view_two.setVisibility(View.GONE);
				line4.setVisibility(View.VISIBLE);
				line5.setVisibility(View.GONE);
				line6.setVisibility(View.GONE);
				oneServiceTwo(servicesArray);
			} else if (servicesArray.length() == 2) {
				features_one_view_two.setVisibility(View.VISIBLE);
				features_two_view_two.setVisibility(View.VISIBLE);
				features_three_view_two.setVisibility(View.GONE);
				line4.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
				line6.setVisibility(View.GONE);
				oneServiceTwo(servicesArray);
				twoServiceTwo(servicesArray);
			} else if (servicesArray.length() >= 3) {
				features_one_view_two.setVisibility(View.VISIBLE);
				features_two_view_two.setVisibility(View.VISIBLE);
				features_three_view_two.setVisibility(View.VISIBLE);
				line4.setVisibility(View.VISIBLE);
				line5.setVisibility(View.VISIBLE);
				line6.setVisibility(View.VISIBLE);
				oneServiceTwo(servicesArray);
				twoServiceTwo(servicesArray);
				threeServiceTwo(servicesArray);
			}
		}

		HashMap<String, Object> store_info = dataInfo.getHashMapByKey("store_info");
		// Each store_info key read with toString must be present, or a NullPointerException stops
		// the refresh at that key. The three car prices go into both fields and
		// SetFeaturesDetailId.
		standard = store_info.get("standard").toString();
		SetFeaturesDetailId.setStandard(standard);
		suv = store_info.get("suv").toString();
		SetFeaturesDetailId.setSuv(suv);
		seven = store_info.get("seven").toString();

		SetFeaturesDetailId.setSeven(seven);
		name = store_info.get("name").toString();
		SetFeaturesDetailId.setName(name);
		name_text.setText(store_info.get("name").toString());
		tel = store_info.get("tel").toString();
		tel_text.setText(store_info.get("tel").toString());
		address = store_info.get("address").toString();
		address_text.setText(store_info.get("address").toString());
		lat = store_info.get("lat").toString();
		lng = store_info.get("lng").toString();
		intro = store_info.get("intro").toString();
		intro_text.setText(store_info.get("intro").toString());
		String wash_type = store_info.get("wash_type").toString();
		// Only the exact value "machine" gets the machine label; anything else, including an empty
		// string, is shown as manual.
		if ("machine".equals(wash_type)) {
			wash_type_text.setText("(机洗)");
		} else {
			wash_type_text.setText("(人工洗)");
		}
		bespeak = store_info.get("bespeak").toString();
		String sevenday_actives = store_info.get("sevenday_active").toString();
		String level = store_info.get("level").toString();

		// The discount badge needs bespeak "1", sevenday_active "1" and level "2" or "3". Nothing
		// here hides it again, so once shown it stays across later refreshes.
		if (!TextUtils.isEmpty("bespeak")
				&& bespeak.equals("1")
				&& !TextUtils.isEmpty(sevenday_actives)
				&& sevenday_actives.equals("1") && !TextUtils.isEmpty(level)
				&& (level.equals("2") || level.equals("3"))) {
			seven_half_discount_img.setVisibility(View.VISIBLE);
		}

		normal_car_price.setText(store_info.get("standard").toString());
		five_car_price.setText(store_info.get("suv").toString());
		String seven = store_info.get("seven").toString();
		// A seven-seat price that parses above zero is shown as received. Zero, negative or
		// unparsable text hides seven_info_test_text and shows the unsupported text in the
		// disabled colour. Example: "45" shows 45, while "0" and "" show the unsupported text; a
		// later positive price does not make seven_info_test_text visible again.
		try {
			float seven_price = Float.parseFloat(seven);
			if (seven_price > 0) {
				seven_car_price.setText(seven);
			} else {
				findViewById(R.id.seven_info_test_text).setVisibility(
						View.INVISIBLE);
				seven_car_price.setText("暂不支持");
				seven_car_price.setTextColor(getResources().getColor(
						R.color.text_color_enable));
			}
		} catch (Exception e) {
			findViewById(R.id.seven_info_test_text).setVisibility(
					View.INVISIBLE);
			seven_car_price.setText("暂不支持");
			seven_car_price.setTextColor(getResources().getColor(
					R.color.text_color_enable));
		}
		immediately_wash = store_info.get("immediately_wash").toString();
		immediately_wash_price = store_info.get("immediately_wash_price")
				.toString();

		// in_service is taken from store_info before this check, so the immediate-wash row
		// follows the data being shown.
		in_service = store_info.get("in_service").toString();
		// Immediate wash is offered only when both flags are exactly "1"; then the row is enabled
		// and the surcharge appears on an orange button.
		if ("1".equals(immediately_wash) && "1".equals(in_service)) {
			immediate_view.setEnabled(true);
			immediate_price_text.setText("加价" + immediately_wash_price + "元");
			immediate_price_text.setTextColor(getResources().getColor(
					R.color.color_orange));
			immediate_price_text
					.setBackgroundResource(R.drawable.orange_button_normal);
		} else {
			immediate_view.setEnabled(false);
			immediate_price_text.setText("暂不支持");
			immediate_price_text.setTextColor(getResources().getColor(
					R.color.text_color_enable));
			immediate_price_text
					.setBackgroundResource(R.drawable.button_enable_bg);
		}
		// coupon_id is set before the image load starts below, so showRob sees the value from this
		// refresh.
		coupon_id = store_info.get("coupon_id").toString();

		String img = store_info.get("img").toString();
		// With no image URL, the placeholder is set directly and showRob never runs, so
		// rob_imageview keeps its earlier visibility unless the bespeak or in_service checks below
		// hide it.
		if (TextUtils.isEmpty(img)) {
			img_view.setImageResource(R.drawable.carwash_detail_bac);
		} else {
			ImageLoaderManager.getInstance().displayImage(img, img_view, null,
					listener, progressListener);
		}
		// Stores whose bespeak is not "1" hide the booking image and the badge; bookable ones show
		// the booking image only when no cate_id was given.
		if (!"1".equals(bespeak)) {
			titleManager.HideImageView(1);
			rob_imageview.setVisibility(View.GONE);
		} else {
			if (cate_id == null || cate_id.equals("")) {
				titleManager.showImageView(1);
			}
		}
		// toString never yields null, so only the value matters here. Anything other than "1"
		// disables all six service rows and hides now_wash; the next refreshView call enables the
		// rows again, and "1" shows now_wash again when no cate_id was given.
		if (in_service != null && !"1".equals(in_service)) {
			titleManager.HideImageView(1);
			in_service_image.setBackgroundResource(R.drawable.stop_service_icon);
			in_service_image.setVisibility(View.VISIBLE);
			rob_imageview.setVisibility(View.GONE);
			features_one_view.setEnabled(false);
			features_two_view.setEnabled(false);
			features_three_view.setEnabled(false);

			features_one_view_two.setEnabled(false);
			features_two_view_two.setEnabled(false);
			features_three_view_two.setEnabled(false);

			now_wash.setVisibility(View.GONE);
		} else {
			in_service_image.setVisibility(View.GONE);
			if (cate_id == null || cate_id.equals("")) {
				now_wash.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills panel two's first row from services[0]: its labels are made visible, cate_id is shown
	 * as the row title, and the id is stored for the row click. A missing key throws JSONException
	 * after the earlier labels were set, so the row can be left partly updated.
	 */
	private void oneServiceTwo(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			features_one_two.setVisibility(View.VISIBLE);
			features_one_original_price_two.setVisibility(View.VISIBLE);
			features_one_now_price_two.setVisibility(View.VISIBLE);
			cate_id = servicesArray.getJSONObject(0).getString("cate_id");
			original_price = servicesArray.getJSONObject(0).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(0).getString("now_price");
			id_one_two = servicesArray.getJSONObject(0).getString("id");
			SetFeaturesDetailId.setId_one_two(id_one_two);
			features_one_two.setText(cate_id);
			// Only the exact string "0.0" counts as zero, so "0" or "0.00" are shown with 元. A
			// zero price blanks its label and disables the row until the next refreshView call.
			if (original_price.equals("0.0")) {
				features_one_view_two.setEnabled(false);
				features_one_original_price_two.setText("");
			} else {
				features_one_original_price_two.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_one_view_two.setEnabled(false);
				features_one_now_price_two.setText("");
			} else {
				features_one_now_price_two.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Panel one's version of the same fill for services[0]; unlike the panel-two helpers, it does
	 * not change label visibility.
	 */
	private void oneServiceOne(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			cate_id = servicesArray.getJSONObject(0).getString("cate_id");
			original_price = servicesArray.getJSONObject(0).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(0).getString("now_price");
			id_one = servicesArray.getJSONObject(0).getString("id");
			SetFeaturesDetailId.setId_one(id_one);
			features_one.setText(cate_id);
			// The same "0.0" rule applies: a zero price blanks the label and disables the first
			// row until the next refreshView call.
			if (original_price.equals("0.0")) {
				features_one_view.setEnabled(false);
				features_one_original_price.setText("");
			} else {
				features_one_original_price.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_one_view.setEnabled(false);
				features_one_now_price.setText("");
			} else {
				features_one_now_price.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Panel two's second row from services[1], following the same zero-price rule as the first
	 * row.
	 */
	private void twoServiceTwo(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			features_two_two.setVisibility(View.VISIBLE);
			features_two_original_price_two.setVisibility(View.VISIBLE);
			features_two_now_price_two.setVisibility(View.VISIBLE);
			cate_id = servicesArray.getJSONObject(1).getString("cate_id");
			original_price = servicesArray.getJSONObject(1).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(1).getString("now_price");
			id_two_two = servicesArray.getJSONObject(1).getString("id");
			SetFeaturesDetailId.setId_two_two(id_two_two);
			features_two_two.setText(cate_id);
			if (original_price.equals("0.0")) {
				features_two_view_two.setEnabled(false);
				features_two_original_price_two.setText("");
			} else {
				features_two_original_price_two.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_two_view_two.setEnabled(false);
				features_two_now_price_two.setText("");
			} else {
				features_two_now_price_two.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Panel one's second row from services[1], storing its id for features_two_view's click.
	 */
	private void twoServiceOne(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			cate_id = servicesArray.getJSONObject(1).getString("cate_id");
			original_price = servicesArray.getJSONObject(1).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(1).getString("now_price");
			id_two = servicesArray.getJSONObject(1).getString("id");
			SetFeaturesDetailId.setId_two(id_two);
			features_two.setText(cate_id);
			if (original_price.equals("0.0")) {
				features_two_view.setEnabled(false);
				features_two_original_price.setText("");
			} else {
				features_two_original_price.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_two_view.setEnabled(false);
				features_two_now_price.setText("");
			} else {
				features_two_now_price.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Panel two's third row from services[2], storing its id for features_three_view_two's click.
	 */
	private void threeServiceTwo(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			features_three_two.setVisibility(View.VISIBLE);
			features_three_original_price_two.setVisibility(View.VISIBLE);
			features_three_now_price_two.setVisibility(View.VISIBLE);
			cate_id = servicesArray.getJSONObject(2).getString("cate_id");
			original_price = servicesArray.getJSONObject(2).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(2).getString("now_price");
			id_three_two = servicesArray.getJSONObject(2).getString("id");
			SetFeaturesDetailId.setId_three_two(id_three_two);
			features_three_two.setText(cate_id);
			if (original_price.equals("0.0")) {
				features_three_view_two.setEnabled(false);
				features_three_original_price_two.setText("");
			} else {
				features_three_original_price_two.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_three_view_two.setEnabled(false);
				features_three_now_price_two.setText("");
			} else {
				features_three_now_price_two.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Panel one's third row from services[2], storing its id for features_three_view's click.
	 */
	private void threeServiceOne(JSONArray servicesArray) {
		String cate_id;
		String original_price;
		String now_price;
		try {
			cate_id = servicesArray.getJSONObject(2).getString("cate_id");
			original_price = servicesArray.getJSONObject(2).getString(
					"original_price");
			now_price = servicesArray.getJSONObject(2).getString("now_price");
			id_three = servicesArray.getJSONObject(2).getString("id");
			SetFeaturesDetailId.setId_three(id_three);
			features_three.setText(cate_id);
			if (original_price.equals("0.0")) {
				features_three_view.setEnabled(false);
				features_three_original_price.setText("");
			} else {
				features_three_original_price.setText(original_price + "元");
			}

			if (now_price.equals("0.0")) {
				features_three_view.setEnabled(false);
				features_three_now_price.setText("");
			} else {
				features_three_now_price.setText(now_price + "元");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows comments[0]: phone_number, date_recorded and content as text, and star_level as stars.
	 */
	private void oneComment(JSONArray commentArray) {
		try {
			evaluation_phone_one.setVisibility(View.VISIBLE);
			evaluation_time_one.setVisibility(View.VISIBLE);
			evaluation_content_one.setVisibility(View.VISIBLE);
			evaluation_phone_one.setText(commentArray.getJSONObject(0)
					.getString("phone_number"));
			evaluation_time_one.setText(commentArray.getJSONObject(0)
					.getString("date_recorded"));
			evaluation_content_one.setText(commentArray.getJSONObject(0)
					.getString("content"));
			initStarView(
					commentArray.getJSONObject(0).getString("star_level"),
					evaluation_star_view_one);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows comments[1]; it also makes the first comment's labels visible again.
	 */
	private void twoComment(JSONArray commentArray) {
		try {
			evaluation_phone_one.setVisibility(View.VISIBLE);
			evaluation_time_one.setVisibility(View.VISIBLE);
			evaluation_content_one.setVisibility(View.VISIBLE);
			evaluation_phone_two.setVisibility(View.VISIBLE);
			evaluation_time_two.setVisibility(View.VISIBLE);
			evaluation_content_two.setVisibility(View.VISIBLE);
			evaluation_phone_two.setText(commentArray.getJSONObject(1)
					.getString("phone_number"));
			evaluation_time_two.setText(commentArray.getJSONObject(1)
					.getString("date_recorded"));
			evaluation_content_two.setText(commentArray.getJSONObject(1)
					.getString("content"));
			initStarView(
					commentArray.getJSONObject(1).getString("star_level"),
					evaluation_star_view_two);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows comments[2] and makes the labels of all three comments visible.
	 */
	private void threeComment(JSONArray commentArray) {
		try {
			evaluation_phone_one.setVisibility(View.VISIBLE);
			evaluation_time_one.setVisibility(View.VISIBLE);
			evaluation_content_one.setVisibility(View.VISIBLE);
			evaluation_phone_two.setVisibility(View.VISIBLE);
			evaluation_time_two.setVisibility(View.VISIBLE);
			evaluation_content_two.setVisibility(View.VISIBLE);
			evaluation_phone_three.setVisibility(View.VISIBLE);
			evaluation_time_three.setVisibility(View.VISIBLE);
			evaluation_content_three.setVisibility(View.VISIBLE);
			evaluation_phone_three.setText(commentArray.getJSONObject(2)
					.getString("phone_number"));
			evaluation_time_three.setText(commentArray.getJSONObject(2)
					.getString("date_recorded"));
			evaluation_content_three.setText(commentArray.getJSONObject(2)
					.getString("content"));
			initStarView(
					commentArray.getJSONObject(2).getString("star_level"),
					evaluation_star_view_three);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a score into full and empty star images on the layout's children. The int cast applies
	 * before the division, so the score is truncated and then halved with integer division: "7.9"
	 * gives 7 / 2 = 3 full stars, "10" gives 5, and "1" gives 0.
	 */
	private void initStarView(String Average,
			LinearLayout Average_view) {

		// An empty score leaves the stars as they were.
		if (!TextUtils.isEmpty(Average)) {
			// An unparsable score keeps this 10.0 default and shows five full stars.
			float AverageFloat = 10.0f;
			try {
				AverageFloat = Float.valueOf(Average);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int[] res = new int[5];
			// Negative scores give no full stars, and scores of 10 or more give all five, since i
			// only runs up to 4.
			int temp1 = (int) AverageFloat / 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}

			// Every child must be an ImageView, and a sixth child would index past res.
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				ImageView temp = (ImageView) Average_view.getChildAt(i);
				temp.setImageResource(res[i]);
			}
		}
	}

	/**
	 * One-button dialog with a fixed title: the cancel button is hidden, and confirm only
	 * dismisses it.
	 */
	private void showInfoDialog(String content) {
		final Dialog infoDialog = new Dialog(this, R.style.selectorDialog);
		infoDialog.setContentView(R.layout.normal_dialog_view);
		TextView title = (TextView) infoDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) infoDialog
				.findViewById(R.id.dialog_message);
		TextView cancel_text = (TextView) infoDialog
				.findViewById(R.id.cancel_text);
		TextView sure_text = (TextView) infoDialog.findViewById(R.id.sure_text);
		title.setText("到店即洗");
		sure_text.setText("确定");
		cancel_text.setVisibility(View.GONE);
		dialog_message.setText(content);
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				infoDialog.dismiss();
			}
		});
		infoDialog.show();
	}

	/**
	 * Lists the store number; tapping it opens the dialer with that number filled in, without
	 * placing the call, and closes the dialog.
	 */
	private void showPhoneDialog() {
		final Dialog phoneDialog = new Dialog(this, R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);
		TextView phoneText = (TextView) phoneDialog
				.findViewById(R.id.call_phone_text);
		phoneText.setText(tel);
		phoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				// tel is read when the number is tapped, so it is the value from the latest
				// refresh at that moment.
				intent.setData(Uri.parse("tel:" + tel));
				startActivity(intent);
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

}
