/*
 * Shows the splash layout, plays a start animation on the splash view and lets the animation's
 * callbacks drive startup. When the animation starts, it runs automatic login, starts the update
 * and notification services and, for a logged-in user, tags push registration with the stored user
 * id. When it ends, a message to handler picks the guide screen or the main screen, and the splash
 * activity finishes itself. If setup throws, the wait is skipped and the main screen opens
 * directly.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.push.PushUtil;
import com.galnelix.service.CommonUpdateService;
import com.galnelix.sina.SinaShareActivity;

/**
 * 启动页
 * @see Login方法
 */
public class SplashActivity extends SinaShareActivity {
	
	/** 跳转到主界面 */
	private static final int LOAD_TYPE_MAIN = 10000;
	/** 登录跳转 */
	private static final int LOAD_TYPE_LOGIN=20000;
	
	View splash;
	
	DisplayImageOptions options;

	/**
	 * Runs the navigation step. For LOAD_TYPE_MAIN the guide screen is shown until the guide flag
	 * is set. After that the main screen opens, with an "isLogin" extra of true only when the user
	 * is not logged in. Each message ends with startActivity and finish, so the splash does not
	 * stay on the back stack.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Intent intent = new Intent();
			switch (what) {
			case LOAD_TYPE_MAIN:
				boolean flag = ZwyPreferenceManager.getGuideFlag();
				if(flag){
					if(userDataManager.isLogin()){
						intent.setClass(SplashActivity.this, MainActivityNew.class);						
					}else{
						intent.setClass(SplashActivity.this, MainActivityNew.class);
						intent.putExtra("isLogin", true);
					}
				}else{
					intent.setClass(SplashActivity.this, GuideActivity.class);						
				}
				break;
			case LOAD_TYPE_LOGIN:
				intent.setClass(SplashActivity.this, MainActivityNew.class);
				break;
			default:
				break;
			}
			startActivity(intent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_view_new);
		ZwyContextKeeper.addActivity(this);
		// Debug logging is on exactly when the build is not marked official.
		ZwyLog.DEBUG = !ZwyDefine.OFFICIAL;
		// Login attaches the animation to splash, so initView must already have assigned it.
		// Otherwise the resulting exception is caught in Login and the main screen opens at once.
		Login();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the JPush SDK informed of the activity's resume, paired with the pause call below.
		JPushInterface.onResume(this);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);	
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void initTitle() {		
	}

	@Override
	public void initView() {
		splash=findViewById(R.id.splash);
		DisplayMetrics dm= ZwyOSInfo.getDisplayMetrics();
		int widthPixels=dm.widthPixels;
		int heightPixels=dm.heightPixels;
		try {
			// The expression reduces to height/width × 0.01. For 1080×1920 it gives 0.01778, which
			// is at least standard and keeps splash; 1080×1800 gives 0.01667 and selects
			// splash_large. A zero width yields infinity or NaN from the double division rather
			// than an exception, and the widthPixels check then falls back to splash.
			double z=heightPixels*0.1/widthPixels*0.1;
			double standard=0.01677777777777778;
			if(widthPixels<=0||z>=standard){
				splash.setBackground(getResources().getDrawable(R.drawable.splash));
			}else{
				splash.setBackground(getResources().getDrawable(R.drawable.splash_large));
			}
		} catch (Exception e) {
			e.printStackTrace();
			splash.setBackground(getResources().getDrawable(R.drawable.splash));
		}	
	}

	private void Login() {
		try {
			//开始异步执行的动画对象
			Animation animation=AnimationUtils.loadAnimation(this, R.animator.splash_start);
			//为开始异步执行的动画设置加载动作的监听器
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {	
					//自动登录
					UserDataManager.getInstance().login();
					// If any service or push step fails, the update service is started again and
					// the main screen opens immediately, without waiting for the animation to end.
					try {
						//启动更新服务
						Intent intentSer = new Intent();
						intentSer.setClass(SplashActivity.this, CommonUpdateService.class);
						startService(intentSer);
						ZwyContextKeeper.addIntent(intentSer);
						//启动消息通知接口
						WashCarNotificationManager.startNoticationService();
						if (ZwyPreferenceManager.getIsLoginFlag()) {
							// The user id is read from the "login" preferences and defaults to an
							// empty string when absent.
							SharedPreferences userSettings=ZwyContextKeeper.getInstance().getSharedPreferences("login", 0);
							String userId=userSettings.getString("user_id", "");
							PushUtil.setPushTag(SplashActivity.this, ""+userId);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Intent intentSer = new Intent();
						intentSer.setClass(SplashActivity.this, CommonUpdateService.class);
						startService(intentSer);
						Intent intent = new Intent();
						intent.setClass(SplashActivity.this, MainActivityNew.class);
						startActivity(intent);
						finish();
					}
				}
				
				/*
				 * @see 动画播放完毕时,发送LOAD_TYPE_MAIN事件 
				 * @see 发送LOAD_TYPE_MAIN事件使当前Activity跳转
				 */
				@Override
				public void onAnimationEnd(Animation animation) {
					// The handler performs the navigation and finish, so the screen changes only
					// after the full animation has played.
					handler.sendEmptyMessage(LOAD_TYPE_MAIN);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			
			// Attaching the animation is what lets its listener fire; without it neither the login
			// nor the navigation message would happen.
			splash.setAnimation(animation);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent();
			intent.setClass(SplashActivity.this, MainActivityNew.class);
			intent.putExtra("isLogin", true);
			startActivity(intent);
			finish();
		}
	}

}
