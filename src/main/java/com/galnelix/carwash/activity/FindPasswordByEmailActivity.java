/*
 * Handles password recovery by email. The find button is enabled only while the email field is
 * non-empty. Pressing it validates the address and posts it to FIND_PASSWORD behind a wait dialog.
 * Success shows a confirmation toast and closes the screen, failure shows the server's message,
 * and a link replaces this screen with FindPasswordByTelActivity.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwySystemUtil;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/***
 * 邮件找回密码界面
 */
public class FindPasswordByEmailActivity extends SuperActivity {

	EditText email_number_edit;
	Button find_button;
	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_email_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before every click is handled, including back.
		ZwyCommon.hideInputMethod(this);
		final int id = view.getId();		
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;

		case R.id.find_button:
			findPassword();
			break;
		case R.id.tv_fpwd_email_tel:
			Intent intent = new Intent(this, FindPasswordByTelActivity.class);
			startActivity(intent);
			// Finishing here means the phone screen replaces this one instead of stacking on top
			// of it.
			finish();
			break;
		}
	}

	// init title
	@Override
	public void initTitle() {
		new TitleManager(this, "找回密码", this).HideImageView(1);
	}

	// initView
	@Override
	public void initView() {
		email_number_edit = (EditText) findViewById(R.id.email_number_edit);
		find_button = (Button) findViewById(R.id.find_button);
		// 设置点击事件
		find_button.setOnClickListener(this);
		// 添加EditText监听事件
		email_number_edit.addTextChangedListener(watcher);
		findViewById(R.id.tv_fpwd_email_tel).setOnClickListener(this);
		// Sets the initial button state, since the watcher only fires on later edits.
		refreshButton();
	}

	// find back password
	private void findPassword() {
		// Checks run in order: an empty field shows one toast, an address rejected by
		// ZwySystemUtil.checkEmail shows another, and only a passing address is sent.
		email = email_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(email)) {
			ZwyCommon.showToast("请输入邮箱");
		} else if (!ZwySystemUtil.checkEmail(email)) {
			ZwyCommon.showToast("请输入正确的邮箱");
			return;
		} else {
			ProgressDialogManager.showWaiteDialog(this, "正在操作，请稍后...");
			String type = ZwyDefine.getUrl(ZwyDefine.FIND_PASSWORD);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("email", email);
			NetDataDecode.loadDataPost(type, map, ZwyDefine.FIND_PASSWORD, this);
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Closes the wait dialog from findPassword whatever the result.
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("已发送邮件到您的邮箱，请注意查收");
			 finish();

		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	// 实现TextWatcher方法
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

	// 刷新按钮类
	private void refreshButton() {
		// The text is not trimmed here, so a field holding only spaces still enables the button.
		email = email_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(email)) {
			find_button.setEnabled(false);
		} else {
			find_button.setEnabled(true);
		}
	}
}
