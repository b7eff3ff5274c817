/*
 * Shows one boutique order and lets the user pay for it or confirm receipt, depending on its
 * state. The order is fetched from the server when the Intent has an "id", or read from a
 * serialized CommonDataInfo in the Intent. Either way setText fills the fields and then getAddress
 * fetches the delivery address. onConectOver tells the three replies apart by type: order detail,
 * address, and receipt confirmation, which is posted after the user accepts the OneLineDialog. The
 * static isRefresh flag lets another screen mark the order paid, so onResume shows it as awaiting
 * shipment.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.dialog.OneLineDialog;
import com.galnelix.carwash.fragment.CarBoutiqueOrderListAllFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 美车吧订单详情
 */
public class CarBoutiqueOrderDetailActivity extends SuperActivity implements OnDialogClickListener {

	private TextView tv_boutique_oder_odercode, tv_boutique_oder_store, tv_boutique_oder_time, tv_boutique_oder_amount;
	/**
	 * Set from outside this class; onResume consumes it once, and initView clears it for each new
	 * detail screen.
	 */
	public static boolean isRefresh=false;
	private TextView tv_boutique_oder_markect_money, tv_boutique_oder_meiche_discount, tv_boutique_oder_sum_money, tv_boutique_oder_sum_moneys;
	private Button btn_boutique_oder_pay_recieve;
	private View address_layout;
	/**
	 * Order fields copied by setText; state decides the button label and what a click on it does.
	 */
	String id, source_id, amount, money, state, date_recorded, source_type,
			order_code, is_commented, refund_state, address_id, city_code,
			market_price, img, name,store_name,store_id;
	private TextView tv_recieve_name, tv_phone_number, tv_city,tv_detail_address;
	CommonDataInfo dataInfo;
	EmptyInfoManager infoManager;
	TitleManager titleManager;
	/**
	 * Delivery address from the latest successful address reply.
	 */
	private String city,code,address,phone_number,master_name;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_order_detail_view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before use, so one paid mark updates the screen once; state moves to
		// "finished" without reloading the order.
		if(isRefresh){
			isRefresh=false;
			state="finished";
			btn_boutique_oder_pay_recieve.setText("待发货");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.btn_boutique_oder_pay_recieve:
			// The click follows state: "init" opens payment, "finished" only shows a waiting
			// toast, "sended" asks for receipt confirmation, and "received" or any other value
			// does nothing.
			if(!TextUtils.isEmpty(state)&&state.equals("init")){//支付
				jumpToPay();
			}else if(!TextUtils.isEmpty(state)&&state.equals("finished")){//待发货
				ZwyCommon.showToast("美车吧发货中，请耐心等待~");
			}else if(!TextUtils.isEmpty(state)&&state.equals("sended")){//去收货
				confirmGoods();
			}else if(!TextUtils.isEmpty(state)&&state.equals("received")){//已收货
			}
			break;
		default:
			break;
		}

	}

	private void initData() {
		infoManager.start();
		int type = ZwyDefine.TRADING_CENTER_GETDETAIL;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// The Intent's "id" is sent as the order id; this path runs only when that id is
		// non-empty.
		dataMap.put("id", store_id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	//跳转到支付
	private void jumpToPay() {
		Intent intent = new Intent(CarBoutiqueOrderDetailActivity.this, SelectDirectPayActivity.class);
		intent.putExtra("name", store_name);
		intent.putExtra("money", money);
		intent.putExtra("order_code",order_code);
		intent.putExtra("id", id);
		intent.putExtra("direct_money", money);
		intent.putExtra("title", name);
		intent.putExtra("source_type", "3");
		// An Intent keeps one value per key, so this later "name" replaces store_name and the
		// payment screen gets the fixed headquarters label.
		intent.putExtra("name", "美车吧总部");
		startActivity(intent);
	}

	//确认收货
	private void confirmGoods() {
		OneLineDialog dialog = new OneLineDialog(this);
		dialog.showOneLine("请确认已收到精品，再确认收货，\n以免造成个人损失!");
		// The confirm-receipt request is sent only from onClickListener, when the dialog reports
		// "ok".
		dialog.setOnDialogClickListener(this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED) {//确认收货接口
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				ZwyCommon.showToast("收货确认，祝您生活愉快！");
				// Marks the order list fragment for reload and moves this screen to the final
				// state without fetching the order again.
				CarBoutiqueOrderListAllFragment.refresh=true;
				btn_boutique_oder_pay_recieve.setText("已收货");
				state="received";
			}
			
		} else if (type == ZwyDefine.AUTO_BOUTIQUE_GETADDRESS) {
			// Ends the loading view started in initData or getAddress; on failure the whole
			// address block is hidden instead of showing an error.
			infoManager.end();
			if (decode.isLoadOk()) {
				CommonDataInfo addressInfo = decode.getDataInfo();
				refreshAddress(addressInfo);
				infoManager.showView(false, null, false);
			}else {
				address_layout.setVisibility(View.GONE);
			}
		}else if (type==ZwyDefine.TRADING_CENTER_GETDETAIL) {
			// A successful detail reply leaves the loading view running; the address reply that
			// setText triggers ends it.
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();
				setText(dataInfo);
			}else {
				infoManager.end();
				ZwyCommon.showToast("订单详情加载失败，请稍后重试");
			}
		}

	}


	private void getAddress() {
		// When store_id is set, initData has already started the loading view and it is still
		// running, so it is started here only for an order passed in the Intent.
		if(TextUtils.isEmpty(store_id)){
			infoManager.start();
		}
		int type = ZwyDefine.AUTO_BOUTIQUE_GETADDRESS;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// address_id comes from the order data stored by setText, so this must run after setText.
		dataMap.put("address_id", address_id);
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	private void refreshAddress(CommonDataInfo addressInfo) {
		master_name = addressInfo.getString("master_name");
		phone_number = addressInfo.getString("phone_number");
		code = addressInfo.getString("code");
		city = addressInfo.getString("city");
		address = addressInfo.getString("address");
		tv_recieve_name.setText(master_name);
		tv_phone_number.setText(phone_number);
		tv_city.setText(city);
		tv_detail_address.setText(address);
	}


	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "订单详情", this);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		// The Intent "id" picks the source: if present, the order is fetched by id; if absent, the
		// Intent must carry a serialized "CommonDataInfo".
		store_id = getIntent().getStringExtra("id");
		// A detail opened now shows the order as loaded; only one left below the payment may take the flag.
		isRefresh = false;
		ZwyLog.i("test", "store_id="+store_id);
		tv_boutique_oder_odercode = (TextView) findViewById(R.id.tv_boutique_oder_odercode);
		tv_boutique_oder_store = (TextView) findViewById(R.id.tv_boutique_oder_store);
		tv_boutique_oder_time = (TextView) findViewById(R.id.tv_boutique_oder_time);
		tv_boutique_oder_amount = (TextView) findViewById(R.id.tv_boutique_oder_amount);
		tv_boutique_oder_markect_money = (TextView) findViewById(R.id.tv_boutique_oder_markect_money);
		tv_boutique_oder_meiche_discount = (TextView) findViewById(R.id.tv_boutique_oder_meiche_discount);
		tv_boutique_oder_sum_money = (TextView) findViewById(R.id.tv_boutique_oder_sum_money);
		tv_boutique_oder_sum_moneys = (TextView) findViewById(R.id.tv_boutique_oder_sum_moneys);
		tv_recieve_name = (TextView) findViewById(R.id.tv_recieve_name);
		tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_detail_address = (TextView) findViewById(R.id.tv_detail_address);
		address_layout = findViewById(R.id.address_layout);
		btn_boutique_oder_pay_recieve = (Button) findViewById(R.id.btn_boutique_oder_pay_recieve);
		btn_boutique_oder_pay_recieve.setOnClickListener(this);
		if(!TextUtils.isEmpty(store_id)){
			initData();	
		}else {
			// No detail request runs in this path; getAddress, called from setText, starts and
			// ends the loading view.
			dataInfo = (CommonDataInfo) getIntent().getSerializableExtra("CommonDataInfo");
			setText(dataInfo);	
		}
		
	}

	private void setText(CommonDataInfo dataInfo) {
		id = dataInfo.getString("id");
		source_id = dataInfo.getString("source_id");
		amount = dataInfo.getString("amount");
		money = dataInfo.getString("money");
		state = dataInfo.getString("state");
		date_recorded = dataInfo.getString("date_recorded");
		source_type = dataInfo.getString("source_type");
		order_code = dataInfo.getString("order_code");
		is_commented = dataInfo.getString("is_commented");
		refund_state = dataInfo.getString("refund_state");
		address_id = dataInfo.getString("address_id");
		city_code = dataInfo.getString("city_code");
		market_price = dataInfo.getString("market_price");
		img = dataInfo.getString("img");
		name = dataInfo.getString("name");
		store_name = dataInfo.getString("store_name");
		tv_boutique_oder_odercode.setText(order_code);
		tv_boutique_oder_store.setText("美车吧");
		tv_boutique_oder_time.setText(date_recorded);
		tv_boutique_oder_amount.setText(amount);
		tv_boutique_oder_markect_money.setText(market_price+"元");
		// The discount is market price minus the money paid, as floats. For example, market_price
		// "100" and money "80" give 20.0, shown as "-20.0元". Both strings must parse as numbers,
		// or Float.parseFloat throws.
		float meiche_price=Float.parseFloat(market_price)-Float.parseFloat(money);
		tv_boutique_oder_meiche_discount.setText("-"+meiche_price+"元");
		tv_boutique_oder_sum_money.setText(money+"元");
		tv_boutique_oder_sum_moneys.setText("总计:"+money+"元");
		// Any state outside these four leaves the button text as laid out.
		if (!TextUtils.isEmpty(state) && state.equals("init")) {
			btn_boutique_oder_pay_recieve.setText("支付");
		} else if (!TextUtils.isEmpty(state) && state.equals("finished")) {
			btn_boutique_oder_pay_recieve.setText("待发货");
		} else if (!TextUtils.isEmpty(state) && state.equals("sended")) {
			btn_boutique_oder_pay_recieve.setText("确认收货");
		} else if (!TextUtils.isEmpty(state) && state.equals("received")) {
			btn_boutique_oder_pay_recieve.setText("已收货");
		}
		getAddress();//获取用户收货地址
	}

	@Override
	public void onClickListener(String info) {
		// Any other dialog result sends nothing.
		if ("ok".equals(info)) {
			ProgressDialogManager.showWaiteDialog(this, "确认中，请稍后");
			int type = ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			// Uses the order id stored by setText from the order data.
			dataMap.put("id", id);
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}

}
