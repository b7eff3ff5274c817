/*
 * Hosts the payment area: a ViewPager holding PayBillFragment, PayRechargeFragment and
 * PayGiveFragment, switched by a three-item title bar, above a balance line. The balance comes
 * from a TOTAL_MONEY request, is stored in UserDataManager and shown as text. The cached value is
 * shown at once on create and on resume, before any reply arrives. The static flag
 * UpdateState.total_point asks for a fresh balance when the page is shown or resumed, and
 * isLoading keeps requests from overlapping.
 */
package com.galnelix.carwash.newFrame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.PayTitleThreeBarManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.List;

public class PayFragment extends SuperFragment implements onItemPressed {
	PayTitleThreeBarManager payTitleBarManager;
	private PayBillFragment payBillFragment;
	private PayRechargeFragment payRechargeFragment;
	private PayGiveFragment payGiveFragment;
	private FragmentTransaction transaction;
	View view;
	ImageView ad_image_view;
	List<Fragment> viewsCache = new ArrayList<Fragment>();
	ViewPager mViewPager;
	TextView my_money_text;

	/**
	 * Set while a TOTAL_MONEY request is pending and cleared by any reply, including a null one.
	 */
	boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.pay_view, container, false); // 加载布局
		ZwyContextKeeper.addFragment(this);
		initView();
		// Shows the cached balance right away, before the reply to the request started in
		// initView.
		String total_point_temp = UserDataManager.getInstance()
				.getTotalPoint();
		if (!TextUtils.isEmpty(total_point_temp)) {
			my_money_text.setVisibility(View.VISIBLE);
			my_money_text.setText("余额：" + UserDataManager.getInstance().getTotalPoint()+"元");
		}else{
			my_money_text.setVisibility(View.VISIBLE);
		}
		// Cleared because initView has already asked for a fresh balance.
		UpdateState.total_point = false;
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			ZwyLog.i("test", "onHiddenChanged_payFragment_");
			try {
				// A true flag triggers one balance reload and is cleared first; any exception is
				// swallowed.
				if (UpdateState.total_point) {
					UpdateState.total_point = false;
					initData();
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (UpdateState.total_point) {
				UpdateState.total_point = false;
				initData();
			}
		} catch (Exception e) {
		}

		// Shows the cached value again; if the reload above is still pending, onConectOver updates
		// the text when its reply arrives.
		String total_point_temp = UserDataManager.getInstance()
				.getTotalPoint();
		if (!TextUtils.isEmpty(total_point_temp)) {
			my_money_text.setVisibility(View.VISIBLE);
			my_money_text.setText("余额：" + UserDataManager.getInstance().getTotalPoint()+"元");
		}else{
			my_money_text.setVisibility(View.VISIBLE);
		}
		UpdateState.total_point = false;
	}
	@Override
	public void onClick(View arg0) {
	}

	private void initData() {
		if (!isLoading) {
			isLoading = true;
			NetDataDecode.loadDataPost(
					ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null,
					ZwyDefine.TOTAL_MONEY, this);
		}
	}

	private void initView() {
		mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
		// The title bar starts with item 0 selected, and taps on it come back through
		// onItemPressed.
		payTitleBarManager = new PayTitleThreeBarManager(view, 0, this);
		my_money_text = (TextView) view.findViewById(R.id.my_money_text);
		my_money_text.setVisibility(View.GONE);
		ad_image_view = (ImageView) view.findViewById(R.id.ad_image_view);
		ad_image_view.setVisibility(View.GONE);
		initData();
		initNewData();
	}

	private void initNewData() {
		payBillFragment = new PayBillFragment();
		payRechargeFragment = new PayRechargeFragment();
		payGiveFragment = new PayGiveFragment();

		// List order sets the page index: 0 bill, 1 recharge, 2 give. onItemPressed passes title
		// bar ids straight to setCurrentItem.
		viewsCache.add(payBillFragment);
		viewsCache.add(payRechargeFragment);
		viewsCache.add(payGiveFragment);
		// Uses this fragment's child manager, so the pages follow this fragment's view.
		MainPageAdapter adapter = new MainPageAdapter(getChildFragmentManager());
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(0);
		// The listener's constructor already marks page 0 in the title bar.
		mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
	}

	@Override
	public void onItemPressed(int aId) {
		mViewPager.setCurrentItem(aId);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int maxTransId) {
		try {
			// Only TOTAL_MONEY is requested here, so the reply id is not checked; any exception is
			// swallowed.
			isLoading = false;
			if (decode != null) {
				if (decode.isLoadOk()) {
					CommonDataInfo dataInfo = decode.getDataInfo();
					if (dataInfo != null) {
						String total_point = dataInfo.getString("total_point");
						UserDataManager.getInstance().setTotalPoint(
								total_point);
						String max_gift_point = dataInfo.getString("max_gift_point");
						UserDataManager.getInstance().setMaxGiftPoint(max_gift_point);
						ZwyLog.i("test", "PayFragment=" + UserDataManager.getInstance().getMaxGiftPoint());
						ZwyLog.i("test", "PayFragment=" + UserDataManager.getInstance().getTotalPoint());
						// An empty balance clears the text while the view stays visible.
						if (!TextUtils.isEmpty(total_point)) {
							my_money_text.setText("余额：" + total_point+"元");
						} else {
							my_money_text.setText("");
						}
					}
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
			// Reveals the ad image, which initView hides, once an image finishes loading.
			ad_image_view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

	/**
	 * 支付页面各子页的适配器
	 */
	class MainPageAdapter extends FragmentPagerAdapter {
		public MainPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// Returns the cached instances, so each page object is created only once, in
			// initNewData.
			return viewsCache.get(arg0);
		}

		@Override
		public int getCount() {
			return viewsCache.size();
		}
	}

	class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int pos_rec = 0;

		public MainOnPageChangeListener() {
			// Syncs the title bar to page 0 at construction; payTitleBarManager is already set
			// because initView creates it before initNewData runs.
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
			if (payTitleBarManager != null) {
				payTitleBarManager.setCurrentItemId(arg0);
			}
		}

	}
}
