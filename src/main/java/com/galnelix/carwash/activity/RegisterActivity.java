/*
 * Runs phone-number sign-up: the user requests an SMS code, enters it with the password twice and
 * an optional invitation code, and a REGISTER post saves the returned user data. A text watcher
 * calls refreshButton, which copies field text into the String fields and sets the button states.
 * register validates those cached copies, so they are current only after refreshButton has run.
 * The handler drives a 60-second resend countdown through the shared time counter, and the
 * register reply leads to an email-binding dialog.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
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
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.service.SMSBroadcastReceiver;

import java.util.HashMap;
import java.util.Locale;

public class RegisterActivity extends SuperActivity {
	Button register_button;
	Button send_message_button;
	EditText phone_number_edit;
	EditText message_edit;
	EditText password_edit;
	EditText reput_password_edit;
	String phone_number;
	String passcode;
	String password;
	String reputPasswordEdit;
	String invite_code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_view);
		ZwyContextKeeper.addActivity(this);
	}
	
	/**
	 * System broadcast action for incoming SMS; the receiver registered in onStart passes each
	 * message's text to the listener that fills message_edit.
	 */
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	SMSBroadcastReceiver mSMSBroadcastReceiver;

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs on every return to the foreground, while onDestroy unregisters only once,
		// so the receiver is created and registered a single time.
		if (mSMSBroadcastReceiver != null) {
			return;
		}
		mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION);
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mSMSBroadcastReceiver, intentFilter);
		mSMSBroadcastReceiver
				.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
					@Override
					public void onReceived(String message) {
						// Setting the text fires the watcher, so the cached passcode and the
						// register button update as if the user had typed it.
						message_edit.setText(message);
					}
				});
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mSMSBroadcastReceiver);
		super.onDestroy();
	};
	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch(id){
		case R.id.title_left_text:
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.send_message_button:
			sendMessageCode();
			break;
		case R.id.register_button:
			register();
			break;
		}
	}
	@Override
	public void initTitle() {
		TitleManager title = new TitleManager(this, "注册", this);
		title.HideImageView(1);
	}
	@Override
	public void initView() {
		register_button = (Button)findViewById(R.id.register_button);
		send_message_button = (Button)findViewById(R.id.send_message_button);
		phone_number_edit = (EditText)findViewById(R.id.phone_number_edit);
		message_edit = (EditText)findViewById(R.id.message_edit);
		password_edit = (EditText)findViewById(R.id.password_edit);
		// The invitation field must be assigned before refreshButton below, which reads its text.
		mTxtInvitationCode = (EditText) findViewById(R.id.edit_invitation_code);
		reput_password_edit = (EditText)findViewById(R.id.reput_password_edit);
		register_button.setOnClickListener(this);
		send_message_button.setOnClickListener(this);
		phone_number_edit.addTextChangedListener(watcher);
		message_edit.addTextChangedListener(watcher);
		password_edit.addTextChangedListener(watcher);
		reput_password_edit.addTextChangedListener(watcher);
		refreshButton();
	}
	private static final int handler_time = 100;
	int time=0;
	/**
	 * Each handler_time message shows the remaining seconds, disables the send button and reposts
	 * itself one second later while time counts down. For example, time = 60 shows 60s down to 1s,
	 * and the 61st message, about 60 seconds in, restores the label and runs refreshButton.
	 * Setting time to 0 elsewhere ends the countdown on the next tick.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final int what = msg.what;
			if(what==handler_time){
				if(time>0){
					send_message_button.setText(time+"s后重发");
					send_message_button.setEnabled(false);
					handler.sendEmptyMessageDelayed(handler_time, 1000);
					time--;
				}else{
					send_message_button.setText("短信验证码");
					send_message_button.setEnabled(true);
					refreshButton();
				}
			}
		}
	};
	/**
	 * 发送验证码
	 */
	private void sendMessageCode(){
		final String phoneEdit = phone_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(phoneEdit)){
			ZwyCommon.showToast("请输入手机账号");
		}else if (phoneEdit.length() < 11){
			ZwyCommon.showToast("手机号长度为11");
		} else {
			if(!ZwyNetworkUtils.isNetCanUse()) {
				ZwyCommon.showToast("暂无网络，请稍后重试");
				return;
			}
			// The toast and countdown start before the request is sent, and onConectOver does not
			// inspect the MESSAGE_CODE reply.
			ZwyCommon.showToast("短信验证码已发送，请注意查收");
			time = 60;
			handler.sendEmptyMessage(handler_time);
			sendPassCode(phoneEdit);
		}
	}
	/**
	 * 请求服务器向该手机号发送验证码
	 */
	private void sendPassCode(String phone_number){
		String url = ZwyDefine.getUrl(ZwyDefine.MESSAGE_CODE);
		HashMap<String,Object> dataMap = new HashMap<String, Object>();
		dataMap.put("phone_number", phone_number);
		NetDataDecode.loadDataPost(url,dataMap , ZwyDefine.MESSAGE_CODE, this);
	}
	/**
	 * Checks, in order, that the phone is present and at least 11 characters, then the code,
	 * password, repeat and equality, stopping at the first failure with a toast. Passwords were
	 * lower-cased in refreshButton, so "Abc1" and "abc1" match and the lower-case form is sent.
	 * The invitation code is read straight from its field.
	 */
	private void register(){
		//判断手机号码是否为空
		if(TextUtils.isEmpty(phone_number)){
			ZwyCommon.showToast("请输入手机账号");
			return;
		}
		if(phone_number.length() < 11){
			ZwyCommon.showToast("手机号长度为11");
			return;
		}
		//验证码是否为空
		if(TextUtils.isEmpty(passcode)){
			ZwyCommon.showToast("请输入验证码");
			return;
		}
		//密码是否为空	
		if(TextUtils.isEmpty(password)){
			ZwyCommon.showToast("请输入密码");
			return;
		}
		//再次输入密码为空？
		if(TextUtils.isEmpty(reputPasswordEdit)){
			ZwyCommon.showToast("请再次输入密码");
			return;
		}
		//两次密码一致？
		if(!password.equals(reputPasswordEdit)){
			ZwyCommon.showToast("两次密码不一致");
			return;
		}
		//注册
		ProgressDialogManager.showWaiteDialog(this, "正在注册，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.REGISTER);
		HashMap<String,Object> dataMap = new HashMap<String, Object>();
		dataMap.put("phone_number", phone_number);
		dataMap.put("password", password);
		dataMap.put("source", "android");
		dataMap.put("passcode", passcode);
		dataMap.put("invite_code", mTxtInvitationCode.getText().toString());
		NetDataDecode.loadDataPost(url,dataMap , ZwyDefine.REGISTER, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int actionCode) {
		if(actionCode==ZwyDefine.MESSAGE_CODE){
			
		}else if(actionCode==ZwyDefine.REGISTER){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				final CommonDataInfo reguserinfo = decode.getDataInfo();
				UserDataManager.getInstance().initUserData(reguserinfo);
				// The stored password is the lower-cased string from refreshButton, the same one
				// sent to the server.
				UserDataManager.getInstance().setpassword(password);
				UserDataManager.getInstance().save();
				String reg_reward = reguserinfo.getString("reg_reward");
				// A missing or non-numeric reg_reward leaves this at 0. For example, "5" gives the
				// reward message, while "" or "abc" fall through to the plain binding prompt.
				float rewargd = 0f;
				try {
					rewargd = Float.parseFloat(reg_reward);
				} catch(Exception e) {}
				if (!TextUtils.isEmpty(reg_reward) && rewargd>0){
					showBindDialog("恭喜您，获得奖励" + reg_reward + "元！\n可用于支付洗车费用哦\n以防忘记密码，去绑定个邮箱吧");
				}else {
					showBindDialog("为了您的账号安全，请绑定邮箱吧");
				}
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}
	
	/**
	 * Each dialog button dismisses it and finishes this activity; the bind button opens
	 * MyEmailActivity first.
	 */
	private void showBindDialog(String content){
		//创建绑定邮箱对话框
		final Dialog bindEmailDialog = new Dialog(this,R.style.selectorDialog);
		bindEmailDialog.setContentView(R.layout.normal_dialog_view);
		TextView title = (TextView) bindEmailDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) bindEmailDialog
				.findViewById(R.id.dialog_message);
		TextView cancel_text = (TextView) bindEmailDialog
				.findViewById(R.id.cancel_text);
		TextView sure_text = (TextView) bindEmailDialog
				.findViewById(R.id.sure_text);
		title.setText("提示");
		dialog_message.setText(content);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindEmailDialog.dismiss();
				RegisterActivity.this.finish();
			}
		});
		sure_text.setText("绑定");
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindEmailDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, MyEmailActivity.class);
				RegisterActivity.this.startActivity(intent);
				RegisterActivity.this.finish();
			}
		});
		bindEmailDialog.show();
	}
	
	/**
	 * Any edit refreshes the cached values and zeroes time, so typing during a countdown stops it
	 * at the next handler tick. refreshButton runs before the reset, so its send-button decision
	 * still sees the old count.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			refreshButton();
			time = 0;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	/**
	 * The send button is disabled while the phone is empty and is enabled only when no countdown
	 * is running. register needs the phone, code and both passwords to be non-empty; the
	 * invitation code is optional.
	 */
	private void refreshButton(){
		phone_number = phone_number_edit.getEditableText().toString();
		passcode = message_edit.getEditableText().toString();
		password = password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		reputPasswordEdit = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		invite_code = mTxtInvitationCode.getEditableText().toString();
		if(TextUtils.isEmpty(phone_number)){
			send_message_button.setEnabled(false);
		}else if(time<=0){
			send_message_button.setEnabled(true);
		}
		if(!TextUtils.isEmpty(phone_number)&&!TextUtils.isEmpty(passcode)&&!TextUtils.isEmpty(password)&&!TextUtils.isEmpty(reputPasswordEdit)){
			register_button.setEnabled(true);
		}else{
			register_button.setEnabled(false);
		}
	}
	//邀请码
	EditText mTxtInvitationCode;
}
