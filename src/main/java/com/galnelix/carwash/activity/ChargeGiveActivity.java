/*
 * Hosts a two-page pager with a recharge page and a points-giving page, plus two header tabs whose
 * styling is switched by selectOne and selectTwo. Those are called both from tab clicks and from
 * the page-change listener. It also posts to the total-money endpoint when the view is built, and
 * again on resume if the shared UpdateState.total_point flag has been set. The returned total
 * points and maximum gift points are stored in UserDataManager.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.PayGiveFragment;
import com.galnelix.carwash.newFrame.PayRechargeFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.List;

public class ChargeGiveActivity extends SuperActivity {
	ViewPager mViewPager;
	private TextView title_left_text;
	private TextView bill_text;
	private TextView give_text;
	private PayRechargeFragment payRechargeFragment;
	private PayGiveFragment payGiveFragment;
	/**
	 * Pages in adapter order: 0 is recharge, 1 is give. It must be filled before the adapter is
	 * set.
	 */
	List<Fragment> viewsCache = new ArrayList<Fragment>();
	/**
	 * Tab views in the same order as the pages, which selectOne and selectTwo rely on.
	 */
	List<TextView> textCache = new ArrayList<TextView>();
	/**
	 * True while a total-money request is pending. It is reset at the start of onConectOver.
	 */
	boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_give_view);
		// Clears the shared flag when the screen opens, so onResume reloads only after something
		// sets it to true again.
		UpdateState.total_point = false;
		ZwyContextKeeper.addActivity(this);
	}

	private void initDatas() {
		// Drops a new request while one is still pending.
		if (isLoading) {
			return;
		}
		isLoading = true;
		String carsurl = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(carsurl, null, ZwyDefine.TOTAL_MONEY, this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			 // The flag is cleared before loading, so each time it is set it causes one reload.
			 // Any exception here is swallowed.
			 if (UpdateState.total_point) {
				 UpdateState.total_point = false;
				 initDatas();
			 }
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The UnionPay plugin is started from this activity, so its result is handed on to the recharge tab.
		payRechargeFragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_text:
				finish();
				break;
			case R.id.bill_text:
				selectOne();
				// The tab is styled directly because onPageSelected fires only when the page
				// actually changes.
				mViewPager.setCurrentItem(0);
				break;
			case R.id.give_text:
				selectTwo();
				mViewPager.setCurrentItem(1);
				break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode netData, int type) {
		try {
			// This is reset first, so an error reply or a thrown exception still allows later
			// reloads.
			isLoading = false;
			if (netData != null && netData.isLoadOk()) {
				CommonDataInfo commonDataInfo = netData.getDataInfo();
				if (commonDataInfo != null) {
					String totalPoint = commonDataInfo.getString("total_point");
					// Both values are stored as returned strings, without parsing.
					UserDataManager.getInstance().setTotalPoint(totalPoint);
					String maxGiving = commonDataInfo.getString("max_gift_point");
					UserDataManager.getInstance().setMaxGiftPoint(maxGiving);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void initTitle() {
		
	}

	@Override
	public void initView() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		title_left_text =  (TextView) findViewById(R.id.title_left_text);
		bill_text = (TextView) findViewById(R.id.bill_text);
		give_text = (TextView) findViewById(R.id.give_text);
		title_left_text.setOnClickListener(this);
		bill_text.setOnClickListener(this);
		give_text.setOnClickListener(this);

		textCache.add(bill_text);
		textCache.add(give_text);

		// These colors are immediately replaced when MainOnPageChangeListener's constructor calls
		// selectOne, which uses color_white for the unselected tab.
		bill_text.setTextColor(getResources().getColor(R.color.light_blue));
		give_text.setTextColor(getResources().getColor(R.color.white_text_color));

		initData();
		initDatas();
	}
	
	private void initData(){
		// After recreation the pager reattaches the restored recharge page, so results go to that
		// instance.
		Fragment restoredRecharge = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
		payRechargeFragment = restoredRecharge instanceof PayRechargeFragment
				? (PayRechargeFragment) restoredRecharge : new PayRechargeFragment();
		// The give page is always new. If a restored give fragment exists, FragmentPagerAdapter
		// reattaches it by tag instead of calling getItem, so this instance stays unused.
		payGiveFragment = new PayGiveFragment();

		viewsCache.add(payRechargeFragment);
		viewsCache.add(payGiveFragment);
		 
		// Order matters here: the adapter reads viewsCache, so the list must be complete before
		// this call.
		mViewPager.setAdapter(new MainPageAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
	}
	
	
	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
		int pos_rec = 0;
		public MainOnPageChangeListener()
		{
			// Applies page-0 tab styling as soon as the listener is built.
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{

		}
		@Override
		public void onPageSelected(int arg0)
		{
			// Only positions 0 and 1 exist, matching the two cached pages.
			if (arg0 == 0)
			{
				selectOne();
			}
			else if (arg0 == 1)
			{
				selectTwo();
			}
		}
	}
	
	class MainPageAdapter extends FragmentPagerAdapter
	{
		public MainPageAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}
		
		@Override
		public Fragment getItem(int arg0)
		{
			// Called by FragmentPagerAdapter only when no fragment with that position's tag is
			// already in the fragment manager.
			return viewsCache.get(arg0);
		}

		@Override
		public int getCount()
		{
			return viewsCache.size();
		}
	}

	/**
	 * Highlights the left (recharge) tab with light blue text and the selected left background,
	 * and shows the right tab as unselected.
	 */
	private void selectOne()
	{
		textCache.get(0).setTextColor(getResources().getColor(R.color.light_blue));
		textCache.get(0).setBackgroundResource(R.drawable.pay_item_selected_left);

		textCache.get(1).setTextColor(getResources().getColor(R.color.color_white));
		textCache.get(1).setBackgroundResource(R.drawable.pay_item_unselected_right);
	}

	/**
	 * Mirror of selectOne: the right (give) tab is highlighted and the left one shown unselected.
	 */
	private void selectTwo()
	{
		textCache.get(0).setTextColor(getResources().getColor(R.color.color_white));
		textCache.get(0).setBackgroundResource(R.drawable.pay_item_unselected_left);

		textCache.get(1).setTextColor(getResources().getColor(R.color.light_blue));
		textCache.get(1).setBackgroundResource(R.drawable.pay_item_selected_right);
	}
}
