/*
 * Shows a fine-wash order for one category. The category name, unit price and store come from the
 * launching Intent, and the user sets a quantity with the minus and plus buttons or by typing.
 * Every text change in the quantity field runs refreshButton, which recomputes the total as
 * quantity × unit price. It enables the pay button only for a non-empty, non-zero quantity with a
 * known price. Pressing pay sends a logged-in user to SelectDirectPayActivity with the total and
 * quantity, and sends anyone else to LoginActivity. A second path, from dialog confirm to password
 * entry to pay(), posts the purchase to BUY_PAY and opens PayOkActivity on success, or offers a
 * top-up dialog on result code 211.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.text.DecimalFormat;
import java.util.HashMap;

//精洗订单详情
public class FeaturesDetailOderActivity extends SuperActivity implements OnDialogClickListener,
		PasswordManager.onPasswordListener {

	private TextView features_oder_text_name, features_oder_text_sub,
			features_oder_text_add, features_oder_text_money;
	private EditText editText_features_oder_amount;
	private Button features_oder_pay_now; // 立即支付
	TitleManager titleManager;
	PasswordManager passwordManager;
	DialogManager2 dialogManager2;
	/**
	 * The on-screen total always has two fractional digits, e.g. 3 × 25.0 formats as "75.00".
	 */
	DecimalFormat decimalFormat = new DecimalFormat(".00");
	/**
	 * pay_password is set only in onPasswordInput and read by pay(); the other fields are copied
	 * from the Intent in onCreate.
	 */
	private String id, cate_name, pay_password, store_id, now_price, tel, name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.features_detail_oder_view);
		id = getIntent().getStringExtra("id");
		tel = getIntent().getStringExtra("tel");
		store_id = getIntent().getStringExtra("store_id");
		cate_name = getIntent().getStringExtra("cate_name");
		now_price = getIntent().getStringExtra("now_price");
		name = getIntent().getStringExtra("name");
		cate_name = getIntent().getStringExtra("cate_name");
		// initData and refreshButton write into view fields assigned in initView, so those must
		// already be bound here. refreshButton then sets the starting total and pay-button state
		// from the quantity field's initial text.
		initData();
		refreshButton();
		ZwyContextKeeper.addActivity(this);
	}

	private void initData() {
		features_oder_text_name.setText(cate_name);
		if (!TextUtils.isEmpty(now_price)) {
			features_oder_text_money.setText(now_price + "元");
		} else {
			features_oder_text_money.setText("暂无价格");
		}
	}

	@Override
	public void onClick(View v) {
		// The quantity is parsed on every click, including the back button; an empty field leaves
		// the default of 1.
		String amount = editText_features_oder_amount.getText().toString()
				.trim();
		int amounts = 1;
		if (amount.length() > 0) {
			amounts = Integer.parseInt(amount);
		}
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.features_oder_text_sub:
			// 减
			if (amount.length() > 0 && amount.length() <= 4 && amounts > 1) {
				// 就减
				amounts--;
				// Decrement never takes the quantity below 1. Setting the text also fires the
				// watcher, so refreshButton recomputes the total as well. E.g. "3" becomes "2",
				// and with now_price "25" the total reads "50.00元".
				editText_features_oder_amount.setText(amounts + "");
				editText_features_oder_amount.setSelection(String
						.valueOf(amounts).length());
				if (!TextUtils.isEmpty(now_price)) {
					float now_price_int = Float.parseFloat(now_price);
					features_oder_text_money.setText(decimalFormat.format(amounts * now_price_int) + "元");
				} else {
					features_oder_text_money.setText("暂无价格");
				}
			} else if (amount.length() == 0) {
				// An empty field is reset to 1; amounts still holds its default of 1, so the total
				// shown is one unit price.
				editText_features_oder_amount.setText(1 + "");
				editText_features_oder_amount.setSelection(1);
				if (!TextUtils.isEmpty(now_price)) {
					float now_price_int = Float.parseFloat(now_price);
					features_oder_text_money.setText(decimalFormat.format(amounts * now_price_int) + "元");
				} else {
					features_oder_text_money.setText("暂无价格");
				}
			}
			break;
		case R.id.features_oder_text_add:
			// 加
			if (amount.length() > 0 && amount.length() <= 4 && amounts >= 0
					&& amounts < 9999) {
				// 就加
				amounts++;
				// Increment is allowed only below 9999, so the quantity stays within four digits;
				// the cursor is moved to the end of the new number.
				editText_features_oder_amount.setText(amounts + "");
				editText_features_oder_amount.setSelection(String
						.valueOf(amounts).length());
				if (!TextUtils.isEmpty(now_price)) {
					float now_price_int = Float.parseFloat(now_price);
					features_oder_text_money.setText(decimalFormat.format(amounts * now_price_int) + "元");
				} else {
					features_oder_text_money.setText("暂无价格");
				}
			} else if (amount.length() == 0) {
				editText_features_oder_amount.setText(1 + "");
				editText_features_oder_amount.setSelection(1);
				if (!TextUtils.isEmpty(now_price)) {
					float now_price_int = Float.parseFloat(now_price);
					features_oder_text_money.setText(decimalFormat.format(amounts * now_price_int) + "元");
				} else {
					features_oder_text_money.setText("暂无价格");
				}
			}
			break;
		case R.id.features_oder_pay_now:
			// 立即支付
			if (userDataManager.isLogin()) {
				Intent intent = new Intent();
				intent.setClass(this, SelectDirectPayActivity.class);
				intent.putExtra("source_type", "1");
				intent.putExtra("tel", tel);
				// "#.##" drops trailing zeros, unlike the on-screen format: 3 × 25 gives "75" and
				// 3 × 12.5 gives "37.5".
				DecimalFormat df = new DecimalFormat("#.##");
				intent.putExtra("direct_money", df.format(Float.parseFloat(now_price) * Integer.parseInt(editText_features_oder_amount.getText().toString().trim())) );
				intent.putExtra("id", id);
				intent.putExtra("title", cate_name);
				intent.putExtra("name", name);
				intent.putExtra("amount", editText_features_oder_amount.getText().toString().trim());
				startActivity(intent);
				// Finishing here means back navigation from SelectDirectPayActivity does not
				// return to this order screen.
				finish();
			} else {
				ZwyCommon.showToast("请先登录账号");
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				// This screen is not finished, so it is still on the stack when the user comes
				// back from login.
				startActivity(intent);
			}
			break;
		}
	}

	@SuppressWarnings("unused")
	private void initPay() {
		// Passes the displayed total, including its "元" suffix or the no-price text, straight to
		// the confirmation dialog.
		String price = features_oder_text_money.getText().toString();
		showPayDialog(price);
	}

	// 显示支付金额
	private void showPayDialog(String price) {
		// The dialog manager is created on first use and reused on later calls.
		if (dialogManager2 == null) {
			dialogManager2 = new DialogManager2(this);
		}
		dialogManager2.setOnDialogClickListener(this);
		dialogManager2.showDialogInfo(cate_name, "支付金额", price, "", "", "", "");
	}

	// 点击支付
	private void pay() {
		ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
		// Takes the numeric part of the displayed total, e.g. "75.00元" splits to "75.00".
		String[] money = features_oder_text_money.getText().toString().split("元");
		String amount = editText_features_oder_amount.getText().toString().trim();
		String url = ZwyDefine.getUrl(ZwyDefine.BUY_PAY);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("money", money[0]);
		dataMap.put("amount", amount);
		// This is the password captured in onPasswordInput just before pay() was called.
		dataMap.put("pay_password", pay_password);
		dataMap.put("id", id);
		dataMap.put("store_id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BUY_PAY, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Closes the wait dialog opened in pay() before any outcome is handled.
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			Intent intent = new Intent();
			CommonDataInfo info = decode.getDataInfo();
			String total_point = info.getString("total_point");
			String paid_time = info.getString("paid_time");
			intent.putExtra("total_point", total_point);
			// The result screen gets the server's points and paid time plus values from this
			// screen. The total again comes from the displayed text with "元" removed.
			intent.putExtra("first_pay_reward", "0");
			intent.putExtra("store_id", store_id);
			intent.putExtra("store_name", name);
			intent.putExtra("plate_number", cate_name);
			intent.putExtra("total_price",features_oder_text_money.getText().toString().split("元")[0]);
			intent.putExtra("paid_time", paid_time);
			intent.setClass(this, PayOkActivity.class);
			startActivity(intent);
			finish();
		} else if ("211".equals(decode.getResultCode())) {
			// Result code 211 shows the top-up prompt instead of a plain error toast.
			showChargeDialog(this);
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "订单信息", this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "");
	}

	@Override
	public void initView() {
		features_oder_text_name = (TextView) findViewById(R.id.features_oder_text_name);
		features_oder_text_sub = (TextView) findViewById(R.id.features_oder_text_sub);
		features_oder_text_add = (TextView) findViewById(R.id.features_oder_text_add);
		features_oder_text_money = (TextView) findViewById(R.id.features_oder_text_money);
		editText_features_oder_amount = (EditText) findViewById(R.id.editText_features_oder_amount);
		features_oder_pay_now = (Button) findViewById(R.id.features_oder_pay_now);
		// 设置点击事件
		features_oder_text_sub.setOnClickListener(this);
		features_oder_text_add.setOnClickListener(this);
		features_oder_pay_now.setOnClickListener(this);
		editText_features_oder_amount.setSelection(1);
		// Every edit, including the setText calls in onClick, reruns refreshButton through this
		// watcher.
		editText_features_oder_amount.addTextChangedListener(watcher);
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every change to the quantity text, typed or programmatic.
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

	// 刷新按钮和金额
	private void refreshButton() {
		// Empty or zero quantity disables payment and shows the no-price text. A positive quantity
		// with a known price enables payment and shows quantity × price, e.g. 4 × 12.5 = "50.00元".
		// A missing price disables payment.
		String editNumber = editText_features_oder_amount.getText().toString()
				.trim();
		if (TextUtils.isEmpty(editNumber)) {
			features_oder_pay_now.setEnabled(false);
			features_oder_text_money.setText("暂无价格");
		} else if (!TextUtils.isEmpty(editNumber)
				&& Integer.parseInt(editNumber) == 0) {
			features_oder_pay_now.setEnabled(false);
			features_oder_text_money.setText("暂无价格");
		} else if (!TextUtils.isEmpty(now_price)) {
			features_oder_pay_now.setEnabled(true);
			float now_price_int = Float.parseFloat(now_price);
			features_oder_text_money.setText(decimalFormat.format(Integer.parseInt(editNumber) * now_price_int) + "元");
		} else {
			features_oder_text_money.setText("暂无价格");
			features_oder_pay_now.setEnabled(false);
		}

	}

	@Override
	public void onPasswordInput(String password) {
		// An empty password is ignored and no request is sent.
		if (!TextUtils.isEmpty(password)) {
			pay_password = password;
			pay();
		}
	}

	// 输入密码
	@SuppressWarnings("unused")
	private void inputPassword() {
		// Created and wired to this activity only on first use, so the listener is registered
		// once.
		if (passwordManager == null) {
			passwordManager = new PasswordManager(this);
			passwordManager.setPasswordListener(this);
		}
		passwordManager.showInputDialog();
	}
	
	/***
	 * 支付对话框
	 */
	@Override
	public void onClickListener(String info) {
		// Only the dialog's "ok" result continues; the keyboard is hidden before the password
		// dialog opens.
		if ("ok".equals(info)) {
			ZwyCommon.hideInputMethod(this);
			inputPassword();
		}
	}
	/***
	 * 显示充值对话框
	 * 
	 */
	private void showChargeDialog(Context context) {
		// Builds a two-button dialog: the top-up button opens MyChargeActivity and closes the
		// dialog, and the other button only closes it.
		final Dialog configDialog = new Dialog(context,
				R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog
				.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");
		TextView sure_text = (TextView) configDialog
				.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});

		TextView cancel_text = (TextView) configDialog
				.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}	
}
