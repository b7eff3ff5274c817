/*
 * Hosts five tab screens as embedded activities and swaps the chosen one's window into a container
 * view. Tab presses arrive through onItemPressed and go to setCurrentActivity. A new-message flag,
 * read from the launch intent or received as an EventBus UserMessage, can select tab 2. Exiting
 * takes two back presses within five seconds, and activity results are forwarded to the current
 * embedded tab.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.BottomTapManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.modle.UserMessage;

import de.greenrobot.event.EventBus;

public class MainActivity extends ParentActivity implements onItemPressed {

	private LocalActivityManager mLocalActivityManager; // Activity管理 
	private ViewGroup mContainer;

	
	/**
	 * Maps each tab index to its screen; the index, as a string, is also the id the
	 * LocalActivityManager starts that screen under.
	 */
	final Class CLASS_GROUP[]={HomePageActivity.class,PayActivity.class,MyActivity.class,TradingCenterActivity.class,SetActivity.class};
	
	
	
	public static final  String LIMIT_ACTICON="HOMEPAGE_LIMIT_ACTION";
	BottomTapManager bottomTapManager;

	
	public interface OnTabActivityResultListener {
		public void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	
	
	
	
	
	
	
	@Override
	public void onClick(View v) {}

	@Override
	public void initTitle() {}



	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Paired with the unregister in onDestroy, so onEventMainThread gets UserMessage events
		// while this activity lives.
		EventBus.getDefault().register(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mLocalActivityManager=getLocalActivityManager();
		bottomTapManager=new BottomTapManager(this,0,this);
		
		startMessageActivity(getIntent().getBooleanExtra("isNewMessage", false));
		
		
		
		ZwyLog.i("login", "MainActivity+79");
		ZwyContextKeeper.addActivity(this);
		ZwyLog.i("login", "MainActivity+81");
		
	}
	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		ZwyLog.i("login", "MainActivity+onResume+88");
	}
	
	
	

	@Override
	public void initView() {
		mContainer = (ViewGroup)findViewById(R.id.main_content);
	}

	String cityTable="city";
	String brandTable="brand";
	String storeTable="store_details";
	String washCarTable="wash_car";
	
	
	/**
	 * Ids at or past the end of CLASS_GROUP are ignored. Otherwise the tab's window is fetched
	 * from the manager and its decor view becomes the container's only child; mContainer must
	 * already be set by initView.
	 */
	public void setCurrentActivity(int aId){
		
		if (aId<CLASS_GROUP.length) {
			Intent localIntent = new Intent(this, CLASS_GROUP[aId]);
			Window subActivity = mLocalActivityManager.startActivity(aId+"", localIntent);
			View tabView = subActivity.getDecorView();  
			mContainer.removeAllViews();  
			mContainer.addView(tabView);
			
			// Switching tabs restarts the exit window, so the next back press only shows the toast
			// again.
			back_time = 0;
		}
		
	}
	
	
	
	
	
	long back_time;
	@Override
	public void onBackPressed() {
		if(System.currentTimeMillis() - back_time>5000){
			back_time = System.currentTimeMillis();
			ZwyCommon.showToast("再次点击退出程序");
			try {
				DBManager.getInstance().closeDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			ZwyContextKeeper.exit();
			super.onBackPressed();
		}
	}

	
	
	
	@Override
	public void onItemPressed(int aId) {
		ZwyLog.i("login", "MainActivity+aId="+aId);
		setCurrentActivity(aId);
	}

	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {}
	
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		startMessageActivity(getIntent().getBooleanExtra("isNewMessage", false));
		
		
		
		
	}
	
	
	/**
	 * EventBus calls this on the main thread; it only records the flags on the intent and passes
	 * them to the tab bar, without switching tabs.
	 */
	public void onEventMainThread(UserMessage userMessage){
		getIntent().putExtra("isNewMessage", userMessage.hasNew());
		getIntent().putExtra("system", userMessage.hasNew());
		bottomTapManager.setNewMessage(userMessage.hasNew());
		
	}
	
	
	
	private void startMessageActivity(boolean isNewMessage){
		if(isNewMessage){
			getIntent().putExtra("openMessage", true);
			setCurrentActivity(2);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for requests started from an embedded tab arrive at this host, so they are
		// handed to the current tab first, if it implements OnTabActivityResultListener.
		Activity subActivity = getLocalActivityManager().getCurrentActivity();
		if(subActivity instanceof OnTabActivityResultListener){
			OnTabActivityResultListener listener = (OnTabActivityResultListener)subActivity;
			listener.onTabActivityResult(requestCode,resultCode,data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	
}
