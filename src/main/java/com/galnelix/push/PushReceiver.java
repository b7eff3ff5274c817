/*
 * Parses the JPush extra payload into a message object through PushMessageFactory and dispatches
 * it. A tap on the notification calls onClick, and every other action calls receive. A broadcast
 * whose payload the factory cannot turn into a message is dropped.
 */
package com.galnelix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.galnelix.modle.IPushMessage;
import com.galnelix.modle.PushMessageFactory;

/**
 * 推送消息接收：收到时交给消息处理，点击通知时打开对应界面
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IPushMessage message = PushMessageFactory.getPushMessage(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
		if (message == null) {
			return;
		}
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			message.onClick(context);
		} else {
			message.receive(context);
		}
	}
}
