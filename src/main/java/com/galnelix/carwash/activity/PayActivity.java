/*
 * Wallet screen with three pages in a ViewPager: bill, recharge and gift. Each page is a view
 * inflated once and driven by a ModelBase controller attached to it. A three-tab title bar and the
 * pager mirror each other: onItemPressed moves the pager, and onPageSelected highlights the tab
 * and resumes that page's model. The balance comes from a TOTAL_MONEY request, whose reply updates
 * userDataManager and the header text. It is requested again on restart when another screen has
 * set UpdateState.total_point.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ModelBase;
import com.galnelix.decode.PayTitleThreeBarManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.List;

public class PayActivity extends ParentActivity implements onItemPressed {
	TextView my_money_text;
	PayTitleThreeBarManager payTitleBarManager;
	ImageView ad_image_view;
	/**
	 * Position in this list is the page index; mModels holds the matching controllers in the same
	 * order.
	 */
	List<View> viewsCache = new ArrayList<View>();
	ViewPager mViewPager;
	List<ModelBase> mModels = new ArrayList<ModelBase>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_view);
		// Shows the cached balance at once while initData fetches a fresh value.
		String money = userDataManager.getTotalPoint();
		if (!TextUtils.isEmpty(money)) {
			my_money_text.setVisibility(View.VISIBLE);
			my_money_text.setText("余额：" + userDataManager.getTotalPoint() + "元");
		} else {
			my_money_text.setVisibility(View.VISIBLE);
		}
		// Clearing the flag here means only changes made after this screen opened trigger a reload
		// in onRestart.
		UpdateState.total_point = false;
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Resumes only the model of the visible page. Any exception is printed and ignored.
			mModels.get(mViewPager.getCurrentItem()).onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			// The flag is cleared before reloading, so one change from another screen, such as a
			// login, causes exactly one request.
			if (UpdateState.total_point) {
				UpdateState.total_point = false;
				initData();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void initTitle() {
	}

	/**
	 * Prevents a second balance request while one is pending. onConectOver clears it first, even
	 * when the reply failed.
	 */
	boolean isLoading = false;

	private void initData() {
		if (!isLoading) {
			isLoading = true;
			NetDataDecode.loadDataPost(
					ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null,
					ZwyDefine.TOTAL_MONEY, this);
		}

	}

	@Override
	public void initView() {
		// Inflation order fixes the page indexes: 0 bill, 1 recharge, 2 gift. The models and the
		// title bar's item ids must use the same order.
		viewsCache.add(getLayoutInflater().inflate(R.layout.bill_view, null));// 账单
		viewsCache.add(getLayoutInflater().inflate(R.layout.my_charge_view,
				null));// 充值
		viewsCache.add(getLayoutInflater().inflate(R.layout.give_view, null));// 赠送

		// Each model is attached to its page view and created with null state before it joins
		// mModels at the matching index.
		ModelBase mif = new BillActivity();
		mif.attach(this, viewsCache.get(0));
		mif.onCreate(null);
		mModels.add(mif);

		mif = new ReChargeActivity();
		mif.attach(this, viewsCache.get(1));
		mif.onCreate(null);
		mModels.add(mif);

		mif = new GiveActivity();
		mif.attach(this, viewsCache.get(2));
		mif.onCreate(null);
		mModels.add(mif);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// The listener's constructor calls onPageSelected(0), which resumes the first page's
		// model. payTitleBarManager is still null at that point, so the tab is not set there; it
		// starts on item 0 when the bar manager is built below.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
		mViewPager.setAdapter(new MainPageAdapter());

		mLocalActivityManager = getLocalActivityManager();
		payTitleBarManager = new PayTitleThreeBarManager(this, 0, this);
		my_money_text = (TextView) findViewById(R.id.my_money_text);
		my_money_text.setVisibility(View.GONE);

		ad_image_view = (ImageView) findViewById(R.id.ad_image_view);
		ad_image_view.setVisibility(View.GONE);
	}

	@Override
	public void onItemPressed(int aId) {
		// aId is used directly as the page index, so tab ids must be 0 to 2.
		mViewPager.setCurrentItem(aId);
	}

	@Override
	public void onConectOver(NetDataDecode decoder, int url) {
		try {
			isLoading = false;
			if (decoder == null) {
				return;
			}
			if (decoder.isLoadOk()) {
				CommonDataInfo info = decoder.getDataInfo();
				if (info == null) {
					return;
				}
				String total_point = info.getString("total_point");
				userDataManager.setTotalPoint(total_point);
				String max_gift_point = info.getString("max_gift_point");
				userDataManager.setMaxGiftPoint(max_gift_point);
				if (!TextUtils.isEmpty(total_point)) {
					my_money_text.setText("余额：" + total_point + "元");
				} else {
					my_money_text.setText("");
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int pos_rec = 0;

		public MainOnPageChangeListener() {
			onPageSelected(0);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			mModels.get(arg0).onResume();
			if (payTitleBarManager != null) {
				payTitleBarManager.setCurrentItemId(arg0);
			}
		}
	}

	/**
	 * Pages are never rebuilt. instantiateItem adds the cached view and returns that same view as
	 * the page key, so isViewFromObject is a plain identity test. destroyItem only detaches the
	 * view, and the cache keeps it for reuse.
	 */
	class MainPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewsCache.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}
	}

	/**
	 * Shows ad_image_view only once an image has loaded into it. Failure or cancel leaves the
	 * banner hidden.
	 */
	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			ad_image_view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

}
