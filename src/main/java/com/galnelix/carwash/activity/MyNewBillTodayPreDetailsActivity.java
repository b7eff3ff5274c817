/*
 * Shows the details of one today's-special order. onCreate reads the order id and coupon state
 * from the launching intent and posts the id to the TODAY_PRE_DETAILS endpoint, and onConectOver
 * receives the reply. refreshView copies the "store" and "onsale" maps into the text views and
 * into fields that the click handlers read later: name and store_id for the store page, tel for
 * the dial dialog, and lat, lng and address for the map. Requests run through infoManager, which
 * initView must create before onCreate calls initData, and the refresh button repeats the same
 * request.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 我的新账单---今日特惠---订单详情
 *
 */
public class MyNewBillTodayPreDetailsActivity extends SuperActivity {

	/**
	 * Response data of the last successful load; it stays null until one arrives.
	 */
	private CommonDataInfo dataInfo = null;
	private ImageView  imageview;
	private RelativeLayout  phone_view; 
	private RelativeLayout  loaction_view; 
	private TextView text_have_pay,text_no_use,text_have_used;
	private EmptyInfoManager infoManager;
	private TextView   preferential_content,store_name,price,original_price,discount_price,address_context,tel_context,care_context,service_context;
	/**
	 * ids is the order id sent to the server; coupon_state picks which status label turns blue.
	 */
	private String  ids,coupon_state;
	/**
	 * Store and price values copied out of the response by refreshView; they stay null until the
	 * first successful load.
	 */
	private String  name,store_id,lng,lat,address,now_price,tel;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trad_center_today_preferential_details);
		ids=getIntent().getStringExtra("id");
		coupon_state=getIntent().getStringExtra("coupon_state");
		initData(ids);
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * Builds a dialog showing the store phone number; tapping the number opens the dialer with it
	 * filled in, and either tap closes the dialog.
	 */
	private void showPhoneDialog(){
		final Dialog phoneDialog =new Dialog(this,R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);

		TextView phoneText=(TextView)phoneDialog.findViewById(R.id.call_phone_text);
		phoneText.setText(tel);
		phoneText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				// ACTION_DIAL with a tel: URI only prefills the dialer and places no call, so no
				// call permission is needed.
				intent.setData(Uri.parse("tel:"+tel));
				startActivity(intent);
				phoneDialog.cancel();
			}});
		View cancleText=phoneDialog.findViewById(R.id.cancle_text);
		cancleText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneDialog.cancel();
			}
		});
		phoneDialog.show();
	}

	@Override
	public void onClick(View view) {
		Intent tent;
		int viewId = view.getId();
		switch (viewId) {
		case R.id.title_left_text:
			finish();
			break;
		// Opens the store page with the name and id from the last load.
		case R.id.clickview:
			tent = new Intent(this,CarWashDetailNewActivity.class);
			tent.putExtra("store_name", name);
			tent.putExtra("store_id", store_id);
			startActivity(tent);
			break;
			
		case R.id.phone_view:
			showPhoneDialog();
			break;
		case R.id.loaction_view:
			// Both coordinates arrive as strings; a missing or non-numeric value makes parseDouble
			// throw, the catch drops it and nothing opens.
			try {
				Intent locationIntent = LocationManager.location(address,
						Double.parseDouble(lat), Double.parseDouble(lng));
				// When LocationManager returns no intent, the in-app LocationActivity is started
				// with the parsed destination coordinates.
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
		case R.id.refresh_image:
			initData(ids);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		switch (type) {
		//今日特惠详情
		case ZwyDefine.TODAY_PRE_DETAILS:
			// Ends the loading state before either outcome is shown.
			infoManager.end();
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();
				// Any exception from refreshView, such as a missing map or a non-integer price, is
				// dropped, leaving the views filled up to that point.
				try {
					refreshView();
				} catch (Exception e) {
				}
			} else {
				ZwyCommon.showToast("网络不给力啊，请检查后重试");
			}
			// Runs after refreshView, so its showView call decides the final state of the empty
			// view.
			refreshEmptyView(decode);
			break;
		}
	}

	/**
	 * Fills the screen from dataInfo, or shows the connection error when there is none.
	 */
	private void refreshView() {
		if (dataInfo == null) {
			infoManager.showView(true, "连接服务器失败！", true);
		} else {
			infoManager.showView(false, null, true);
			//store
			HashMap<String, Object> dataMap_store=dataInfo.getHashMapByKey("store");
			name=(String) dataMap_store.get("name");
			store_id=(String) dataMap_store.get("store_id");
			lng=(String) dataMap_store.get("lng");
			lat=(String) dataMap_store.get("lat");
			store_name.setText(name);
			address=(String) dataMap_store.get("address");
			address_context.setText(address);
			tel=(String) dataMap_store.get("tel");
			tel_context.setText(tel);
			//onsale
			HashMap<String, Object> dataMap_onsale=dataInfo.getHashMapByKey("onsale");
			ZwyLog.i("test", "dataMap_onsale="+dataMap_onsale.toString());
			String  notice=(String) dataMap_onsale.get("notice");
			care_context.setText(notice);
			// "0" turns the not-used label blue and "1" the used label; any other value leaves the
			// colors from the layout.
			if(!coupon_state.isEmpty()&&coupon_state.equals("0"))
			{
				text_have_pay.setTextColor(getResources().getColor(R.color.color_deep_grey));
				text_no_use.setTextColor(Color.BLUE);
				text_have_used.setTextColor(getResources().getColor(R.color.color_deep_grey));
			}
			else if(!coupon_state.isEmpty()&&coupon_state.equals("1"))
			{
				text_have_pay.setTextColor(getResources().getColor(R.color.color_deep_grey));
				text_no_use.setTextColor(getResources().getColor(R.color.color_deep_grey));
				text_have_used.setTextColor(Color.BLUE);
			}
			//preferential_content
			String title=(String) dataMap_onsale.get("title");
			preferential_content.setText(title);
			//original_price
			String original_prices=(String) dataMap_onsale.get("original_price");
			// Both prices must be integer strings because the saving is their difference; e.g.
			// original_price "30" and now_price "25" show a struck-out 原价30元, then 25元 and 省5元.
			int yuan=Integer.parseInt(original_prices);
			original_prices="原价"+original_prices+"元";
			SpannableString sp = new SpannableString(original_prices);
			// The strikethrough spans the whole label, prefix and unit included.
			sp.setSpan(new StrikethroughSpan(), 0, original_prices.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			original_price.setText(sp);
			//price
			now_price=(String) dataMap_onsale.get("now_price");
			int xian=Integer.parseInt(now_price);
			price.setText(now_price+"元");
			//discount_price
			int cha=yuan-xian;
			discount_price.setText("省"+cha+"元");
			//service_context
			String  intr=(String) dataMap_onsale.get("intr");
			service_context.setText(intr);
			//img
			String  img=(String) dataMap_onsale.get("img");
			// The placeholder drawable is set first and stays until the image loader replaces it.
			imageview.setImageResource(R.drawable.preferenc_list);
			ImageLoaderManager.getInstance().displayImage(img,imageview,ImageLoaderManager.getInstance().getDiaDisplayImageOptions());
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "今日特惠", this).HideImageView(1);
	}

	@Override
	public void initView() {
		// Must exist before initData, which calls infoManager.start().
		infoManager = new EmptyInfoManager(this, this);
		phone_view=(RelativeLayout) findViewById(R.id.phone_view);
		loaction_view=(RelativeLayout) findViewById(R.id.loaction_view);
		phone_view.setOnClickListener(this);
		loaction_view.setOnClickListener(this);
		imageview=(ImageView) findViewById(R.id.imageview);
		preferential_content=(TextView) findViewById(R.id.preferential_content);
		store_name=(TextView) findViewById(R.id.store_name);
		price=(TextView) findViewById(R.id.price);
		original_price=(TextView) findViewById(R.id.original_price);
		discount_price=(TextView) findViewById(R.id.discount_price);
		address_context=(TextView) findViewById(R.id.address_context);
		tel_context=(TextView) findViewById(R.id.tel_context);
		care_context=(TextView) findViewById(R.id.care_context);
		service_context=(TextView) findViewById(R.id.service_context);
		text_have_pay=(TextView) findViewById(R.id.text_have_pay);
		text_no_use=(TextView) findViewById(R.id.text_no_use);
		text_have_used=(TextView) findViewById(R.id.text_have_used);
	}

	/**
	 * Starts the loading state and posts the order id under "id"; the answer comes back through
	 * onConectOver with the same type.
	 */
	private void initData(String id) {
		infoManager.start();
		int type = ZwyDefine.TODAY_PRE_DETAILS;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}
	
	/**
	 * A data string of at most two characters counts as empty. Then a successful load shows
	 * "暂无数据", while the specific network-failure message or a null data object shows the
	 * connection error with the third argument true. Any other server message is shown as it is,
	 * and longer data hides the empty view.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		String str_whole = decode.getDataInfo().toString();
		if (str_whole.length() <= 2) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				if ((decode.getDataInfo() != null)) {

					if ((!decode.getMessage().isEmpty())
							&& (decode.getMessage().equals("操作失败，请检查完网络后重试"))) {
						infoManager.showView(true, "连接服务器失败！", true);
					} else {
						infoManager.showView(true, decode.getMessage(), false);
					}
				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
			}
		} else {
			infoManager.showView(false, null, false);

		}
	}
}
