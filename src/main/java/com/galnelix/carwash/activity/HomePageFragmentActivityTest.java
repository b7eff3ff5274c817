/*
 * Shows a fixed layout with an options menu; the empty overrides only satisfy SuperActivity's
 * abstract contract, so there is no title, view, click or network handling. It registers with
 * ZwyContextKeeper so that exit closes it.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;

/**
 * Test screen opened by the car-insurance consulting button, with an options menu.
 */
public class HomePageFragmentActivityTest extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_test);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_page_fragment_activity_test, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}
}
