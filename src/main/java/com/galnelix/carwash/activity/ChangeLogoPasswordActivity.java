/*
 * Lets the user change the login password: three text fields feed a shared watcher that enables
 * the change button only while all three are filled. Pressing the button validates the entries,
 * shows a wait dialog and posts the old and new values to the change-password endpoint, and the
 * reply arrives in onConectOver. On success the stored user info is cleared and the login screen
 * is opened in place of this one; on failure the server's message is shown.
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
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.Locale;

public class ChangeLogoPasswordActivity extends SuperActivity {
	Button change_button;
	EditText old_password_edit;
	EditText new_password_edit;
	EditText reput_password_edit;
	/**
	 * Lower-cased copies of the old and new field values. They are overwritten on every keystroke
	 * by refreshButton and again by changePassword just before sending.
	 */
	String password;
	String new_password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_logo_password_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before handling any click, including the back text.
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
		TitleManager tManager = new TitleManager(this, "修改登录密码",this);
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
		// Sets the starting enabled state, because the watcher only fires once text changes.
		refreshButton();
	}
	
	/**
	 * Checks stop at the first failure with a toast, in this order: empty old, empty new, empty
	 * confirmation, new shorter than six characters, confirmation not equal to new. For example,
	 * "abc12" fails the length check and sends nothing. Since all three values are lower-cased
	 * first, "Abc123" and "abc123" count as matching, and the lower-cased text is what is sent.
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
		// This dialog is closed in onConectOver on both the success and the failure branch.
		ProgressDialogManager.showWaiteDialog(this, "正在修改，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.CHANGE_PASSWORD);
		HashMap<String,Object> dataMap = new HashMap<String,Object>();
		dataMap.put("password", password);
		dataMap.put("new_password", new_password);
		// The reply is delivered to this activity's onConectOver.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHANGE_PASSWORD, this);
	}
	@Override
	public void onConectOver(NetDataDecode netData, int type) {
		ProgressDialogManager.cancelWaiteDialog();
		if(netData.isLoadOk()){
			ZwyCommon.showToast("操作成功");
			// The saved user data is cleared and persisted, so the old session is not reused after
			// the password change.
			UserDataManager.getInstance().removeInfo();
			UserDataManager.getInstance().save();
			Intent intent = new Intent();  
			intent.setClass(ZwyContextKeeper.getInstance(),LoginActivity.class);  
			// The intent is started from the application context rather than from this activity,
			// and Android requires FLAG_ACTIVITY_NEW_TASK for that.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			ZwyContextKeeper.getInstance().startActivity(intent);
			finish();
		}else{
			ZwyCommon.showToast(netData.getMessage());
		}
	}
	
	/**
	 * Only emptiness is checked here, so an enabled button can still produce a length or mismatch
	 * toast in changePassword.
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
	 * One watcher instance is shared by all three fields, and only onTextChanged does anything.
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
