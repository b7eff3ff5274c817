/*
 * Starts a WeChat charge test: onCreate registers this app with the WeChat SDK and stores once
 * whether the WeChat app is installed and supports the API. A tap on the pay view checks those two
 * stored flags in turn and either shows a toast or calls netOne. netOne opens a waiting dialog and
 * posts the typed amount to the WX_CHARGE URL with this activity as callback. onConectOver closes
 * that dialog and shows the server message on failure. The views netOne reads are bound in
 * initView.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class MyChargeWeChatTestActivity extends SuperActivity{

	private IWXAPI api;
	
	private final static String TAG = MyChargeWeChatTestActivity.class.getName();
	
	private EditText money_number_edit;
	/**
	 * 微信支付
	 */
	View  wechat_pay_view;
	
	/**
	 * Read once in onCreate, so a WeChat install or upgrade made while this screen is open is not
	 * seen until it is recreated.
	 */
	boolean   isWXAppInstalled ;
	
	boolean   isWXAppSupportAPI ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_charge_we_chat_test);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID") ;
		api.registerApp("YOUR_WECHAT_APP_ID");
		isWXAppInstalled = api.isWXAppInstalled();
		isWXAppSupportAPI = api.isWXAppSupportAPI();
		ZwyContextKeeper.addActivity(this) ;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat_pay_view:
			// Installation is checked before API support, so a missing app always gets the install
			// message.
			if (isWXAppInstalled) {
				if (isWXAppSupportAPI) {
					netOne() ;
				} else {
					Toast.makeText(this, "您安装的微信版本不支持微信支付，请先升级版本后再试", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "您未安装微信客户端，请先安装微信", Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}
	
	private void netOne(){
		ProgressDialogManager.showWaiteDialog(this, "正在获取订单，请稍候~");
		// An empty or non-integer entry such as "" or "12.5" makes parseInt throw, and the catch
		// closes the dialog and returns without sending anything.
		String number = money_number_edit.getText().toString().trim() ;
		try {
			int num = Integer.parseInt(number) ;
			int type = ZwyDefine.WX_CHARGE ;
			String url = ZwyDefine.getUrl(type) ;
			HashMap<String , Object> hashMap = new HashMap<String, Object>() ;
			// Sent as the parsed int, so "100" becomes total_fee 100.
			hashMap.put("total_fee", num) ;
			NetDataDecode.loadDataPost(url, hashMap, type, this) ;
		} catch (Exception e) {
			ProgressDialogManager.cancelWaiteDialog() ;
			return ;
		}
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Only WX_CHARGE replies are handled here; the dialog closed here is the one netOne
		// opened.
		if (type == ZwyDefine.WX_CHARGE) {
			ProgressDialogManager.cancelWaiteDialog() ;
			if (decode.isLoadOk()) {
				decode.getDataInfo() ;
			} else {
				ZwyCommon.showToast(decode.getMessage()) ;
			}
		}

	}

	@Override
	public void initTitle() {
		new TitleManager(this, "测试微信充值", this).HideImageView(1) ;
	}

	@Override
	public void initView() {
		wechat_pay_view = findViewById(R.id.wechat_pay_view) ;
		wechat_pay_view.setOnClickListener(this) ;
		
		money_number_edit = (EditText) findViewById(R.id.money_number_edit) ;
		money_number_edit.setOnClickListener(this) ;
		
	}
	
	
}
