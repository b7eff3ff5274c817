/*
 * Phone-number login using an SMS passcode. Every text change runs refreshButton, which copies the
 * trimmed fields into tel and auth_code and sets which buttons are enabled. Sending a code starts
 * a 60-second countdown driven by handler message 100 and posts the number to the code endpoint.
 * An SMS receiver, registered in onStart, fills the code field and logs in automatically when both
 * fields look complete. onConectOver dispatches on the request type: a successful login saves the
 * profile, binds the push tag, and fires the points and settings requests before closing the
 * screen.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.push.PushUtil;
import com.galnelix.service.SMSBroadcastReceiver;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends SuperActivity {

	private Button bt_send_auth_code, bt_login;
	private EditText ed_tel, ed_auth_code;
	private TextView tv_use_pwd_login;
	/**
	 * Mirrors of the trimmed input fields, kept current by refreshButton; login validates these
	 * fields rather than the views.
	 */
	private String tel, auth_code;
	TitleManager manager;
	SMSBroadcastReceiver mSMSBroadcastReceiver;
	static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Static, so any other screen can set it; the next onResume then closes this screen and resets
	 * the flag.
	 */
	public static boolean flag = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_one);
		ZwyContextKeeper.addActivity(this);
	}


	private void userSetSetting() {
		// 请求活动开关设置
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.USER_SET_SETTING),null,ZwyDefine.USER_SET_SETTING, this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		// The receiver is registered once per instance and unregistered in onDestroy, but its
		// listener is attached again on every onStart.
		if (mSMSBroadcastReceiver == null) {
			mSMSBroadcastReceiver = new SMSBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(ACTION);
			// Integer.MAX_VALUE asks for the highest delivery priority among SMS receivers.
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(mSMSBroadcastReceiver, intentFilter);
		}
		mSMSBroadcastReceiver
				.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
					public void onReceived(String message) {
						// setText fires the code field's watcher, which runs refreshButton and
						// updates auth_code before login reads it.
						ed_auth_code.setText(message);
						// Auto-login needs exactly 11 trimmed characters in the phone field and 4
						// in the code field; for example, "13800000000" with "1234" logs in at
						// once.
						if(ed_tel.getText().toString().trim().length()==11&&ed_auth_code.getText().toString().trim().length()==4){
							login();
						}
						Log.i("test", "==ed_auth_code received");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(flag){
			flag = false;
			LoginActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mSMSBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		new Intent();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.bt_send_auth_code:
			sendMessageCode();
			break;
		case R.id.bt_login:
			login();
			break;

		default:
			break;
		}
	}

	private void login() {
		
		// The checks run in order and stop at the first failure. Only a length under 11 is
		// rejected here, so a longer number passes.
		if (TextUtils.isEmpty(tel)) {
			ZwyCommon.showToast("请输入手机账号");
			return;
		}
		
		if (tel.length() < 11) {
			ZwyCommon.showToast("请输入正确的手机账号");
			return;
		}
		
		if (TextUtils.isEmpty(auth_code)) {
			ZwyCommon.showToast("请输入密码");
			return;
		}
		
		if (!ZwyNetworkUtils.isNetCanUse()) {
			ZwyCommon.showToast("暂无网络，请稍后重试");
			return;
		}
		
		// The waiting dialog is cancelled at the start of onConectOver, for every response type.
		ProgressDialogManager.showWaiteDialog(this, "正在登录，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.AKEY_LOGIN);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("phone_number", tel);
		dataMap.put("passcode", auth_code);
		dataMap.put("source", "android");
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AKEY_LOGIN, this);
	}
	
	/**
	 * Copies each profile field into the private "login" preferences. commit writes synchronously,
	 * and the login flag is then set through ZwyPreferenceManager.
	 */
	private void saveLoginData(CommonDataInfo login_info) {
		String user_id = login_info.getString("user_id");
		String phone_number = login_info.getString("phone_number");
		String password = login_info.getString("password");
		String email = login_info.getString("email");
		String token = login_info.getString("token");
		String source = login_info.getString("source");
		String reg_reward = login_info.getString("reg_reward");
		String is_valid = login_info.getString("is_valid");
		String date_recorded = login_info.getString("date_recorded");
		String city = login_info.getString("city");
		String img = login_info.getString("img");
		String has_pay_password = login_info.getString("has_pay_password");
		String score = login_info.getString("score");
		String days = login_info.getString("days");
		
		SharedPreferences sPreferences = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreferences.edit();
		editor.putString("user_id", user_id);
		editor.putString("phone_number", phone_number);
		editor.putString("password", password);
		editor.putString("email", email);
		editor.putString("token", token);
		editor.putString("source", source);
		editor.putString("reg_reward", reg_reward);
		editor.putString("is_valid", is_valid);
		editor.putString("date_recorded", date_recorded);
		editor.putString("city", city);
		editor.putString("img", img);
		editor.putString("has_pay_password", has_pay_password);
		editor.putString("score", score);
		editor.putString("days", days);
		editor.commit();
		ZwyPreferenceManager.setIsLoginFlag(true);
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// This cancel also runs for the points and settings responses, where no dialog is showing.
		ProgressDialogManager.cancelWaiteDialog();
		if (type == ZwyDefine.AKEY_LOGIN) {
			if (decode.isLoadOk()) {
				CommonDataInfo login_info = decode.getDataInfo();
				saveLoginData(login_info);
				UserDataManager.getInstance().initUserData(login_info);
				UserDataManager.getInstance().setpassword(login_info.getString("password"));
				UserDataManager.getInstance().save();
				
				//bind push tag
				PushUtil.setPushTag(this, UserDataManager.getInstance().getUserId()+"");
				
				//初始化积分
				NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY),null,ZwyDefine.TOTAL_MONEY, this);
				
				
				
				// 设置开关
				userSetSetting();
				
				UpdateState.total_point = true;
				UpdateState.homepage = true;
				finish();
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}else if (type == ZwyDefine.TOTAL_MONEY) {
			if (decode.isLoadOk()) {
				CommonDataInfo info = decode.getDataInfo();
				String total_point = info.getString("total_point");
				// The point total is stored both in userDataManager and in the "config"
				// preferences under last_money.
				userDataManager.setTotalPoint(total_point);
				SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
				sharedPreferences.edit().putString("last_money",total_point).commit();
			}
		}else if(type==ZwyDefine.USER_SET_SETTING){
			// The settings response body arrives as the message string and is parsed as JSON.
			String str  = decode.getMessage();
			SharedPreferences shared_pref = getSharedPreferences("config",MODE_PRIVATE);
			if(!TextUtils.isEmpty(str)){
				JSONObject jObject;
				try {
					jObject = new JSONObject(str);
					String sevenday_active = jObject.getString("sevenday_active");
					// getString throws when a key is missing. An absent book_active therefore also
					// lands in the catch, and both switches are stored as "0" even if the other
					// keys were present.
					jObject.getString("book_active");
					String picc_active_1 = jObject.getString("picc_active_1");
					shared_pref.edit().putString("sevenday_active", sevenday_active).commit();
					shared_pref.edit().putString("picc_active_1", picc_active_1).commit();
				} catch (JSONException e) {
					e.printStackTrace();
					shared_pref.edit().putString("sevenday_active", "0").commit(); // 默认关闭
					shared_pref.edit().putString("picc_active_1", "0").commit(); //默认关闭；
				}
			}else{
				shared_pref.edit().putString("sevenday_active", "0").commit(); // 默认关闭
				shared_pref.edit().putString("picc_active_1", "0").commit(); //默认关闭；
			}
		}
	}

	@Override
	public void initTitle() {
		manager = new TitleManager(this, "登录",this);
		manager.HideImageViews(1);
	}

	@Override
	public void initView() {
		ed_tel = (EditText) findViewById(R.id.ed_tel);
		// This watcher also sets time to 0 on every phone edit, which ends a running countdown on
		// the next tick.
		ed_tel.addTextChangedListener(watcher);

		ed_auth_code = (EditText) findViewById(R.id.ed_auth_code);
		ed_auth_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				refreshButton();
			}
		});

		bt_send_auth_code = (Button) findViewById(R.id.bt_send_auth_code);
		bt_send_auth_code.setOnClickListener(this);

		bt_login = (Button) findViewById(R.id.bt_login);
		bt_login.setOnClickListener(this);

		tv_use_pwd_login = (TextView) findViewById(R.id.tv_use_pwd_login);
		tv_use_pwd_login.setOnClickListener(this);
		// Password login is both hidden and disabled, so only passcode login is reachable.
		tv_use_pwd_login.setVisibility(View.GONE);
		tv_use_pwd_login.setEnabled(false);
		
		// The first call fills tel and auth_code and disables both buttons while the fields are
		// empty.
		refreshButton();
	}

	private void sendMessageCode() {
		// A local copy of the number is read here, so the tel field is not changed by this method.
		String tel = ed_tel.getEditableText().toString();

		if (TextUtils.isEmpty(tel)) {
			ZwyCommon.showToast("请输入手机账号");
			return;
		}
		
		if (tel.length() < 11) {
			ZwyCommon.showToast("手机号长度为11");
			return;
		}
		
		if (!ZwyNetworkUtils.isNetCanUse()) {
			ZwyCommon.showToast("暂无网络，请稍后重试");
			return;
		}
		
		ZwyCommon.showToast("短信验证码已发送，请注意查收");
		// With time at 60 the first message shows "60s", and each tick lowers time by one. After
		// the "1s" tick time reaches 0, and the next tick restores the button, about 60 seconds
		// later.
		time = 60;
		handler.sendEmptyMessage(100);
		sendPassCode(tel);
	}

	private void sendPassCode(String tel) {
		String url = ZwyDefine.getUrl(ZwyDefine.FIND_SEND_CODE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("phone_number", tel);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.FIND_SEND_CODE, this);
	}

	/**
	 * Shared by the countdown handler and the phone watcher; any value above 0 keeps the countdown
	 * running.
	 */
	int time = 0;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				if (time > 0) {
					bt_send_auth_code.setText(time + "s后重新发送");
					bt_send_auth_code.setHovered(true);
					bt_send_auth_code.setClickable(false);
					// The handler reschedules itself every 1000 ms until time reaches 0.
					handler.sendEmptyMessageDelayed(100, 1000);
					time--;
					return;
				}
				bt_send_auth_code.setText("重新发送");
				bt_send_auth_code.setClickable(true);
				bt_send_auth_code.setEnabled(true);
				bt_send_auth_code.setHovered(false);	
				// Re-checks the fields, so the resend button stays disabled if the number was made
				// invalid during the countdown.
				refreshButton();
				break;
			}
		};
	};

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence sequence, int start, int before,int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count,int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			refreshButton();
			time = 0;
		}
	};

	private void refreshButton() {

		tel = ed_tel.getText().toString().trim();
		auth_code = ed_auth_code.getText().toString().trim();

		if (TextUtils.isEmpty(tel)) {
			bt_login.setEnabled(false);
			bt_send_auth_code.setEnabled(false);
		} else if (tel.length() < 11) {
			bt_login.setEnabled(false);
			bt_send_auth_code.setEnabled(false);
		} else {
			// This branch is reached only for 11 or more characters, and both buttons are enabled
			// only for exactly 11. A longer number leaves their previous enabled state unchanged,
			// unless the code is empty, which still disables login.
			if (!TextUtils.isEmpty(tel) && tel.length() == 11) {
				bt_send_auth_code.setEnabled(true);
			}
			if (TextUtils.isEmpty(auth_code)) {
				bt_login.setEnabled(false);
			} else if (!TextUtils.isEmpty(tel) && tel.length() == 11
					&& !TextUtils.isEmpty(auth_code)) {
				bt_login.setEnabled(true);
			}
		}
	}
}
