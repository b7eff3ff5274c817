/*
 * Requests a pay-password reset by email. The user enters an address, and the find button is
 * enabled only while the field is non-empty. A click checks the format with
 * ZwySystemUtil.checkEmail before posting the address. A waiting dialog covers the request.
 * onConectOver closes it, then either shows a success toast and finishes or shows the server's
 * message.
 */
package com.galnelix.carwash.activity;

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

public class FindPayPasswordActivity extends SuperActivity {
	Button find_button;
	EditText email_number_edit;
	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View view) {
		// Hides the keyboard before handling any click.
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.find_button:
			findPassword();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "找回支付密码", this).HideImageView(1);
	}

	@Override
	public void initView() {
		email_number_edit = (EditText) findViewById(R.id.email_number_edit);
		find_button = (Button) findViewById(R.id.find_button);
		find_button.setOnClickListener(this);
		email_number_edit.addTextChangedListener(watcher);
		refreshButton();
	}

	/**
	 * An empty address gets one toast and a bad format another. Only an address that passes
	 * checkEmail starts the dialog and the request.
	 */
	private void findPassword() {
		email = email_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(email)) {
			ZwyCommon.showToast("请输入邮箱");
		} else if (!ZwySystemUtil.checkEmail(email)) {
			ZwyCommon.showToast("请输入正确的邮箱");
		} else {
			ProgressDialogManager.showWaiteDialog(this, "正在操作，请稍后...");
			String url = ZwyDefine.getUrl(ZwyDefine.FIND_PAY_PASSWORD);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("email", email);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.FIND_PAY_PASSWORD, this);
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int id) {
		// The dialog is dismissed before the result is checked, so it never stays up after a
		// failure.
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("已发送邮件到您的邮箱，请注意查收");
			finish();
		} else {
			// On failure the screen stays open so the user can correct the address and try again.
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	/**
	 * Checks only that the field is non-empty. The format is checked at click time in
	 * findPassword.
	 */
	private void refreshButton() {
		email = email_number_edit.getEditableText().toString();
		if (TextUtils.isEmpty(email)) {
			find_button.setEnabled(false);
		} else {
			find_button.setEnabled(true);
		}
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

}
