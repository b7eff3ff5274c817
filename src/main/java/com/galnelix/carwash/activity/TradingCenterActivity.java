/*
 * Shows the trading-centre screen: four rows open the bill, preferential, order and evaluation
 * lists, and a banner image is fetched from the server. initView binds the rows to this activity's
 * click handler, finds the banner view and then calls loadAdInfo. The POST reply arrives in
 * onConectOver, which loads the returned image into img_banner and keeps the returned url as the
 * view's tag.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/***
 * 交易中心
 *
 */
public class TradingCenterActivity extends SuperActivity {

	/**
	 * Bound in initView and filled in onConectOver, where it also receives the banner link as its
	 * tag.
	 */
	private ImageView img_banner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trading_center);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Only a successful reply is used; on failure the banner is left as it was.
		if(decode.isLoadOk()){
			CommonDataInfo data = decode.getDataInfo();
			String banner_img = data.getString("img");
			
			String url = data.getString("url");
			// The link travels with the view as its tag; nothing in this class reads it back.
			img_banner.setTag(url);
			ImageLoaderManager.getInstance().displayImage(banner_img, img_banner);
		}
	}

	@Override
	public void initTitle() {
	
	}

	@Override
	public void onClick(View v) {
		Intent intent = null ;
		// Each row id maps to one list activity, and createIntent builds the intent for it.
		switch (v.getId()) {
		case R.id.mine_bill:
			intent = createIntent(MyNewBillsActivity.class);
			break;
		case R.id.mine_preferential:
			intent = createIntent(MypreferentialListActivity.class);
			break;
		case R.id.mine_order:
			intent = createIntent(MyOrderListActivity.class);
			break;
		case R.id.mine_evalucation:
			intent = createIntent(MyEvaluationActivity.class);
			break;
		}
		startActivity(intent);
	}

	@Override
	public void initView() {
		RelativeLayout mine_bill = ((RelativeLayout)findViewById(R.id.mine_bill));
		mine_bill.setOnClickListener(this);
		RelativeLayout mine_preferential = ((RelativeLayout)findViewById(R.id.mine_preferential));
		mine_preferential.setOnClickListener(this);
		RelativeLayout mine_order = ((RelativeLayout)findViewById(R.id.mine_order));
		mine_order.setOnClickListener(this);
		RelativeLayout mine_evalucation = ((RelativeLayout)findViewById(R.id.mine_evalucation));
		mine_evalucation.setOnClickListener(this);
		// The banner view is found before loadAdInfo starts the request, so the reply has a view
		// to load into.
		img_banner = (ImageView) findViewById(R.id.img_banner);
		loadAdInfo();
	}
	
	public void loadAdInfo(){
		int type=ZwyDefine.AD_INFO;
		String url=ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// The ad request always asks for the "home_page" banner type.
		dataMap.put("type", "home_page");
		NetDataDecode.loadDataPost(url, dataMap, type,this);
	}

}
