/*
 * Sends a 4S-store booking for the store_id passed in the Intent. The booking carries a service
 * type and a message. Three type buttons share one listener that highlights the choice, sets the
 * message hint and stores the button's text as order_type; the first is clicked at startup so a
 * type is always chosen. The submit button is disabled from the tap until onConectOver, and is
 * otherwise clickable only while the message is not empty.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class _4SReserveActivity extends TitleActivity {
	private EditText leaveMessage;
	private View submit;
	private String store_id;
	/**
	 * View ids of the three service-type buttons; the first entry is the default selection.
	 */
	private int[] models = new int[] { R.id.btn_test_driver, R.id.btn_maintenance, R.id.btn_repair };
	private String order_type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.reserve_4s);
		submit = findViewById(R.id.btn_submit);
		store_id = getIntent().getStringExtra("store_id");
		leaveMessage = (EditText) findViewById(R.id.edit_leave_message);
		leaveMessage.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Clickability follows the message length on every edit, so clearing the text
				// turns the button off again.
				if (s.length() > 0) {
					submit.setClickable(true);
				} else {
					submit.setClickable(false);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String leaveMsg = leaveMessage.getText().toString();
				sumbit(leaveMsg, order_type);
				// Disabled right after sending to block repeat submits until onConectOver turns it
				// back on.
				v.setClickable(false);
			}
		});
		for (int i=0; i<models.length; i++) {
			// The listener must be attached before performClick, so the default button runs the
			// same selection code as a tap.
			findViewById(models[i]).setOnClickListener(onClickListener);
			if (i == 0) {
				findViewById(models[i]).performClick();
			}
		}
		ZwyContextKeeper.addActivity(this);
    }
    
    View.OnClickListener onClickListener = new View.OnClickListener() {
		// Held inside the shared listener so each new choice clears the old highlight; it is null
		// before the first click.
		public View lastView;
		@Override
		public void onClick(View v) {
			if (lastView != null) {
				lastView.setBackgroundResource(0);
			}
			v.setBackgroundResource(R.drawable.car_model_select_bg);
			lastView = v;
			int hintId = 0;
			switch (v.getId()) {
			case R.id.btn_test_driver:
				hintId = R.string.test_driver_tips;
				break;
			case R.id.btn_maintenance:
				hintId = R.string.maintenance_tips;
				break;
			case R.id.btn_repair:
				hintId = R.string.repair_tips;
				break;
			}
			leaveMessage.setHint(hintId);
			// The button's visible text is sent as the order type, so the label and the server
			// value are the same string.
			order_type = ((TextView) v).getText().toString();
		}
	};
    
    private void sumbit(String leaveMessage, String orderType) {
    	ProgressDialogManager.showWaiteDialog(this, "正在提交，请稍后...");
    	int type = ZwyDefine._4S_SHOP_RESERVE;
    	String url = ZwyDefine.getUrl(type);
    	HashMap<String, Object> dataMap = new HashMap<String, Object>();
    	dataMap.put("store_id", store_id);
    	dataMap.put("order_type", orderType);
    	dataMap.put("msg_left", leaveMessage);
    	NetDataDecode.loadDataPost(url, dataMap, type, this);
    }
    
	@Override
    public void onConectOver(NetDataDecode decode, int reqType) {
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("预约信息已发送，4S店会联系您!");
			// On success the user is taken to MainActivityNew and this screen closes.
			startActivity(new Intent(this, MainActivityNew.class));
			finish();
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
		// Re-enabled on success and on failure, so a failed booking can be sent again.
		submit.setClickable(true);
    }
    
    @Override
    public void initTitle(TitleManager titleManage) {
    	titleManage.setTitleText("业务预约");
    }
    
}
