/*
 * Shows one car wash store's details, its comments and its current offers, and launches the
 * screens for calling, maps, booking, paying and full lists. initData shows the loading view and
 * posts the store_id to the store detail endpoint. onConectOver gets each response by type: the
 * detail reply fills the page through refreshView and then requests the offers, and the offers
 * reply fills the offer list. Fields that refreshView fills (tel, address, lat, lng, name) are
 * read later by the click handlers, so those handlers depend on the detail reply having arrived.
 */
package com.galnelix.carwash.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.SetFeaturesDetailId;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.MyListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//洗车 商户详情
public class CarWashDetailNewTwoActivity extends SuperActivity {

	/**
	 * Holds whichever endpoint was requested last; getData and getPrefData both overwrite it.
	 */
	private String url;
	private View phone_view; // 打电话
	private String tel; // 电话号码
	private View loaction_view; // 打开地图
	private String address;
	/**
	 * Kept as the raw server string and parsed to double only when the map is opened.
	 */
	private String lat;
	private String lng;
	private ImageView img_view; // 商户照片
	private Button now_wash; // 马上洗车
	private View immediate_view; // 马上洗车 加价跳转
	private String standard; // 普通车型价格
	private String suv; // SUV 车型价格
	private String seven; // 七座以上车型价格
	private String store_id;
	private MyListView list_pref_carwah_detail; // 商户优惠列表
	private MyListView list_evaluate_carwah_detail; // 评论列表
	private Button btn_pre; // 预约洗车

	private String intent_bespeak; // 预约
	private ImageView rob_imageview;
	private ImageView seven_half_discount_img; // 七五折图标
	private String sevenday_active;
	private String level;

	private ImageView in_service_image; // 商家取消服务提示
	private TextView tv_gold_store; // 金牌商店
	private TextView tv_can_pre; // 支持预约
	private TextView immediate_price_text; // 马上加价
	private String immediately_wash_price; // 加价金额
	private String store_name;
	private View intro_layout;
	private TextView tv_all_pref;
	private TextView tv_all_evaluate;
	private TextView name_text;
	private TextView tel_text;
	private TextView address_text;
	private TextView normal_car_price;
	private TextView five_car_price;
	private TextView seven_car_price;
	private TextView seven_car_price_unsupport;
	private View no_evaluate_layout;
	private View no_pref_layout;
	private String intro;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_wash_detail_new_two_view);
		initData();
	}

	/**
	 * Both adapters are created with the activity and bound in initView, so the lists start empty
	 * until the responses arrive.
	 */
	private Adapter evaluateAdapter = new Adapter();
	private PrefAdapter prefAdapter = new PrefAdapter();
	/**
	 * Holds the full offer list from the server, while the on-page adapter shows at most three
	 * entries; the full list is what the "all offers" screen receives.
	 */
	private List<CommonDataInfo> prefList = new ArrayList<CommonDataInfo>(); // 优惠列表

	TitleManager titleManager;
	private String coupon_id = ""; // 电子券

	private String in_service = "";
	private String bespeak = "";
	private String immediately_wash = "";

	/**
	 * Uses one shared Intent, and each branch sets its own target class; the title's right item
	 * and btn_pre both go to the same booking flow.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.title_right_text:
			jumpToBespeak(intent);
			break;
		case R.id.phone_view:
			showPhoneDialog();
			break;
		case R.id.loaction_view:
			// Before the detail reply arrives, lat and lng are null, so parseDouble throws and the
			// catch below drops the tap without opening anything.
			try {
				Intent locationIntent = LocationManager.location(address,
						Double.parseDouble(lat), Double.parseDouble(lng));
				// When LocationManager gives no intent, the in-app LocationActivity opens instead
				// and gets only the destination coordinates.
				if (locationIntent == null) {
					locationIntent = new Intent();
					locationIntent.setClass(CarWashDetailNewTwoActivity.this,
							LocationActivity.class);
					locationIntent.putExtra("to_lat",
							Double.parseDouble(lat));
					locationIntent.putExtra("to_lng",
							Double.parseDouble(lng));
				}
				startActivity(locationIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_pre:
			jumpToBespeak(intent);
			break;
		case R.id.tv_all_pref: // 查看全部优惠
			intent.setClass(CarWashDetailNewTwoActivity.this,
					CarWashAllPrefActivity.class);
			// Sent as Serializable, so the list is passed whole and the next screen can show every
			// offer, not just the first three.
			intent.putExtra("prefList", (Serializable) prefList);
			startActivity(intent);
			break;
		case R.id.tv_all_evaluate: // 查看全部评论
			intent.setClass(CarWashDetailNewTwoActivity.this,
					EvaluationListActivity.class);
			intent.putExtra("store_name", store_name);
			intent.putExtra("store_id", store_id);
			startActivity(intent);
			break;
		case R.id.now_wash: // 马上洗车
			// The prices passed to payment are read back from SetFeaturesDetailId, where
			// refreshView stored them, not from this activity's fields.
			if (userDataManager.isLogin()) {
				intent.setClass(CarWashDetailNewTwoActivity.this,
						DirectPayActivity.class);
				intent.putExtra("store_id", store_id);
				intent.putExtra("store_name", store_name);
				intent.putExtra("standard", SetFeaturesDetailId.getStandard());
				intent.putExtra("suv", SetFeaturesDetailId.getSuv());
				intent.putExtra("seven", SetFeaturesDetailId.getSeven());
				startActivity(intent);
			} else {
				ZwyCommon.showToast("请先登录账号");
				intent.setClass(CarWashDetailNewTwoActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Logged-out users go to LoginActivity and nothing is sent to the booking screen; logged-in
	 * users get the store data that refreshView filled.
	 */
	private void jumpToBespeak(Intent intent) {
		if (!userDataManager.isLogin()) {
			intent.setClass(CarWashDetailNewTwoActivity.this,
					LoginActivity.class);
			startActivity(intent);
		} else {
			// Passes name, the store name from the server reply, not store_name from the launching
			// intent.
			intent.putExtra("store_name", name);
			intent.putExtra("store_id", store_id);
			intent.putExtra("address", address);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			ZwyLog.i("test", "store_name=" + name);
			ZwyLog.i("test", "store_id=" + store_id);
			ZwyLog.i("test", "address=" + address);
			ZwyLog.i("test", "lat=" + lat);
			ZwyLog.i("test", "lng=" + lng);
			intent.setClass(CarWashDetailNewTwoActivity.this,
					BespeakActivity.class);
			startActivity(intent);
		}
	}

	private void initData() {
		infoManager.start();
		getData();
	}

	/**
	 * The request type passed as the last argument comes back in onConectOver and is how the two
	 * replies are told apart.
	 */
	private void getData() {
		url = ZwyDefine.getUrl(ZwyDefine.STORE_DETAIL_NEW);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL_NEW, this);
	}

	private void getPrefData() {
		url = ZwyDefine.getUrl(ZwyDefine.STORE_GET_STORE_ONSALES);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_GET_STORE_ONSALES, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.STORE_DETAIL_NEW) {
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				refreshView(dataInfo);

				getPrefData();
			} else {
				infoManager.end();
				ZwyCommon.showToast(decode.getMessage());
			}
			// Runs whether the load succeeded or failed, so the empty or error page reflects this
			// reply.
			refreshEmptyView(decode);
		} else if (type == ZwyDefine.STORE_GET_STORE_ONSALES) {
			// 优惠列表

			infoManager.end();
			// Ends loading whether the offers load succeeded or not; on failure neither the list
			// nor the empty offers layout changes.
			infoManager.showView(false, null, false);

			if (decode.isLoadOk()) {

				prefList = decode.getList();
				if (prefList.size() > 0) {
					// Trims the visible list to three items; for example, 5 offers shows items 0,
					// 1 and 2, while prefList keeps all 5 for the "all offers" screen.
					if (prefList.size() > 3) {
						List<CommonDataInfo> arrayList = new ArrayList<CommonDataInfo>();
						for (int i = 0; i < 3; i++) {
							arrayList.add(prefList.get(i));
						}
						prefAdapter.updateListView(arrayList);
					} else {
						prefAdapter.updateListView(prefList);
					}
				} else {
					no_pref_layout.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Copies the detail reply into the views and fields; every key read below must be in
	 * store_info, because a missing key gives null and toString then throws, which stops the rest
	 * of the page from filling.
	 */
	private void refreshView(CommonDataInfo dataInfo) {
		infoManager.showView(false, null, true);

		JSONArray commentArray = dataInfo.getJSONArray("comment_info");
		// With no comments, the comment list stays empty and the placeholder layout is shown
		// instead.
		if (commentArray.length() > 0) {
			evaluateAdapter.updateListView(commentArray);
		} else {
			no_evaluate_layout.setVisibility(View.VISIBLE);
		}

		HashMap<String, Object> store_info = dataInfo
				.getHashMapByKey("store_info");

		// Each price goes both into a field and into the SetFeaturesDetailId holder, which the pay
		// intent in onClick reads.
		standard = store_info.get("standard").toString();
		SetFeaturesDetailId.setStandard(standard); // 普通价
		suv = store_info.get("suv").toString();
		SetFeaturesDetailId.setSuv(suv); // suv价
		seven = store_info.get("seven").toString();
		SetFeaturesDetailId.setSeven(seven); // 七座价
		name = store_info.get("name").toString();
		SetFeaturesDetailId.setName(name); // 商户名称

		name_text.setText(store_info.get("name").toString());
		tel_text.setText(store_info.get("tel").toString());
		tel = store_info.get("tel").toString();
		address = store_info.get("address").toString();
		address_text.setText(store_info.get("address").toString());
		lat = store_info.get("lat").toString();
		lng = store_info.get("lng").toString();
		intro = store_info.get("intro").toString();
		bespeak = store_info.get("bespeak").toString(); // 预约
		String sevenday_actives = store_info.get("sevenday_active").toString(); // 七五折
		level = store_info.get("level").toString(); // 金牌
		// The discount badge shows only when bespeak and sevenday_active are both "1" and level is
		// "2" or "3"; otherwise it stays as the layout set it.
		if (!TextUtils.isEmpty("bespeak") && bespeak.equals("1")
				&& !TextUtils.isEmpty(sevenday_actives)
				&& sevenday_actives.equals("1") && !TextUtils.isEmpty(level)
				&& (level.equals("2") || level.equals("3"))) {
			seven_half_discount_img.setVisibility(View.VISIBLE);
		}
		normal_car_price.setText(store_info.get("standard").toString());
		five_car_price.setText(store_info.get("suv").toString());
		// This local variable hides the seven field. A value of 0 or below means seven-seat cars
		// aren't supported: for example, "0" hides the price row and shows the unsupported label.
		// Text that isn't a number throws, and neither change is made.
		String seven = store_info.get("seven").toString(); // 七座价格，不大于0表示不支持
		try {
			if (Float.parseFloat(seven) > 0) {
				seven_car_price.setText(seven);
			} else {
				findViewById(R.id.seven_car_price_layout).setVisibility(
						View.GONE);
				seven_car_price_unsupport.setVisibility(View.VISIBLE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		immediately_wash = store_info.get("immediately_wash").toString(); // 马上洗车
		immediately_wash_price = store_info.get("immediately_wash_price")
				.toString(); // 马上洗车金额

		// The surcharge option is enabled only when immediately_wash and in_service are both "1";
		// for example, a price of "5" shows "加价5元" in orange, and any other case shows "暂不支持"
		// disabled.
		if ("1".equals(immediately_wash)
				&& "1".equals(String.valueOf(store_info.get("in_service")))) {
			immediate_view.setEnabled(true);
			immediate_price_text.setText("加价" + immediately_wash_price + "元");
			immediate_price_text
					.setTextColor(getResources().getColor(R.color.color_orange));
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
		coupon_id = store_info.get("coupon_id").toString();

		// 商户图片
		String img = store_info.get("img").toString();
		// An empty image URL shows the bundled background; otherwise the loader shows a
		// placeholder while the image loads.
		if (TextUtils.isEmpty(img)) {
			img_view.setImageResource(R.drawable.carwash_detail_bac);
		} else {
			ImageLoaderManager.getInstance().displayImage(img, img_view,
					R.drawable.preference_detail);
		}

		// 预约 and 金牌商店展示
		if (!TextUtils.isEmpty(bespeak) && "1".equals(bespeak)) {
			// When the store takes bookings, the title's right item becomes the booking entry,
			// whatever initTitle set from the intent.
			titleManager.showImageView(1);
			titleManager.changeText(1, "预约洗车");
			tv_can_pre.setVisibility(View.VISIBLE);
			btn_pre.setVisibility(View.VISIBLE);
			// Hides the gold label only when level is non-empty and isn't "2" or "3"; an empty
			// level leaves the layout's default.
			if (!TextUtils.isEmpty(level) && !level.equals("2")
					&& !level.equals("3")) {
				// 非金牌商家
				tv_gold_store.setVisibility(View.GONE);
			}

		} else {
			// 不能预约
			titleManager.HideImageView(1);
			rob_imageview.setVisibility(View.GONE);
			btn_pre.setVisibility(View.INVISIBLE);
			tv_can_pre.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(level) && !level.equals("2")
					&& !level.equals("3")) {
				// 非金牌商家
				tv_gold_store.setVisibility(View.INVISIBLE);
				intro_layout.setVisibility(View.GONE);
			}
		}

		// 服务是否暂停 in_service

		in_service = store_info.get("in_service").toString();

		// Runs after the booking block, so a paused store hides the title booking item and the
		// now-wash button even when bespeak is "1".
		if (in_service != null && !"1".equals(in_service)) {
			titleManager.HideImageView(1);
			in_service_image.setBackgroundResource(R.drawable.stop_service_icon);
			in_service_image.setVisibility(View.VISIBLE);

			rob_imageview.setVisibility(View.GONE);
			now_wash.setVisibility(View.GONE);

		}

	}

	/**
	 * 初始化界面 顶部titleBar
	 */
	@Override
	public void initTitle() {
		// The intent value only sets the title's right item at first: "0" hides it, "1" relabels
		// it, and other values keep the default; refreshView later changes it again from the
		// server's bespeak flag.
		intent_bespeak = getIntent().getStringExtra("intent_bespeak");
		ZwyLog.i("test", "intent_bespeak=" + intent_bespeak);
		titleManager = new TitleManager(this, "商户详情", this);
		if (!TextUtils.isEmpty(intent_bespeak)
				&& intent_bespeak.equals("0")) {
			titleManager.HideImageView(1);
		} else if (!TextUtils.isEmpty(intent_bespeak)
				&& intent_bespeak.equals("1")) {
			titleManager.changeText(1, "预约洗车");
		}

	}

	/**
	 * 初始化界面 关键UI
	 */
	@Override
	public void initView() {
		// The store_id read here from the launching intent is what both network requests post, and
		// store_name is what the comment screen gets.
		infoManager = new EmptyInfoManager(this, this);
		store_id = getIntent().getStringExtra("store_id");
		store_name = getIntent().getStringExtra("store_name");
		intent_bespeak = getIntent().getStringExtra("intent_bespeak");
		sevenday_active = getIntent().getStringExtra("sevenday_active");

		name_text = (TextView) findViewById(R.id.name_text);
		tel_text = (TextView) findViewById(R.id.tel_text);
		address_text = (TextView) findViewById(R.id.address_text);
		immediate_price_text = (TextView) findViewById(R.id.immediate_price_text);
		tv_can_pre = (TextView) findViewById(R.id.tv_can_pre);
		tv_gold_store = (TextView) findViewById(R.id.tv_gold_store);

		normal_car_price = (TextView) findViewById(R.id.normal_car_price);
		five_car_price = (TextView) findViewById(R.id.five_car_price);
		seven_car_price = (TextView) findViewById(R.id.seven_car_price);
		seven_car_price_unsupport = (TextView) findViewById(R.id.seven_car_price_unsupport);
		tv_all_pref = (TextView) findViewById(R.id.tv_all_pref);
		tv_all_evaluate = (TextView) findViewById(R.id.tv_all_evaluate);
		tv_all_pref.setOnClickListener(this);
		tv_all_evaluate.setOnClickListener(this);

		in_service_image = (ImageView) findViewById(R.id.in_service_image); // 商家暂停服务
		rob_imageview = (ImageView) findViewById(R.id.rob_imageview);
		seven_half_discount_img = (ImageView) findViewById(R.id.seven_half_discount_img);
		img_view = (ImageView) findViewById(R.id.img_view); // 商户图片

		loaction_view = findViewById(R.id.loaction_view);
		immediate_view = findViewById(R.id.immediate_view);
		intro_layout = findViewById(R.id.intro_layout);
		phone_view = findViewById(R.id.phone_view);
		loaction_view.setOnClickListener(this);
		intro_layout.setOnClickListener(this);
		phone_view.setOnClickListener(this);

		now_wash = (Button) findViewById(R.id.now_wash); // 马上洗车
		btn_pre = (Button) findViewById(R.id.btn_pre); // 预约

		now_wash.setOnClickListener(this);
		btn_pre.setOnClickListener(this);

		list_evaluate_carwah_detail = (MyListView) findViewById(R.id.list_evaluate_carwah_detail); // 评论列表
		// Removing the dividers lets the row layouts set the spacing between items.
		list_evaluate_carwah_detail.setDivider(null);
		list_evaluate_carwah_detail.setAdapter(evaluateAdapter);

		list_pref_carwah_detail = (MyListView) findViewById(R.id.list_pref_carwah_detail); // 优惠列表
		list_pref_carwah_detail.setDivider(null);
		list_pref_carwah_detail.setAdapter(prefAdapter);

		/* 空布局 */
		no_evaluate_layout = findViewById(R.id.no_evaluate_layout);
		no_pref_layout = findViewById(R.id.no_pref_layout);

	}

	/**
	 * 删除线
	 * 
	 * @param string
	 * @param textView
	 */
	private void strikThroughSpan(String string, TextView textView) {
		// The span covers the whole string; for example, "20元" gets a line through all three
		// characters.
		SpannableString sp1 = new SpannableString(string);
		sp1.setSpan(new StrikethroughSpan(), 0, string.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(sp1);
	}

	/**
	 * 显示拨打电话的Dialog
	 */
	private void showPhoneDialog() {
		// Reads tel when the dialog opens, so it shows the number from the latest detail reply.
		final Dialog phoneDialog = new Dialog(this, R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);

		TextView phoneText = (TextView) phoneDialog
				.findViewById(R.id.call_phone_text);
		phoneText.setText(tel);
		phoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// ACTION_DIAL opens the dialer with the number filled in but doesn't place the
				// call; the dialog closes right after.
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + tel));
				startActivity(intent);
				phoneDialog.cancel();
			}
		});
		View cancleText = phoneDialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneDialog.cancel();
			}
		});

		phoneDialog.show();
	}

	EmptyInfoManager infoManager;

	/**
	 * A data object whose string form is at most two characters counts as no data: a successful
	 * load shows "暂无数据" and a failed one shows the connection error; anything longer hides the
	 * empty view.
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
	 * Caches the child views of one comment row so recycled rows skip findViewById.
	 */
	class Holder {
		public TextView title;
		public LinearLayout star_view;
		public TextView time;
		public TextView content;
		public View click_view;

	}

	/**
	 * Shows the comments as a JSONArray; updateListView stores the given array itself rather than
	 * copying it.
	 */
	class Adapter extends BaseAdapter {

		private JSONArray array = new JSONArray();

		public void updateListView(JSONArray array) {
			this.array = array;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns Integer 0 instead of throwing when the position can't be read from the
			// array.
			Object o = 0;
			try {
				o = array.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup arg2) {

			Holder holder;
			// A new row is inflated and tagged with its holder only when there is no recycled
			// view; otherwise the holder comes back from the tag.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(CarWashDetailNewTwoActivity.this,
						R.layout.evaluation_item_view, null);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.star_view = (LinearLayout) view
						.findViewById(R.id.star_view);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.content = (TextView) view.findViewById(R.id.content);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}

			try {
				// getString throws when a key is missing, and the catch then leaves the row
				// showing whatever the recycled view held before.
				JSONObject dataInfo = (JSONObject) array.getJSONObject(position);
				String star_level = dataInfo.getString("star_level");
				String content = dataInfo.getString("content");
				String phone_number = dataInfo.getString("phone_number");
				String date_recorded = dataInfo.getString("date_recorded");
				holder.time.setText(date_recorded);
				holder.title.setText(phone_number);
				holder.content.setText(content);

				holder.click_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

					}
				});
				initStarView(star_level, holder.star_view);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}

		/**
		 * Reads starLevel on a scale where 2 points make one star. For example, "7" gives 3 full
		 * stars and 2 empty ones, and "7.8" is cut to 7 first. Text that isn't a number keeps the
		 * default of 10, which is 5 full stars.
		 */
		private void initStarView(String starLevel, LinearLayout starView) {
			if (!TextUtils.isEmpty(starLevel)) {
				float average = 10;
				try {
					average = Float.valueOf(starLevel);
				} catch (Exception e) {
				}

				int[] res = new int[5];
				int pointCount = ((int) average) / 2;
				int halfPointNum = ((int) average) % 2; // 余数（半星）
				for (int i = 0; i < 5; i++) {
					if (i < pointCount) {
						res[i] = R.drawable.full_star;
					} else {
						res[i] = R.drawable.null_star;
					}
				}
				// res has five entries, so starView must have at most five children, all of them
				// ImageViews.
				for (int i = 0; i < starView.getChildCount(); i++) {
					((ImageView) (starView.getChildAt(i)))
							.setImageResource(res[i]);
				}
			}
		};

	}

	/**
	 * Shows the offers; updateListView copies the given list into its own, so a null list clears
	 * it, and later changes to the caller's list don't show until the next update.
	 */
	class PrefAdapter extends BaseAdapter {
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
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;

			// As in the comment adapter, the holder is made once per inflated row and reused
			// through the view tag.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(
						CarWashDetailNewTwoActivity.this).inflate(
						R.layout.car_wash_detail_today_preferential_list_item,
						null);
				convertView.setTag(mHolder);
				mHolder.discount_text = (TextView) convertView
						.findViewById(R.id.discount_text);
				mHolder.preferential_content = (TextView) convertView
						.findViewById(R.id.preferential_content);
				mHolder.tv_original_price = (TextView) convertView
						.findViewById(R.id.tv_original_price);
				mHolder.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				mHolder.tv_sell_num = (TextView) convertView
						.findViewById(R.id.tv_sell_num);
				mHolder.click_views = (View) convertView

				.findViewById(R.id.click_views);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			CommonDataInfo infor = list.get(position);
			String now_price = infor.getString("now_price");
			String src_type = infor.getString("src_type");
			String floor_price = infor.getString("floor_price");
			String ceil_price = infor.getString("ceil_price");
			String cur_type = infor.getString("cur_type");
			String discount = infor.getString("discount");

			// src_type chooses the struck-out original price: "1" gives "20元", "2" gives "20元起",
			// "3" gives a range such as "20元~30元", and any other value hides it; an empty src_type
			// leaves the recycled view as it was.
			if (!TextUtils.isEmpty(src_type)) {
				if (src_type.equals("1")) {
					strikThroughSpan(floor_price + "元",
							mHolder.tv_original_price);
				} else if (src_type.equals("2")) {
					strikThroughSpan(floor_price + "元起",
							mHolder.tv_original_price);
				} else if (src_type.equals("3")) {
					strikThroughSpan(floor_price + "元~" + ceil_price + "元",
							mHolder.tv_original_price);
				} else {
					mHolder.tv_original_price.setVisibility(View.INVISIBLE);
				}
			}
			// cur_type "1" shows the current price, such as "15元", and "2" shows the discount,
			// such as "8折"; other values leave the text unchanged.
			if (!TextUtils.isEmpty(cur_type)) {
				if (cur_type.equals("1")) {
					mHolder.discount_text.setText(now_price + "元");
				} else if (cur_type.equals("2")) {
					mHolder.discount_text.setText(discount + "折");
				}
			}

			String title = infor.getString("title");
			infor.getString("img");
			String intr = infor.getString("intr");
			String stock_selled_num = infor.getString("stock_selled_num");

			mHolder.tv_intro.setText(intr);
			mHolder.tv_sell_num.setText("已售" + stock_selled_num);
			mHolder.preferential_content.setText(title);

			// The position is stored on the view so the listener reads the row's current index at
			// click time, not a captured one.
			mHolder.click_views.setTag(position);
			mHolder.click_views.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// Looks up the offer at the tagged position and opens its detail screen
						// with its id and discount; any failure is caught and the tap does
						// nothing.
						int p = Integer.parseInt(v.getTag().toString());
						CommonDataInfo infor = list.get(p);
						String id = infor.getString("id");
						String discount = infor.getString("discount");
						Intent intent = new Intent(
								CarWashDetailNewTwoActivity.this,
								TodayPreferentialDetailsActivity.class);

						intent.putExtra("id", id);
						intent.putExtra("discount", discount);
						intent.putExtra("titleFlag", true);

						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});

			return convertView;
		}

		/**
		 * Caches the child views of one offer row.
		 */
		class ViewHolder {
			TextView discount_text;
			TextView preferential_content;
			TextView tv_original_price;
			TextView tv_intro;
			TextView tv_sell_num;
			View click_views;

		}
	}

}
