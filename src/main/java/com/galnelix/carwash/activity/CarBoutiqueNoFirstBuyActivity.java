/*
 * Shows the order confirmation for a repeat boutique purchase. Product name, price and image come
 * from the launching Intent, and the receiving contact and address are fetched from the server.
 * initData starts the loading view and posts the request; onConectOver stores the reply, fills the
 * address fields and picks the empty-state view. Submitting hands the product, the code and the
 * loaded address to CarBoutiquePayOderActivity and closes this screen. Data is reloaded on resume,
 * from the refresh image, and after a visit to the address screen opened from the contacts row.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

/**
 * 美车吧闪购码（非首次）
 */
public class CarBoutiqueNoFirstBuyActivity extends SuperActivity {

	/**
	 * Read once in initView from the launching Intent and forwarded as extras on submit.
	 */
	private String meiche_price, is_first_consume, name, id, img, validcode;
	private Button submit_orders;
	private TextView text_products_name, text_products_money, textView_no_first_name, textView_no_first_phone, textView_no_first_address;
	View common_contacts;
	private ImageView img_view_boutique;
	/**
	 * Address fields from the latest successful load; they stay null until a load succeeds, and
	 * they are what sendData forwards.
	 */
	private String master_name;
	private String phone_number;
	private String code;
	private String city;
	private String address;
	private String is_valid;
	EmptyInfoManager infoManager;
	TitleManager titleManager;
	/**
	 * The last successful reply; no shown code clears it, so a later failed reload still counts as
	 * having data.
	 */
	CommonDataInfo dataInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_no_first_buy);
		// initData calls infoManager, which initView creates, so initView must have run before
		// this line.
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs whenever the screen comes back to the front, so an address changed in
		// ManageReceiveAddressActivity is fetched again.
		initData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.common_contacts:
			Intent intent = new Intent(CarBoutiqueNoFirstBuyActivity.this, ManageReceiveAddressActivity.class);
			startActivity(intent);
			break;
		case R.id.submit_orders:
			sendData();
			break;
		case R.id.refresh_image:
			initData();
			break;
		default:
			break;
		}
	}

	// 订单详情
	private void sendData() {
		Intent intent = new Intent(CarBoutiqueNoFirstBuyActivity.this, CarBoutiquePayOderActivity.class);
		// The product id is sent under both "id" and "ids", with flag set to true for the payment
		// screen.
		intent.putExtra("flag", true);
		intent.putExtra("name", name);
		intent.putExtra("id", id);
		intent.putExtra("ids", id);
		intent.putExtra("validcode", validcode);
		intent.putExtra("meiche_price", meiche_price);
		intent.putExtra("recieve_name", master_name);
		intent.putExtra("phone_number", phone_number);
		intent.putExtra("postal_code", code);
		intent.putExtra("city", city);
		intent.putExtra("detail_address", address);
		intent.putExtra("is_set_common_recieve_adderss", is_valid);
		startActivity(intent);
		// Finished so that going back from the payment screen does not return here.
		finish();
	}

	private void initData() {
		infoManager.start();
		getData();
	}

	private void getData() {
		int type = ZwyDefine.AUTO_BOUTIQUE_BUY_NOT_FIRST;
		String url = ZwyDefine.getUrl(type);
		// The body is null, so the request carries no parameters from this screen.
		NetDataDecode.loadDataPost(url, null, type, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// The loading view is ended whether or not the load succeeded.
		infoManager.end();
		if (decode.isLoadOk()) {
			dataInfo = decode.getDataInfo();
			refreshView(dataInfo);
		}
		refreshEmptyView(decode);
	}

	private void refreshView(CommonDataInfo dataInfo) {

		master_name = dataInfo.getString("master_name");
		phone_number = dataInfo.getString("phone_number");
		code = dataInfo.getString("code");
		city = dataInfo.getString("city");
		address = dataInfo.getString("address");
		is_valid = dataInfo.getString("is_valid");
		textView_no_first_phone.setText(phone_number);
		textView_no_first_name.setText(master_name);
		// City and street are joined with no separator, e.g. "Shenzhen" and "Road 1" show as
		// "ShenzhenRoad 1".
		textView_no_first_address.setText(city + address);
	}

	private void refreshEmptyView(NetDataDecode decode) {
		// There are three outcomes. With no data and a successful load, it shows the no-data text
		// with the third argument false. With no data and a failed load, it shows the
		// connection-failure text with the third argument true. Any stored data hides the empty
		// view.
		if (dataInfo == null) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "确认订单", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		meiche_price = getIntent().getStringExtra("meiche_price");
		is_first_consume = getIntent().getStringExtra("is_first_consume");
		img = getIntent().getStringExtra("img");
		validcode = getIntent().getStringExtra("validcode");
		img_view_boutique = (ImageView) findViewById(R.id.img_view_boutique);
		text_products_name = (TextView) findViewById(R.id.text_products_name);
		text_products_money = (TextView) findViewById(R.id.text_products_money);
		textView_no_first_name = (TextView) findViewById(R.id.textView_no_first_name);
		textView_no_first_phone = (TextView) findViewById(R.id.textView_no_first_phone);
		textView_no_first_address = (TextView) findViewById(R.id.textView_no_first_address);
		submit_orders = (Button) findViewById(R.id.submit_orders);
		common_contacts = findViewById(R.id.common_contacts);
		common_contacts.setOnClickListener(this);
		submit_orders.setOnClickListener(this);
		// Image, name and price come straight from the Intent and show before any network reply;
		// the price gets a 元 suffix, e.g. "80" shows as "80元".
		ImageLoader.getInstance().displayImage(img, img_view_boutique, ImageLoaderManager.getInstance().getDiaDisplayImageOptions());
		text_products_name.setText(name);
		text_products_money.setText(meiche_price + "元");
	}

}
