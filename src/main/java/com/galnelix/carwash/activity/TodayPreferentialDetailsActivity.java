/*
 * Shows one discounted car-wash offer with its store, prices and up to two reviews, and, when
 * opened from an order, lets the user use, refund, rebuy or review it. initView reads the intent
 * extras and binds views, then onCreate picks an id and calls initData, which posts the detail
 * request. onConectOver receives every response and branches on request type. A successful detail
 * response first triggers getEvaluate with the id initData remembered, then refreshView fills the
 * screen and stores store and offer fields in members. onClick later forwards those members to
 * other screens, so they stay null until a detail response has been rendered.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.BottomManager;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Implements PasswordManager.onPasswordListener so the password dialog opened in inputPassword can
 * hand the entered password back through onPasswordInput.
 */
public class TodayPreferentialDetailsActivity extends SuperActivity implements PasswordManager.onPasswordListener {
	
	/**
	 * Usage-state labels: initView highlights textView1 unless is_used is "1", and a successful
	 * use request in onConectOver moves the highlight to textView2.
	 */
	private TextView textView1, textView2;

	private EmptyInfoManager infoManager;
	private ImageView imageview, phone_view;
	private TextView preferential_content, store_name, price , tel_context,
			original_price, discount_price, service_context, address_context,care_context;
	
	private LinearLayout visi,layout, evaluation_star_view_all,evaluation_star_view_one,evaluation_star_view_two,loaction_view;
	private View evaluation_one,evaluation_two,no_comments,order_layout,use_layout,refund_layout,button_layout;
	private TextView evaluation_phone_one, evaluation_content_one, evaluation_time_one,
	evaluation_phone_two, evaluation_content_two, evaluation_time_two,evaluation_more,service_code,
	tv_per_price_prefe,tv_amount_prefe,tv_sum_money,txt_refunding,txt_refunded;

	/**
	 * Last detail response, stored by onConectOver just before refreshView reads it.
	 */
	private CommonDataInfo dataInfo = null;
	private Button buy;
	/**
	 * Some of these come from intent extras in initView and others from the detail response in
	 * refreshView; the click handlers pass them on as extras.
	 */
	private String mark, store_id, address, lat, lng, tel, name, ids, intent_id, source_id, title,
			src_type, discount, floor_price, ceil_price, cur_type, source_type, service_number, order_code, now_price,
			visible_bottom, user_coupon_order_id, is_used, id_evaluate, refund_state,is_commented;
	/**
	 * comment_id comes from the consume_order map and is passed to EvaluationActivity; initData_id
	 * is the id last sent by initData, reused so the review list matches the shown offer.
	 */
	String comment_id, initData_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_preferential_details_new);
		// ids is the offer id for the plain offer view; source_id is used instead when the screen
		// is opened in order mode.
		ids = getIntent().getStringExtra("id");
		source_id = getIntent().getStringExtra("source_id");
		service_number = getIntent().getStringExtra("service_number");
		mark = getIntent().getStringExtra("mark");
		// visible_bottom is set from the intent in initView, and the literal "visible_bottom"
		// marks order mode. In that mode source_id keys both the detail request and the "more
		// reviews" list through id_evaluate; otherwise ids does.
		if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {
			if (service_number != null && service_number.equals("service_number")) {
				service_code.setVisibility(View.GONE);
			} else {
				service_code.setVisibility(View.GONE);
				service_code.setText(mark);
			}
			initData(source_id);
			id_evaluate = source_id;
		} else {
			initData(ids);
			id_evaluate = ids;
		}
		ZwyContextKeeper.addActivity(this);
	}

	PasswordManager passwordManager;

	/**
	 * tel is filled by refreshView. ACTION_DIAL only opens the dialer with the number filled in
	 * and does not place the call, and the dialog is cancelled after handing off.
	 */
	private void showPhoneDialog() {
		final Dialog phoneDialog = new Dialog(TodayPreferentialDetailsActivity.this, R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);
		final TextView phoneText = (TextView) phoneDialog.findViewById(R.id.call_phone_text);
		phoneText.setText(tel);
		phoneText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + tel));
				startActivity(intent);
				phoneDialog.cancel();
			}
		});
		View cancleText = phoneDialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				phoneDialog.cancel();
			}
		});
		phoneDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 头部返回键
		case R.id.title_left_text:
			finish();
			break;
		
		case R.id.bottom_left:
			// is_used "0" means bought but not yet used, matching the "立即使用" label initView gives
			// the left bottom button. It asks for confirmation and returns, so the screen stays
			// open.
			if (is_used != null) {
				if (is_used.equals("0")) {
					myialog();
					return;
				}
			}

			boolean flags = true;
			if (flags) {
				// Otherwise the left button rebuys: the order screen gets the offer fields stored
				// by refreshView, with source_type fixed to "2", and this screen finishes.
				Intent intent_order = new Intent(this, TodayPreferentialOderActivity.class);
				intent_order.putExtra("source_type", "2");
				intent_order.putExtra("direct_money", now_price);
				intent_order.putExtra("id", intent_id);
				intent_order.putExtra("title", title);
				intent_order.putExtra("name", name);
				intent_order.putExtra("tel", tel);
				intent_order.putExtra("discount", discount);
				intent_order.putExtra("src_type", src_type);
				intent_order.putExtra("floor_price", floor_price);
				intent_order.putExtra("ceil_price", ceil_price);
				intent_order.putExtra("cur_type", cur_type);
				startActivity(intent_order);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, SelectDirectPayActivity.class);
				intent.putExtra("source_type", "2");
				intent.putExtra("direct_money", now_price);
				intent.putExtra("id", intent_id);
				intent.putExtra("title", title);
				intent.putExtra("name", name);
				intent.putExtra("tel", tel);
				intent.putExtra("amount", "1");
				startActivity(intent);
			}
			finish();
			break;

		case R.id.bottom_right:
			// Right bottom button: for an unused purchase it opens the refund screen with title,
			// price and order code; in every other state it falls through to the review screen
			// below.
			if (is_used != null) {
				if (is_used.equals("0")) {
					Intent intent = new Intent(this, RefundActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("now_price", now_price);
					intent.putExtra("order_code", order_code);
					startActivity(intent);
					finish();
					break;
				}
			}

			// store_ids is always comment_id. source_types is forwarded from the intent when
			// present and defaults to "2" otherwise.
			Intent intent_eva = new Intent(this, EvaluationActivity.class);
			if (source_type != null) {
				if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {
					intent_eva.putExtra("store_ids", comment_id);
				} else {
					intent_eva.putExtra("store_ids", comment_id);
				}
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", source_type);
			} else {
				intent_eva.putExtra("store_ids", comment_id);
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", "2");
			}
			startActivity(intent_eva);
			finish();
			break;

		case R.id.clickview:
			Intent inte = new Intent(TodayPreferentialDetailsActivity.this, CarWashDetailNewTwoActivity.class);
			inte.putExtra("store_name", name);
			inte.putExtra("store_id", store_id);
			startActivity(inte);
			break;
			
		case R.id.phone_view:
			showPhoneDialog();
			break;

		case R.id.loaction_view:
			// Double.parseDouble throws on a null or non-numeric lat or lng, for example before
			// the detail has loaded. The catch then swallows it, so the tap does nothing. When
			// LocationManager.location yields null, LocationActivity is opened with the
			// coordinates instead.
			try {
				Intent locationIntent = LocationManager.location(address, Double.parseDouble(lat),
						Double.parseDouble(lng));
				if (locationIntent == null) {
					locationIntent = new Intent();
					locationIntent.setClass(this, LocationActivity.class);
					locationIntent.putExtra("to_lat", Double.parseDouble(lat));
					locationIntent.putExtra("to_lng", Double.parseDouble(lng));
				}
				startActivity(locationIntent);
			} catch (Exception e) {
			}
			break;
		case R.id.evaluation_more:
			// id_evaluate and source_type "3" match the key and type that getEvaluate uses for the
			// short list on this screen.
			Intent intent = new Intent(TodayPreferentialDetailsActivity.this, EvaluationListPrefeActivity.class);
			intent.putExtra("store_id", id_evaluate);
			intent.putExtra("source_type", "3");
			startActivity(intent);
			break;

		case R.id.buy:
			// A logged-out user is sent to LoginActivity and nothing is bought. Unlike the bottom
			// bar buttons, this path keeps the detail screen open after starting the order screen.
			if (!userDataManager.isLogin()) {
				Intent it = new Intent();
				it.setClass(this, LoginActivity.class);
				startActivity(it);
			} else {
				boolean flag = true;
				if (flag) {
					Intent it = new Intent(this, TodayPreferentialOderActivity.class);
					it.putExtra("source_type", "2");
					it.putExtra("direct_money", now_price);
					it.putExtra("id", intent_id);
					it.putExtra("title", title);
					it.putExtra("name", name);
					it.putExtra("tel", tel);
					it.putExtra("discount", discount);
					it.putExtra("src_type", src_type);
					it.putExtra("floor_price", floor_price);
					it.putExtra("ceil_price", ceil_price);
					it.putExtra("cur_type", cur_type);
					startActivity(it);
				} else {
					Intent intentb = new Intent();
					intentb.setClass(this, SelectDirectPayActivity.class);
					intentb.putExtra("source_type", "2");
					intentb.putExtra("direct_money", now_price);
					intentb.putExtra("id", intent_id);
					intentb.putExtra("title", title);
					intentb.putExtra("name", name);
					intentb.putExtra("tel", tel);
					startActivity(intentb);
				}
			}
			break;

		case R.id.refresh_image:
			// Re-sends the detail request with the same id choice as onCreate; in order mode
			// service_code shows mark unless the service_number flag was passed.
			if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {
				if (service_number != null && service_number.equals("service_number")) {
					service_code.setVisibility(View.GONE);
				} else {
					service_code.setVisibility(View.VISIBLE);
					service_code.setText(mark);
				}
				initData(source_id);
				
			} else {
				initData(ids);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Confirmation for using a purchase. Confirming shows a progress dialog and posts
	 * TODAY_PRE_NOW_USER with coupon_id; onConectOver cancels that progress dialog and updates the
	 * state when the response arrives.
	 */
	private void myialog() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("确认立即使用吗？");
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ProgressDialogManager.showWaiteDialog(TodayPreferentialDetailsActivity.this, "正在提交，请稍候~");
				int type = ZwyDefine.TODAY_PRE_NOW_USER;
				String url = ZwyDefine.getUrl(type);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("coupon_id", user_coupon_order_id);
				NetDataDecode.loadDataPost(url, dataMap, type, TodayPreferentialDetailsActivity.this);
				configDialog.dismiss();
			}
		});

		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}

		});
		configDialog.show();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.TODAY_PRE_DETAILS) {
			if (decode.isLoadOk()) {
				// The review list is requested before refreshView runs, so it is still fetched
				// even when rendering the detail throws.
				getEvaluate(initData_id);
				dataInfo = decode.getDataInfo();
				// refreshView casts map entries and parses prices and counts. Any exception there,
				// such as a missing store map or a non-numeric price, hides the content and shows
				// an error toast instead of crashing.
				try {
					refreshView();
				} catch (Exception e) {
					visi.setVisibility(View.GONE);
					ZwyCommon.showToast("数据请求错误，请您重新进入");
				}
			} else {
				visi.setVisibility(View.GONE);
				ZwyCommon.showToast("数据请求错误，请重新进入");
			}
		}else if (type == ZwyDefine.TODAY_PRE_BUY) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("交易成功");
			} else {
				if ("211".equals(decode.getResultCode())) {// 余额不足
					showChargeDialog(this);
				} else {
					ZwyCommon.showToast(decode.getMessage());
				}
			}
		}else if (type == ZwyDefine.TODAY_PRE_NOW_USER) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("提交成功");
				// Marking is_used "1" makes the bottom buttons rebuy and review instead of use and
				// refund. The highlight moves to textView2, the bar is rebuilt with matching
				// labels, and UpdateState flags are raised.
				is_used = "1";
				textView1.setTextColor(getResources().getColor(R.color.color_deep_grey));
				textView2.setTextColor(getResources().getColor(R.color.color_blue));
				new BottomManager(this, this, "", "再次购买", "评价", true);
				UpdateState.myprefrence_now_user = true;
				UpdateState.myOrder_details_used = true;
			} else {
				ZwyCommon.showToast("提交失败，请重试");
			}
		}else if (type == ZwyDefine.TRADING_CENTER_COMMENTLIST) {
			// Ends the loading indicator that initData started.
			infoManager.end();
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				if (dataInfo == null) {
					infoManager.showView(true, "暂无数据", true);
				} else {
					visi.setVisibility(View.VISIBLE);
					infoManager.showView(false, null, true);
					
					String avg_star = dataInfo.getString("avg_star");
					// avg_star fills the overall rating row through initStarView.
					initStarView(avg_star,evaluation_star_view_all);
					
					JSONArray array=dataInfo.getJSONArray("comments");
					// Only lengths 1 and 2 fill review rows; any other length hides both rows and
					// shows no_comments.
					if(array.length()==1){
						evaluation_two.setVisibility(View.GONE);
						try {
							
							// getString throws JSONException on a missing key; the catch leaves
							// the row filled only up to the failing field.
							String phone_number=array.getJSONObject(0).getString("phone_number");
							evaluation_phone_one.setText(phone_number);
							String comment=array.getJSONObject(0).getString("comment");
							evaluation_content_one.setText(comment);
							String star=array.getJSONObject(0).getString("star");
							String date_recorded=array.getJSONObject(0).getString("date_recorded");
							evaluation_time_one.setText(date_recorded);
							initStarView(star,evaluation_star_view_one);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}else if(array.length()==2){
						try {
							
							String phone_number=array.getJSONObject(0).getString("phone_number");
							evaluation_phone_one.setText(phone_number);
							String comment=array.getJSONObject(0).getString("comment");
							evaluation_content_one.setText(comment);
							String star=array.getJSONObject(0).getString("star");
							String date_recorded=array.getJSONObject(0).getString("date_recorded");
							evaluation_time_one.setText(date_recorded);
							initStarView(star,evaluation_star_view_one);
							
							String phone_number2=array.getJSONObject(1).getString("phone_number");
							evaluation_phone_two.setText(phone_number2);
							String comment2=array.getJSONObject(1).getString("comment");
							evaluation_content_two.setText(comment2);
							String star2=array.getJSONObject(1).getString("star");
							String date_recorded2=array.getJSONObject(1).getString("date_recorded");
							evaluation_time_two.setText(date_recorded2);
							initStarView(star2,evaluation_star_view_two);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						evaluation_one.setVisibility(View.GONE);
						evaluation_two.setVisibility(View.GONE);
						no_comments.setVisibility(View.VISIBLE);
					}
				}
			} else {
				visi.setVisibility(View.GONE);
				ZwyCommon.showToast("数据请求错误，请重新进入");
			}
		}
	}
	
	/**
	 * Shown for result code 211. The positive button is relabelled "充值" and opens MyChargeActivity
	 * through the given context; the negative button, relabelled "确定", only dismisses.
	 */
	private void showChargeDialog(final Context context){
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title=(TextView)configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message=(TextView)configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		TextView sure_text=(TextView)configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});
		TextView cancel_text=(TextView)configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	/**
	 * Applies the strikethrough over the whole text, from index 0 to its length.
	 */
	private void strikThroughSpan(String price, TextView textView) {
		SpannableString span = new SpannableString(price);
		span.setSpan(new StrikethroughSpan(), 0, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(span);
	}
	

	/**
	 * Needs dataInfo from a detail response; with none it only shows the empty-info view.
	 */
	private void refreshView() {
		if (dataInfo == null) {
			infoManager.showView(true, "暂无数据", true);
		} else {
			
			// The order section appears only when an order_code came in the intent. Unit price is
			// money divided by amount, for example money "30" and amount "3" give "10.0元". Because
			// the division is in float, an amount of "0" gives Infinity rather than throwing.
			if (!TextUtils.isEmpty(order_code)) {
				order_layout.setVisibility(View.VISIBLE);
				HashMap<String, Object> consume_order = dataInfo.getHashMapByKey("consume_order");
				String amounts=(String) consume_order.get("amount");
				comment_id=(String) consume_order.get("id");
				String money=(String) consume_order.get("money");
				float moneyf=Float.parseFloat(money);
				int amount=Integer.parseInt(amounts);
				
				float per_price=moneyf/amount;
				tv_per_price_prefe.setText(per_price+"元");
				tv_amount_prefe.setText(amounts);
				tv_sum_money.setText(money+"元");
			}
			
			
			// Store name, id, coordinates and phone are kept in members for the store, location
			// and phone click handlers.
			HashMap<String, Object> dataMap_store = dataInfo.getHashMapByKey("store");
			name = (String) dataMap_store.get("name");
			store_id=(String) dataMap_store.get("store_id");
			lng=(String) dataMap_store.get("lng");
			lat=(String) dataMap_store.get("lat");
			store_name.setText(name);
			
			address = (String) dataMap_store.get("address");
			address_context.setText(address);
			
			tel = (String) dataMap_store.get("tel");
			tel_context.setText(tel);
			
			// These onsale fields are kept for the order screen extras passed in onClick.
			HashMap<String, Object> dataMap_onsale = dataInfo.getHashMapByKey("onsale");
			discount = (String) dataMap_onsale.get("discount");
			src_type = (String) dataMap_onsale.get("src_type");
			floor_price = (String) dataMap_onsale.get("floor_price");
			ceil_price = (String) dataMap_onsale.get("ceil_price");
			cur_type = (String) dataMap_onsale.get("cur_type");

			intent_id = (String) dataMap_onsale.get("id");
			title = (String) dataMap_onsale.get("title");
			preferential_content.setText(title);
			String original_prices = (String) dataMap_onsale.get("original_price");
            // The original price is parsed before it is wrapped in text, because the number is
            // needed for the saving and for the negative-price check below.
            double yuan=Double.parseDouble(original_prices);
			original_prices = "原价" + original_prices + "元";
			SpannableString sp = new SpannableString(original_prices);
			sp.setSpan(new StrikethroughSpan(), 0, original_prices.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			original_price.setText(sp);
			now_price = (String) dataMap_onsale.get("now_price");
			double xian=Double.parseDouble(now_price);
			
			price.setText(now_price + "元");
			// Saving is original minus current price, for example 50 and 35.5 give "省14.5元".
			double cha=yuan-xian;
			discount_price.setText("省"+cha+"元");
			
			String intr = (String) dataMap_onsale.get("intr");
			service_context.setText(intr);
			String notice = (String) dataMap_onsale.get("notice");
			care_context.setText(notice);

			String img = (String) dataMap_onsale.get("img");
			// A local placeholder is set first so the view is not blank while ImageLoaderManager
			// fetches img.
			imageview.setImageResource(R.drawable.preference_detail);
			ImageLoaderManager.getInstance().displayImage(img, imageview,
					ImageLoaderManager.getInstance().getDiaDisplayImageOptions());
			
			// A negative original price switches to discount display: the price row is hidden, the
			// price shows discount plus "折", and buying is disabled.
			if (yuan < 0) {
				try {
					layout.setVisibility(View.GONE);
					price.setText(discount + "折");
					buy.setEnabled(false);
				} catch (Exception e) {
				}
			}

			// A non-empty src_type replaces the saving text with a struck-through price. "1" gives
			// a fixed price, "2" gives "元起", and "3" gives a range such as floor 20 and ceil 40
			// giving "20元~40元". Any other value makes the view INVISIBLE, which keeps its space.
			// An empty src_type keeps the saving text.
			if (!TextUtils.isEmpty(src_type)) {
				if (src_type.equals("1")) {
					strikThroughSpan(floor_price + "元", discount_price);
				} else if (src_type.equals("2")) {
					strikThroughSpan(floor_price + "元起", discount_price);
				} else if (src_type.equals("3")) {
					strikThroughSpan(floor_price + "元~" + ceil_price + "元", discount_price);
				} else {
					discount_price.setVisibility(View.INVISIBLE);
				}
			}
			// cur_type "1" replaces the struck original price with the current price as plain
			// text, and "2" with the discount in "折"; other values keep the struck original.
			if (!TextUtils.isEmpty(cur_type)) {
				if (cur_type.equals("1")) {
					original_price.setText(now_price + "元");
				} else if (cur_type.equals("2")) {
					original_price.setText(discount + "折");
				}
			}
		}
	}

	@Override
	public void initTitle() {
		boolean titleFlag = getIntent().getBooleanExtra("titleFlag", false);
		if (titleFlag) {
			new TitleManager(this, "特惠详情", this).HideImageView(1);
		} else {
			new TitleManager(this, "订单详情", this).HideImageView(1);
		}
	}

	@Override
	public void initView() {
		is_commented=getIntent().getStringExtra("is_commented");
		order_code = getIntent().getStringExtra("order_code");
		refund_state = getIntent().getStringExtra("refund_state");
		visible_bottom = getIntent().getStringExtra("visible_bottom");
		source_type = getIntent().getStringExtra("source_type");
		is_used = getIntent().getStringExtra("is_used");
		discount = getIntent().getStringExtra("discount");
		user_coupon_order_id = getIntent().getStringExtra("user_coupon_order_id");

		
		infoManager=new EmptyInfoManager(this, this);

		evaluation_star_view_all=(LinearLayout) findViewById(R.id.evaluation_star_view_all);

		evaluation_one= findViewById(R.id.evaluation_one);
		evaluation_star_view_one=(LinearLayout) findViewById(R.id.evaluation_star_view_ones);
		evaluation_phone_one = (TextView) findViewById(R.id.evaluation_phone_one);
		evaluation_content_one = (TextView) findViewById(R.id.evaluation_content_one);
		evaluation_time_one = (TextView) findViewById(R.id.evaluation_time_one);

		evaluation_two=findViewById(R.id.evaluation_two);
		evaluation_star_view_two=(LinearLayout) findViewById(R.id.evaluation_star_view_two);
		evaluation_phone_two = (TextView) findViewById(R.id.evaluation_phone_two);
		evaluation_content_two = (TextView) findViewById(R.id.evaluation_content_two);
		evaluation_time_two = (TextView) findViewById(R.id.evaluation_time_two);
		
		evaluation_more = (TextView) findViewById(R.id.evaluation_more);
		evaluation_more.setOnClickListener(this);

		no_comments=findViewById(R.id.no_comments);
		order_layout=findViewById(R.id.order_layout);
		tv_per_price_prefe=(TextView) findViewById(R.id.tv_per_price_prefe);
		tv_amount_prefe=(TextView) findViewById(R.id.tv_amount_prefe);
		tv_sum_money=(TextView) findViewById(R.id.tv_sum_money);
		
		phone_view = (ImageView) findViewById(R.id.phone_view);
		button_layout=findViewById(R.id.button_layout);
		use_layout=findViewById(R.id.use_layout);
		refund_layout=findViewById(R.id.refund_layout);
		txt_refunding=(TextView) findViewById(R.id.txt_refunding);
		txt_refunded=(TextView) findViewById(R.id.txt_refunded);
		loaction_view = (LinearLayout) findViewById(R.id.loaction_view);
		phone_view.setOnClickListener(this);
		loaction_view.setOnClickListener(this);
		
		visi = (LinearLayout) findViewById(R.id.visi);
		imageview = (ImageView) findViewById(R.id.imageview);
		preferential_content = (TextView) findViewById(R.id.preferential_content);
		layout = (LinearLayout) findViewById(R.id.layout);
		store_name = (TextView) findViewById(R.id.store_name);
		price = (TextView) findViewById(R.id.price);
		original_price = (TextView) findViewById(R.id.original_price);
		discount_price = (TextView) findViewById(R.id.discount_price);
		service_context = (TextView) findViewById(R.id.service_context);
		address_context = (TextView) findViewById(R.id.address_context);
		tel_context = (TextView) findViewById(R.id.tel_context);
		care_context = (TextView) findViewById(R.id.care_context);
		

		service_code = (TextView) findViewById(R.id.service_code);
		buy = (Button) findViewById(R.id.buy);
		buy.setOnClickListener(this);
		LinearLayout layout_state = (LinearLayout) findViewById(R.id.layout_state);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		// A missing is_used becomes "-1", which hides the state row and keeps the later equals
		// calls from seeing null.
		if (is_used == null) {
			is_used = "-1";
			layout_state.setVisibility(View.GONE);
		}
		if (is_used.equals("1")) {
			textView2.setTextColor(getResources().getColor(R.color.color_blue));
		} else {
			textView1.setTextColor(getResources().getColor(R.color.color_blue));
		}

		// In order mode the bottom bar replaces the buy button, labelled use/refund while unused
		// and rebuy/review otherwise.
		if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {

			if (is_used != null && is_used.equals("0")) {
				new BottomManager(this, this, "", "立即使用", "申请退款", true);
			} else {
				new BottomManager(this, this, "", "再次购买", "评价", true);
			}
			buy.setVisibility(View.GONE);
		}

		// During or after a refund, the action buttons are replaced by the refund progress row,
		// with the current step in blue.
		if (refund_state != null && refund_state.equals("inRefund")) {
			button_layout.setVisibility(View.GONE);
			use_layout.setVisibility(View.GONE);
			refund_layout.setVisibility(View.VISIBLE);
			txt_refunding.setTextColor(Color.BLUE);
			txt_refunded.setTextColor(getResources().getColor(R.color.color_deep_grey));
		}else if(refund_state != null && refund_state.equals("haveRefund")){
			button_layout.setVisibility(View.GONE);
			use_layout.setVisibility(View.GONE);
			refund_layout.setVisibility(View.VISIBLE);
			txt_refunded.setTextColor(Color.BLUE);
			txt_refunding.setTextColor(getResources().getColor(R.color.color_deep_grey));
		}
		// Runs after the order-mode block, so for an already reviewed order the buy button is
		// shown again even though order mode hid it.
		if(is_commented !=null && is_commented.equals("1")){
			button_layout.setVisibility(View.GONE);
			buy.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * When an order_code exists, the order id and type "order" are added so the response carries
	 * the consume_order section. The id is remembered in initData_id for getEvaluate.
	 */
	private void initData(String id) {
		infoManager.start();
		int type = ZwyDefine.TODAY_PRE_DETAILS;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);

		if (!TextUtils.isEmpty(order_code)) {
			dataMap.put("order_id", order_code);
			dataMap.put("type", "order");
		}

		NetDataDecode.loadDataPost(url, dataMap, type, this);

		initData_id = id;
	}
	
	/**
	 * Fetches the first page (page "0") of up to 10 reviews for the offer under source_type "3".
	 */
	private void getEvaluate(String id){
		int type=ZwyDefine.TRADING_CENTER_COMMENTLIST;
		String url=ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id",id);
		dataMap.put("source_type","3");
		dataMap.put("list_type","limit");
		dataMap.put("per_page","10");
		dataMap.put("page","0");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

		/**
		 * 正则表达式，将金额数字标为红色
		 */
		private void patterns(TextView dialog_message, String desc) {

			// Removing every non-digit leaves the amount's digits. For example "支付金额30元" gives
			// "30", found at index 4, and those two characters are coloured red. Any exception
			// falls back to plain text.
			try {
				String regEx = "[^0-9]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(desc);
				SpannableStringBuilder style = new SpannableStringBuilder(desc);
				if (desc.contains(m.replaceAll("").trim())) {
					style.setSpan(new ForegroundColorSpan(Color.RED), desc.indexOf(m.replaceAll("").trim()),
							desc.indexOf(m.replaceAll("").trim()) + m.replaceAll("").trim().length(),
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				dialog_message.setText(style);
			} catch (Exception e) {
				dialog_message.setText(desc);
			}
		}


	/**
	 * Maps a score out of 10 to five stars: full stars equal the integer part divided by 2. For
	 * example "7.5" gives 7, then 3 full stars and 2 empty ones. A score that fails to parse keeps
	 * the default 10, giving five stars, and an empty score leaves the row untouched.
	 */
	private void initStarView(String Average, LinearLayout Average_view) {
		if (!TextUtils.isEmpty(Average)) {
			float AverageFloat = 10;
			try {
				AverageFloat = Float.valueOf(Average);
			} catch (Exception e) {
				e.printStackTrace();
			}

			int[] res = new int[5];
			int temp1 = (int) AverageFloat / 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}

			// Every child must be an ImageView, and there can be at most five children, one per
			// entry in res.
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				((ImageView) Average_view.getChildAt(i)).setImageResource(res[i]);
			}
			for (int j = 0; j < res.length; j++) {
			}
		}
	}

	/**
	 * Payment confirmation titled with the offer title, with the amount highlighted by patterns.
	 * Confirming calls pay directly, without going through the password dialog.
	 */
	private void payDialog() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText(preferential_content.getText().toString().trim());
		String desc = "支付金额" + now_price + "元";
		patterns(dialog_message, desc);
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
				pay("888888");
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	private void inputPassword(){
		// With a pay password set, one PasswordManager is created on first use and reused, with
		// this activity as its listener. Without one, the user is sent to SetPayPasswordActivity
		// instead.
		if(UserDataManager.getInstance().isHasPayPassword()){
			if(passwordManager==null){
				passwordManager=new PasswordManager(this);
				passwordManager.setPasswordListener(this);
			}
			passwordManager.showInputDialog();
		}else {
			Intent intent = new Intent();
			intent.setClass(this, SetPayPasswordActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Buys one unit at now_price, using the same order-mode id choice as onCreate. The
	 * TODAY_PRE_BUY branch of onConectOver cancels the progress dialog and reports the result.
	 */
	private void pay(String password) {

	    ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
	    String url;

		int type = ZwyDefine.TODAY_PRE_BUY;
		url=ZwyDefine.getUrl(type);

		HashMap<String, Object> dataMap = new HashMap<String, Object>();

		dataMap.put("pay_password", password);
		dataMap.put("amount", 1);
		dataMap.put("money", now_price);

		if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {
			dataMap.put("id", source_id);
		} else {
			dataMap.put("id", ids);
		}
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	@Override
	public void onPasswordInput(String password) {
		// An empty password sends no request.
		if(!TextUtils.isEmpty(password)){
			pay(password);
		}
		
	}

}
