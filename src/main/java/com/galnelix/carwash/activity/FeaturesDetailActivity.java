/*
 * Shows the detail of one purchasable service item (name, original and current price, introduction
 * and buying notes) fetched from the STORE_GETCATE_DETAIL endpoint. initView reads the intent
 * extras, finds the views and creates infoManager, which initData needs before it sends its
 * request. onConectOver passes a successful reply to refreshView, which fills the fields and views
 * and rebuilds the title. When the "visible_bottom" extra equals "visible_bottom", the page serves
 * an existing order: the pay button is hidden, a bottom bar with buy-again and evaluate is added,
 * the order code is shown, and the item is requested by source_id. Click handlers pass the loaded
 * fields on to FeaturesDetailOderActivity or EvaluationActivity.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.BottomManager;

import java.util.HashMap;

public class FeaturesDetailActivity extends SuperActivity{

	private TextView features_detail_original_price;
	private TextView features_detail_now_price;
	private TextView features_detail_intro;
	private TextView features_detail_buy_info;
	private Button features_detail_pay_now;
	private TextView id_name;
	private String cate_name;
	private String intr;
	private String original_price;
	private String now_price;
	private String notice;
	private String id;
	/**
	 * ids holds the "id" extra, while id is overwritten with the id from the loaded reply.
	 */
	private String ids;
	private String source_id;
	private String name;
	private String order_code;
	private TextView order_code_view;
	CommonDataInfo dataInfo;
	EmptyInfoManager infoManager;
	TitleManager titleManager;
	private String source_type;
	private String visible_bottom;
	private String store_id;
	private String tel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.features_detail_view);
		initData();
		ZwyContextKeeper.addActivity(this);
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// 评价
		case R.id.bottom_right:
			// The evaluation page opens only when a source_type extra was given; it receives the
			// extra id as "store_ids", not the loaded id.
			if(source_type != null){
				Intent intent_eva = new Intent(this,EvaluationActivity.class);
				intent_eva.putExtra("store_ids", ids);
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", source_type);
				startActivity(intent_eva);
			}
				break;
		// 再次购买
		case R.id.bottom_left:
			Intent intents = new Intent(FeaturesDetailActivity.this,FeaturesDetailOderActivity.class);
			intents.putExtra("tel", tel);
			intents.putExtra("id", id);
			intents.putExtra("store_id", store_id);
			intents.putExtra("cate_name", cate_name);
			intents.putExtra("now_price", now_price);
			intents.putExtra("name", name);
			startActivity(intents);
			finish();
			break;
		case R.id.features_detail_pay_now:
			Intent intent = new Intent(FeaturesDetailActivity.this,FeaturesDetailOderActivity.class);
			intent.putExtra("id", id);
			intent.putExtra("store_id", store_id);
			intent.putExtra("cate_name", cate_name);
			intent.putExtra("now_price", now_price);
			intent.putExtra("name", name);
			intent.putExtra("tel", tel);
			startActivity(intent);
			break;
		case R.id.refresh_image:
			/***** 刷新按钮监听 ****/
			initData();
			break;
		}		
	}

	private void initData() {
		// infoManager is created in initView, so initView must have run before this.
		infoManager.start();
		getData();
	}


	private void getData() {
		String url = ZwyDefine.getUrl(ZwyDefine.STORE_GETCATE_DETAIL);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// Only the exact text "visible_bottom" in that extra selects source_id as the request id;
		// any other value or null uses the "id" extra.
		if (visible_bottom != null && visible_bottom.equals("visible_bottom") ) {
			dataMap.put("id", source_id);
		}else {
			dataMap.put("id", ids);
		}		
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_GETCATE_DETAIL, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		infoManager.end();
		if (decode.isLoadOk()) {
			dataInfo = decode.getDataInfo();
			refreshView(dataInfo);
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
		refreshEmptyView(decode);
	}

	private void refreshEmptyView(NetDataDecode data_decode) {
		// Data counts as missing when it is null or its string form is at most two characters
		// long.
		if (data_decode.getDataInfo() == null || data_decode.getDataInfo().toString().length() <= 2) {
			if (data_decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/*
	 * 刷新页面
	 */
	@SuppressWarnings("deprecation")
	private void refreshView(CommonDataInfo dataInfo){
		if(dataInfo == null){
			infoManager.showView(true,"连接服务器失败！",true);
		}else{
			infoManager.showView(false, null, true);

			id = dataInfo.getString("id");
			store_id = dataInfo.getString("store_id");
			original_price = dataInfo.getString("original_price");
			now_price = dataInfo.getString("now_price");
			intr = dataInfo.getString("intr");
			notice = dataInfo.getString("notice");
			name = dataInfo.getString("name");
			cate_name = dataInfo.getString("cate_name");
			
			id_name.setText(cate_name);
			// A price of exactly "0.0" is shown blank; other values get the yuan suffix, so "25.0"
			// shows as "25.0元".
			if(original_price !=null && original_price.equals("0.0")){
				features_detail_original_price.setText("");
			}else{
				features_detail_original_price.setText(original_price + "元");
			}
			if(now_price != null && now_price.equals("0.0")){
				features_detail_now_price.setText("");
				// A zero current price also disables the pay button.
				features_detail_pay_now.setEnabled(false);
			}else{
				features_detail_now_price.setText(now_price + "元");
			}
				features_detail_intro.setText(intr);
			
			features_detail_buy_info.setText(notice);
			features_detail_intro.setText(intr);
			// The title is rebuilt here because name is known only after the reply.
			initTitle();
		}
	}

	@Override
	public void initTitle() {
		// name is null until a reply has been loaded.
		titleManager = new TitleManager(this, name, this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "");
	}

	@Override
	public void initView() {
		tel = getIntent().getStringExtra("tel");
		ids = getIntent().getStringExtra("id");
		source_id = getIntent().getStringExtra("source_id");
		visible_bottom = getIntent().getStringExtra("visible_bottom");
		order_code = getIntent().getStringExtra("order_code");
		source_type = getIntent().getStringExtra("source_type");
		infoManager = new EmptyInfoManager(this,this);
		id_name = (TextView)findViewById(R.id.id_name);
		features_detail_original_price = 
				(TextView)findViewById(R.id.features_detail_original_price);
		// setFlags replaces the paint's flags, leaving only strike-through and anti-aliasing, so
		// the original price shows crossed out.
		features_detail_original_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		features_detail_now_price = (TextView)findViewById(R.id.features_detail_now_price);
		features_detail_intro = (TextView)findViewById(R.id.features_detail_intro);
		features_detail_buy_info = (TextView)findViewById(R.id.features_detail_buy_info);
		features_detail_pay_now = (Button)findViewById(R.id.features_detail_pay_now);
		id_name.setOnClickListener(this);
		features_detail_original_price.setOnClickListener(this);
		features_detail_now_price.setOnClickListener(this);
		features_detail_intro.setOnClickListener(this);
		features_detail_buy_info.setOnClickListener(this);
		features_detail_pay_now.setOnClickListener(this);



		// In order mode the bottom bar supplies the buy-again and evaluate buttons, and the
		// order_code extra is shown after its label.
		if (visible_bottom != null && visible_bottom.equals("visible_bottom")) {
			features_detail_pay_now.setVisibility(View.GONE);
			new BottomManager(this, this, "", "再次购买",
					"评价", true);
			order_code_view = (TextView) findViewById(R.id.order_code);
			order_code_view.setVisibility(View.VISIBLE);
			order_code_view.setText("服务编号："+ order_code);

		}
	}

}
