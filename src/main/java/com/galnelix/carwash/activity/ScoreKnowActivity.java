/*
 * Shows a static points explanation layout under a titled header; the title's left item finishes
 * the activity, and no requests are sent, so replies are ignored.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

/**
 * 了解积分
 */
public class ScoreKnowActivity extends SuperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_know);
		ZwyContextKeeper.addActivity(this);
	}
	
	
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
		
		
	}


	@Override
	public void onConectOver(NetDataDecode decode, int actionCode) {}


	@Override
	public void initTitle() {
		TitleManager title = new TitleManager(this, "了解积分", this);
	}


	@Override
	public void initView() {}
}
