/*
 * Shows a coupon's details. onCreate reads the coupon id, store name, display mode and optional
 * code from the Intent and posts a PREFERENTIAL_INFO request. onConectOver hands the reply to
 * refreshView, which fills the texts, decides whether the buy button shows, loads the image and
 * highlights prices in the description. Buying goes to LoginActivity when no user is logged in;
 * otherwise it goes to BuyPreferentialActivity with the title, price and coupon id from the server
 * reply. initView must have bound the views before initData and refreshView use them.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PreferentialActivity extends SuperActivity {

	String title;
	String coupon_id;
	String price;
	/**
	 * Server reply for the coupon; set only on a successful load and read by refreshView.
	 */
	CommonDataInfo dataInfo;
	TextView preferential_title_text, preferential_info_text;
	TextView preferential_content_text;
	TextView preferential_notification_text;
	ImageView preferential_image_view;
	ImageView preferential_image_view_enable;
	ImageView preferential_image_view_false;
	Button buy_button;
	EmptyInfoManager infoManager;
	String name;
	TextView preferential_code_text;
	LinearLayout preferential_code;
	/**
	 * 为 "1" 时不显示购买按钮
	 */
	private String coupon_typeIntent="0";
	private TextView buy_notification;
	/**
	 * Optional coupon code from the Intent; the code row shows only when this is non-null.
	 */
	String code;
	private TextView preferential_content_text_one;
	private TextView preferential_content_text_two;
	private TextView preferential_content_text_three;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential_detail_view);
		coupon_id = getIntent().getStringExtra("coupon_id");//优惠券id
		name = getIntent().getStringExtra("store_name");//名称
		// Overwrites the "0" default; a missing extra makes it null, which refreshView treats like
		// any value other than "1".
		coupon_typeIntent = getIntent().getStringExtra("coupon_typeIntent");
		code = getIntent().getStringExtra("code");//优惠码
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard before any click is handled.
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;

		case R.id.buy_button:
			// Users who are not logged in are sent to LoginActivity and stay on this screen behind
			// it.
			if(userDataManager.isLogin())
				buy();
			else{
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	private void initData() {
		String url = ZwyDefine.getUrl(ZwyDefine.PREFERENTIAL_INFO);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("coupon_id", coupon_id);
		// The reply arrives later in onConectOver under PREFERENTIAL_INFO. The code row below
		// depends only on the Intent, so it is set right away, and preferential_code must already
		// be bound by initView.
		NetDataDecode.loadDataPost(url, map, ZwyDefine.PREFERENTIAL_INFO, this);
		//优惠码控件隐藏，只在有值的时候会出现
		if (code!=null) {
			preferential_code.setVisibility(View.VISIBLE);
			preferential_code_text.setText(code);
		}else {
			preferential_code.setVisibility(View.GONE);
		}
	}

	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {

		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			// The real image view starts GONE in initView and replaces the placeholder only once a
			// bitmap loads, so a failed or cancelled load leaves the placeholder showing.
			preferential_image_view.setVisibility(View.VISIBLE);
			preferential_image_view_false.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

	private void buy() {
		Intent intent = new Intent();
		intent.setClass(this, BuyPreferentialActivity.class);
		// price and title are filled by refreshView, so they are still null if the buy button is
		// tapped before the detail load succeeds.
		intent.putExtra("price", price);
		intent.putExtra("title", title);
		intent.putExtra("coupon_id", coupon_id);
		startActivity(intent);
	}

	@Override
	public void onConectOver(NetDataDecode data, int oprateType) {
		if (oprateType == ZwyDefine.PREFERENTIAL_INFO) {
			// The loading state ends on both outcomes. On failure the server message is toasted
			// and the empty view shows a check-network message.
			infoManager.end();
			if (data.isLoadOk()) {
				dataInfo = data.getDataInfo();
				refreshView();
				infoManager.showView(false, "", false);
			} else {
				ZwyCommon.showToast(data.getMessage());
				infoManager.showView(true, "请检查网络后重试", true);
			}
		}
	}

	@SuppressWarnings("unused")
	private void refreshView() {
		// coupon_id is replaced by the server's value, so buy() sends the id the server returned.
		title = dataInfo.getString("title");
		coupon_id = dataInfo.getString("coupon_id");
		String coupon_type = dataInfo.getString("coupon_type");
		// A server coupon_type of "1" hides the buy button and retitles the notice heading; null
		// or any other value shows the button.
		if (coupon_type != null) {
			if (coupon_type.equals("1")) {
				buy_button.setVisibility(View.GONE);
				buy_notification.setText("活动须知");
			}else {
				buy_button.setVisibility(View.VISIBLE);
			}
		}else {
			buy_button.setVisibility(View.VISIBLE);
		}
		String img = dataInfo.getString("img");
		String desc = dataInfo.getString("desc");
		// A null or empty description clears the content text instead of running the highlighter.
		if (!TextUtils.isEmpty(desc)&&!desc.equals("")) {
			patterns(desc);
		}else {
			preferential_content_text.setText("");
		}
		String notice = dataInfo.getString("notice");
		String prompt = dataInfo.getString("prompt");
		price = dataInfo.getString("price");
		String disPrice = dataInfo.getString("date_recorded");
		String is_valid = dataInfo.getString("is_valid");
		preferential_title_text.setText(title);
		preferential_info_text.setText(notice);
		// Three rules apply in order: coupon_type "1" hides the buy button, coupon_typeIntent "1"
		// hides it, and any is_valid other than "1" hides it and shows the expired mark. The later
		// rules can only hide the button, never show it again.
		if (coupon_typeIntent!=null) {
			if (coupon_typeIntent.equals("1")) {
				buy_button.setVisibility(View.GONE);
			}
			if ("1".equals(is_valid)) {
				preferential_notification_text.setText(prompt);
				preferential_notification_text.setText("请在有效期内使用，该优惠券不支持退订。");
			} else {
				//优惠券是否有效(0=无效,1=有效)
				buy_button.setVisibility(View.GONE);
				preferential_notification_text.setText("此优惠券已过期");
				preferential_image_view_enable.setVisibility(View.VISIBLE);
			}
		}else {
			if ("1".equals(is_valid)) {
				preferential_notification_text.setText(prompt);
				preferential_notification_text.setText("请在有效期内使用，该优惠券不支持退订。");
			}else {
				//优惠券是否有效(0=无效,1=有效)
				buy_button.setVisibility(View.GONE);
				preferential_notification_text.setText("此优惠券已过期");
				preferential_image_view_enable.setVisibility(View.VISIBLE);
			}
		}
		
		// imageLoadingListener reveals the image only on success; its other callbacks do nothing.
		ImageLoaderManager.getInstance().displayImage(img, preferential_image_view, null, imageLoadingListener, null);
		
		// The code row is set again after the data arrives, matching the state initData already
		// set.
		if (code!=null) {
			preferential_code.setVisibility(View.VISIBLE);
			preferential_code_text.setText(code);
		}else {
			preferential_code.setVisibility(View.GONE);
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "优惠详情", this);
	}

	@Override
	public void initView() {
		// The loading view starts before initData sends the request and is ended in onConectOver.
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		buy_button = (Button) findViewById(R.id.buy_button);
		buy_button.setOnClickListener(this);
		preferential_title_text = (TextView) findViewById(R.id.preferential_title_text);
		preferential_content_text = (TextView) findViewById(R.id.preferential_content_text);
		preferential_info_text = (TextView) findViewById(R.id.preferential_info_text);
		preferential_notification_text = (TextView) findViewById(R.id.preferential_notification_text);
		preferential_image_view = (ImageView) findViewById(R.id.preferential_image_view);
		preferential_image_view_false = (ImageView) findViewById(R.id.preferential_image_view_false);
		preferential_image_view_enable = (ImageView) findViewById(R.id.preferential_image_view_enable);
		// Kept hidden until imageLoadingListener reports a loaded bitmap.
		preferential_image_view.setVisibility(View.GONE);
		buy_notification = (TextView) findViewById(R.id.buy_notification);
		
		//优惠码的显示
		preferential_code_text=(TextView)findViewById(R.id.preferential_code_text);
		preferential_code=(LinearLayout)findViewById(R.id.preferential_code);
	}
	
	private String firstStr;
	private String secondStr;
	private String threeStr;
	private String fourStr;
	private TextView preferential_content_text_ones;
	/**
	 * 将描述中的原价、优惠价和折扣标红显示
	 */
	private void patterns(String desc) {
		// Matches 原价, then an integer or decimal amount, then 元, for example 原价50元 or 原价29.9元.
		String patterns1="原价(\\d+|(\\d+\\.\\d+))+元";
		String patterns2="优惠价(\\d+|(\\d+\\.\\d+))+元";
		// Matches 一律, then Chinese or word characters or a decimal, then 折, for example 一律八折.
		String patterns3="一律([\u4e00-\u9fa5\\w]+|(\\d+\\.\\d+))+折";
		Pattern pattern = Pattern.compile(patterns1);
		Matcher matcher = pattern.matcher(desc);
		
		
		SpannableStringBuilder spannableString=new SpannableStringBuilder(desc);
		while (matcher.find()) {
            // The span starts at the length of the text before the matched string, found by
            // splitting desc on that string. Example: for desc 原价50元，优惠价30元, the match 原价50元 has
            // nothing before it, so red covers 0..5.
            String PatternStr= desc.split(matcher.group())[0];
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
			spannableString.setSpan(foregroundColorSpan, PatternStr.length(), PatternStr.length()+matcher.group().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		
    	Pattern pattern1 = Pattern.compile(patterns2);
		Matcher matcher1 = pattern1.matcher(desc);
    	while (matcher1.find()){
        	// For the same desc, the text before 优惠价30元 is 原价50元， (6 chars), so red covers 6..12
        	// and everything from 12 to the end is set to deep grey.
        	String PatternStr= desc.split(matcher1.group())[0];
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            spannableString.setSpan(foregroundColorSpan, PatternStr.length(), PatternStr.length()+matcher1.group().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_deep_grey)), PatternStr.length()+matcher1.group().length(), desc.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
        }
    	
    	Pattern pattern2 = Pattern.compile(patterns3);
		Matcher matcher2 = pattern2.matcher(desc);
    	// The discount pattern gets the same red span on its match plus a deep-grey span from the
    	// match's end to the end of desc.
    	while (matcher2.find()){
        	String PatternStr= desc.split(matcher2.group())[0];
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
            spannableString.setSpan(foregroundColorSpan, PatternStr.length(), PatternStr.length()+matcher2.group().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_deep_grey)), PatternStr.length()+matcher2.group().length(), desc.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);  
        }
    	// All spans sit on one builder made from desc, so offsets taken from desc line up with it.
    	preferential_content_text.setText(spannableString);
    }
	
}
