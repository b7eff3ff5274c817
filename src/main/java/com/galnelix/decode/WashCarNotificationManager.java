/*
 * Schedules a wake-up alarm that broadcasts to AlarmReceiver and starts or stops
 * NotificationService, all through the context held by ZwyContextKeeper.
 */
package com.galnelix.decode;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.reciver.AlarmReceiver;
import com.galnelix.service.NotificationService;

public class WashCarNotificationManager {
	public static int TYPE=1000;
	
	/**
	 * Sets a one-shot RTC_WAKEUP alarm at timeTmp, in wall-clock milliseconds. Request code TYPE
	 * and the "short" intent yield a matching PendingIntent, so cancel drops any earlier alarm and
	 * each call replaces it.
	 */
	public static void sendIntent(long timeTmp){ 
		Context context = ZwyContextKeeper.getInstance(); 
		
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		 
		Intent shortIntent = new Intent(ZwyContextKeeper.getInstance(), AlarmReceiver.class);
		shortIntent.setAction("short");
		PendingIntent pendIntent = PendingIntent.getBroadcast(ZwyContextKeeper.getInstance(), TYPE, shortIntent, 0);
		alarmManager.cancel(pendIntent);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeTmp, pendIntent);
	}
	
	public static void startNoticationService(){
		Intent service = new Intent();  
		service.setClass(ZwyContextKeeper.getInstance(), NotificationService.class); 
		ZwyContextKeeper.getInstance().startService(service);
	}
	
	public static void stopNoticationService(){
		Intent service = new Intent();  
		service.setClass(ZwyContextKeeper.getInstance(), NotificationService.class); 
		ZwyContextKeeper.getInstance().stopService(service);
	}
}
