/*
 * Checkout screen for a boutique product order. On start it either creates the order on the server
 * (AUTO_BOUTIQUE_ODER) or, when the 'jump' extra equals "jump", reuses order ids and amounts
 * passed in the intent; in both cases it loads the delivery address by address_id. Every network
 * reply arrives in onConectOver, which dispatches on the request type and stores the returned
 * order id and code in fields. The submit button hands these fields to SelectDirectPayActivity. A
 * separate path runs from the payment dialog's "ok" through the password dialog to a BUY_PAY2
 * request, whose reply opens PayOkActivity or reports the error. The jump value decides throughout
 * whether the plural fields (ids, moneys, common_names, order_codes) or the single-order fields
 * are used.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class CarBoutiquePayOderNewActivity extends SuperActivity implements
		OnDialogClickListener, PasswordManager.onPasswordListener {

	TitleManager titleManager;
	private TextView tv_city;
	private TextView tv_recieve_name;
	private TextView tv_phone_number;
	private TextView tv_detail_address;
	private Button submit_orders;
	/**
	 * Order code taken from the create-order reply; read only when jump is not "jump".
	 */
	private String order_code;
	/**
	 * Intent extra 'flag'; when true the submit path sends money, order_id and name instead of the
	 * plural fields, whatever jump is.
	 */
	private boolean flag;
	private String address_id;
	EmptyInfoManager infoManager;
	/**
	 * Equals "jump" when the order already exists, which skips order creation and switches every
	 * request and label to the plural fields.
	 */
	private String jump;
	private TextView text_products_name;
	private TextView text_products_money;
	private TextView text_products_money_sum;
	/**
	 * Last replies of the create-order, pay and address requests respectively; dataInfo is kept so
	 * onRestart can reapply it.
	 */
	CommonDataInfo dataInfo, dataInfo2, dataInfo3;
	private String id;
	private String money;
	private String common_names;
	private String moneys;
	private String ids;
	private String phone_number;
	private String master_name;
	private String code;
	private String address;
	private String city;
	private String market_price;
	private TextView tv_original_price_boutique;
	private TextView tv_num_boutique;
	private String name;
	/**
	 * Server order id from refreshView, set to an empty string rather than null when the reply
	 * lacks it.
	 */
	private String order_id;
	/**
	 * Defaults to "1" but initGetIntent overwrites it with the 'is_set_common_recieve_adderss'
	 * extra, which is null when that extra is absent.
	 */
	private String is_valid = "1";
	/**
	 * Set only by onPasswordInput, immediately before getPayData sends it.
	 */
	private String pay_password;
	PasswordManager passwordManager;
	DialogManager2 dialogManager2;
	private String total_point;

	private String validcode;
	/** 支付完成的时间 **/
	private String paid_time;
	private String order_ids;
	private String order_money;
	private String order_codes;
	private final String TEST = "test";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_pay_oder_new_new);
		// Reads jump and infoManager, which are assigned only in initView, so initView must
		// already have run by this point; in the jump case only the loading state is ended because
		// no order request is sent.
		if (null != jump && jump.equals("jump")) {
			infoManager.end();
		} else {
			initOderData();
		}
		// The address request is sent in both cases, so without jump two requests are in flight at
		// once and each reply ends the shared loading indicator.
		getAddress();
		ZwyContextKeeper.addActivity(this);
	}


	/**
	 * Copies the launch extras into fields; getStringExtra yields null for a missing key, so any
	 * of these may be null and then shows as "null" when concatenated into price text.
	 */
	private void initGetIntent() {
		ids = getIntent().getStringExtra("ids");
		address_id = getIntent().getStringExtra("address_id");
		jump = getIntent().getStringExtra("jump");
		order_codes = getIntent().getStringExtra("order_codes");
		ZwyLog.i("test", "order_codes=" + order_codes);
		moneys = getIntent().getStringExtra("moneys");
		common_names = getIntent().getStringExtra("common_names");
		flag = getIntent().getBooleanExtra("flag", false);
		name = getIntent().getStringExtra("name");
		validcode = getIntent().getStringExtra("validcode");
		id = getIntent().getStringExtra("id");
		money = getIntent().getStringExtra("meiche_price");
		market_price = getIntent().getStringExtra("market_price");
		master_name = getIntent().getStringExtra("recieve_name");
		phone_number = getIntent().getStringExtra("phone_number");
		code = getIntent().getStringExtra("postal_code");
		city = getIntent().getStringExtra("city");
		address = getIntent().getStringExtra("detail_address");
		is_valid = getIntent().getStringExtra("is_set_common_recieve_adderss");
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// Builds the hand-off to SelectDirectPayActivity, then finishes this screen so back
		// navigation does not return here.
		case R.id.submit_orders:
			intent = new Intent(this, SelectDirectPayActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("money", money);
			if (null != jump && jump.equals("jump")) {
				intent.putExtra("order_code", order_codes);
			} else {
				intent.putExtra("order_code", order_code);
			}
			// Because putExtra replaces an existing key, the 'id' put here is overridden by the
			// flag branch below, which decides the value actually sent.
			if (null != jump && jump.equals("jump")) {
				intent.putExtra("id", ids);
				ZwyLog.i("test", "order_id=ids="+order_id);
			} else {
				intent.putExtra("id", order_id);
				ZwyLog.i("test", "order_id="+order_id);
			}
			// Example: flag true sends money, order_id and name; flag false sends moneys, ids and
			// common_names.
			if (flag) {
				intent.putExtra("direct_money", money);
				intent.putExtra("id", order_id);
				intent.putExtra("title", name);
			} else {
				intent.putExtra("direct_money", moneys);
				intent.putExtra("id", ids);
				intent.putExtra("title", common_names);
			}
			intent.putExtra("source_type", "3");
			intent.putExtra("name", "示例商户");
			startActivity(intent);
			finish();
			break;
		// Retry only re-creates the order; in the jump case there is nothing to reload.
		case R.id.refresh_image:
			if (null != jump && jump.equals("jump")) {

			} else {
				initOderData();
			}
			break;
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-applies the stored create-order reply to the order fields when the user comes back to
		// this screen; the jump case never has one.
		if (null != jump && jump.equals("jump")) {

		} else if (null != dataInfo) {
			refreshView(dataInfo);
		}

	}

	/**
	 * Sends the payment with the entered password; the waiting dialog is cancelled in the BUY_PAY2
	 * branch of onConectOver whatever the outcome.
	 */
	private void getPayData() {
		ProgressDialogManager.showWaiteDialog(this, "正在支付，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.BUY_PAY2);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		if (null != jump && jump.equals("jump")) {
			dataMap.put("id", ids);
		} else {
			dataMap.put("id", order_id);
		}
		dataMap.put("pay_password", pay_password);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BUY_PAY2, this);
	}

	/**
	 * Shows the loading state before the create-order request; the reply's branch in onConectOver
	 * ends it.
	 */
	private void initOderData() {
		infoManager.start();
		getOderData();
	}

	/**
	 * Posts the product id, price and delivery fields from the intent to create the order;
	 * validcode is added only when non-empty, so an empty or missing one is not sent at all.
	 */
	private void getOderData() {
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_ODER);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);
		dataMap.put("money", money);
		dataMap.put("master_name", master_name);
		dataMap.put("phone_number", phone_number);
		dataMap.put("code", code);
		dataMap.put("city", city);
		dataMap.put("address", address);
		dataMap.put("is_valid", is_valid);
		if(!TextUtils.isEmpty(validcode)){
			dataMap.put("validcode", validcode);
		}

		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_ODER, this);
	}

	/**
	 * Requests the saved address for address_id; the reply overwrites the address fields that came
	 * from the intent.
	 */
	private void getAddress() {
		infoManager.start();
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GETADDRESS);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("address_id", address_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_GETADDRESS, this);
	}

	/**
	 * Single callback for all three requests, told apart by type; each branch ends its own loading
	 * or waiting UI before reading the reply.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.AUTO_BOUTIQUE_ODER) {
			infoManager.end();
			// On failure dataInfo keeps its previous value, so refreshEmptyView below may still
			// treat the screen as having data.
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();

				if (null != dataInfo) {
					refreshView(dataInfo);
				}
			}
			refreshEmptyView(decode, dataInfo);
		} else if (type == ZwyDefine.BUY_PAY2) {
			ProgressDialogManager.cancelWaiteDialog();
			// Read whether or not the load succeeded; refreshPayView checks isLoadOk itself.
			dataInfo2 = decode.getDataInfo();
			refreshPayView(dataInfo2, decode);
			refreshEmptyView(decode, dataInfo2);
		} else if (type == ZwyDefine.AUTO_BOUTIQUE_GETADDRESS) {
			infoManager.end();
			if (decode.isLoadOk()) {
				dataInfo3 = decode.getDataInfo();
				refreshAddress(dataInfo3);
				// Hides the empty/error view; refreshEmptyView right after does the same unless
				// the reply data is null.
				infoManager.showView(false, null, false);
			}
			refreshEmptyView(decode, dataInfo3);
		}
	}

	/**
	 * Fills the address fields and labels; the postal code is stored for later requests but not
	 * shown.
	 */
	private void refreshAddress(CommonDataInfo dataInfo) {
		master_name = dataInfo.getString("master_name");
		phone_number = dataInfo.getString("phone_number");
		code = dataInfo.getString("code");
		city = dataInfo.getString("city");
		address = dataInfo.getString("address");
		tv_recieve_name.setText(master_name);
		tv_phone_number.setText(phone_number);
		tv_city.setText(city);
		tv_detail_address.setText(address);
	}

	/**
	 * Keeps order id, code and money from the create-order reply for the submit and pay paths.
	 */
	private void refreshView(CommonDataInfo dataInfo) {
		if (null != dataInfo.getString("order_id")) {
			order_id = dataInfo.getString("order_id");
		} else {
			order_id = "";
		}
		order_code = dataInfo.getString("order_code");
		ZwyLog.i("test", "order_code="+order_code);
		order_money = dataInfo.getString("money");
	}

	/**
	 * On success opens PayOkActivity with the paid time and points from the reply plus the product
	 * name and amount chosen by jump, then finishes; on failure it shows the charge dialog for
	 * result code "211" and otherwise toasts the server message.
	 */
	private void refreshPayView(CommonDataInfo dataInfo, NetDataDecode decode) {
		if (decode.isLoadOk()) {
			Intent intent = new Intent();
			paid_time = dataInfo.getString("paid_time");
			total_point = dataInfo.getString("total_point");
			intent.putExtra("total_point", total_point);
			intent.putExtra("first_pay_reward", "0");
			intent.putExtra("store_id", "-10086");
			intent.putExtra("store_name", "示例科技公司");
			intent.putExtra("paid_time", paid_time);
			if (null != jump && jump.equals("jump")) {
				intent.putExtra("plate_number", common_names);
				intent.putExtra("total_price", moneys);
			} else {
				intent.putExtra("plate_number", name);
				intent.putExtra("total_price", money);
			}
			intent.putExtra("CarBoutiquePayOderActivity",
					"CarBoutiquePayOderActivity");
			intent.setClass(this, PayOkActivity.class);
			startActivity(intent);
			finish();
		} else {
			// 211: insufficient balance
			if ("211".equals(decode.getResultCode())) {
				showChargeDialog(this);
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	/**
	 * Confirmation dialog with the name and amount chosen by jump; its "ok" reaches
	 * onClickListener, which starts the password step.
	 */
	private void showPayDialog() {
		if (dialogManager2 == null) {
			dialogManager2 = new DialogManager2(this);
		}
		dialogManager2.setOnDialogClickListener(this);
		if (null != jump && jump.equals("jump")) {
			dialogManager2.showDialogInfo(common_names, "支付金额", moneys + "元", "",
					"", "", "");
		} else {
			dialogManager2.showDialogInfo(name, "支付金额", money + "元", "", "", "",
					"");
		}
	}

	/**
	 * No data after a successful load shows 暂无数据; a failure with no message shows the
	 * connection-failure text, the only case passing true as the third argument; a failure with a
	 * message shows that message; any non-null data hides the view.
	 */
	private void refreshEmptyView(NetDataDecode decode, CommonDataInfo dataInfo) {

		if (dataInfo == null) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				// 服务器联网失败提示
				if (decode.getMessage() == null) {
					infoManager.showView(true, "连接服务器失败！", true);
				} else {
					infoManager.showView(true, decode.getMessage(), false);
				}
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "支付订单", this);
		titleManager.HideImageView(1);
	}

	/**
	 * initGetIntent runs first so the labels below can show the intent values; the price labels
	 * append 元 to moneys and market_price.
	 */
	@Override
	public void initView() {
		initGetIntent();
		infoManager = new EmptyInfoManager(this, this);
		text_products_name = (TextView) findViewById(R.id.text_products_name);
		text_products_name.setText(common_names);
		tv_original_price_boutique = (TextView) findViewById(R.id.tv_original_price_boutique);
		tv_original_price_boutique.setText(market_price + "元");
		text_products_money = (TextView) findViewById(R.id.text_products_money);
		text_products_money.setText(moneys + "元");
		tv_num_boutique = (TextView) findViewById(R.id.tv_num_boutique);
		text_products_money_sum = (TextView) findViewById(R.id.text_products_money_sum);
		text_products_money_sum.setText(moneys + "元");
		tv_recieve_name = (TextView) findViewById(R.id.tv_recieve_name);

		tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_detail_address = (TextView) findViewById(R.id.tv_detail_address);

		submit_orders = (Button) findViewById(R.id.submit_orders);
		submit_orders.setOnClickListener(this);
	}

	/**
	 * An empty password sends no request.
	 */
	@Override
	public void onPasswordInput(String password) {
		if (!TextUtils.isEmpty(password)) {
			pay_password = password;
			getPayData();
		}
	}

	/**
	 * Creates the password dialog once and reuses it, registering this activity as listener so the
	 * entered password comes back to onPasswordInput.
	 */
	private void inputPassword() {
		if (passwordManager == null) {
			passwordManager = new PasswordManager(this);
			passwordManager.setPasswordListener(this);
		}
		passwordManager.showInputDialog();
	}

	/**
	 * Any answer other than "ok" does nothing; the keyboard is hidden before the password dialog
	 * opens.
	 */
	@Override
	public void onClickListener(String info) {
		if ("ok".equals(info)) {
			ZwyCommon.hideInputMethod(this);
			inputPassword();
		}
	}

	/**
	 * Two-button prompt: 充值 opens MyChargeActivity and dismisses, the other button only dismisses;
	 * this screen itself is not finished.
	 */
	private void showChargeDialog(final Context context) {
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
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
