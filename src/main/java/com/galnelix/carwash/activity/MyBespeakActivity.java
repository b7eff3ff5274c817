/*
 * Shows the user's bookings in a two-page ViewPager, with one fragment for car wash shops and one
 * for 4S stores, and keeps a PayTitleBarManager tab bar in step with it. Pressing a tab moves the
 * pager to that index, and swiping the pager reports the new position back to the tab bar, so tab
 * ids and list positions must stay equal. The back text in the title closes the screen.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.fragment.MyBespeak4SFragment;
import com.galnelix.carwash.activity.fragment.MyBespeakCarFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.PayTitleBarManager;
import com.galnelix.decode.onItemPressed;

import java.util.ArrayList;

public class MyBespeakActivity extends SuperActivity {
	private ArrayList<Fragment> mList = new ArrayList<Fragment>();
	private ViewPager mViewPager;
	private PayTitleBarManager mTitleBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_beapsek_view);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		// The callback id is used directly as a pager index, so tab 0 opens the first fragment
		// added below and tab 1 opens the second.
		mTitleBarManager = new PayTitleBarManager(this, 0, new onItemPressed() {
			@Override
			public void onItemPressed(int id) {
				mViewPager.setCurrentItem(id);
			}
		});
		((TextView) findViewById(R.id.bill_text)).setText("洗车行");
		((TextView) findViewById(R.id.give_text)).setText("4S店");
		findViewById(R.id.title_left_text).setOnClickListener(this);
		/**
		 * 注册所有的页面，参数为在PayTitleBarManager中第二个参数为对应关系
		 */
		mList.add(new MyBespeakCarFragment(this));
		// Order matters: position 0 is the car wash shop page and position 1 is the 4S store page,
		// matching the labels set above.
		mList.add(new MyBespeak4SFragment(this));
		MyBasepeakAdapter mAdapter = new MyBasepeakAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		// Only page selection is handled; it updates the highlighted tab so that swipes and tab
		// presses agree.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mTitleBarManager.setCurrentItemId(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int type) {
	}

	/**
	 * Serves fragments straight from mList, so the page count is the list size, which is two here.
	 */
	class MyBasepeakAdapter extends FragmentPagerAdapter {
		public MyBasepeakAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			return MyBespeakActivity.this.mList.get(arg0);
		}

		@Override
		public int getCount() {
			return MyBespeakActivity.this.mList.size();
		}
	}

	@Override
	public void onClick(View v) {
		// The soft keyboard is hidden before any click is handled.
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {

	}

	@Override
	public void initView() {
	}
}
