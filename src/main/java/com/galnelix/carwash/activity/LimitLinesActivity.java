/*
 * Shows a city's driving-restriction details. The screen posts the city code to the limit-details
 * endpoint, and onConectOver fills the weekday text views, the date range and the description from
 * the response. It also shows or hides sections according to the "hints" and "is_visible" fields.
 * The city name and code come from the launching intent in initTitle, and a city chosen in
 * LimitSearchCityActivity triggers a new request. EmptyInfoManager shows the loading state between
 * its start and end calls.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LimitLinesActivity extends SuperActivity {
	/**
	 * Request code used both to launch the city search and to recognise its result in
	 * onActivityResult.
	 */
	public static final int requestCodes = 100;
	private TitleManager title;
	private String cityCode = "";
	private String city = "";
	private TextView tv_today_limit;
	private TextView tv_con_limit_one;
	private TextView tv_con_limit_two;
	private TextView tv_con_limit_three;
	private TextView tv_con_limit_four;
	private TextView tv_con_limit_five;
	private TextView tv_con_limit_mo;
	private TextView tv_con_limit_date_rand;
	private TextView tv_con_limit;
	EmptyInfoManager infoManager;
	private LinearLayout linear_limit,content_views,layout_two;
	private TextView  tv_desc,text_three;
	boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limit_line_detail_views);
		ZwyContextKeeper.addActivity(this);
		getDate();
	}

	/**
	 * Shared by the first load and by reloads after a city is picked, so both paths show the
	 * loading state before requesting.
	 */
	private void initData(String cityCode) {
		infoManager.start();
		getData(cityCode);
	}
	
	/**
	 * Formats the current time with pattern EEEE and Locale.ENGLISH, giving the full English
	 * weekday name such as "Friday" whatever the device language; the result is only logged here.
	 */
	private String getDate() {
		Date currentDate = new Date(System.currentTimeMillis());// 获取当前时间
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);
		String as = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(calendar.getTime());
		ZwyLog.i("test", "str==" + as);
		ZwyLog.i("test", "currentTimeMillis==" + System.currentTimeMillis());
		return as;
	}

	/* 获取城市限行数据 */
	private void getData(String cityCode) {
		// Sends the city code as the "city" form field and tags the request with LIMIT_INFO.
		String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER_Details);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("city", cityCode);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.LIMIT_INFO, this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.title_left_text:
			this.finish();
			break;
		case R.id.title_right_text:
			intent = new Intent();
			intent.setClass(this, LimitSearchCityActivity.class);
			intent.putExtra("identify","100");
			startActivityForResult(intent, requestCodes);
			break;
		}
	}

	@Override
	public void initTitle() {
		// The city name is shown underlined in the title, and cityCode is the value initView later
		// sends; without these extras the code becomes null.
		city = getIntent().getStringExtra("city");
		cityCode = getIntent().getStringExtra("cityCode");
		title = new TitleManager(this, "限行提示", this);
		title.showImageView(1);
		title.changeTextUnderLine(1, city);
	}

	@Override
	public void initView() {
		// The manager must exist before the request starts, because initData calls start on it and
		// onConectOver calls end.
		infoManager = new EmptyInfoManager(this, this);
		tv_today_limit = (TextView) findViewById(R.id.tv_today_limit);
		tv_con_limit_one = (TextView) findViewById(R.id.tv_con_limit_one);
		tv_con_limit_two = (TextView) findViewById(R.id.tv_con_limit_two);
		tv_con_limit_three = (TextView) findViewById(R.id.tv_con_limit_three);
		tv_con_limit_four = (TextView) findViewById(R.id.tv_con_limit_four);
		tv_con_limit_five = (TextView) findViewById(R.id.tv_con_limit_five);
		tv_con_limit_mo = (TextView) findViewById(R.id.tv_con_limit_mo);
		tv_con_limit_date_rand = (TextView) findViewById(R.id.tv_con_limit_date_rand);
		linear_limit = (LinearLayout) findViewById(R.id.content_view);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		text_three = (TextView) findViewById(R.id.text_three);
		content_views = (LinearLayout) findViewById(R.id.content_views);
		layout_two = (LinearLayout) findViewById(R.id.layout_two);
		infoManager.start();
		// Uses the cityCode field, which initTitle sets; if initTitle has not run, the field's
		// empty default is sent.
		initData(cityCode);
	}

	@Override
	public void onConectOver(NetDataDecode net, int requestCode) {
		// Stops the loading state before checking the result, so it also stops when the load fails
		// or returns no data.
		infoManager.end();
		if (net.isLoadOk()) {
			CommonDataInfo infor = net.getDataInfo();
			if (infor != null) {
				infoManager.showView(false, null, false);
				String today_limit = infor.getString("today_limit");
				// A missing today_limit shows a fixed message instead of being coloured by
				// patterns.
				if (today_limit != null) {
					patterns(today_limit);
				} else {
					tv_today_limit.setText("无今日限行信息");
				}
				String Monday = infor.getString("Monday");
				String Tuesday = infor.getString("Tuesday");
				String Wednesday = infor.getString("Wednesday");
				String Thursday = infor.getString("Thursday");
				String Friday = infor.getString("Friday");
				String Saturday = infor.getString("Saturday");
				String date_rand = infor.getString("date_rand");
				String is_visible = infor.getString("is_visible");
				// Each missing weekday, date-range or description field gets placeholder text, so
				// text from a previous city never remains.
				if (Monday != null) {
					tv_con_limit_one.setText(Monday);
				} else {
					tv_con_limit_one.setText("暂无");
				}
				if (Tuesday != null ) {
					tv_con_limit_two.setText(Tuesday);
				} else {
					tv_con_limit_two.setText("暂无");
				}
				if (Wednesday != null) {
					tv_con_limit_three.setText(Wednesday);
				} else {
					tv_con_limit_three.setText("暂无");
				}
				if (Thursday != null) {
					tv_con_limit_four.setText(Thursday);
				} else {
					tv_con_limit_four.setText("暂无");
				}
				if (Friday != null) {
					tv_con_limit_five.setText(Friday);
				} else {
					tv_con_limit_five.setText("暂无");
				}
				if (Saturday != null) {
					tv_con_limit_mo.setText(Saturday);
				} else {
					tv_con_limit_mo.setText("暂无");
				}
				if (date_rand != null) {
					tv_con_limit_date_rand.setText(date_rand);
				} else {
					tv_con_limit_date_rand.setText("暂无");
				}
				String desc = infor.getString("desc");
				if (desc != null) {
					tv_desc.setText(desc);
				} else {
					tv_desc.setText("无限行管理规定信息");
				}
				String hints = infor.getString("hints");
				// A null hints value leaves both sections as they were. "无" shows the content_view
				// layout and hides content_views, and any other value does the reverse.
				if(hints!=null){
					if(!hints.equals("无")){
						content_views.setVisibility(View.VISIBLE);
						linear_limit.setVisibility(View.GONE);
					}else{
						content_views.setVisibility(View.GONE);
						linear_limit.setVisibility(View.VISIBLE);
					}
				}
				// "0" hides layout_two and any other non-null value shows it; null leaves it
				// unchanged.
				if(is_visible!=null){
					if(is_visible.equals("0")){
						layout_two.setVisibility(View.GONE);
					}else{
						layout_two.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	/*
	 * 说明：设置指定字符串颜色（特殊字符，部分颜色）
	 */
	private void patterns(String string) {
		try {
			// Example: for "今日尾号3和8限行" the marker is at 2, so scanning starts at index 4 and the
			// digits at 4 and 6 turn red. If the marker is absent, position is -1 and scanning
			// starts at index 1.
			int position = string.indexOf("尾号");
			ZwyLog.i("test", "position:" + position);
			String tail = string.substring(position + 2, string.length());
			string.substring(0, position + 2);
			SpannableStringBuilder style = new SpannableStringBuilder(string);
			// i indexes the full string while i - position - 2 indexes tail, so both point at the
			// same character.
			for (int i = position + 2; i < string.length(); i++) {

				// Compares the character with each of '0' to '9'; only ASCII digits are coloured,
				// not full-width ones.
				for (int digit = 0; digit < 10; digit++) {
					if (tail.charAt(i - position - 2) == (char) ('0' + digit)) {
						style.setSpan(new ForegroundColorSpan(Color.RED), i, i
								+ 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
			}
			tv_today_limit.setText(style);
		} catch (Exception e) {
			// Any failure while building the spans falls back to showing the text uncoloured.
			tv_today_limit.setText(string);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCodes) {
			// A null intent, as when the search screen closes without a choice, leaves the current
			// city and data unchanged.
			if (data != null) {
				// Hides the hints section before reloading; onConectOver shows it again only if
				// the new city's hints value is not "无".
				content_views.setVisibility(View.GONE);
				String codes = data.getStringExtra("codes");
				String city = data.getStringExtra("city");
				title.changeTextUnderLine(1, city);
				initData(codes);
			}
		}
	}
}
