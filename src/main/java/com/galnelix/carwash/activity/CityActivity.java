/*
 * Shows the city-selection layout and registers with ZwyContextKeeper; the title, view setup,
 * network callback and click handler are all empty.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;

/**
 * 选择城市
 * 
 */
public class CityActivity extends SuperActivity {

	@Override
	public void initTitle() {

	}

	@Override
	public void initView() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onConectOver(NetDataDecode result, int connectIndex) {

	}

	@Override
	public void onClick(View v) {

	}

}
