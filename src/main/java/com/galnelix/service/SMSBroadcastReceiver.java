/*
 * Extracts a verification code from incoming SMS. The bodies of all message parts in the intent
 * are joined, and the first code the pattern finds goes to the listener set through
 * setOnReceivedMessageListener. With no listener, or no match, the message is ignored.
 */
package com.galnelix.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 接收短信，取出其中的验证码
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

	// The first run of 4 to 6 digits that is not part of a longer number.
	private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

	private MessageListener mMessageListener;

	public interface MessageListener {
		void onReceived(String code);
	}

	public void setOnReceivedMessageListener(MessageListener messageListener) {
		this.mMessageListener = messageListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null) {
			return;
		}
		// Joining the parts first lets a code that is split across a multipart message still
		// match. For "Your code is 482913, valid 5 min" the listener gets "482913"; "1234567"
		// alone gives nothing, because seven digits exceed the allowed run.
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			body.append(message.getMessageBody());
		}
		Matcher matcher = CODE.matcher(body);
		if (matcher.find() && mMessageListener != null) {
			mMessageListener.onReceived(matcher.group());
		}
	}
}
