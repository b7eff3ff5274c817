/*
 * Lets a user recover a password by phone: it checks an 11-character number, asks the server to
 * send an SMS code, and runs a 60-second resend countdown through a Handler. It then posts the
 * number with the entered code. An SMS receiver registered in onStart can fill the code field and
 * submit on its own. refreshButton runs from the text watcher and at the end of the countdown, and
 * keeps both buttons enabled only for complete input. When the server accepts the code,
 * onConectOver passes the number to FindPasswordSetPwdActivity and closes this screen.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.service.SMSBroadcastReceiver;

import java.util.HashMap;

public class FindPasswordByTelActivity extends SuperActivity {
	private EditText ed_fpwd_tel_tel, ed_fpwd_tel_auth_code;
	private TextView tv_fpwd_tel_auth_code_error, tv_fpwd_tel_email;
	private Button bt_fpwd_tel_send_message, bt_fpwd_tel_set_newPwd;
	String tel, authCode;
	/**
	 * Seconds left in the resend countdown. sendMessageCode sets it to 60 and each handler tick
	 * lowers it by one. Any edit in either field sets it to 0, which ends the countdown on the
	 * next tick.
	 */
	int time = 0;

	SMSBroadcastReceiver mSMSBroadcastReceiver;

	/**
	 * Broadcast action matched by the intent filter built in onStart.
	 */
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Runs the resend countdown. Message 100 reschedules itself every 1000 ms while time is
	 * positive and shows the seconds left on the disabled send button. At 0 it restores the label
	 * and leaves the enabled state to refreshButton. Starting from 60, the label counts from 60
	 * down to 1 over about a minute before the button comes back.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			int what = msg.what;
			if (what == 100) {
				if (time > 0) {
					bt_fpwd_tel_send_message.setText(time + "s后重发");
					bt_fpwd_tel_send_message.setEnabled(false);
					handler.sendEmptyMessageDelayed(100, 1000);
					// Lowered after the label is set, so each tick shows the value it had before
					// that tick.
					time--;
				} else {
					bt_fpwd_tel_send_message.setText("短信验证码");
					bt_fpwd_tel_send_message.setEnabled(true);
					refreshButton();
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_tel_view);
		ZwyContextKeeper.addActivity(this);
	}

	protected void onStart() {
		super.onStart();
		// onStart can run more than once on the same instance, so the receiver from an earlier
		// start is unregistered before a new one takes its place.
		if (mSMSBroadcastReceiver != null) {
			unregisterReceiver(mSMSBroadcastReceiver);
		}
		// 初始化短信
		mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		// 实例化过滤器并设置要过滤的广播
		IntentFilter intentFilter = new IntentFilter(ACTION);
		// Highest priority, so this receiver comes first among ordered receivers of the same
		// broadcast.
		intentFilter.setPriority(Integer.MAX_VALUE);
		// 注册广播
		registerReceiver(mSMSBroadcastReceiver, intentFilter);

		// Puts the received text into the code field. If the phone field then holds 11 characters
		// and the code holds 4 after trimming, it submits without a tap.
		mSMSBroadcastReceiver.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
			@Override
			public void onReceived(String message) {
				ed_fpwd_tel_auth_code.setText(message);
				if (ed_fpwd_tel_tel.getText().toString().trim().length() == 11
						&& ed_fpwd_tel_auth_code.getText().toString().trim().length() == 4) {
					findPassword();
				}
			}
		});
	};

	@Override
	protected void onDestroy() {
		// Releases the receiver registered by the latest onStart.
		unregisterReceiver(mSMSBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.bt_fpwd_tel_send_message:
			sendMessageCode();
			break;
		case R.id.bt_fpwd_tel_set_newPwd:
			findPassword();
			break;
		case R.id.tv_fpwd_tel_email:
			// Switches to email recovery and closes this screen so the two flows don't stack.
			Intent intent = new Intent(FindPasswordByTelActivity.this, FindPasswordByEmailActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initView() {
		ed_fpwd_tel_tel = (EditText) findViewById(R.id.ed_fpwd_tel_tel);
		ed_fpwd_tel_auth_code = (EditText) findViewById(R.id.ed_fpwd_tel_auth_code);
		ed_fpwd_tel_tel.addTextChangedListener(watcher);
		ed_fpwd_tel_auth_code.addTextChangedListener(watcher);
		bt_fpwd_tel_send_message = (Button) findViewById(R.id.bt_fpwd_tel_send_message);
		bt_fpwd_tel_set_newPwd = (Button) findViewById(R.id.bt_fpwd_tel_set_newPwd);
		bt_fpwd_tel_send_message.setOnClickListener(this);
		bt_fpwd_tel_set_newPwd.setOnClickListener(this);
		tv_fpwd_tel_auth_code_error = (TextView) findViewById(R.id.tv_fpwd_tel_auth_code_error);
		tv_fpwd_tel_email = (TextView) findViewById(R.id.tv_fpwd_tel_email);
		tv_fpwd_tel_email.setOnClickListener(this);
		refreshButton();
	}

	private void sendMessageCode() {
		String tel = ed_fpwd_tel_tel.getEditableText().toString();
		if (TextUtils.isEmpty(tel)) {
			ZwyCommon.showToast("请输入手机账号");
		} else if (tel.length() < 11) {
			ZwyCommon.showToast("手机号长度为11");
		} else if (!ZwyNetworkUtils.isNetCanUse()) {
			ZwyCommon.showToast("暂无网络，请稍后重试");
		} else {
			// Any response for FIND_SEND_CODE falls into the default branch of onConectOver, so
			// this toast is the only feedback the user gets about the send.
			ZwyCommon.showToast("短信验证码已发送，请注意查收");
			// Starts a 60-second countdown. The first message is handled right away and disables
			// the send button.
			time = 60;
			handler.sendEmptyMessage(100);
			sendPassCode(tel);
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "找回密码", this).HideImageView(1);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int id) {
		// Only the code check result is acted on. Other ids, such as FIND_SEND_CODE, are ignored.
		switch (id) {
		case ZwyDefine.FIND_CHANGE_PWD:
			if (decode.isLoadOk()) {
				Intent intent = new Intent(FindPasswordByTelActivity.this, FindPasswordSetPwdActivity.class);
				Bundle bundle = new Bundle();
				// tel holds the phone field text as last read by findPassword or refreshButton.
				bundle.putString("phone_number", tel);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			} else {
				// A rejected code leaves the user on this screen with the server's message under
				// the code field.
				tv_fpwd_tel_auth_code_error.setText(decode.getMessage());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Posts only the phone number. The reply comes back through onConectOver under the id
	 * FIND_SEND_CODE.
	 */
	private void sendPassCode(String tel) {
		String url = ZwyDefine.getUrl(ZwyDefine.FIND_SEND_CODE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("phone_number", tel);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.FIND_SEND_CODE, this);

	}

	/**
	 * Reads both fields into the shared tel and authCode and checks only the number (empty, or
	 * shorter than 11). It then posts both values. The code itself is not checked here, so an
	 * empty code is sent as it is.
	 */
	private void findPassword() {
		tel = ed_fpwd_tel_tel.getEditableText().toString();
		authCode = ed_fpwd_tel_auth_code.getEditableText().toString();
		if (TextUtils.isEmpty(tel)) {
			ZwyCommon.showToast("请检查手机号码");
		} else if (tel.length() < 11) {
			ZwyCommon.showToast("请输入正确手机号码");
		} else {
			String url = ZwyDefine.getUrl(ZwyDefine.FIND_CHANGE_PWD);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("phone_number", tel);
			dataMap.put("verify_code", authCode);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.FIND_CHANGE_PWD, this);
		}
	}

	/**
	 * Both buttons are disabled while the number has fewer than 11 characters. With exactly 11,
	 * the send button is enabled and the submit button follows whether a code is present. For
	 * example, 11 digits with an empty code leaves send enabled and submit disabled.
	 */
	private void refreshButton() {
		tel = ed_fpwd_tel_tel.getEditableText().toString();
		authCode = ed_fpwd_tel_auth_code.getEditableText().toString();
		if (TextUtils.isEmpty(tel)) {
			bt_fpwd_tel_set_newPwd.setEnabled(false);
			bt_fpwd_tel_send_message.setEnabled(false);
		} else if (tel.length() < 11) {
			bt_fpwd_tel_set_newPwd.setEnabled(false);
			bt_fpwd_tel_send_message.setEnabled(false);
		} else {
			if (!TextUtils.isEmpty(tel) && tel.length() == 11) {
				bt_fpwd_tel_send_message.setEnabled(true);
			}
			if (TextUtils.isEmpty(authCode)) {
				bt_fpwd_tel_set_newPwd.setEnabled(false);
			} else if (!TextUtils.isEmpty(tel) && tel.length() == 11 && !TextUtils.isEmpty(authCode)) {
				bt_fpwd_tel_send_message.setEnabled(true);
				bt_fpwd_tel_set_newPwd.setEnabled(true);
			}
		}
	}

	/**
	 * Every edit in either field re-checks the buttons and zeroes the countdown.
	 */
	TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshButton();
			time = 0;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};
}
