/*
 * Shows a three-tab screen of service orders (all, waiting for use, waiting for evaluation), each
 * tab backed by its own fragment in a ViewPager. Tapping a tab label recolours the labels and
 * moves the pager. Swiping the pager reports the page to MainOnPageChangeListener, which recolours
 * the labels the same way, so both paths keep the highlight and the page in step. The list of
 * fragments is built once in initNewData and served by index through MainPageAdapter.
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
import com.galnelix.carwash.fragment.ServiceAllOderFragment;
import com.galnelix.carwash.fragment.ServiceWaiteEvaluateFragment;
import com.galnelix.carwash.fragment.ServiceWaiteUseFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务订单
 */
public class ServiceOderActivity extends SuperActivity {
    MainPageAdapter adapter;
    ViewPager mViewPager;
    /**
     * The order in which fragments are added here fixes the page indexes 0, 1 and 2 that onClick
     * and onPageSelected rely on.
     */
    List<Fragment> viewsCache = new ArrayList<>();
    List<TextView> textCache = new ArrayList<>();
    TitleManager titleManager;
    private TextView tv_all_oder;
    private TextView tv_waite_use_oder;
    private TextView tv_waite_evaluate_oder;
    private ServiceWaiteUseFragment serviceWaiteUseFragment;
    private ServiceAllOderFragment serviceAllOderFragment;
    private ServiceWaiteEvaluateFragment serviceWaiteEvaluateFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_oder_view);
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            // Each tab label sets its highlight directly as well as moving the pager; the pager's
            // page listener then applies the same colours.
            case R.id.tv_all_oder:
                selectOne();
                mViewPager.setCurrentItem(0);
                break;
            case R.id.tv_waite_use_oder:
                selectTwo();
                mViewPager.setCurrentItem(1);
                break;
            case R.id.tv_waite_evaluate_oder:
                selectThree();
                mViewPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * This screen sends no requests itself; the fragments load their own data.
     */
    @Override
    public void onConectOver(NetDataDecode decode, int dataType) {

    }

    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "服务订单", this);

    }

    /**
     * Must run after mViewPager is assigned. A second call would append three more fragments to
     * viewsCache.
     */
    private void initNewData() {
        serviceAllOderFragment = new ServiceAllOderFragment();
        serviceWaiteUseFragment = new ServiceWaiteUseFragment();
        serviceWaiteEvaluateFragment = new ServiceWaiteEvaluateFragment();
        viewsCache.add(serviceAllOderFragment);
        viewsCache.add(serviceWaiteUseFragment);
        viewsCache.add(serviceWaiteEvaluateFragment);
        adapter = new MainPageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        // The listener's constructor already highlights the first tab, matching the start page set
        // just above.
        mViewPager.setOnPageChangeListener(new MainOnPageChangeListener());
    }

    @Override
    public void initView() {
        tv_all_oder = (TextView) findViewById(R.id.tv_all_oder);
        tv_waite_use_oder = (TextView) findViewById(R.id.tv_waite_use_oder);
        tv_waite_evaluate_oder = (TextView) findViewById(R.id.tv_waite_evaluate_oder);
        tv_all_oder.setOnClickListener(this);
        tv_waite_use_oder.setOnClickListener(this);
        tv_waite_evaluate_oder.setOnClickListener(this);
        textCache.add(tv_all_oder);
        textCache.add(tv_waite_use_oder);
        textCache.add(tv_waite_evaluate_oder);
        // The pager is looked up just before initNewData, which uses it.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        initNewData();
    }

    /**
     * 高亮第一个标签，其余标签置灰
     */
    private void selectOne() {
        tv_all_oder.setTextColor(getResources().getColor(R.color.light_blue));
        tv_waite_use_oder.setTextColor(getResources().getColor(R.color.light_black2));
        tv_waite_evaluate_oder.setTextColor(getResources().getColor(R.color.light_black2));
    }

    /**
     * Highlights the second tab label in light blue and greys the other two, matching pager index
     * 1.
     */
    private void selectTwo() {
        tv_all_oder.setTextColor(getResources().getColor(R.color.light_black2));
        tv_waite_use_oder.setTextColor(getResources().getColor(R.color.light_blue));
        tv_waite_evaluate_oder.setTextColor(getResources().getColor(R.color.light_black2));
    }

    /**
     * Highlights the third tab label and greys the first two, matching pager index 2.
     */
    private void selectThree() {
        tv_all_oder.setTextColor(getResources().getColor(R.color.light_black2));
        tv_waite_use_oder.setTextColor(getResources().getColor(R.color.light_black2));
        tv_waite_evaluate_oder.setTextColor(getResources().getColor(R.color.light_blue));
    }

    /**
     * Pages come straight from viewsCache, so the count is always the number of fragments built in
     * initNewData.
     */
    class MainPageAdapter extends FragmentPagerAdapter {
        public MainPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return viewsCache.get(position);
        }

        @Override
        public int getCount() {
            return viewsCache.size();
        }
    }

    class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
        int pos_rec = 0;

        /**
         * Calls onPageSelected(0) so the first label is highlighted as soon as the listener is
         * created.
         */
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
        public void onPageSelected(int index) {
            // Indexes outside 0 to 2 leave the label colours unchanged.
            if (index == 0) {
                selectOne();
            } else if (index == 1) {
                selectTwo();
            } else if (index == 2) {
                selectThree();
            }
        }
    }
}
