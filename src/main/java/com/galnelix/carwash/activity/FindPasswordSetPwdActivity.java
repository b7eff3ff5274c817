/*
 * Second step of phone-based recovery. It takes the phone number passed in the extras, collects a
 * new password twice, and posts the number with the password to the server. The text watcher keeps
 * the confirm control enabled only while both fields are non-empty. setNewPwd repeats those checks
 * and also requires the two entries to match. On success the locally stored user info is removed
 * and saved, and the screen closes.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class FindPasswordSetPwdActivity extends SuperActivity {
	private TextView tv_fpwd_set_pwd_error, bt_fpwd_set_set_newPwd_ok;
	private EditText ed_fpwd_set_new_pwd_one, ed_fpwd_set_new_pwd_two;
	String pwd_one, pwd_two;
	private String phone_number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_set_pwd_view);
		// The number comes from FindPasswordByTelActivity under the key phone_number and is sent
		// unchanged with the new password.
		phone_number = getIntent().getExtras().getString("phone_number");
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initView() {
		ed_fpwd_set_new_pwd_one = (EditText) findViewById(R.id.ed_fpwd_set_new_pwd_one);
		ed_fpwd_set_new_pwd_two = (EditText) findViewById(R.id.ed_fpwd_set_new_pwd_two);
		ed_fpwd_set_new_pwd_one.addTextChangedListener(watcher);
		ed_fpwd_set_new_pwd_two.addTextChangedListener(watcher);
		tv_fpwd_set_pwd_error = (TextView) findViewById(R.id.tv_fpwd_set_pwd_error);
		// The confirm control is cast to TextView, so any layout view derived from TextView fits
		// here.
		bt_fpwd_set_set_newPwd_ok = (TextView) findViewById(R.id.bt_fpwd_set_set_newPwd_ok);
		bt_fpwd_set_set_newPwd_ok.setOnClickListener(this);
		// This link reuses onClick to switch to email recovery.
		findViewById(R.id.tv_fpwd_set_email).setOnClickListener(this);
		refreshButton();

	}

	TextWatcher watcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshButton();

		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.bt_fpwd_set_set_newPwd_ok:
			setNewPwd();
			break;
		case R.id.tv_fpwd_set_email:
			Intent intent = new Intent(FindPasswordSetPwdActivity.this, FindPasswordByEmailActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Checks run in order: first empty, then empty repeat, then mismatch. A mismatch goes to the
	 * error text rather than a toast. For example, "abc" and "abd" show the error and send no
	 * request.
	 */
	private void setNewPwd() {
		pwd_one = ed_fpwd_set_new_pwd_one.getEditableText().toString();
		pwd_two = ed_fpwd_set_new_pwd_two.getEditableText().toString();
		if (TextUtils.isEmpty(pwd_one)) {
			ZwyCommon.showToast("新密码不能为空");
		} else if (TextUtils.isEmpty(pwd_two)) {
			ZwyCommon.showToast("重复新密码不能为空");
		} else if (!pwd_one.equals(pwd_two)) {
			tv_fpwd_set_pwd_error.setText("两次输入的密码不一致");
		} else {
			// The waiting dialog stays up until onConectOver cancels it.
			ProgressDialogManager.showWaiteDialog(this, "正在操作，请稍后...");
			String url = ZwyDefine.getUrl(ZwyDefine.FIND_CHANGE_PWD_NO_PWD);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// pwd_two is sent, and the check above ensures it equals pwd_one.
			dataMap.put("new_password", pwd_two);
			dataMap.put("phone_number", phone_number);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.FIND_CHANGE_PWD_NO_PWD, this);
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int id) {
		// The dialog is closed first, whatever the outcome, and every request id is handled the
		// same way.
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("设置新密码成功");
			// Clears the stored user info and saves the cleared state, so the old stored user data
			// does not outlive the password change.
			UserDataManager.getInstance().removeInfo();
			UserDataManager.getInstance().save();
			finish();
		} else {
			tv_fpwd_set_pwd_error.setText(decode.getMessage());
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "找回密码", this).HideImageView(1);
	}

	/**
	 * Enables confirm only when both fields have text. Matching is checked only on click.
	 */
	private void refreshButton() {
		pwd_one = ed_fpwd_set_new_pwd_one.getEditableText().toString();
		pwd_two = ed_fpwd_set_new_pwd_two.getEditableText().toString();
		if (TextUtils.isEmpty(pwd_one) || TextUtils.isEmpty(pwd_two)) {
			bt_fpwd_set_set_newPwd_ok.setEnabled(false);
		} else if (!TextUtils.isEmpty(pwd_one) && !TextUtils.isEmpty(pwd_two)) {
			bt_fpwd_set_set_newPwd_ok.setEnabled(true);
		}
	}

}
