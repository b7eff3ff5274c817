/*
 * Password login screen. Both text fields feed refreshButton, which caches the phone number and
 * password and enables the login button only when both are non-empty. login() checks the cached
 * values and posts them. onConectOver then handles three request ids. A successful login reply
 * saves the account to the "login" preferences and UserDataManager, registers a push tag, fires
 * the balance and settings requests and finishes. The later replies write into the "config"
 * preferences. finish() also opens the main screen when the launching intent asks for it.
 */
package com.galnelix.carwash.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.push.PushUtil;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PWDLoginActivity extends SuperActivity {
	TextView find_password_text, tv_fpwd_tel_email;
	Button login_button;
	EditText phone_edit, password_edit;
	ImageView ad_image_view;
	View login_top_view;

	/**
	 * Filled by refreshButton on every edit. login() and the login reply read these fields rather
	 * than the EditTexts, so refreshButton must have run at least once; initView makes the first
	 * call.
	 */
	String phone_number, password;

	/**
	 * Swaps the top header for the ad banner only after the image has loaded. On failure or cancel
	 * nothing changes, so the header stays visible.
	 */
	ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String arg0, View arg1) {
		}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
			ad_image_view.setVisibility(View.VISIBLE);
			login_top_view.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_login_view);
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * Posts with no arguments. The reply comes back to onConectOver under USER_SET_SETTING.
	 */
	private void userSetSetting() {
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.USER_SET_SETTING), null, ZwyDefine.USER_SET_SETTING, this);
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int lId = v.getId();
		Intent intent = new Intent();
		switch (lId) {
		case R.id.title_left_text:
			finish();
			break;

		// Opens LoginActivity and closes this screen. Because finish() is overridden, this also
		// starts MainActivityNew when the launching intent carried isLogin=true.
		case R.id.tv_fpwd_tel_email:
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.login_button:
			login();
			break;
		// Unlike the switch above, this screen stays open under the password recovery screen.
		case R.id.find_password_text:
			intent.setClass(this, FindPasswordByTelActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "登录", this);
	}

	@Override
	public void initView() {
		ad_image_view = (ImageView) findViewById(R.id.ad_image_view);
		ad_image_view.setVisibility(View.GONE);
		login_top_view = findViewById(R.id.login_top_view);
		// Starts with the header shown and the banner hidden; imageLoadingListener reverses this
		// only on a successful load.
		login_top_view.setVisibility(View.VISIBLE);
		
		login_button = (Button) findViewById(R.id.login_button);
		phone_edit = (EditText) findViewById(R.id.phone_edit);
		password_edit = (EditText) findViewById(R.id.password_edit);

		find_password_text = (TextView) findViewById(R.id.find_password_text);
		find_password_text.setOnClickListener(this);
		tv_fpwd_tel_email = (TextView) findViewById(R.id.tv_fpwd_tel_email);
		tv_fpwd_tel_email.setOnClickListener(this);
		
		login_button.setOnClickListener(this);

		phone_edit.addTextChangedListener(watcher);
		password_edit.addTextChangedListener(watcher);
		// Sets the initial button state and fills phone_number and password before any typing.
		refreshButton();
		String imageUrl1 = "http://dl.carwash.example/xc/ad/denglu.png";
		ImageLoaderManager.getInstance().displayImage(imageUrl1, ad_image_view, null, imageLoadingListener, null);

	}

	/**
	 * Checks run in order: empty phone, phone shorter than 11 characters, empty password. Each
	 * failure shows a toast and returns without a request. For example, a 10-character number such
	 * as "1380013800" gets the second toast. Only length is checked, so 12 characters pass. The
	 * waiting dialog opened below is closed at the start of onConectOver.
	 */
	private void login() {
		if (TextUtils.isEmpty(phone_number)) {
			ZwyCommon.showToast("请输入手机账号");
			return;
		}
		if (phone_number.length() < 11) {
			ZwyCommon.showToast("请输入正确的手机账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			ZwyCommon.showToast("请输入密码");
			return;
		}
		ProgressDialogManager.showWaiteDialog(this, "正在登录，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.LOGIN);
		HashMap<String, Object> httpArgs = new HashMap<String, Object>();
		httpArgs.put("phone_number", phone_number);
		httpArgs.put("password", password);
		NetDataDecode.loadDataPost(url, httpArgs,
				ZwyDefine.LOGIN, this);
	}

	/**
	 * Every edit in either field re-runs refreshButton, which keeps the cached values and the
	 * button state in step with the text.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			refreshButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Writes one string into the app-wide "login" preferences file, using the context from
	 * ZwyContextKeeper. commit() writes synchronously before returning.
	 */
	public void savePWDTelSharePreference(String key, String value) {
		SharedPreferences sp = ZwyContextKeeper.getInstance()
				.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Editor保存
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Copies thirteen fields of the login reply into the "login" preferences in one commit. It
	 * then sets the logged-in flag and logs the flag as read back.
	 */
	private void saveLoginData(CommonDataInfo info) {
		String user_id = info.getString("user_id");
		// This local phone_number shadows the field. It holds the number from the server reply,
		// while the field holds what the user typed.
		String phone_number = info.getString("phone_number");
		String email = info.getString("email");
		String token = info.getString("token");
		String source = info.getString("source");

		String reg_reward = info.getString("reg_reward");
		String is_valid = info.getString("is_valid");
		String date_recorded = info.getString("date_recorded");
		String city = info.getString("city");

		String img = info.getString("img");
		String has_pay_password = info.getString("has_pay_password");
		String score = info.getString("score");

		String days = info.getString("days");
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", user_id);
		editor.putString("phone_number", phone_number);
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
		ZwyLog.i("mInfo", "mInfo=pwd==" + ZwyPreferenceManager.getIsLoginFlag());
	}

	@Override
	public void onConectOver(NetDataDecode aSender, int aWhat) {
		// Runs for every request id, including the balance and settings replies, which never
		// opened a dialog.
		ProgressDialogManager.cancelWaiteDialog();
		if (aWhat == ZwyDefine.LOGIN) {
			if (aSender.isLoadOk()) {
				LoginActivity.flag = true;
				CommonDataInfo info = aSender.getDataInfo();
				// The typed number written here goes to the same "login" file and key that
				// saveLoginData writes next. The number from the reply therefore replaces it.
				savePWDTelSharePreference("phone_number", phone_number);
				savePWDTelSharePreference("password", password);
				saveLoginData(info);
				UserDataManager.getInstance().initUserData(info);
				UserDataManager.getInstance().setpassword(password);
				UserDataManager.getInstance().save();
				// Uses the user id, turned into a string by the + "" concatenation, as the push
				// tag.
				PushUtil.setPushTag(this, UserDataManager.getInstance()
						.getUserId() + "");
				// 获取总余额
				NetDataDecode.loadDataPost(
						ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null,
						ZwyDefine.TOTAL_MONEY, this);
				userSetSetting();
				// These flags tell other screens to reload; for example, PayActivity.onRestart
				// requests the balance again when total_point is true.
				UpdateState.total_point = true;
				UpdateState.homepage = true;
				finish();
			} else {
				// A failed login shows the server's message and keeps this screen open for another
				// attempt.
				ZwyCommon.showToast(aSender.getMessage());
			}
		} else if (aWhat == ZwyDefine.TOTAL_MONEY) {
			if (aSender.isLoadOk()) {
				CommonDataInfo info = aSender.getDataInfo();
				// The balance is kept both in userDataManager and as "last_money" in the "config"
				// preferences.
				String total_point = info.getString("total_point");
				userDataManager.setTotalPoint(total_point);

				SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
				sp.edit().putString("last_money", total_point).commit();
			}
		} else if (aWhat == ZwyDefine.USER_SET_SETTING) {
			// This reply is parsed from the message string, not from getDataInfo. An empty message
			// resets both flags to "0". So does JSON missing any of the three keys, because
			// getString throws JSONException. For example,
			// {"sevenday_active":"1","book_active":"0"} lacks picc_active_1, so both flags are
			// stored as "0". book_active is read but not stored, yet its absence also triggers the
			// reset.
			String infos = aSender.getMessage();
			SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
			if (!TextUtils.isEmpty(infos)) {
				try {

					JSONObject json = new JSONObject(infos);
					String sevenday_active = json.getString("sevenday_active");
					String book_active = json.getString("book_active");
					String picc_active_1 = json.getString("picc_active_1");
					sp.edit().putString("sevenday_active", sevenday_active).commit();
					sp.edit().putString("picc_active_1", picc_active_1).commit();
				} catch (JSONException e) {
					e.printStackTrace();
					sp.edit().putString("sevenday_active", "0").commit();
					sp.edit().putString("picc_active_1", "0").commit();
				}
			} else {
				sp.edit().putString("sevenday_active", "0").commit();
				sp.edit().putString("picc_active_1", "0").commit();
			}
		}

	}

	/**
	 * Re-reads both fields on every call and enables the button only when both are non-empty. Even
	 * with the button enabled, login() still applies the 11-character check.
	 */
	private void refreshButton() {
		phone_number = phone_edit.getEditableText().toString();
		password = password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		if (!TextUtils.isEmpty(phone_number) && !TextUtils.isEmpty(password)) {
			login_button.setEnabled(true);
		} else {
			login_button.setEnabled(false);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Checked after super.finish(). With isLogin absent or false, the user simply returns to
		// the previous screen.
		if (getIntent().getBooleanExtra("isLogin", false)) {
			startActivity(new Intent(this, MainActivityNew.class));
		}
	}
}
