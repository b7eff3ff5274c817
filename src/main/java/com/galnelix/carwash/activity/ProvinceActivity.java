/*
 * Shows the province_view layout and registers the activity with ZwyContextKeeper; clicks, network
 * results, title setup and view setup all do nothing.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;

public class ProvinceActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.province_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConectOver(NetDataDecode data, int oprateType) {

	}

	@Override
	public void initTitle() {

	}

	@Override
	public void initView() {

	}

}
