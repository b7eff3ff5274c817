/*
 * Shows a seven-day driving-restriction schedule for the city that TrafficActivity currently
 * holds. On each resume the fragment reads that city, calls infoManager.start() and posts the city
 * code to the LIMIT_NUMBER_Details endpoint. The reply arrives in onConectOver, which calls
 * infoManager.end() and then either fills the schedule through refreshView or, on failure, shows
 * content_views. refreshView takes the server time "cur" as day one and builds the six following
 * days in 24-hour steps. It labels each day with a Chinese weekday and a month-day, and places the
 * per-weekday restriction strings on those days. initView must run before any reply arrives,
 * because every callback writes to the views it looks up.
 */
package com.galnelix.carwash.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.TrafficActivity;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LimitLinesFragment extends SuperFragment { 
	

	/**
	 * Root of the inflated layout; initView finds every child view inside it.
	 */
	View view;
	EmptyInfoManager infoManager;
	private String  cityCode = "",city = "";
	private View content_view,content_views;
	private TextView tv_con_limit_date_rand,tv_desc,tv_today_week,tv_today_date,
					tv_today_limit,tv_two_week,tv_two_date,tv_two_limit,
					tv_three_week,tv_three_date,tv_three_limit,tv_four_week,
					tv_four_date,tv_four_limit,tv_five_week,tv_five_date,
					tv_five_limit,tv_six_week,tv_six_date,tv_six_limit,
					tv_seven_week,tv_seven_date,tv_seven_limit;
	/**
	 * Raw strings from the last reply. There is no Sunday key, so the Saturday value also fills
	 * any slot that falls on a Sunday.
	 */
	String today_limit,cur,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,date_rand,is_visible;
	/**
	 * Starts at the time of construction; refreshView replaces it with the server's "cur" value or
	 * the device clock.
	 */
	long cur_time = System.currentTimeMillis();
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,Bundle savedInstanceState) { 
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.limit_line_detail_views2, container, false);
		initView();
		ZwyContextKeeper.addFragment(this);
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The static city fields are read again on every resume, so a city changed in the activity
		// is picked up when this fragment returns.
		city=TrafficActivity.city;
        cityCode=TrafficActivity.cityCode;
        initData(cityCode);
	}
	/**
	 * Fills rows two to seven; each triple of arguments is a weekday label, a month-day label and
	 * a restriction text for one row, in display order.
	 */
	private void setText(String week2,String date2,String limit2,
			String week3,String date3,String limit3,
			String week4,String date4,String limit4,
			String week5,String date5,String limit5,
			String week6,String date6,String limit6,
			String week7,String date7,String limit7)
	{
		tv_two_week.setText(week2);
		tv_two_date.setText(date2);
		tv_two_limit.setText(limit2);
		tv_three_week.setText(week3);
		tv_three_date.setText(date3);
		tv_three_limit.setText(limit3);
		tv_four_week.setText(week4);
		tv_four_date.setText(date4);
		tv_four_limit.setText(limit4);
		tv_five_week.setText(week5);
		tv_five_date.setText(date5);
		tv_five_limit.setText(limit5);
		tv_six_week.setText(week6);
		tv_six_date.setText(date6);
		tv_six_limit.setText(limit6);
		tv_seven_week.setText(week7);
		tv_seven_date.setText(date7);
		tv_seven_limit.setText(limit7);
	}
	private void initData(String cityCode) {
		
		// start() runs before the request so that the end() call in onConectOver pairs with it on
		// every reply.
		infoManager.start();
		
		getData(cityCode);
		
	}
	
	//"EEEE" 英文
		private String getDate(long time){
			
			// Returns the English weekday name, for example "Wednesday"; refreshView uses it only
			// to compare against literal names. Locale.ENGLISH keeps the comparison independent of
			// the device language, while the weekday is still worked out in the device time zone.
			Date date = new Date(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			String result = sdf.format(calendar.getTime());
			ZwyLog.i("test", "getDate=="+ result);
			ZwyLog.i("test", "currentTimeMillis=="+ System.currentTimeMillis());
			return result;
		}
		
		//"EEEE" 中文
		private String getDateChina(long time){
			
			Date date = new Date(time);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			// Same weekday as getDate, but the Chinese name is the one shown on screen.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.CHINA);
			String result = sdf.format(calendar.getTime());
			ZwyLog.i("test", "getDateChina=="+ result);
			return result;
		}
		
		//"MM月dd日" 中文 
		private String getMD(long time){
			// format receives the long as a Number and treats it as epoch milliseconds; a time on
			// 5 March gives "03月05日".
			SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日",Locale.CHINA);
			String date = formatter.format(time);
			ZwyLog.i("test", "getMD=="+ date);
			return date;	
		}
	
	/**
	 * Posts a map whose only key is "city". The reply is delivered to this fragment's
	 * onConectOver, tagged with LIMIT_NUMBER_Details.
	 */
	private void getData(String cityCode){
		String url = ZwyDefine.getUrl(ZwyDefine.LIMIT_NUMBER_Details);  
		final HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("city", cityCode);   
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.LIMIT_NUMBER_Details, LimitLinesFragment.this);
	} 

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) { 
		// The refresh image repeats the whole load for the city code read at the last resume.
		case R.id.refresh_image:
			initData(cityCode);
			break;
			
		}

	}
	@Override
	public void onConectOver(NetDataDecode decode, int loadId) {

		// The loadId is not checked, so every reply is treated as the restriction-details reply.
		infoManager.end();
		if (decode.isLoadOk()) {
			CommonDataInfo infor = decode.getDataInfo();
			refreshView(infor);
		}else{
			
			// On failure, content_views replaces content_view, which is the same pair that a
			// non-"无" hints value switches in refreshView.
			content_views.setVisibility(View.VISIBLE);
			content_view.setVisibility(View.GONE);
		}
	}
	 
	private void refreshView(CommonDataInfo dataInfo) {
		if (dataInfo != null) {
			infoManager.showView(false, null, false);
			today_limit = dataInfo.getString("today_limit");
			cur = dataInfo.getString("cur");
			ZwyLog.i("test","cur=="+cur);
			// "cur" is parsed as epoch milliseconds; a null or empty value falls back to the
			// device clock.
			if(!TextUtils.isEmpty(cur)){
				cur_time = Long.parseLong(cur);
			}else{
				cur_time = System.currentTimeMillis();
			}
			// 86,400,000 ms fits in an int, so the multiplication cannot overflow. For example, a
			// cur_time of 1,000,000,000,000 gives a time2 of 1,000,086,400,000 and a time7 of
			// 1,000,518,400,000.
			long day = 1000 * 60 * 60 * 24;
			long time2 = cur_time + 1 * day;
			long time3 = cur_time + 2 * day;
			long time4 = cur_time + 3 * day;
			long time5 = cur_time + 4 * day;
			long time6 = cur_time + 5 * day;
			long time7 = cur_time + 6 * day;
			
			Monday = dataInfo.getString("Monday");
			Tuesday = dataInfo.getString("Tuesday");
			Wednesday = dataInfo.getString("Wednesday");
			Thursday = dataInfo.getString("Thursday");
			Friday = dataInfo.getString("Friday");
			Saturday = dataInfo.getString("Saturday");
			date_rand = dataInfo.getString("date_rand");
			is_visible = dataInfo.getString("is_visible");
			
			tv_today_week.setText(getDateChina(cur_time)+",");
			tv_today_date.setText(getMD(cur_time));
			// Each branch rotates the weekday strings so that row one is today. For a Wednesday
			// the rows read Wednesday, Thursday, Friday, Saturday, Saturday (the Sunday slot),
			// Monday and Tuesday. getDate is called again for each test, but every call uses the
			// same cur_time and so returns the same name.
			if(getDate(cur_time).equals("Monday")){
				tv_today_limit.setText(Monday);	
				setText(getDateChina(time2)+",",getMD(time2),Tuesday,
						getDateChina(time3)+",",getMD(time3),Wednesday,
						getDateChina(time4)+",",getMD(time4),Thursday,
						getDateChina(time5)+",",getMD(time5),Friday,
						getDateChina(time6)+",",getMD(time6),Saturday,
						getDateChina(time7)+",",getMD(time7),Saturday);
			}
				else if(getDate(cur_time).equals("Tuesday")){
				tv_today_limit.setText(Tuesday);	
				setText(getDateChina(time2)+",",getMD(time2),Wednesday, 
						getDateChina(time3)+",",getMD(time3),Thursday,
						getDateChina(time4)+",",getMD(time4),Friday,
						getDateChina(time5)+",",getMD(time5),Saturday,
						getDateChina(time6)+",",getMD(time6),Saturday,
						getDateChina(time7)+",",getMD(time7),Monday);
			}
			
			else if(getDate(cur_time).equals("Wednesday")){
				tv_today_limit.setText(Wednesday);	
				setText(getDateChina(time2)+",",getMD(time2),Thursday,
						getDateChina(time3)+",",getMD(time3),Friday,
						getDateChina(time4)+",",getMD(time4),Saturday,
						getDateChina(time5)+",",getMD(time5),Saturday,
						getDateChina(time6)+",",getMD(time6),Monday,
						getDateChina(time7)+",",getMD(time7),Tuesday);
			}
			else if(getDate(cur_time).equals("Thursday")){
				tv_today_limit.setText(Thursday);	
				setText(getDateChina(time2)+",",getMD(time2),Friday,
						getDateChina(time3)+",",getMD(time3),Saturday,
						getDateChina(time4)+",",getMD(time4),Saturday,
						getDateChina(time5)+",",getMD(time5),Monday,
						getDateChina(time6)+",",getMD(time6),Tuesday,
						getDateChina(time7)+",",getMD(time7),Wednesday);
			}
			else if(getDate(cur_time).equals("Friday")){
				tv_today_limit.setText(Friday);	
				setText(getDateChina(time2)+",",getMD(time2),Saturday,
						getDateChina(time3)+",",getMD(time3),Saturday,
						getDateChina(time4)+",",getMD(time4),Monday,
						getDateChina(time5)+",",getMD(time5),Tuesday,
						getDateChina(time6)+",",getMD(time6),Wednesday,
						getDateChina(time7)+",",getMD(time7),Thursday);
			}
			else if(getDate(cur_time).equals("Saturday")){
				tv_today_limit.setText(Saturday);	
				setText(getDateChina(time2)+",",getMD(time2),Saturday,
						getDateChina(time3)+",",getMD(time3),Monday,
						getDateChina(time4)+",",getMD(time4),Tuesday,
						getDateChina(time5)+",",getMD(time5),Wednesday,
						getDateChina(time6)+",",getMD(time6),Thursday,
						getDateChina(time7)+",",getMD(time7),Friday);
			}
			else {
				// Only Sunday reaches this branch, since getDate returns one of seven English
				// names. Today's slot therefore takes the Saturday value, and the six rows run
				// from Monday to Saturday.
				tv_today_limit.setText(Saturday);	
				setText(getDateChina(time2)+",",getMD(time2),Monday,
						getDateChina(time3)+",",getMD(time3),Tuesday,
						getDateChina(time4)+",",getMD(time4),Wednesday,
						getDateChina(time5)+",",getMD(time5),Thursday,
						getDateChina(time6)+",",getMD(time6),Friday,
						getDateChina(time7)+",",getMD(time7),Saturday);
			}
			
			String desc = dataInfo.getString("desc");
			// Only null triggers the fixed fallback text; an empty desc is shown as an empty
			// string.
			if(desc != null){
				tv_desc.setText(desc);
			} 
			else{
				tv_desc.setText("无限行管理规定信息");
			} 
			// An empty or null date_rand hides its view instead of showing blank text.
			if(!TextUtils.isEmpty(date_rand)){
				tv_con_limit_date_rand.setText(date_rand);
			}else{
				tv_con_limit_date_rand.setVisibility(View.GONE);
			}
			
			// content_view is shown first. A null hints leaves content_views as it is. "无" hides
			// content_views. Any other value shows content_views and hides content_view.
			content_view.setVisibility(View.VISIBLE);
			String hints = dataInfo.getString("hints");
			if(hints != null){
				if(hints.equals("无")){
					content_views.setVisibility(View.GONE); 
				}else{
					content_views.setVisibility(View.VISIBLE);
					content_view.setVisibility(View.GONE);
				}
			}
		}
	}
	private void initView() {
		// Must be created before initData runs, since both initData and onConectOver call it
		// without a null check.
		infoManager = new EmptyInfoManager(view, this);
		// content_views and content_view are the two areas that onConectOver and the hints logic
		// switch between.
		content_views = view.findViewById(R.id.content_views);
		content_view = view.findViewById(R.id.content_view);
		// The casts assume that these ids are TextViews in limit_line_detail_views2. Each
		// findViewById searches only the root inflated in onCreateView.
		tv_con_limit_date_rand = (TextView)view.findViewById(R.id.tv_con_limit_date_rand);
		tv_desc = (TextView)view.findViewById(R.id.tv_desc);
		tv_today_week = (TextView)view.findViewById(R.id.tv_today_week);
		tv_today_date = (TextView)view.findViewById(R.id.tv_today_date);
		tv_today_limit = (TextView)view.findViewById(R.id.tv_today_limit);
		
		// Rows two to seven are the targets of setText, in the same order as its arguments.
		tv_two_week = (TextView)view.findViewById(R.id.tv_two_week);
		tv_two_date = (TextView)view.findViewById(R.id.tv_two_date);
		tv_two_limit = (TextView)view.findViewById(R.id.tv_two_limit);
		
		tv_three_week = (TextView)view.findViewById(R.id.tv_three_week);
		tv_three_date = (TextView)view.findViewById(R.id.tv_three_date);
		tv_three_limit = (TextView)view.findViewById(R.id.tv_three_limit);
		
		tv_four_week = (TextView)view.findViewById(R.id.tv_four_week);
		tv_four_date = (TextView)view.findViewById(R.id.tv_four_date);
		tv_four_limit = (TextView)view.findViewById(R.id.tv_four_limit);
		
		tv_five_week = (TextView)view.findViewById(R.id.tv_five_week);
		tv_five_date = (TextView)view.findViewById(R.id.tv_five_date);
		tv_five_limit = (TextView)view.findViewById(R.id.tv_five_limit);
		
		tv_six_week = (TextView)view.findViewById(R.id.tv_six_week);
		tv_six_date = (TextView)view.findViewById(R.id.tv_six_date);
		tv_six_limit = (TextView)view.findViewById(R.id.tv_six_limit);
		
		tv_seven_week = (TextView)view.findViewById(R.id.tv_seven_week);
		tv_seven_date = (TextView)view.findViewById(R.id.tv_seven_date);
		tv_seven_limit = (TextView)view.findViewById(R.id.tv_seven_limit);
		
	}

}
