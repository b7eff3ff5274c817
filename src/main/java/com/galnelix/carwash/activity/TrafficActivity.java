/*
 * Shows traffic notices and driving-limit information for a city as two swipeable pages under a
 * two-tab header. initView reads city, cityCode and the starting page from the intent and binds
 * the tabs. initData then builds both fragments with the same city arguments, attaches the pager
 * and picks page 0 or 1. Tab clicks and page swipes both go through selectOne or selectTwo, which
 * recolour the tabs held in textCache. A city picked in LimitSearchCityActivity comes back in
 * onActivityResult, which updates the static city fields and appends fragments built for that
 * city.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.fragment.LimitLinesFragment;
import com.galnelix.carwash.fragment.TrafficInfoFragment;
import com.galnelix.data.NetDataDecode;

import java.util.ArrayList;
import java.util.List;

/**
 * 限行查询
 */
public class TrafficActivity extends SuperActivity {
	/**
	 * Static, so the current city is shared across instances; it is set from the intent in
	 * initView and from the picker result.
	 */
	public static  String cityCode="";
	public static  String city="";
	public static final int  requestCodes = 200;
	
	ViewPager mViewPager ;
	MainPageAdapter adapter ;
	
	private TextView bill_text;
	private TextView give_text;
	private TextView title_left_text;
	private TextView title_right_text;
	private TrafficInfoFragment trafficInfoFragment;
	private LimitLinesFragment limitLinesFragment;
	
	private String type;
	
	/**
	 * Backs MainPageAdapter: getItem and getCount read straight from this list.
	 */
	List<Fragment> viewsCache = new ArrayList<Fragment>() ;
	/**
	 * Holds bill_text at 0 and give_text at 1, the order that selectOne and selectTwo rely on.
	 */
	List<TextView> textCache = new ArrayList<TextView>() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.title_right_text:	// 选择城市
			Intent intent = new Intent() ;
			intent.setClass(this, LimitSearchCityActivity.class) ;
			// The "200" marker and requestCodes route the picked city back to onActivityResult.
			intent.putExtra("identify", "200");
			startActivityForResult(intent, requestCodes);
			break;
		case R.id.bill_text:	// 路况公告 
			selectOne() ;
			mViewPager.setCurrentItem(0);
			break;
		case R.id.give_text:	// 限行信息
			selectTwo() ;
			mViewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {}

	@Override
	public void initTitle() {}

	@Override
	public void initView() {
		city = getIntent().getStringExtra("city");
		cityCode = getIntent().getStringExtra("cityCode");
		type = getIntent().getStringExtra("type");
		ZwyLog.i("test", "city="+city);
		ZwyLog.i("test", "cityCode="+cityCode);
		
		mViewPager =(ViewPager)findViewById(R.id.view_pager);
		title_left_text = (TextView)findViewById(R.id.title_left_text);
		title_right_text = (TextView)findViewById(R.id.title_right_text);
		title_right_text.setOnClickListener(this);
		title_right_text.setText(Html.fromHtml("<u>"+city+"</u>"));
		
		bill_text = (TextView)findViewById(R.id.bill_text);
		give_text = (TextView)findViewById(R.id.give_text);
		
		title_left_text.setOnClickListener(this);
		bill_text.setOnClickListener(this);
		give_text.setOnClickListener(this);
		
		textCache.add(bill_text) ;
		textCache.add(give_text) ;
		
		bill_text.setTextColor(getResources().getColor(R.color.light_blue)) ;
		give_text.setTextColor(getResources().getColor(R.color.white_text_color));
		
		initData() ;
	}

	private void initData() {
		trafficInfoFragment = new TrafficInfoFragment();
		limitLinesFragment = new LimitLinesFragment();
		Bundle bundle = new Bundle() ;
		bundle.putString("city", city) ;
		bundle.putString("cityCode", cityCode) ;
		trafficInfoFragment.setArguments(bundle) ;
		limitLinesFragment.setArguments(bundle) ;
		viewsCache.add(trafficInfoFragment) ;
		viewsCache.add(limitLinesFragment) ;
		
		adapter = new MainPageAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		// Constructing the listener calls onPageSelected(0) at once, highlighting tab 0; the
		// branch below then sets the final page and tab.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		// A type of "limit" opens page 1; "info", null, empty or any other value opens page 0.
		if(!TextUtils.isEmpty(type)&&type.equals("info")){
			mViewPager.setCurrentItem(0);
			selectOne() ;
		}else if(!TextUtils.isEmpty(type)&&type.equals("limit")){
			mViewPager.setCurrentItem(1);
			selectTwo() ;
		}else{
			mViewPager.setCurrentItem(0);
			selectOne() ;
		}
	}
	
	/** 
	 * 第一个选项 被选中后刷新UI 
	 */
	private void selectOne() {
		textCache.get(0).setTextColor(getResources().getColor(R.color.light_blue)) ;
		textCache.get(0).setBackgroundResource(R.drawable.pay_item_selected_left );
		
		textCache.get(1).setTextColor(getResources().getColor(R.color.color_white)) ;
		textCache.get(1).setBackgroundResource(R.drawable.pay_item_unselected_right);
	}

	/**
	 * 第二个选项被选中之后UI的刷新
	 */
	private void selectTwo() {
		textCache.get(0).setTextColor(getResources().getColor(R.color.color_white)) ;
		textCache.get(0).setBackgroundResource(R.drawable.pay_item_unselected_left );
		
		textCache.get(1).setTextColor(getResources().getColor(R.color.light_blue)) ;
		textCache.get(1).setBackgroundResource(R.drawable.pay_item_selected_right);
	}
	
	class MainPageAdapter extends FragmentPagerAdapter {
		public MainPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			return viewsCache.get(arg0);
		}

		@Override
		public int getCount() {
			return viewsCache.size();
		}
	}
	
	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int pos_rec = 0;
		/**
		 * The constructor syncs the tab colours with pos_rec, which is 0.
		 */
		public MainOnPageChangeListener() {
			onPageSelected(pos_rec);
		}
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		@Override
		public void onPageSelected(int arg0) {
			// Only positions 0 and 1 change the tabs; any other position leaves them as they are.
			if(arg0==0){
				selectOne();
			}else if(arg0==1){
				selectTwo();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's request code with returned data is handled, so a pick that returns no
		// data changes nothing.
		if(requestCode==requestCodes&&data!=null){
			cityCode=data.getStringExtra("codes");
			city=data.getStringExtra("city");
			title_right_text.setText(Html.fromHtml("<u>"+city+"</u>"));
			
			trafficInfoFragment = new TrafficInfoFragment();
			limitLinesFragment = new LimitLinesFragment();
			
			Bundle bundle = new Bundle() ;
			bundle.putString("city", city) ;
			bundle.putString("cityCode", cityCode) ;
			trafficInfoFragment.setArguments(bundle) ;
			limitLinesFragment.setArguments(bundle) ;
			// The new pair is appended after the fragments already in viewsCache, and the adapter
			// is told to refresh.
			viewsCache.add(trafficInfoFragment) ;
			viewsCache.add(limitLinesFragment) ;
			adapter.notifyDataSetChanged();
			
			// The static fields of TrafficInfoFragment are updated to the new city as well.
			TrafficInfoFragment.city = city ;
			TrafficInfoFragment.cityCode = cityCode ;
			
			ZwyLog.i("test", "onActivityResultcity="+city);
			ZwyLog.i("test", "onActivityResultcityCode="+cityCode);
		}
	}
}
