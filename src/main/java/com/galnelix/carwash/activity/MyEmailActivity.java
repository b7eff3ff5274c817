/*
 * Binds an email address to the user's account. initView attaches one shared TextWatcher to both
 * fields, so the bind button is enabled only while both fields are non-empty. onResume refills the
 * email field from userDataManager. bindEmail validates the input and posts the email and the
 * lowercased password to the BIND_EMAIL URL. On success, onConectOver stores the email in
 * userDataManager, saves it and closes the screen. The email and password fields are shared by
 * refreshButton, bindEmail and onConectOver.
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
import java.util.Locale;

/***
 * 绑定邮箱
 */
public class MyEmailActivity extends SuperActivity{

	EditText     email_number_edit ;
	
	EditText      password_edit ;
	
	Button			bind_button ;
	
	/**
	 * Rewritten by refreshButton on every text change and by bindEmail, then read by onConectOver
	 * when the reply arrives, so the value saved is the one read last.
	 */
	String          email ; 
	
	String          password ; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_email_view) ;
		ZwyContextKeeper.addActivity(this) ;
	}
	
	@Override
	public void onClick(View v) {
		// Runs for every click, before the switch, so the keyboard is closed even for ids that do
		// nothing.
		ZwyCommon.hideInputMethod(this) ;
		int id = v.getId() ;
		switch (id) {
		case R.id.title_left_text:
			finish() ;
			break;
		case R.id.bind_button:
			bindEmail() ;
			break;
		default:
			break;
		}
	}
	
	@Override
	public void initTitle() {
		new TitleManager(this, "绑定邮箱", this).HideImageView(1) ;
	}

	@Override
	public void initView() {
		bind_button = (Button) findViewById(R.id.bind_button);
		email_number_edit = (EditText) findViewById(R.id.email_number_edit);
		password_edit = (EditText) findViewById(R.id.password_edit) ;
		bind_button.setOnClickListener(this);
		email_number_edit.addTextChangedListener(watcher) ;
		password_edit.addTextChangedListener(watcher) ;
		refreshButton() ;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Replaces whatever was typed each time the screen resumes; setText also fires the
		// watcher, so the button state follows the new text.
		email_number_edit.setText(userDataManager.getEmail());
	}
	
	/**
	 * 绑定邮箱
	 */
	private void bindEmail() {
		email = email_number_edit.getEditableText().toString() ;
		// Lowercased with a fixed locale so the result does not depend on the device language,
		// e.g. "AbC1" becomes "abc1".
		password = password_edit.getEditableText().toString().toLowerCase(Locale.CHINA) ;
		// Checks run in order (empty email, email format, empty password); the first failure shows
		// its toast and nothing is sent.
		if(TextUtils.isEmpty(email)){
			ZwyCommon.showToast("请输入邮箱");
		} else if(!ZwySystemUtil.checkEmail(email)){
			ZwyCommon.showToast("请输入正确的邮箱") ;
		} else if (TextUtils.isEmpty(password)) {
			ZwyCommon.showToast("请输入密码") ;
		} else {
			ProgressDialogManager.showWaiteDialog(this, "正在绑定，请稍候...");
			int type = ZwyDefine.BIND_EMAIL ;
			String url = ZwyDefine.getUrl(type) ;
			HashMap<String , Object> hashMap = new HashMap<String, Object>() ;
			hashMap.put("email", email) ;
			hashMap.put("password", password) ;
			NetDataDecode.loadDataPost(url, hashMap, type, this) ;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Closes the dialog for every reply without checking type, since bindEmail is the only
		// request made here.
		ProgressDialogManager.cancelWaiteDialog() ;
		if (decode.isLoadOk()) {
			userDataManager.setEmail(email) ;
			userDataManager.save() ;
			ZwyCommon.showToast("邮箱绑定成功");
			finish() ;
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
	}
	
	/**
	 * 刷新绑定按钮是否可点击
	 */
	private void refreshButton() {
		email = email_number_edit.getEditableText().toString() ;
		password = password_edit.getEditableText().toString().toLowerCase(Locale.CHINA) ;
		// No trimming is done, so a field holding only spaces counts as filled and enables the
		// button.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			bind_button.setEnabled(false) ;
		} else {
			bind_button.setEnabled(true) ;
		}
	}
	
	/**
	 * Shared by both edit fields; only onTextChanged acts, so the button updates on each
	 * keystroke.
	 */
	TextWatcher  watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshButton() ;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
}
