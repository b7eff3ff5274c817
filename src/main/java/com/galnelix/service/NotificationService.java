/*
 * Shows a reminder notification shortly before a stored car-wash booking time. onStart reads the
 * booking time from preferences and passes a moment 30 minutes earlier to
 * WashCarNotificationManager, or stops the service if no time is stored. Broadcasts with
 * NOTIFICATION_ACTION, received while the service exists, run refreshNotication, which posts the
 * reminder once and clears the stored time.
 */
package com.galnelix.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.galnelix.base.ZwyNotificationsManager;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.WashCarNotificationManager;

public class NotificationService extends Service {
	/**
	 * Thirty minutes in milliseconds, the lead time before the booking.
	 */
	public static final int NOTIFICATION_TIME=1000 * 60 * 30;
	//通知类型
	public static final String NOTIFICATION_ACTION="notification_action";	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//注册广播
		IntentFilter intentFilter=new IntentFilter();	
		intentFilter.addAction(NOTIFICATION_ACTION);
		this.registerReceiver(receiver, intentFilter);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);	
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);			
		long start_time=ZwyPreferenceManager.getStartTime();  
		if(start_time>0){
			WashCarNotificationManager.sendIntent(start_time-NOTIFICATION_TIME);
		}else{
			//结束服务
			stopSelf();
		}
	}

	
	BroadcastReceiver receiver=new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(NOTIFICATION_ACTION.equals(action)){ 
				refreshNotication(); 
			}
		}
	}; 
	/**
	 * Shows the reminder only while the current time is within 36 minutes of the booking, either
	 * before or after it, because the difference is taken as an absolute value. For example, a
	 * 10:00 booking checked at 9:30 gives 1,800,000 < 2,160,000, so it notifies. Setting the start
	 * time to 0 afterwards makes later broadcasts do nothing.
	 */
	private void refreshNotication(){
		long start_time=ZwyPreferenceManager.getStartTime(); 
		if(start_time>0){
			 long iDiffWeekDay=Math.abs(System.currentTimeMillis()-start_time);					 
			 //距预约时间36分钟以内
			 if(iDiffWeekDay<2160000L){
					ZwyNotificationsManager.showMessageNotification(this, R.drawable.logo_icon,
							getResources().getString(com.cjf.ui.R.string.app_name), "您的洗车预约还有半个小时就到了",
							MainActivityNew.class);
				 ZwyPreferenceManager.setStartTime(0);
			 }			
		} 
	}
	
}
