/*
 * Shows a boutique order list as five pages of order statuses: all orders, awaiting payment,
 * awaiting shipment, awaiting receipt and completed. Each page is a fragment in a ViewPager, with
 * one text label per page. initView collects the labels into textCache in page order and then
 * calls initNewData, which builds the fragments into viewsCache, attaches the adapter and installs
 * the page listener. A label click and a page change both end in changeTextColor with the same
 * index, so the two lists and the indexes in onClick must stay aligned.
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
import com.galnelix.carwash.R;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListAllFragment;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListHaveDoneFragment;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListWaitePayFragment;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListWaiteReciveFragment;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListWaiteSendFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 精品订单列表activity
 */
public class CarBoutiqueOrderListActivity extends SuperActivity {

    //使用Fragment
    private CarBoutiqueOrderListAllFragment allFragment;
    private CarBoutiqueOrderListWaitePayFragment waitePayFragment;
    private CarBoutiqueOrderListWaiteSendFragment waiteSendFragment;
    private CarBoutiqueOrderListWaiteReciveFragment waiteReciveFragment;
    private CarBoutiqueOrderListHaveDoneFragment haveDoneFragment;
    /**
     * Assigned in initView just before initNewData; the label branches of onClick call
     * setCurrentItem on it, so they need initView to have run first.
     */
    ViewPager mViewPager;
    // 整体标题
    TitleManager titleManager;

    //缓存子视图
    List<Fragment> viewsCache = new ArrayList<Fragment>();
    /**
     * Labels in page order: entry i must be the label for viewsCache entry i and for the index
     * onClick passes, because changeTextColor and setCurrentItem share one position.
     */
    List<TextView> textCache = new ArrayList<TextView>();

    // 全部
    private TextView tv_all_oder;
    // 待付款
    private TextView tv_waite_pay_oder;
    // 待发货
    private TextView tv_waite_send_goods;
    // 待收货
    private TextView tv_waite_receive_goods;
    // 已完成
    private TextView tv_have_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.car_boutique_order_list_view);
        ZwyContextKeeper.addActivity(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:// 返回
                finish();
                break;

            case R.id.tv_all_oder:// 全部
                // The label is recolored directly, so the highlight does not depend on the pager
                // listener firing for this click.
                changeTextColor(0);
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tv_waite_pay_oder:// 待付款
                changeTextColor(1);
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tv_waite_send_goods:// 待发货
                changeTextColor(2);
                mViewPager.setCurrentItem(2);
                break;
            case R.id.tv_waite_receive_goods:// 待收货
                changeTextColor(3);
                mViewPager.setCurrentItem(3);
                break;
            case R.id.tv_have_done:// 已完成
                changeTextColor(4);
                mViewPager.setCurrentItem(4);
                break;
            default:
                break;
        }

    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {

    }

    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "精品订单", this);
    }

    private void initNewData() {
        // Fragments are added in the same order as the labels in textCache, so page 0 holds all
        // orders and page 4 holds completed ones.
        allFragment = new CarBoutiqueOrderListAllFragment();
        waitePayFragment = new CarBoutiqueOrderListWaitePayFragment();
        waiteSendFragment = new CarBoutiqueOrderListWaiteSendFragment();
        waiteReciveFragment = new CarBoutiqueOrderListWaiteReciveFragment();
        haveDoneFragment = new CarBoutiqueOrderListHaveDoneFragment();

        viewsCache.add(allFragment);
        viewsCache.add(waitePayFragment);
        viewsCache.add(waiteSendFragment);
        viewsCache.add(waiteReciveFragment);
        viewsCache.add(haveDoneFragment);

        // The adapter is created after viewsCache is filled, so getCount reports 5 from the start.
        mViewPager.setAdapter(new MainPageAdapter(
                this.getSupportFragmentManager()));
        mViewPager.setCurrentItem(0);
        // Constructing the listener highlights label 0 right away, so textCache must already be
        // filled, which initView does before calling initNewData.
        mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
    }

    class MainPageAdapter extends FragmentPagerAdapter {

        public MainPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter keeps the fragments it has added
            // in the FragmentManager and asks for an item only when it is not already there.
            return viewsCache.get(position);
        }

        @Override
        public int getCount() {
            return viewsCache.size();
        }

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
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Swipes and setCurrentItem calls that change the page arrive here and move the
            // highlight to the new page.
            changeTextColor(position);
        }
    }

    @Override
    public void initView() {
        // Needs the layout from setContentView; without it findViewById returns null and the
        // setOnClickListener calls below throw.
        tv_all_oder = (TextView) findViewById(R.id.tv_all_oder);
        tv_waite_pay_oder = (TextView) findViewById(R.id.tv_waite_pay_oder);
        tv_waite_send_goods = (TextView) findViewById(R.id.tv_waite_send_goods);
        tv_waite_receive_goods = (TextView) findViewById(R.id.tv_waite_receive_goods);
        tv_have_done = (TextView) findViewById(R.id.tv_have_done);

        tv_all_oder.setOnClickListener(this);
        tv_waite_pay_oder.setOnClickListener(this);
        tv_waite_send_goods.setOnClickListener(this);
        tv_waite_receive_goods.setOnClickListener(this);
        tv_have_done.setOnClickListener(this);

        textCache.add(tv_all_oder);
        textCache.add(tv_waite_pay_oder);
        textCache.add(tv_waite_send_goods);
        textCache.add(tv_waite_receive_goods);
        textCache.add(tv_have_done);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        // Runs last because the listener it installs recolors through textCache.
        initNewData();
    }

    /** 改变按钮状态 */
    private void changeTextColor(int position) {
        // Resets every label to light_black2 and then marks one light_blue, so exactly one label
        // is highlighted. For example, position 3 leaves only tv_waite_receive_goods blue. A
        // position outside 0..4 throws from textCache.get.
        for (int i = 0; i < textCache.size(); i++) {
            textCache.get(i)
                    .setTextColor(getResources().getColor(R.color.light_black2));
        }
        textCache.get(position).setTextColor(
                getResources().getColor(R.color.light_blue));
    }
}
