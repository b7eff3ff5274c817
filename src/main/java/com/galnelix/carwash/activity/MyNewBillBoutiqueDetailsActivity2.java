/*
 * Shows a boutique order's details in the product-ordering layout, reused read-only, with a button
 * to confirm receipt. initView reads the "common_id" extra, binds the views and starts the detail
 * request itself, so the order loads once per creation and not on each resume. onConectOver
 * handles the detail and confirmation replies. refreshView stores the returned order, product and
 * address values in fields, copies part of them into the views, and keeps the order id for the
 * confirmation request. Every reply also passes through refreshEmptyView to show or clear the
 * no-data or error overlay.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class MyNewBillBoutiqueDetailsActivity2 extends SuperActivity {

	private Button submit_orders;
	private TextView text_products_name 
	, tv_original_price_boutique ,
	 text_products_money , tv_num_boutique , text_products_money_sum ,
	  tv_recieve_name ,  tv_phone_number , tv_city , tv_detail_address;
	// 网络加载器
    EmptyInfoManager infoManager;
	private String common_id;
	/**
	 * Consume record id from the last successful detail load. It is null until then, and
	 * confirmGoods sends it.
	 */
	String id;
	private Button confirm_goods;
	
	 /**
	  * Copies of values from the last detail payload, overwritten by refreshView on each
	  * successful load.
	  */
	 String name;
	 String address_id;
	 String city;
	 String address;
	 String meiche_price;
	 String phone_number;
	 String code;
	 String market_price;
	 String money;// 支付金额
	 String state;
	 String refund_state;
	 String master_name;// 收件人名字
	 String is_commented;
	 String order_code;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView looks its views up in this layout, so it has to run after this call.
		setContentView(R.layout.car_boutique_pay_oder_new_new);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.confirm_goods_button:// 确认收货
			confirmGoods();
			break;
		default:
			break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Depends on infoManager and common_id, both of which initView sets just before it calls this
	 * method.
	 */
	private void initData() {
		infoManager.start();
		int type = ZwyDefine.TRADINGCENTE_GOOD_DETAILS;
		
		String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", common_id);
		NetDataDecode.loadDataPost(url, map, type, this);
	}
	private void confirmGoods() {
		// The wait dialog stays until the confirmation reply arrives in onConectOver.
		ProgressDialogManager.showWaiteDialog(this,"确认中，请稍后");
		int type = ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED;
		
		String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		NetDataDecode.loadDataPost(url, map, type, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// end runs for every reply, so a confirmation reply also closes the loading state; the
		// detail branch calls it a second time.
		infoManager.end();
		if (type == ZwyDefine.TRADINGCENTE_GOOD_DETAILS) {
	        infoManager.end();
	        if (decode.isLoadOk()) {
	            refreshView(decode);
	        }
			
		}if(type == ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("收货确认，祝您生活愉快！");
				confirm_goods.setVisibility(View.GONE);
                 initData();
 			}
			
		}
        // Runs for both reply types, so either one can show or clear the overlay.
        refreshEmptyView(decode);
	}
   private void refreshView(NetDataDecode decode) {
        CommonDataInfo info = decode.getDataInfo();
        HashMap<String, Object> map_consume = info.getHashMapByKey("consume");
		id = (String) map_consume.get("id");
		 money = (String) map_consume.get("money");
		 state = (String) map_consume.get("state");
		 order_code = (String) map_consume.get("order_code");
		 is_commented = (String) map_consume.get("is_commented");
		 refund_state = (String) map_consume.get("refund_state");
		 address_id = (String) map_consume.get("address_id");
		 // "finished" shows the confirm button and "received" hides it. Any other state leaves the
		 // button as the layout or an earlier load left it.
		 if (!state.isEmpty() && state.equals("finished")) {
			 confirm_goods.setVisibility(View.VISIBLE);
		} else if (!state.isEmpty()
				&& state.equals("received")) {
			confirm_goods.setVisibility(View.GONE);
		} 
		HashMap<String, Object> map_auto_ela = info.getHashMapByKey("auto_ela");
		 name = (String) map_auto_ela.get("name");
		 market_price = (String) map_auto_ela.get("market_price");
		 meiche_price = (String) map_auto_ela.get("meiche_price");
        HashMap<String, Object> map_shipping_address = info.getHashMapByKey("shipping_address");
         master_name = (String) map_shipping_address.get("master_name");// 收件人名字
		 phone_number = (String) map_shipping_address.get("phone_number");
		 code = (String) map_shipping_address.get("code");
		 city = (String) map_shipping_address.get("city");
		 address = (String) map_shipping_address.get("address");
		info.getHashMapByKey("comment");
         // The submit button belongs to the ordering layout and is hidden because this screen
         // shows an existing order.
         submit_orders.setVisibility(View.GONE);
         text_products_name.setText(name);
         // Prices get a 元 suffix, so market_price "120" shows 120元. Both the unit-price line and
         // the total line show meiche_price.
         tv_original_price_boutique.setText(market_price+"元");
         text_products_money.setText(meiche_price+"元");
         text_products_money_sum.setText(meiche_price+"元");
         tv_recieve_name.setText(master_name);
         tv_phone_number.setText(phone_number);
         tv_city.setText(city);
         tv_detail_address.setText(address);
	}
	@Override
	public void initTitle() {
		new TitleManager(this, "订单详情", this);
	}

	@Override
	public void initView() {
        infoManager = new EmptyInfoManager(this, this);
        // The order key has to be read before initData runs at the end of this method.
        common_id = getIntent().getStringExtra("common_id");
		text_products_name = (TextView) findViewById(R.id.text_products_name);
		tv_original_price_boutique = (TextView) findViewById(R.id.tv_original_price_boutique);
		text_products_money = (TextView) findViewById(R.id.text_products_money);
		tv_num_boutique = (TextView) findViewById(R.id.tv_num_boutique);
		text_products_money_sum = (TextView) findViewById(R.id.text_products_money_sum);
		tv_recieve_name = (TextView) findViewById(R.id.tv_recieve_name);
		tv_phone_number = (TextView) findViewById(R.id.tv_phone_number);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_detail_address = (TextView) findViewById(R.id.tv_detail_address);
		submit_orders = (Button) findViewById(R.id.submit_orders);
		submit_orders.setOnClickListener(this);
		confirm_goods = (Button) findViewById(R.id.confirm_goods_button);
		confirm_goods.setOnClickListener(this);
		// Must stay last, because the request uses infoManager and common_id set above, and the
		// reply handlers use the views bound here.
		initData();
	}
    /**
     * The payload counts as empty when it is null or its string form has at most two characters.
     * In that case, an empty success shows the no-data notice. A failure with no payload, or with
     * the network-failure message, shows the connection-failure notice with the third flag true.
     * Other failures show the server's message, and a non-empty payload hides the overlay.
     */
    private void refreshEmptyView(NetDataDecode decode) {
        if(decode.getDataInfo() == null || decode.getDataInfo().toString().length() <= 2){
            if(decode.isLoadOk()){
                infoManager.showView(true, "暂无数据", false);
            }else{
                if(decode.getDataInfo()==null){
                    infoManager.showView(true, "连接服务器失败！", true);
                }else{
                    if(decode.getMessage() != null && decode.getMessage().equals("操作失败，请检查完网络后重试")){
                        infoManager.showView(true, "连接服务器失败！", true);
                    }else{
                        infoManager.showView(true, decode.getMessage(), false);
                    }
                }
            }
        }else{
            infoManager.showView(false, null, false);
        }
    }
}
