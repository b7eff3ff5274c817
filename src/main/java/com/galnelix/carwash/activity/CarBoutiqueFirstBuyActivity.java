/*
 * Builds and submits an order for one boutique product, using the product fields passed in the
 * intent and a delivery address loaded from the server. Address loading is a chain of two posts:
 * getAllAddress lists the saved addresses, and only if that list is not empty does getAddress
 * fetch the single address that refreshView copies into the fields and shows. The submit button is
 * disabled while no address is loaded. Submitting validates those address fields, posts the order,
 * and on success hands the returned order to the payment-selection screen and closes. All
 * responses come back through onConectOver, which tells them apart by request type.
 */
package com.galnelix.carwash.activity;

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
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CarBoutiqueFirstBuyActivity extends SuperActivity {
	private String id;
	private String name;
	private String market_price;
	private String meiche_price;
	/**
	 * Read from the intent; only the value "0" makes initView show the saved-address block and
	 * start loading addresses.
	 */
	private String is_first_consume;
	TitleManager titleManager;

	private TextView text_products_name;
	private TextView text_products_money;
	private TextView tv_original_price_boutique;
	private TextView tv_num_boutique;
	private TextView text_products_money_sum;
	private Button submit_orders;
	private String order_id;
	private String order_code;
	private String money;
	/**
	 * Optional; it is sent with the order only when it is not empty.
	 */
	private String validcode;
	CommonDataInfo dataInfo;

	private TextView tv_recieve_name;
	private TextView tv_phone_number;
	private TextView tv_city;
	private TextView tv_detail_address;

	private View no_first_buy_recevie_address_line;
	private View no_first_buy_recevie_address;
	private View first_buy_recevie_address;

	private String recieve_name;
	private String phone_number;
	private String postal_code;
	private String city;
	private String detail_address;

	/**
	 * Sent as "is_valid" with every order; nothing on this screen changes it.
	 */
	private String is_set_common_recieve_adderss = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_first_buy_view_new);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		// Hides the keyboard before any click is handled.
		ZwyCommon.hideInputMethod(this);
		Intent intent;
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.submit_orders:
			getOderData();
			break;
		// Both address blocks open address management; on return onResume reloads the addresses.
		case R.id.no_first_buy_recevie_address:
			intent = new Intent(this, ManageReceiveAddressActivity.class);
			startActivity(intent);
			break;
		case R.id.first_buy_recevie_address:
			intent = new Intent(this, ManageReceiveAddressActivity.class);
			startActivity(intent);
			break;
		case R.id.refresh_image:
			getAllAddress();
			break;
		default:
			break;
		}
	}

	private void initData() {
		if (TextUtils.isEmpty(recieve_name)) {
			ZwyCommon.showToast("收货人名字不能为空");
			return;
		}

		if (TextUtils.isEmpty(phone_number)) {
			ZwyCommon.showToast("收货人手机号码不能为空");
			return;
		}

		if (TextUtils.isEmpty(postal_code)) {
			ZwyCommon.showToast("收货人邮政编码不能为空");
			return;
		}

		if (TextUtils.isEmpty(city)) {
			ZwyCommon.showToast("收货人所在城市不能为空");
			return;
		}

		if (TextUtils.isEmpty(detail_address)) {
			ZwyCommon.showToast("收货人详细地址不能为空");
			return;
		}

		Intent intent = new Intent(this, CarBoutiquePayOderActivity.class);
		intent.putExtra("flag", true);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		intent.putExtra("validcode", validcode);
		intent.putExtra("meiche_price", meiche_price);
		intent.putExtra("recieve_name", recieve_name);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("postal_code", postal_code);
		intent.putExtra("city", city);
		intent.putExtra("detail_address", detail_address);
		intent.putExtra("is_set_common_recieve_adderss", is_set_common_recieve_adderss);

		startActivity(intent);
		finish();
	}

	private void getOderData() {
		// Checks the fields in order and stops at the first empty one, so only one toast is shown;
		// each field is filled only by refreshView.
		if (TextUtils.isEmpty(recieve_name)) {
			ZwyCommon.showToast("收货人名字不能为空");
			return;
		}

		if (TextUtils.isEmpty(phone_number)) {
			ZwyCommon.showToast("收货人手机号码不能为空");
			return;
		}

		if (TextUtils.isEmpty(postal_code)) {
			ZwyCommon.showToast("收货人邮政编码不能为空");
			return;
		}

		if (TextUtils.isEmpty(city)) {
			ZwyCommon.showToast("收货人所在城市不能为空");
			return;
		}

		if (TextUtils.isEmpty(detail_address)) {
			ZwyCommon.showToast("收货人详细地址不能为空");
			return;
		}

		// The wait dialog stays up until the order response arrives, where onConectOver dismisses
		// it.
		ProgressDialogManager.showWaiteDialog(this, "正在生成订单请稍后~");
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_ODER);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("id", id);
		dataMap.put("money", meiche_price);
		dataMap.put("master_name", recieve_name);
		dataMap.put("phone_number", phone_number);
		dataMap.put("code", postal_code);
		dataMap.put("city", city);
		dataMap.put("address", detail_address);
		dataMap.put("is_valid", is_set_common_recieve_adderss);

		if (!TextUtils.isEmpty(validcode)) {
			dataMap.put("validcode", validcode);
		}

		// The request type doubles as the tag that onConectOver uses to route the reply.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_ODER, this);
	}

	EmptyInfoManager infoManager;

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Called for every response, including order replies that were never preceded by start().
		infoManager.end();
		if (type == ZwyDefine.AUTO_BOUTIQUE_BUY_NOT_FIRST) {
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();
				// The address is applied only when its string form is longer than two characters;
				// otherwise it is just logged and the screen stays as it was.
				if (dataInfo.toString().length() > 2) {
					infoManager.showView(false, null, false);
					refreshView(dataInfo);
				} else {
					ZwyLog.i("test", "dataInfo.toString().length()" + dataInfo.toString().length());
				}
			}

		} else if (type == ZwyDefine.AUTO_BOUTIQUE_GETLIST) {
			if (decode.isLoadOk()) {
				List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
				if (dataList != null) {
					dataList.clear();
				}
				// The response list replaces the local one, so the clear above has no effect on
				// the result.
				dataList = decode.getList();

				ZwyLog.i("test", "dataList.size()==" + dataList.size());

				// A non-empty saved list triggers the second post for the address to use; an empty
				// list shows the "add address" block and disables submit.
				if (dataList.size() > 0) {
					getAddress();
				} else {
					infoManager.showView(false, null, false);
					no_first_buy_recevie_address_line.setVisibility(View.GONE);
					no_first_buy_recevie_address.setVisibility(View.GONE);
					first_buy_recevie_address.setVisibility(View.VISIBLE);
					submit_orders.setEnabled(false);
				}
			}
		} else if (type == ZwyDefine.AUTO_BOUTIQUE_ODER) {
			// Dismissed whether or not the order succeeded; on failure the user stays on this
			// screen.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				order_id = dataInfo.getString("order_id");
				order_code = dataInfo.getString("order_code");
				money = dataInfo.getString("money");

				Intent intent = new Intent(this, SelectDirectPayActivity.class);
				intent.putExtra("name", name);
				intent.putExtra("money", money);
				intent.putExtra("order_code", order_code);
				intent.putExtra("id", order_id);
				intent.putExtra("direct_money", money);
				intent.putExtra("id", order_id);
				intent.putExtra("title", name);
				intent.putExtra("source_type", "3");
				// Because a later putExtra under the same key replaces the earlier value, the
				// payment screen receives this fixed store name as "name" and the product name
				// only as "title".
				intent.putExtra("name", "示例商城总部");
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Copies the address into the fields that getOderData validates and sends, then switches to
	 * the saved-address layout and enables submit.
	 */
	private void refreshView(CommonDataInfo dataInfo) {
		recieve_name = dataInfo.getString("master_name");
		phone_number = dataInfo.getString("phone_number");
		postal_code = dataInfo.getString("code");
		city = dataInfo.getString("city");
		detail_address = dataInfo.getString("address");

		tv_recieve_name.setText(recieve_name);
		tv_phone_number.setText(phone_number);
		tv_city.setText(city);
		tv_detail_address.setText(detail_address);

		no_first_buy_recevie_address_line.setVisibility(View.VISIBLE);
		no_first_buy_recevie_address.setVisibility(View.VISIBLE);
		first_buy_recevie_address.setVisibility(View.GONE);
		submit_orders.setEnabled(true);
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "提交订单", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		// Hides the loading view right away, because nothing has been requested yet.
		infoManager.end();

		// 获取传过来的值
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		market_price = getIntent().getStringExtra("market_price");
		meiche_price = getIntent().getStringExtra("meiche_price");
		is_first_consume = getIntent().getStringExtra("is_first_consume");
		validcode = getIntent().getStringExtra("validcode");

		text_products_name = (TextView) findViewById(R.id.text_products_name);
		text_products_money = (TextView) findViewById(R.id.text_products_money);
		submit_orders = (Button) findViewById(R.id.submit_orders);
		submit_orders.setOnClickListener(this);
		text_products_name.setText(name);
		text_products_money.setText(meiche_price + "元");

		tv_original_price_boutique = (TextView) findViewById(R.id.tv_original_price_boutique);
		tv_original_price_boutique.setText(market_price + "元");

		tv_num_boutique = (TextView) findViewById(R.id.tv_num_boutique);

		text_products_money_sum = (TextView) findViewById(R.id.text_products_money_sum);
		text_products_money_sum.setText(meiche_price + "元");

		// 收货人地址
		tv_recieve_name = (TextView) findViewById(R.id.tv_recieve_name);
		tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_detail_address = (TextView) findViewById(R.id.tv_detail_address);
		no_first_buy_recevie_address_line = findViewById(R.id.no_first_buy_recevie_address_line);

		no_first_buy_recevie_address = findViewById(R.id.no_first_buy_recevie_address);
		no_first_buy_recevie_address.setOnClickListener(this);

		first_buy_recevie_address = findViewById(R.id.first_buy_recevie_address);
		first_buy_recevie_address.setOnClickListener(this);

		// Only is_first_consume of "0" loads saved addresses; a missing value or any other value
		// shows the "add address" block with submit disabled.
		if (!TextUtils.isEmpty(is_first_consume) && is_first_consume.equals("0")) {
			no_first_buy_recevie_address_line.setVisibility(View.VISIBLE);
			no_first_buy_recevie_address.setVisibility(View.VISIBLE);
			first_buy_recevie_address.setVisibility(View.GONE);
			getAllAddress();
		} else {
			no_first_buy_recevie_address_line.setVisibility(View.GONE);
			no_first_buy_recevie_address.setVisibility(View.GONE);
			first_buy_recevie_address.setVisibility(View.VISIBLE);
			submit_orders.setEnabled(false);
		}
	}

	private void getAddress() {
		infoManager.start();
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_BUY_NOT_FIRST), null,
				ZwyDefine.AUTO_BOUTIQUE_BUY_NOT_FIRST, this);
	}

	private void getAllAddress() {
		infoManager.start();
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GETLIST), null,
				ZwyDefine.AUTO_BOUTIQUE_GETLIST, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the address list every time the screen comes back into view, so an address added
		// or edited in address management shows up here.
		getAllAddress();

	}
}
