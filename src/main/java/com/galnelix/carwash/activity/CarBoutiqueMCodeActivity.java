/*
 * Lets a logged-in user enter a flash-purchase code for a boutique product, checks the code with
 * the server, and on success forwards the product details to the purchase screen. initView copies
 * the product fields from the launching Intent. A text watcher keeps the typed code current, and
 * the pay button sends it for validation. onConectOver receives the reply and only then calls
 * generateOrder.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

/**
 * 美车吧M码购买详情
 */
public class CarBoutiqueMCodeActivity extends SuperActivity {

	private TextView tv_title_mcode, tv_reminder;
	private EditText ed_M_code;
	private Button btn_pay_now;
	/**
	 * Product data read once from the launching Intent and passed on unchanged to the next screen.
	 */
	private String name, meiche_price, market_price, img, id, is_first_consume;
	/**
	 * The trimmed input text, rewritten by watcher on every edit; read by validation and forwarded
	 * as the "validcode" extra.
	 */
	private String validcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_m_code);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.btn_pay_now:
			// A user who is not logged in goes to LoginActivity and no code is sent; the button
			// must be pressed again after login.
			if (UserDataManager.getInstance().isLogin()) {
				vertificationMcode();
			}else {
				startActivity(new Intent(CarBoutiqueMCodeActivity.this, LoginActivity.class));
			}

			break;
		default:
			break;
		}
	}

	// 验证闪购码接口
	private void vertificationMcode() {
		// validcode is trimmed, so input of only spaces counts as empty and shows the toast
		// without any request.
		if (TextUtils.isEmpty(validcode)) {
			ZwyCommon.showToast("闪购码不能为空");
		} else {
			ProgressDialogManager.showWaiteDialog(this, "正在验证M码，请稍后~");
			int type = ZwyDefine.AUTO_BOUTIQUE_CODE_VALID;
			String url = ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("validcode", validcode);
			// The reply arrives in onConectOver with this same type, which is how that method
			// recognises it.
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}

	// 生成订单
	private void generateOrder() {
		Intent intent = new Intent();
		// The two branches differ only in the is_first_consume value forwarded; both open
		// CarBoutiqueFirstBuyActivity.
		if (is_first_consume.equals("1")) {
			intent.setClass(CarBoutiqueMCodeActivity.this, CarBoutiqueFirstBuyActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("meiche_price", meiche_price);
			intent.putExtra("market_price", market_price);
			intent.putExtra("img", img);
			intent.putExtra("id", id);
			intent.putExtra("validcode", validcode);
			intent.putExtra("is_first_consume", "1");
		} else if (is_first_consume.equals("0")) {
			intent.setClass(CarBoutiqueMCodeActivity.this, CarBoutiqueFirstBuyActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("meiche_price", meiche_price);
			intent.putExtra("market_price", market_price);
			intent.putExtra("img", img);
			intent.putExtra("id", id);
			intent.putExtra("validcode", validcode);
			intent.putExtra("is_first_consume", "0");
		}
		startActivity(intent);
		// Finishing removes this screen, so going back from the purchase screen skips code entry.
		finish();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// The wait dialog is dismissed before the type check, so any reply closes it.
		ProgressDialogManager.cancelWaiteDialog();
		if (type == ZwyDefine.AUTO_BOUTIQUE_CODE_VALID) {
			if (decode.isLoadOk()) {
				String status = decode.getDataInfo().getString("status");
				// Only status "1" counts as a valid code; a successful load with any other status
				// leaves the user here with no message.
				if(!TextUtils.isEmpty(status)&&status.equals("1")){
					ZwyCommon.showToast("验证成功，您可以去购买了");
					generateOrder();
				}
			} else {
				// A failed load reveals the reminder text and shows the server's message as a
				// toast.
				tv_reminder.setVisibility(View.VISIBLE);
				String message = decode.getMessage();
				ZwyCommon.showToast(message);

			}
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "M码购买", this);
	}

	@Override
	public void initView() {
		name = getIntent().getStringExtra("name");
		is_first_consume = getIntent().getStringExtra("is_first_consume");
		meiche_price = getIntent().getStringExtra("meiche_price");
		market_price = getIntent().getStringExtra("market_price");
		img = getIntent().getStringExtra("img");
		id = getIntent().getStringExtra("id");

		tv_title_mcode = (TextView) findViewById(R.id.tv_title_mcode);
		tv_reminder = (TextView) findViewById(R.id.tv_reminder);
		ed_M_code = (EditText) findViewById(R.id.ed_M_code);
		ed_M_code.addTextChangedListener(watcher);
		btn_pay_now = (Button) findViewById(R.id.btn_pay_now);
		btn_pay_now.setOnClickListener(this);
		initData();
	}

	private void initData() {
		tv_title_mcode.setText(name);
	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Each edit stores the trimmed text, e.g. typing " AB12 " stores "AB12".
			validcode = ed_M_code.getText().toString().trim();

		}
	};

}
