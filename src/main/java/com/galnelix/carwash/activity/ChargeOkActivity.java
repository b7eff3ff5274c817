/*
 * Shows a charge-success screen with the amount from the "point" intent extra and the current
 * time, and lets the user set a payment password. onCreate asks the server for first-charge info
 * only while the stored "first_charge_reward" flag is empty. onConectOver routes each reply by
 * connectIndex. A SET_PAY_PASSWORD reply saves a marker password and closes the screen, and a
 * CHAGRE_INFO reply opens a reward dialog when the reward is positive. The shared watcher enables
 * the confirm button only while both password fields hold text. The finish field, set in
 * onDestroy, keeps a late reply from opening a dialog on a destroyed screen.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.os.Bundle;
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
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 充值成功
 * 
 */
public class ChargeOkActivity extends SuperActivity {

	Button sure_button;
	View notification_view;
	EditText new_password_edit;// 新密码

	EditText reput_password_edit;// 重复密码
	TextView price_text;

	/** 支付密码 */
	String pay_password;

	/** 充值金额 */
	String point;
	TextView time_text1;

	/**
	 * Set to true in onDestroy and checked by showRewardDialog, so a CHAGRE_INFO reply that
	 * arrives after destruction shows nothing.
	 */
	boolean finish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		point = this.getIntent().getStringExtra("point");
		setContentView(R.layout.charge_ok_view);
		// The first-charge info request is sent only while the "first_charge_reward" flag is unset.
		if (TextUtils.isEmpty(userDataManager.getString("first_charge_reward"))) {
			getChargeInfo();
		}
		// Raised on every creation, whether or not the charge-info request is sent.
		UpdateState.total_point = true;

		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle() {

		new TitleManager(this, "充值", this).HideImageView(1);

	}

	@Override
	public void initView() {
		time_text1 = (TextView) findViewById(R.id.time_text1);
		price_text = (TextView) findViewById(R.id.price_text);
		new_password_edit = (EditText) findViewById(R.id.new_password_edit);
		reput_password_edit = (EditText) findViewById(R.id.reput_password_edit);

		sure_button = (Button) findViewById(R.id.sure_button);
		sure_button.setOnClickListener(this);
		notification_view = findViewById(R.id.notification_view);
		notification_view.setVisibility(View.GONE);

		// The device clock at view setup is shown, not a time taken from the server reply.
		time_text1.setText(DateFormatManager.dateFormat5.format(new Date()));
		price_text.setText(point + "元");

		new_password_edit.addTextChangedListener(watcher);
		reput_password_edit.addTextChangedListener(watcher);
		// Called once up front so the button starts disabled while both fields are empty.
		refreshButton();

	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any click is handled, including the back title.
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.title_left_text:
			this.finish();
			break;
		case R.id.sure_button:
			// 设置支付密码
			changePassword();
			break;
		default:
			break;
		}
	}

	private void changePassword() {

		// Both entries are lowercased with Locale.CHINA before checking and sending, so "Abc123"
		// and "abc123" match and "abc123" is sent.
		pay_password = new_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);

		String rePassword = reput_password_edit.getEditableText().toString().toLowerCase(Locale.CHINA);

		// Checks run in this order and stop at the first failure: first entry empty, confirmation
		// empty, first entry under 6 characters, then mismatch; "12345" typed twice fails on
		// length.
		if (TextUtils.isEmpty(pay_password)) {
			ZwyCommon.showToast("请输入密码");
		} else if (TextUtils.isEmpty(rePassword)) {
			ZwyCommon.showToast("请确认密码");
		} else if (pay_password.length() < 6) {
			ZwyCommon.showToast("密码长度不够");
		} else if (!rePassword.equals(pay_password)) {
			ZwyCommon.showToast("两次密码输入不一致");
		} else {

			// 添加等待对话框
			ProgressDialogManager.showWaiteDialog(this, "正在设置，请稍候...");
			String url = ZwyDefine.getUrl(ZwyDefine.SET_PAY_PASSWORD);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("pay_password", pay_password);
			// The reply comes back through onConectOver with connectIndex SET_PAY_PASSWORD.
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.SET_PAY_PASSWORD, this);
		}

	}

	@Override
	public void onConectOver(NetDataDecode result, int connectIndex) {
		// Cancelled for every reply, including CHAGRE_INFO, which never opened a wait dialog.
		ProgressDialogManager.cancelWaiteDialog();
		if (connectIndex == ZwyDefine.SET_PAY_PASSWORD) {
			if (result.isLoadOk()) {
				// 存储一个假数据进行判断
				userDataManager.setPayPassword("qwerty");
				userDataManager.save();
				ZwyCommon.showToast("操作成功");
				// This is the Activity's finish(), not the boolean field of the same name.
				finish();
			} else {
				ZwyCommon.showToast(result.getMessage());
			}
		} else if (connectIndex == ZwyDefine.CHAGRE_INFO) {
			if (result.isLoadOk()) {
				String first_charge_reward = result.getDataInfo().getString("first_charge_reward");
				// A null, empty or non-numeric value makes parseFloat throw; the exception is
				// swallowed, so rewargd stays 0 and no dialog opens. "5" gives 5.0 and the text
				// "…获得奖励5元！", while "0" or "-3" gives none.
				float rewargd = 0.0f;
				try {
					rewargd = Float.parseFloat(first_charge_reward);
				} catch (Exception e) {

				}
				if (!TextUtils.isEmpty(first_charge_reward) && rewargd > 0) {
					showRewardDialog("恭喜您，首次充值获得奖励" + first_charge_reward + "元！\n可用于支付洗车费用哦");
				}
			}
		}
	}

	private void getChargeInfo() {
		String url = ZwyDefine.getUrl(ZwyDefine.CHAGRE_INFO);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// Sends an empty parameter map; the reply is handled in onConectOver under CHAGRE_INFO.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.CHAGRE_INFO, this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void refreshButton() {
		// Stores the raw, non-lowercased text; changePassword overwrites pay_password before it is
		// sent.
		pay_password = new_password_edit.getEditableText().toString();

		String rePassword = reput_password_edit.getEditableText().toString();
		if (!TextUtils.isEmpty(pay_password) && (!TextUtils.isEmpty(rePassword))) {
			sure_button.setEnabled(true);
		} else {
			sure_button.setEnabled(false);
		}
	}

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

	private void showRewardDialog(String content) {
		// Exits when the screen is finishing or already destroyed, so no window is attached to a
		// dead activity.
		if (isFinishing() || finish) {
			return;
		}
		final Dialog bindEmailDialog = new Dialog(this, R.style.selectorDialog);
		bindEmailDialog.setContentView(R.layout.normal_dialog_view);
		TextView title = (TextView) bindEmailDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) bindEmailDialog.findViewById(R.id.dialog_message);
		TextView cancel_text = (TextView) bindEmailDialog.findViewById(R.id.cancel_text);
		TextView sure_text = (TextView) bindEmailDialog.findViewById(R.id.sure_text);

		title.setText("提示");
		dialog_message.setText(content);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindEmailDialog.dismiss();
				// Closing the dialog also closes the charge screen.
				finish();
			}
		});
		cancel_text.setText("确定");
		// Only one button is shown, the cancel view relabelled "确定".
		sure_text.setVisibility(View.GONE);
		if (!isFinishing()) {
			// The flag is written only when the dialog is about to show; once it is "1", onCreate
			// no longer sends the charge-info request.
			userDataManager.put("first_charge_reward", "1");
			userDataManager.save();
			bindEmailDialog.show();
		}

	}

	/**
	 * Builds a prompt asking the user to set a payment password, with only the sure button visible
	 * and dismissing it.
	 */
	private void showDialog() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("温馨提示");
		dialog_message.setText("为了您的财产安全，请设置支付密码");
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setVisibility(View.GONE);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the screen as destroyed for showRewardDialog.
		finish = true;
	}

}
