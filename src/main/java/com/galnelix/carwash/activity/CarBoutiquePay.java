/*
 * Payment screen for boutique items that loads car_boutique_pay_view. Its only working logic
 * handles the TOTAL_MONEY reply by copying the total_point and max_gift_point values into
 * userDataManager; the click, title, view, dialog and password callbacks are empty.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.net.ZwyDefine;

/**
 * 汽车精品支付
 * 
 */
public class CarBoutiquePay extends SuperActivity implements
		OnDialogClickListener, PasswordManager.onPasswordListener {

	TextView pay_money;
	EmptyInfoManager infoManager;

	TextView total_money;
    View pay_view_alipay,pay_syvovel,uppay_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_pay_view);
		ZwyContextKeeper.addActivity(this);
		
	}

	public void onClick(View v) {	
	}
	

	/**
	 * 获取点数信息
	 */
	private void initData() {
		// Posts to the TOTAL_MONEY endpoint with no parameters; the reply comes back through
		// onConectOver with type TOTAL_MONEY.
		String url = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TOTAL_MONEY, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// infoManager.end() runs for every TOTAL_MONEY reply. A failed load or a null data object
		// leaves userDataManager unchanged.
		if (type == ZwyDefine.TOTAL_MONEY) {
			infoManager.end();
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				if (dataInfo != null) {
					String total_point = dataInfo.getString("total_point");
                    userDataManager.setTotalPoint(total_point);
					String max_gift_point = dataInfo.getString("max_gift_point");
					userDataManager.setMaxGiftPoint(max_gift_point);
				}
			}
			
		}
		
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
	}

	@Override
	public void onClickListener(String flag) {
	}

    @Override
    public void onPasswordInput(String password) {
    }
}
