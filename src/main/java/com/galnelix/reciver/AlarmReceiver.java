/*
 * Turns alarm intents into app broadcasts. Action "short" becomes
 * NotificationService.NOTIFICATION_ACTION, "repeating" becomes UpdateManager.updaue_action, and
 * any other action is ignored. Only the action string is read; extras are not passed on.
 */
package com.galnelix.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnelix.net.UpdateManager;
import com.galnelix.service.NotificationService;

/**
 * 定时提醒："short"为洗车预约提醒，"repeating"为定期检查更新
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("short".equals(action)) {
			context.sendBroadcast(new Intent(NotificationService.NOTIFICATION_ACTION));
		} else if ("repeating".equals(action)) {
			context.sendBroadcast(new Intent(UpdateManager.updaue_action));
		}
	}
}
