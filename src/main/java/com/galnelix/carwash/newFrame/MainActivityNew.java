/*
 * Hosts five tab fragments in one container and switches among them from a bottom bar of radio
 * buttons. initView wires the buttons and calls initData, which reuses fragments the fragment
 * manager restored (looked up by class-name tag) or creates new ones, then shows the home tab.
 * Each tab click goes through changeFragment, which adds the target if needed, shows it, hides the
 * others and records it as currentFragment. The trade tab first passes through initRadioGroup,
 * which sends a logged-out user to login and back to home. onActivityResult forwards results to
 * currentFragment, and onBackPressed needs two presses within five seconds to close the database
 * and exit.
 */
package com.galnelix.carwash.newFrame;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.SuperActivity;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.db.DBManager;

public class MainActivityNew extends SuperActivity {

    private RadioGroup main_bottombar_new;
    private RadioButton bottombar_content1, bottombar_content2, bottombar_content3,
            bottombar_content4, bottombar_content5;
    /**
     * Each tab fragment is added and looked up under its class name as tag, so renaming a fragment
     * class changes how it is found after restore.
     */
    private HomePageNewMainFragment homePageFragment;
    private MineFragment mineFragment;
    private TradeCenterFragment tradeCenterFragment;
    private MineOderFragment mineOderFragment;
    private StoreListFragment storeListFragment;
    //添加当前得的fragment 对象
    private Fragment currentFragment;

    /**
     * Holds the transaction committed in initData; changeFragment begins a fresh one on each call,
     * since a committed transaction cannot be committed again.
     */
    private FragmentTransaction transaction;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none, and
     * changeFragment resets it.
     */
    long back_time;
    public static final String  LOCATION_ACTICON = "HOMEPAGE_LOCATION_ACTICON";
    /** Held by this app alone (signature level): the location receivers take only its broadcasts. */
    public static final String  LOCATION_PERMISSION = "com.galnelix.carwash.permission.LOCATION";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_activity);
        // Registered with ZwyContextKeeper, the same keeper whose exit() runs on the second back
        // press.
        ZwyContextKeeper.addActivity(this);

    }


    @Override
    public void initTitle() {

    }

    @Override
    public void initView() {
        // Each button routes to this activity's onClick, so these ids must match the cases in that
        // switch.
        bottombar_content1 = (RadioButton) findViewById(R.id.bottombar_content1);
        bottombar_content1.setOnClickListener(this);
        bottombar_content2 = (RadioButton) findViewById(R.id.bottombar_content2);
        bottombar_content2.setOnClickListener(this);
        bottombar_content3 = (RadioButton) findViewById(R.id.bottombar_content3);
        bottombar_content3.setOnClickListener(this);
        bottombar_content4 = (RadioButton) findViewById(R.id.bottombar_content4);
        bottombar_content4.setOnClickListener(this);
        bottombar_content5 = (RadioButton) findViewById(R.id.bottombar_content5);
        bottombar_content5.setOnClickListener(this);
        // Kept so initRadioGroup can clear the checked state when login is required.
        main_bottombar_new = (RadioGroup) findViewById(R.id.main_bottombar_new);
        initData();
    }


    //初始化各个fragment并显示首页
    private void initData() {
        try {
            homePageFragment = (HomePageNewMainFragment) getSupportFragmentManager().findFragmentByTag(HomePageNewMainFragment.class.getName());
            if (homePageFragment == null) homePageFragment = new HomePageNewMainFragment();
            mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName());
            if (mineFragment == null) mineFragment = new MineFragment();
            tradeCenterFragment = (TradeCenterFragment) getSupportFragmentManager().findFragmentByTag(TradeCenterFragment.class.getName());
            if (tradeCenterFragment == null) tradeCenterFragment=new TradeCenterFragment();
            mineOderFragment = (MineOderFragment) getSupportFragmentManager().findFragmentByTag(MineOderFragment.class.getName());
            if (mineOderFragment == null) mineOderFragment=new MineOderFragment();
            storeListFragment = (StoreListFragment) getSupportFragmentManager().findFragmentByTag(StoreListFragment.class.getName());
            if (storeListFragment == null) storeListFragment = new StoreListFragment();
        } catch (Exception e) {
            // If any lookup or cast throws, for example a ClassCastException because a tag holds a
            // fragment of another class, all five fragments are recreated rather than mixing
            // restored and new ones.
            e.printStackTrace();
            homePageFragment = new HomePageNewMainFragment();
            mineFragment = new MineFragment();
            tradeCenterFragment=new TradeCenterFragment();
            mineOderFragment=new MineOderFragment();
            storeListFragment = new StoreListFragment();
        }

        // The home page is committed at start and becomes currentFragment. Tabs restored by the
        // fragment manager are hidden here.
        transaction = getSupportFragmentManager().beginTransaction();
        // The isAdded check prevents adding a restored home fragment to the container a second
        // time.
        if (!homePageFragment.isAdded()) {
            ZwyLog.i("test","homePageFragment=="+homePageFragment.getClass().getName());
            transaction.add(R.id.main_content_new, homePageFragment, homePageFragment.getClass().getName());
            transaction.show(homePageFragment);

        } else {
            transaction.show(homePageFragment);
        }
        for (Fragment f : new Fragment[]{storeListFragment, mineFragment, tradeCenterFragment, mineOderFragment}) {
            if (f.isAdded()) transaction.hide(f);
        }

        transaction.commit();
        // Set here so activity results reach the home fragment until another tab is chosen.
        currentFragment = homePageFragment;
        // Opened from a message notification: show 我的, which opens the messages once (as MainActivity does).
        if (getIntent().getBooleanExtra("isNewMessage", false)) {
            // The flag is put on the activity's own intent before the click, so it is already
            // there when the 我的 tab is shown.
            getIntent().putExtra("openMessage", true);
            // performClick runs onClick with bottombar_content3, so changeFragment commits a
            // second transaction after the one above.
            bottombar_content3.performClick();
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons map to tabs as follows: 1 home, 2 store list, 3 mine, 4 trade center (login
        // required), 5 orders.
        switch (v.getId()) {
            case R.id.bottombar_content1:
                changeFragment(transaction, homePageFragment, storeListFragment, mineFragment, tradeCenterFragment, mineOderFragment);
                break;
            case R.id.bottombar_content2:
                changeFragment(transaction, storeListFragment, homePageFragment, mineFragment, tradeCenterFragment, mineOderFragment);
                break;
            case R.id.bottombar_content5:
                // Only this case sets its button checked here; the others rely on the RadioButton
                // checking itself when clicked.
                bottombar_content5.setChecked(true);
                changeFragment(transaction, mineOderFragment, homePageFragment, storeListFragment, mineFragment,tradeCenterFragment);
                break;
            case R.id.bottombar_content3:
                changeFragment(transaction, mineFragment, homePageFragment, storeListFragment, tradeCenterFragment,mineOderFragment);
                break;
                //控制未登陆时，弹出登陆界面。
            case R.id.bottombar_content4:
                initRadioGroup(transaction, tradeCenterFragment, homePageFragment, storeListFragment, mineFragment, mineOderFragment);
                break;

        }
    }

    /**
     * When no user is logged in, starts LoginActivity and switches to the home tab. clearCheck
     * followed by checking content1 keeps the bar in step with the fragment shown. A logged-in
     * user gets the normal switch to targetFragment.
     */
    private void initRadioGroup(FragmentTransaction transaction, Fragment targetFragment, Fragment... fragments){
        if(!UserDataManager.getInstance().isLogin()){
            startActivity(new Intent(MainActivityNew.this, LoginActivity.class));
            main_bottombar_new.clearCheck();
            bottombar_content1.setChecked(true);
            changeFragment(transaction, homePageFragment, storeListFragment, mineFragment, tradeCenterFragment, mineOderFragment);
        }else{
            changeFragment(transaction, targetFragment, fragments);
        }
    }

    /**
     * 动态替换fragment内容
     *
     * @param transaction
     * @param targetFragment
     * @param fragments
     */
    public void changeFragment(FragmentTransaction transaction, Fragment targetFragment, Fragment... fragments) {
        // The transaction parameter is replaced by a new one here.
        transaction = getSupportFragmentManager().beginTransaction();
        if (!targetFragment.isAdded()) {
            ZwyLog.i("test","targetFragment=="+targetFragment.getClass().getName());
            transaction.add(R.id.main_content_new, targetFragment, targetFragment.getClass().getName());
            transaction.show(targetFragment);

        } else {
            transaction.show(targetFragment);
        }
        // Every other tab is passed in, so after the commit only the target stays visible.
        for (int i = 0; i < fragments.length; i++) {
            transaction.hide(fragments[i]);
        }
        //把当前的fragment 对象赋值给当前碎片对象
        transaction.commit();
        currentFragment = targetFragment;
        // After a tab switch, the next back press shows the toast again instead of exiting.
        back_time = 0;
    }


    @Override
    public void onConectOver(NetDataDecode dataResult, int requestCode) {

    }


    /*解决物理返回框 找不到 碎片中的方法   v4 解决方案接口回调*/
    public interface OnTabFragmentResultListener {
        public void onTabFragmentResult(int requestCode, int resultCode,
                                        Intent data);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to a current tab that implements the listener; super still runs
        // afterwards in every case.
        if (currentFragment instanceof OnTabFragmentResultListener) {
            OnTabFragmentResultListener currentFragment2 = (OnTabFragmentResultListener) currentFragment;
            currentFragment2.onTabFragmentResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    //物理返回按钮

    @Override
    public void onBackPressed() {
        // Example: back_time is 0 and the user presses at t=10000, so 10000 > 5000 and the toast
        // shows with back_time set to 10000. A press at 13000 gives 3000 and exits. A press at
        // 16000 instead gives 6000 and shows the toast again.
        if (System.currentTimeMillis() - back_time > 5000) {
            back_time = System.currentTimeMillis();
            ZwyCommon.showShortToast("再次点击退出程序");
        } else {
            //关闭数据库
            try {
                // A failure while closing the database is only printed, so exit and the default
                // back handling still run.
                DBManager.getInstance().closeDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ZwyContextKeeper.exit();
            super.onBackPressed();
        }
    }
}
