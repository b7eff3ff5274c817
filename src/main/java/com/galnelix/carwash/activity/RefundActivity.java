/*
 * Collects a refund request for one order and posts it to the server. The order's title, price and
 * code arrive as intent extras, and the user's phone number comes from UserDataManager; initView
 * puts these on screen. A radio group picks one of three payout methods, storing its key in type
 * and showing that method's input panel. A single TextWatcher copies every trimmed input into a
 * string field after each edit. submitInfo checks those copies for the chosen method and posts
 * them; onConectOver then closes the wait dialog and shows either a confirmation dialog or the
 * server's message.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

/**
 * Serves as the click listener for the submit button and the title bar, and as the check listener
 * for the payout radio group.
 */
public class RefundActivity extends SuperActivity implements RadioGroup.OnCheckedChangeListener{
	private EditText editText_account_phone;
	private EditText editText_account_name;
	private EditText editText_alipay_phone;
	private EditText editText_alipay_name;
	private EditText editText_alipay_account;
	private EditText editText_uppay_name;
	private EditText editText_uppay_account;
	private EditText editText_uppay_bank_name;
	private EditText editText_uppay_bank_detail;
	private EditText editText_uppay_phone;
	private EditText return_reason;
	private TextView return_price;
	private TextView user_phone;
	/**
	 * Payout key sent to the server: account, alipay or uppay. It starts as account to match the
	 * radio button that initView checks.
	 */
	String type="account";
	private RadioGroup radioGroups;
	private TextView service_name;
	private Button submit_refund;
	private RadioButton radioButton_account;
	private RadioButton radioButton_alipay;
	private RadioButton radioButton_uppay;
	/**
	 * These String fields mirror the trimmed text of the edit fields. refreshEditText rewrites all
	 * of them, and submitInfo reads only these copies, not the views.
	 */
	private String return_reasons;
	private String account_name;
	private String account_phone;
	private String alipay_name;
	private String alipay_account;
	private String alipay_phone;
	private String uppay_name;
	private String uppay_account;
	private String uppay_bank_name;
	private String uppay_bank_detail;
	private String uppay_phone;
	private String title;
	private String now_price;
	private String login_phone;
	private TextView order_codes;
	private String order_code;
	/**
	 * Input panels for the three methods; onCheckedChanged shows the chosen panel and hides the
	 * other two.
	 */
	private View alipay_refund;
	private View uppay_refund;
	private View account_refund;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refund_layout);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title text closes the screen without submitting anything.
		case R.id.title_left_text:
			finish();
			break;
		case R.id.submit_refund:
			submitInfo();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any other id leaves type and the panel visibility unchanged.
		switch (checkedId) {
		case R.id.radioButton_account:
			type="account";
			account_refund.setVisibility(View.VISIBLE);
			alipay_refund.setVisibility(View.GONE);
			uppay_refund.setVisibility(View.GONE);
			break;
		case R.id.radioButton_alipay:
			type="alipay";
			alipay_refund.setVisibility(View.VISIBLE);
			account_refund.setVisibility(View.GONE);
			uppay_refund.setVisibility(View.GONE);
			break;
		case R.id.radioButton_uppay:
			type="uppay";
			uppay_refund.setVisibility(View.VISIBLE);
			account_refund.setVisibility(View.GONE);
			alipay_refund.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Checks fields in a fixed order and stops at the first empty one with a toast, so the user
	 * gets one prompt at a time. A reason is required for every method. For example, with type
	 * uppay and name and account filled, an empty bank name stops here before the phone is
	 * checked. Emptiness is tested after trim, so whitespace-only input is rejected as well.
	 */
	private void submitInfo() {
		if(return_reasons.isEmpty()){
			ZwyCommon.showToast("请输入退款原因");
			return;
		}
		if(type.equals("account")){
			if(account_name.isEmpty()){
				ZwyCommon.showToast("请输入您的姓名，方便客服人员联系您");
				return;
			}
			if(account_phone.isEmpty()){
				ZwyCommon.showToast("请输入您的手机号码，方便客服人员联系您");
				return;
			}
		}else if(type.equals("alipay")){
			if(alipay_name.isEmpty()){
				ZwyCommon.showToast("请输入您的姓名，方便客服人员联系您");
				return;
			}
			if(alipay_account.isEmpty()){
				ZwyCommon.showToast("请输入您的支付宝账号");
				return;
			}
			if(alipay_phone.isEmpty()){
				ZwyCommon.showToast("请输入您的手机号码，方便客服人员联系您");
				return;
			}
		}else if(type.equals("uppay")){
			if(uppay_name.isEmpty()){
				ZwyCommon.showToast("请输入您的姓名，方便客服人员联系您");
				return;
			}
			if(uppay_account.isEmpty()){
				ZwyCommon.showToast("请输入您的银行卡账号");
				return;
			}
			if(uppay_bank_name.isEmpty()){
				ZwyCommon.showToast("请输入您的银行名称，如(建设银行)");
				return;
			}
			if(uppay_bank_detail.isEmpty()){
				ZwyCommon.showToast("请输入您的开户行名称，如(中国建设银行，中关村支行)");
				return;
			}
			if(uppay_phone.isEmpty()){
				ZwyCommon.showToast("请输入您的手机号码，方便客服人员联系您");
				return;
			}
		}
		
		// onConectOver closes this wait dialog whether the request succeeds or fails.
		ProgressDialogManager.showWaiteDialog(this, "申请退款中，请耐心等待");
		String url = ZwyDefine.getUrl(ZwyDefine.REFUND);
		// The common keys go in first. name and phone_number are shared keys, filled from
		// whichever method is active, and only alipay and uppay add their own account keys.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("login_phone", login_phone);
		dataMap.put("title", title);
		dataMap.put("order_code", order_code);
		dataMap.put("now_price", now_price);
		dataMap.put("return_reasons", return_reasons);
		dataMap.put("type", type);
		if(type.equals("account")){
			dataMap.put("name", account_name);
			dataMap.put("phone_number", account_phone);
		}else if(type.equals("alipay")){
			dataMap.put("alipay_account", alipay_account);
			dataMap.put("name", alipay_name);
			dataMap.put("phone_number", alipay_phone);
		}else if(type.equals("uppay")){
			dataMap.put("uppay_account", uppay_account);
			dataMap.put("uppay_bank_name", uppay_bank_name);
			dataMap.put("uppay_bank_detail", uppay_bank_detail);
			dataMap.put("name", uppay_name);
			dataMap.put("phone_number", uppay_phone);
		}else{
			dataMap.put("name", "0");
			dataMap.put("phone_number", "0");
		}
		// Passes ZwyDefine.REFUND as the request id and this activity as the receiver of the
		// result.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.REFUND, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		ProgressDialogManager.cancelWaiteDialog();
		if(decode.isLoadOk()){
			// On success, sets two static flags in UpdateState and shows the confirmation dialog
			// instead of closing the screen at once.
			UpdateState.myprefrence_back_money = true;
			UpdateState.myOrder_back_money = true;
			this.showOkDialog(RefundActivity.this);
		}else{
			ZwyCommon.showToast(decode.getMessage());
		}
		
	}
	/**
	 * The dialog's button dismisses the dialog and then finishes the activity, so the screen
	 * closes only after the user confirms.
	 */
	private void showOkDialog(final Context context){
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.refund_ok_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title_refund);
		dialog_title.setText("您的退款申请已提交，\n会有客服人员联系您！");
		Button sure_refund = (Button) configDialog.findViewById(R.id.sure_refund);
		sure_refund.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configDialog.dismiss();
				RefundActivity.this.finish();
			}
		});
		
		configDialog.show();
	}
	@Override
	public void initTitle() {
		new TitleManager(this, "申请退款", this).HideImageView(1);
	}

	@Override
	public void initView() {
		user_phone = (TextView) findViewById(R.id.user_phone);
		service_name = (TextView) findViewById(R.id.service_name);
		order_codes = (TextView) findViewById(R.id.order_codes);
		return_price = (TextView) findViewById(R.id.return_price);
		return_reason = (EditText) findViewById(R.id.return_reason);
		// Every input shares one watcher, so editing any field refreshes all the cached strings.
		return_reason.addTextChangedListener(watcher);
		
		editText_account_name = (EditText) findViewById(R.id.editText_account_name);
		editText_account_name.addTextChangedListener(watcher);
		editText_account_phone = (EditText) findViewById(R.id.editText_account_phone);
		editText_account_phone.addTextChangedListener(watcher);
		
		editText_alipay_name = (EditText) findViewById(R.id.editText_alipay_name);
		editText_alipay_name.addTextChangedListener(watcher);
		editText_alipay_account = (EditText) findViewById(R.id.editText_alipay_account);
		editText_alipay_account.addTextChangedListener(watcher);
		editText_alipay_phone = (EditText) findViewById(R.id.editText_alipay_phone);
		editText_alipay_phone.addTextChangedListener(watcher);
		
		editText_uppay_name = (EditText) findViewById(R.id.editText_uppay_name);
		editText_uppay_name.addTextChangedListener(watcher);
		editText_uppay_account = (EditText) findViewById(R.id.editText_uppay_account);
		editText_uppay_account.addTextChangedListener(watcher);
		editText_uppay_bank_name = (EditText) findViewById(R.id.editText_uppay_bank_name);
		editText_uppay_bank_name.addTextChangedListener(watcher);
		editText_uppay_bank_detail = (EditText) findViewById(R.id.editText_uppay_bank_detail);
		editText_uppay_bank_detail.addTextChangedListener(watcher);
		editText_uppay_phone = (EditText) findViewById(R.id.editText_uppay_phone);
		editText_uppay_phone.addTextChangedListener(watcher);
		
		radioButton_account = (RadioButton) findViewById(R.id.radioButton_account);
		// This box is checked before the group listener is attached, so onCheckedChanged does not
		// run while the three panel views are still unassigned.
		radioButton_account.setChecked(true);
		radioButton_alipay = (RadioButton) findViewById(R.id.radioButton_alipay);
		radioButton_uppay = (RadioButton) findViewById(R.id.radioButton_uppay);
		submit_refund = (Button) findViewById(R.id.submit_refund);
		submit_refund.setOnClickListener(this);
		radioGroups = (RadioGroup) findViewById(R.id.radioGroups);
		radioGroups.setOnCheckedChangeListener(this);
		
		alipay_refund = findViewById(R.id.alipay_refund);
		uppay_refund = findViewById(R.id.uppay_refund);
		account_refund = findViewById(R.id.account_refund);
		
		title = this.getIntent().getStringExtra("title");
		service_name.setText(title);
		now_price = this.getIntent().getStringExtra("now_price");
		// The price is shown with a currency suffix but is stored and sent without it.
		return_price.setText(now_price+"元");
		order_code = this.getIntent().getStringExtra("order_code");
		order_codes.setText(order_code);
		login_phone = UserDataManager.getInstance().getPhoneNumber();
		user_phone.setText(login_phone);
		
		// Each method's phone field is prefilled with the logged-in number, so the user edits it
		// only to give a different one.
		editText_account_phone.setText(login_phone);
		editText_alipay_phone.setText(login_phone);
		editText_uppay_phone.setText(login_phone);
		// Called once every view is found, so each cached string is non-null before submitInfo
		// calls isEmpty on it.
		refreshEditText();
	}
	/**
	 * Only afterTextChanged does any work; the other two callbacks are empty.
	 */
	TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			refreshEditText();
		}
	};

	/**
	 * Reads all eleven inputs whatever method is chosen, so switching methods keeps entries made
	 * earlier.
	 */
	private void refreshEditText() {
		return_reasons=return_reason.getText().toString().trim();
		account_name=editText_account_name.getText().toString().trim();
		account_phone=editText_account_phone.getText().toString().trim();
		alipay_name=editText_alipay_name.getText().toString().trim();
		alipay_account=editText_alipay_account.getText().toString().trim();
		alipay_phone=editText_alipay_phone.getText().toString().trim();
		uppay_name=editText_uppay_name.getText().toString().trim();
		uppay_account=editText_uppay_account.getText().toString().trim();
		uppay_bank_name=editText_uppay_bank_name.getText().toString().trim();
		uppay_bank_detail = editText_uppay_bank_detail.getText().toString().trim();
		uppay_phone = editText_uppay_phone.getText().toString().trim();
		
	}

}
