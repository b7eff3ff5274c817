/*
 * Collects a contact and a feedback text and posts them to the FEED_BACK endpoint. The text
 * watcher on both fields calls refreshButton, which copies them into contact and content.
 * sendComment validates those values, appends app and device details, shows a waiting dialog and
 * sends the request. onConectOver then closes the dialog and either finishes on success or shows
 * the server's message.
 */
package com.galnelix.carwash.activity;

import android.os.Build;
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
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 意见反馈
 * 
 */
public class SuggestionActivity extends SuperActivity {

	EditText comment;
	String content;
	String contact;
	EditText email;
	Button send_button;
	/**
	 * Compared with content before sending so that a repeat submission is refused; while it is
	 * null it matches no text.
	 */
	String sendCommentString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestion_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.send_button:
			sendComment();
			break;
		}
	}

	@Override
	public void initTitle() {
		TitleManager titleManager = new TitleManager(this, "意见反馈", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		email = (EditText) findViewById(R.id.address_edit);

		// Prefills the contact field with the stored phone number when there is one.
		String phoneNumber = userDataManager.getPhoneNumber();
		if (!TextUtils.isEmpty(phoneNumber)) {
			email.setText(phoneNumber);
		}
		comment = (EditText) findViewById(R.id.commen_edit);
		send_button = (Button) findViewById(R.id.send_button);
		send_button.setOnClickListener(this);

		email.addTextChangedListener(watcher);
		comment.addTextChangedListener(watcher);
		// Run once so that contact and content reflect a prefilled field before any typing.
		refreshButton();
	}

	private void sendComment() {
		// Checks run in order (contact, then content, then repeat), and only the first failing one
		// shows a toast.
		if (TextUtils.isEmpty(contact)) {
			ZwyCommon.showToast("请输入您的联系方式");
		} else if (TextUtils.isEmpty(content)) {
			ZwyCommon.showToast("请输入反馈意见");
		} else if (content.equals(sendCommentString)) {
			ZwyCommon.showToast("请不要重复提交");
		} else {
			// Appends the version name and code, brand, model and device, SDK level and OS release
			// to the user's text, for example "slow wash  appversion:[...]versionCode:[...]...",
			// so the feedback carries its environment.
			String contents = content + "  " + "appversion:["
					+ ZwyPreferenceManager.getVersionName() + "]"
					+ "versionCode:[" + ZwyPreferenceManager.getVersionCode()
					+ "]" + "phone:[" + Build.BRAND + Build.MODEL
					+ Build.DEVICE + "]" + "sdk:["
					+ Build.VERSION.SDK_INT + "]" + "sysversion:["
					+ Build.VERSION.RELEASE + "]";
			ProgressDialogManager.showWaiteDialog(this, "正在提交，请稍后~");
			String url = ZwyDefine.getUrl(ZwyDefine.FEED_BACK);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("content", contents);
			dataMap.put("contact", contact);
			NetDataDecode.loadDataPost(url, dataMap,
					ZwyDefine.FEED_BACK, this);
		}
	}

	/**
	 * Only onTextChanged acts, which keeps contact and content in step with every edit.
	 */
	TextWatcher watcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			refreshButton();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("谢谢您的建议，我们会做得更好");
			finish();
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	/**
	 * Enables the button once both fields have text; it does not disable it again when a field is
	 * emptied.
	 */
	private void refreshButton() {
		contact = email.getEditableText().toString();
		content = comment.getEditableText().toString();
		if (!TextUtils.isEmpty(contact) && !TextUtils.isEmpty(content))
			send_button.setEnabled(true);
	}
}
