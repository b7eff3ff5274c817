/*
 * Status-bar notifications: download progress is delegated to DialogActivity, message alerts are
 * built here under MESSAGE_FLAG, and closeNotification cancels either kind by id. Each kind uses
 * one fixed id, so a new notification of that kind replaces the one shown instead of stacking.
 */
package com.galnelix.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galnelix.carwash.activity.DialogActivity;

/**
 * 通知栏：下载进度和消息提醒
 */
public class ZwyNotificationsManager {

	/**
	 * Same id as DialogActivity.DOWNLOAD_FLAG, so closing by either name removes the download
	 * notification.
	 */
	public static final int DOWNLOAD_FLAG = 1000;
	private static final int MESSAGE_FLAG = 1001;

	/**
	 * 下载进度通知，与DialogActivity中的相同
	 */
	public static void showDownLoadNotification(Context context, int iconId, String fileName, int progress) {
		DialogActivity.showDownLoadNotification(context, iconId, fileName, progress);
	}

	public static void closeNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that is not showing does nothing.
		manager.cancel(id);
	}

	/**
	 * 消息提醒，点击打开指定界面
	 */
	public static void showMessageNotification(Context context, int iconId, String title, String text, Class<?> cls) {
		Intent intent = new Intent(context, cls);
		// Needed because the context may be a service or the application rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// MESSAGE_FLAG also serves as the request code; FLAG_UPDATE_CURRENT keeps a matching
		// existing PendingIntent and replaces its extras.
		PendingIntent pintent = PendingIntent.getActivity(context, MESSAGE_FLAG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(iconId).setContentTitle(title).setContentText(text).setTicker(text)
				.setContentIntent(pintent).setAutoCancel(true).setWhen(System.currentTimeMillis());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(MESSAGE_FLAG, builder.build());
	}
}
