/*
 * Lets the user add a car, or edit one when a CommonDataInfo extra is passed, and posts it to the
 * BIND_CAR endpoint. initView seeds fields from the intent, a broadcast receiver updates the
 * brand, the insurance picker result fills the insurer label, and the three type tiles set cate.
 * refreshButton keeps plate_number as the uppercased edit text and gates the add button. addCar
 * then validates and sends, and onConectOver reports the outcome.
 */
package com.galnelix.carwash.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加车辆信息
 *
 *
 */
public class AddCarActivity extends SuperActivity {
	/**
	 * The car being edited; null means add mode, which decides the success toast and whether
	 * car_id is sent.
	 */
	CommonDataInfo dataInfo;
	TextView mTxtSelectInsurance;
	EditText car_number_edit;// 车牌号
	Button add_button;// 添加车辆按钮
	TitleManager mTitleManager;
	View select_car_model;// 点此选取车型
	TextView select_car_model_text;// 车型信息
	TextView model_1;// 紧凑型轿车
	TextView model_2;// 中型车
	TextView model_3;// 七座
	/**
	 * The type tiles, in the same order as the cate values standard, suv and seven, so a
	 * selectCarModel index matches the click handler.
	 */
	TextView[] models = new TextView[3];
	String plate_number = "";
	String brand = "";
	String brand_id = "";
	/**
	 * Defaults to standard, although no tile is highlighted until one is clicked or restored in
	 * initView.
	 */
	String cate = "standard";// standard(紧凑型轿车),suv(中型车),seven(七座)
	String insurance = "";
	private static final int INSURANCE = 0x8080;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car_view2);

		IntentFilter filter = new IntentFilter();
		filter.addAction("select_car_model_action");
		// The receiver stays registered for the activity's whole life and must be unregistered in
		// onDestroy, the only other place it is referenced.
		registerReceiver(receiver, filter);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View view) {

		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		// Started without a result request, so this screen's brand changes only through the intent
		// extras or the broadcast receiver.
		case R.id.select_car_model:
			Intent intent = new Intent();
			intent.setClass(this, SelectCarModelActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_select_insurance:
			Intent i = new Intent();
			i.setClass(this, SelectInsuranceActivity.class);
			startActivityForResult(i, INSURANCE);
			break;
		case R.id.model_1:
			cate = "standard";
			selectCarModel(0);
			break;
		case R.id.model_2:
			cate = "suv";
			selectCarModel(1);
			break;
		case R.id.model_3:
			cate = "seven";
			selectCarModel(2);
			break;
		case R.id.add_button:
			addCar();
			break;
		case R.id.title_left_text:// 左边按钮
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		mTitleManager = new TitleManager(this, "添加爱车", this).HideImageView(1);
	}

	@Override
	public void initView() {
		// Intent extras seed brand and brand_id; an edit record below overrides them.
		brand_id = getIntent().getStringExtra("brand_id");
		brand = getIntent().getStringExtra("brand");
		dataInfo = (CommonDataInfo) getIntent().getSerializableExtra(
				"CommonDataInfo");

		car_number_edit = (EditText) findViewById(R.id.car_number_edit);
		mTxtSelectInsurance = (TextView) findViewById(R.id.txt_select_insurance);
		// 链接:添加车辆接口
		add_button = (Button) findViewById(R.id.add_button);
		add_button.setOnClickListener(this);

		select_car_model = findViewById(R.id.select_car_model);
		select_car_model.setOnClickListener(this);
		car_number_edit.addTextChangedListener(watcher);
		select_car_model_text = (TextView) findViewById(R.id.select_car_model_text);
		select_car_model_text.setText(brand);

		model_1 = (TextView) findViewById(R.id.model_1);
		model_2 = (TextView) findViewById(R.id.model_2);
		model_3 = (TextView) findViewById(R.id.model_3);

		model_1.setOnClickListener(this);
		model_2.setOnClickListener(this);
		model_3.setOnClickListener(this);

		models[0] = model_1;
		models[1] = model_2;
		models[2] = model_3;

		findViewById(R.id.btn_select_insurance).setOnClickListener(this);


		// Edit mode: restore every field from the record and retitle the screen.
		if (dataInfo != null) {
			ZwyLog.i("test", "dataInfo=" + dataInfo.toString());
			plate_number = dataInfo.getString("plate_number");
			brand_id = dataInfo.getString("brand_id");
			brand = dataInfo.getString("brand");
			cate = dataInfo.getString("cate");
			insurance = dataInfo.getString("insurers_name");

			// performClick runs onClick, so the matching tile is highlighted and cate is
			// reassigned; an unknown cate highlights nothing but keeps the value that was sent.
			if ("standard".equals(cate)) {
				model_1.performClick();
			} else if ("suv".equals(cate)) {
				model_2.performClick();
			} else if ("seven".equals(cate)) {
				model_3.performClick();
			}

			select_car_model_text.setText(brand);
			car_number_edit.setText(plate_number);
			mTxtSelectInsurance.setText(insurance);

			mTitleManager.setTitleText("修改爱车");
		}
		refreshButton();
	}

	/**
	 * Highlights only the tile at cate_type and clears the other two; an index outside 0 to 2
	 * clears all three.
	 */
	private void selectCarModel(int cate_type) {
		for (int i = 0; i < models.length; i++) {
			if (cate_type == i)
				models[i].setBackgroundResource(R.drawable.add_selectetd);
			else
				models[i].setBackgroundResource(R.drawable.add_unselected);
		}
	}

	private void addCar() {
		// plate_number holds the uppercased edit text captured by refreshButton, not a fresh read
		// of the field.
		if (TextUtils.isEmpty(plate_number)) {
			ZwyCommon.showToast("请输入车牌号");
			return;
		}

		// One character from the common CJK range, one uppercase letter, then five uppercase
		// letters, digits or underscores: 京A12345 passes, while 京A1234 fails on length.
		String platNumberFormat = "^[\u4e00-\u9fa5]{1}[A-Z]{1}[A-Z_0-9]{5}$";
		Pattern pattern = Pattern.compile(platNumberFormat);
		Matcher matcher = pattern.matcher(plate_number);
		if (!matcher.matches()) {
			ZwyCommon.showToast("车牌号格式不正确，请重新输入");
			return;
		}

		ProgressDialogManager.showWaiteDialog(this, "正在添加，请稍候...");

		String url = ZwyDefine.getUrl(ZwyDefine.BIND_CAR);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("plate_number", plate_number);
		dataMap.put("brand_id", brand_id);
		dataMap.put("brand", brand);
		dataMap.put("cate", cate);
		// Insurance is read from the label, so the picker result or the restored insurers_name is
		// what gets sent.
		dataMap.put("insurance", mTxtSelectInsurance.getText().toString());
		// car_id is sent only in edit mode and only when non-empty; add requests carry no car_id.
		if (dataInfo != null) {
			String car_id = dataInfo.getString("car_id");
			if (!TextUtils.isEmpty(car_id))
				dataMap.put("car_id", car_id);
		}
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BIND_CAR, this);
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int requestType) {
		// The waiting dialog closes on both outcomes; only success finishes the screen, and
		// failure shows the server message and stays.
		ProgressDialogManager.cancelWaiteDialog();
		if (dataDecode.isLoadOk()) {
			if (dataInfo == null)
				ZwyCommon.showToast("添加成功");
			else
				ZwyCommon.showToast("修改成功");
			finish();
		} else {
			ZwyCommon.showToast(dataDecode.getMessage());
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("select_car_model_action".equals(action)) {
				brand_id = intent.getStringExtra("brand_id");
				brand = intent.getStringExtra("brand");
				select_car_model_text.setText(brand);
				refreshButton();
			}
		}
	};

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			refreshButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private void refreshButton() {// 输入框
		// Uppercasing with Locale.CHINA turns a typed 京a12345 into 京A12345 before addCar checks
		// the format.
		plate_number = car_number_edit.getEditableText().toString()
				.toUpperCase(Locale.CHINA);
		// The button is enabled only when plate, brand and cate are all non-empty; the plate
		// format itself is checked later in addCar.
		if (TextUtils.isEmpty(plate_number) || TextUtils.isEmpty(brand)
				|| TextUtils.isEmpty(cate)) {
			add_button.setEnabled(false);
		} else {
			add_button.setEnabled(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case INSURANCE:
				String info = data.getStringExtra("insurance");
				mTxtSelectInsurance.setText(info);
				break;
			}
		}
	}
}
