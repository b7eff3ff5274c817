/*
 * Shows one traffic notice's text and time from the intent extras "selet" and "date_recorded". A
 * missing or empty text shows a placeholder, and the back button closes the screen.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

public class TrafficDetailInfoActivity extends SuperActivity{

	private TextView traffic_info;
	private TextView traffic_time;
	String selet = "";
	String date_recorded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_detail_info_view);
		selet = getIntent().getStringExtra("selet");
		date_recorded = getIntent().getStringExtra("date_recorded");
		// traffic_info and traffic_time are found in initView, so they must be bound before this
		// line runs.
		if(selet==null || selet.equals("")){
			traffic_info.setText("暂无路况信息");
		}else{
			traffic_info.setText(selet);
		}
		traffic_time.setText(date_recorded);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "路况信息详情", this);
	}
	@Override
	public void initView() {
		traffic_info = (TextView) findViewById(R.id.traffic_info);
		traffic_time = (TextView) findViewById(R.id.traffic_time);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
	}

}
