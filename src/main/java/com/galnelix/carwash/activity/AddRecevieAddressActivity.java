/*
 * Collects a shipping address, posts it to the AUTO_BOUTIQUE_ADD endpoint, and finishes on
 * success. initData reads and checks the five text fields in order before getData sends them,
 * together with a default-address flag that the checkbox keeps in sync. The city field is filled
 * from the stored address and from AMap location fixes, whose updates follow the activity's pause
 * and resume.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class AddRecevieAddressActivity extends SuperActivity implements MyLocationManager.OnLocationSucessListener{
	
	TitleManager titleManager;
	private String recieve_name;
	private String phone_number;
	private String postal_code;
	private String city;
	private String detail_address;
	/**
	 * Sent as is_valid; it is 1 while the checkbox is checked, and initView checks it by default.
	 */
	private String is_set_common_recieve_adderss ="1";
	private CheckBox recieve_adderss_checkbox;
	private EditText text_recieve_name;
	private EditText text_phone_number;
	private EditText text_postal_code;
	private EditText text_city;
	private EditText text_detail_address;
	private Button submit_orders;
	private View set_common_recieve_adderss_view;
	private View header;
	private String id;
	CommonDataInfo dataInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_first_buy_view);
		
		// After startup this listener is the only writer of the flag, so toggling through the row
		// tap in onClick also updates it.
		recieve_adderss_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					is_set_common_recieve_adderss = "1";
				}else{
					is_set_common_recieve_adderss = "0";
				}
			}
		});
		
		// Registers this activity for location callbacks; activation happens in onResume, not
		// here.
		myLocationManager = MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_text:
				ZwyCommon.hideInputMethod(this);
				finish();
				break;
			case R.id.submit_orders:
				initData();
				break;
			case R.id.set_common_recieve_adderss_view:
				recieve_adderss_checkbox.setChecked(!recieve_adderss_checkbox.isChecked());
				break;
		}
		
	}

	/**
	 * Fields are trimmed, then checked in the order name, phone, postal code, city, address; the
	 * first empty one shows its toast and nothing is sent.
	 */
	private void initData() {
		recieve_name = text_recieve_name.getText().toString().trim();
		phone_number = text_phone_number.getText().toString().trim();
		postal_code = text_postal_code.getText().toString().trim();
		city = text_city.getText().toString().trim();
		detail_address = text_detail_address.getText().toString().trim();
		if(TextUtils.isEmpty(recieve_name)){
			ZwyCommon.showToast("收货人名字不能为空");
			return;
		}
		if(TextUtils.isEmpty(phone_number)){
			ZwyCommon.showToast("收货人手机号码不能为空");
			return;
		}
		if(TextUtils.isEmpty(postal_code)){
			ZwyCommon.showToast("收货人邮政编码不能为空");
			return;
		}
		if(TextUtils.isEmpty(city)){
			ZwyCommon.showToast("收货人所在城市不能为空");
			return;
		}
		if(TextUtils.isEmpty(detail_address)){
			ZwyCommon.showToast("收货人详细地址不能为空");
			return;
		}
		getData();
	}

	private void getData() {
		ProgressDialogManager.showWaiteDialog(this, "正在保存请稍后~");
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_ADD);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("master_name", recieve_name);
		dataMap.put("phone_number", phone_number);
		dataMap.put("code", postal_code);
		dataMap.put("city", city);
		dataMap.put("address", detail_address);
		dataMap.put("is_valid", is_set_common_recieve_adderss);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_ADD, this);
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int requestType) {
		// The dialog is dismissed on both outcomes; failure keeps the form open and shows the
		// server message.
		ProgressDialogManager.cancelWaiteDialog();
		if (dataDecode.isLoadOk()) {
			dataInfo = dataDecode.getDataInfo();
			refreshView(dataInfo);
		} else {
			ZwyCommon.showToast(dataDecode.getMessage());
		}
	}

	private void refreshView(CommonDataInfo dataInfo) {
		dataInfo.getString("shipping_address_id");
		ZwyCommon.showToast("保存成功");
		ZwyCommon.hideInputMethod(this);
		finish();
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "添加收货地址", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		text_city = (EditText) findViewById(R.id.text_city);
		text_recieve_name = (EditText) findViewById(R.id.text_recieve_name);
		text_phone_number = (EditText) findViewById(R.id.text_phone_number);
		text_postal_code = (EditText) findViewById(R.id.text_postal_code);
		text_detail_address = (EditText) findViewById(R.id.text_detail_address);
		set_common_recieve_adderss_view = findViewById(R.id.set_common_recieve_adderss_view);
		header = findViewById(R.id.header);
		// The header view of the layout is hidden for this screen, and the submit button is
		// relabeled as save.
		header.setVisibility(View.GONE);
		recieve_adderss_checkbox = (CheckBox) findViewById(R.id.recieve_adderss_checkbox);
		recieve_adderss_checkbox.setChecked(true);
		submit_orders = (Button) findViewById(R.id.submit_orders);
		
		set_common_recieve_adderss_view.setOnClickListener(this);
		submit_orders.setOnClickListener(this);
		submit_orders.setText("保存");
		// The phone field defaults to the number held by userDataManager.
		text_phone_number.setText(userDataManager.getPhoneNumber());
	} 
	MyLocationManager myLocationManager;
	/**
	 * Both stay 0 until the first location fix; any value at or below zero counts as no fix yet,
	 * which gates both activation and the callback.
	 */
	double lat,lng;
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen is paused, and they restart on resume only
		// while no fix has been stored.
		myLocationManager.deactivate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (lat <= 0 || lng <= 0) {
			myLocationManager.activate();
		}
		// Each resume rewrites the city field with the stored address, so text from an earlier fix
		// is replaced by it.
		text_city.setText(UserDataManager.getInstance().getAddress());
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only the first fix with positive values is used; once lat is 31.2 and lng is 121.4,
		// later callbacks skip this block. City, district and floor are joined without separators
		// before updates stop.
		if (lat <= 0 || lng <= 0) {
			lat = aLocation.getLatitude();
			lng = aLocation.getLongitude();
			String city = aLocation.getCity();
			String district = aLocation.getDistrict();
			String floor = aLocation.getFloor();
			city += district + floor;
			text_city.setText(city);
			myLocationManager.deactivate();
		}
	}

}
