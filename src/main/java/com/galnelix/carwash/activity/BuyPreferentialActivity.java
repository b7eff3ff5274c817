/*
 * Lets the user buy a number of one coupon, whose title, unit price and coupon_id come from the
 * launching intent. The plus and minus controls and direct typing all change count_edit, and the
 * watcher recomputes count_number and the total on each change. Buying shows a confirmation
 * dialog, then the pay-password entry, or the screen that sets a pay password for a user without
 * one. The entered password is posted with the coupon id and the count, and a successful reply
 * closes the activity.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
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
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class BuyPreferentialActivity extends SuperActivity implements
		PasswordManager.onPasswordListener {

	TextView price_text;
	TextView all_price_text;
	TextView add_text;
	TextView reduce_text;
	Button buy_button;
	EditText count_edit;
	PasswordManager passwordManager;
	TextView title_text;
	

	String coupon_id;
	String txtTitle;
	String price;
	/**
	 * Total as text, last computed by refreshButton; it keeps its old value when the count fails
	 * to parse.
	 */
	String all_price;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		txtTitle = getIntent().getStringExtra("title");
		price = getIntent().getStringExtra("price");
		coupon_id = getIntent().getStringExtra("coupon_id");
		
		setContentView(R.layout.buy_preferential_view);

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
		case R.id.reduce_text:
			// Writing to count_edit triggers the watcher, which reparses the text and overwrites
			// count_number, so the field stays the source of the count.
			count_number--;
			count_edit.setText(count_number + "");
			break;
		case R.id.add_text:
			count_number++;
			count_edit.setText(count_number + "");
			break;
		case R.id.buy_button:
			
			// Shows count_number and all_price as they stood after the last text change.
			showDialog("优惠券"+count_number+"张\n总价"+all_price+"元");
			
			break;
		default:
			break;
		}
	}
	
	private void showDialog(String txtContent) {
		// Checked both before and after the dialog is built, so none is shown on an activity that
		// is closing.
		if(isFinishing())
		{
			return;
		}
		final Dialog conformDialog=new Dialog(this,R.style.selectorDialog);
		conformDialog.setContentView(R.layout.normal_dialog_view);
		TextView title=(TextView) conformDialog.findViewById(R.id.dialog_title);
		TextView dialog_message=(TextView) conformDialog.findViewById(R.id.dialog_message);
		TextView cancel_text=(TextView) conformDialog.findViewById(R.id.cancel_text);
		TextView sure_text=(TextView) conformDialog.findViewById(R.id.sure_text);
		title.setText("订单确认");
		dialog_message.setText(txtContent);
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				conformDialog.dismiss();
				inputPassword();
			}
		});
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				conformDialog.dismiss();
			}
		});
		if(!isFinishing())
		{
			conformDialog.show();
		}
	}

	private void inputPassword() { // 支付密码
		// Without a pay password the purchase stops here and SetPayPasswordActivity opens; the
		// user must start the purchase again afterwards.
		int has_pay_password = UserDataManager.getInstance()
				.isHasPayPassword() ? 1 : 0;
		if (has_pay_password == 1) {
			// Created once and reused; its input comes back through onPasswordInput.
			if (passwordManager == null) {
				passwordManager = new PasswordManager(this);
				passwordManager.setPasswordListener(this);
			}
			passwordManager.showInputDialog();
		} else {
			Intent setting = new Intent();
			setting.setClass(this, SetPayPasswordActivity.class);
			startActivity(setting);
		}
	}

	@Override
	public void onPasswordInput(String data) {
		// An empty password is ignored, so no request is sent.
		if (!TextUtils.isEmpty(data)) {
			buy(data);
		}
	}

	private void buy(String data) {
		ProgressDialogManager.showWaiteDialog(this, "正在提交订单，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.BUY_PREFERENTIAL);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("coupon_id", coupon_id);
		dataMap.put("number", ""+count_number);
		dataMap.put("pay_password", data);
		
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BUY_PREFERENTIAL, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int tag) {
		ProgressDialogManager.cancelWaiteDialog();
		// Only the purchase reply is handled, but the wait dialog is closed first for any tag.
		if(tag==ZwyDefine.BUY_PREFERENTIAL)
		{
			if(decode.isLoadOk())
			{
				ZwyCommon.showToast("购买成功");
				finish();
			}
			else
			{
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "购买优惠券", this).HideImageView(1);

	}

	@Override
	public void initView() {
		title_text=(TextView) findViewById(R.id.title_text_content);
		price_text = (TextView) findViewById(R.id.price_text);
		all_price_text = (TextView) findViewById(R.id.all_price_text);
		add_text = (TextView) findViewById(R.id.add_text);
		add_text.setOnClickListener(this);
		reduce_text = (TextView) findViewById(R.id.reduce_text);
		reduce_text.setOnClickListener(this);
		count_edit = (EditText) findViewById(R.id.count_edit);
		buy_button = (Button) findViewById(R.id.buy_button);
		buy_button.setOnClickListener(this);
		// The watcher is attached before the initial "1" is set, so setting it computes the first
		// total and enables the buttons.
		count_edit.addTextChangedListener(watcher);
		count_edit.setText("1");
		
		
		price_text.setText(price+"元");
		
		title_text.setText(txtTitle);
		

	}

	/**
	 * Starts at 1 to match the initial text; refreshButton replaces it on each edit.
	 */
	int count_number = 1;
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

	private void refreshButton() {
		String count = count_edit.getEditableText().toString();
		try {
			count_number = Integer.parseInt(count);
			// With price "12.5" and count "3" the total is 37.5, shown as "37.5元"; a non-numeric
			// count or price drops count_number to 0.
			float price_int=Float.parseFloat(price);
			float all_price_float=price_int*count_number;
			all_price=all_price_float+"";
			all_price_text.setText(all_price_float+"元");
		} catch (Exception e) {
			count_number = 0;
		}

		// A count of zero or less disables buying and the minus control, which keeps the minus
		// button from taking the count below zero.
		if (count_number <= 0) {
			buy_button.setEnabled(false);
			reduce_text.setEnabled(false);

		} else {
			reduce_text.setEnabled(true);
			buy_button.setEnabled(true);
		}
	}

}
