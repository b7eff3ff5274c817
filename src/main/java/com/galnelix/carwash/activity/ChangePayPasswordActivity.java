/*
 * Lets the user change the payment password with the same three-field form as the login-password
 * screen. A shared watcher enables the button once every field has text. The click handler
 * validates the entries and posts the old and new payment passwords, and onConectOver closes the
 * screen on success or shows the server's message. Unlike the login change, a successful change
 * leaves the stored user data untouched.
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
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.Locale;

public class ChangePayPasswordActivity extends SuperActivity {
	Button change_button;
	EditText old_password_edit;
	EditText new_password_edit;
	EditText reput_password_edit;
	/**
	 * Lower-cased field values, refreshed by every keystroke and again right before the request is
	 * built.
	 */
	String password;
	String new_password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_pay_password_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// The input method is hidden for every click, whichever view was pressed.
		ZwyCommon.hideInputMethod(this);
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.change_button:
                changePassword();
                break;
        }
	}

	@Override
	public void initTitle() {
		TitleManager tManager = new TitleManager(this, "修改支付密码",this);
		tManager.HideImageView(1);
	}

	@Override
	public void initView() {
		change_button = (Button)	findViewById(R.id.change_button);
		old_password_edit = (EditText)	findViewById(R.id.old_password_edit);
		new_password_edit = (EditText)	findViewById(R.id.new_password_edit);
		reput_password_edit = (EditText)	findViewById(R.id.reput_password_edit);
		change_button.setOnClickListener(this);
		old_password_edit.addTextChangedListener(watcher);
		new_password_edit.addTextChangedListener(watcher);
		reput_password_edit.addTextChangedListener(watcher);
		// Sets the button state for the initial, normally empty, fields, because the watcher does
		// nothing until text changes.
		refreshButton();
	}
	
	/**
	 * Validation returns on the first failing rule, in this order: old empty, new empty,
	 * confirmation empty, new under six characters, confirmation different. For example, "12345"
	 * stops at the length rule. The comparison is made after lower-casing, so letter case is
	 * ignored, and the lower-cased values are what get posted.
	 */
	private void changePassword(){
		password = old_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		new_password = new_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		String rePassword = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		if(TextUtils.isEmpty(password)) {
			ZwyCommon.showToast("请输入原始密码");
			return;
		}
		else if(TextUtils.isEmpty(new_password)) {
			ZwyCommon.showToast("请输入新密码");
			return;
		}
		else if(TextUtils.isEmpty(rePassword)) {
			ZwyCommon.showToast("请确认密码");
			return;
		}else if(new_password.length() < 6)	{
			ZwyCommon.showToast("密码长度最少六位");
			return;
		} else if(!rePassword.equals(new_password)){
			ZwyCommon.showToast("两次密码输入不一致");
			return; 
		}
		ProgressDialogManager.showWaiteDialog(this, "正在修改，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.CHANGE_PAY_PASSWORD);
		HashMap<String,Object> dataMap = new HashMap<String,Object>();
		// These form keys differ from the login-password screen's keys even though the inputs are
		// built the same way.
		dataMap.put("pay_password", password);
		dataMap.put("new_pay_password", new_password);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHANGE_PAY_PASSWORD, this);
	}
	@Override
	public void onConectOver(NetDataDecode netData, int type) {
		// The wait dialog is dismissed before the result is inspected, so it closes on both
		// outcomes.
		ProgressDialogManager.cancelWaiteDialog();
		if(netData.isLoadOk()){
			ZwyCommon.showToast("操作成功");
			finish();
		}else{
			ZwyCommon.showToast(netData.getMessage());
		}
	}
	
	/**
	 * Enables the button only when all three fields are non-empty. Length and equality are left to
	 * changePassword.
	 */
	private void refreshButton(){
		password = old_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		new_password = new_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		String rePassword = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);
		if(!TextUtils.isEmpty(password) && !TextUtils.isEmpty(new_password) && !TextUtils.isEmpty(rePassword) ){
			change_button.setEnabled(true);
		}else{
			change_button.setEnabled(false);
		}
	}
	
	/**
	 * Attached to all three fields in initView, so an edit in any of them re-evaluates the button.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshButton();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

}
