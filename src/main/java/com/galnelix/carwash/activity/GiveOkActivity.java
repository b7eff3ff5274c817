/*
 * Shows the result of a finished gift from the extras GiveActivity sends, plus the current time,
 * and meanwhile asks the server for the latest totals. The reply updates the shared user data,
 * from which GiveActivity reads the maximum gift amount when it resumes.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GiveOkActivity extends SuperActivity {
	
	TextView phone_number_text;
	TextView point_text;
	TextView total_point_text;
	TextView time_text;
	
	String phone_number;
	String point;
	String total_point;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The three extras are the recipient, the amount text and the new total_point that
		// GiveActivity received from the server.
		phone_number = getIntent().getStringExtra("phone_number");
		point = getIntent().getStringExtra("point");
		total_point = getIntent().getStringExtra("total_point");
		setContentView(R.layout.give_ok_view);
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "赠予成功", this).HideImageView(1);
	}
	
	private void initData()
	{
		String url = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TOTAL_MONEY, this);
	}

	@Override
	public void initView() {
		phone_number_text = (TextView) findViewById(R.id.phone_number_text);
		point_text = (TextView) findViewById(R.id.point_text);
		total_point_text = (TextView) findViewById(R.id.total_point_text);
		time_text = (TextView) findViewById(R.id.time_text);
		
		phone_number_text.setText(phone_number);
		point_text.setText(point);
		total_point_text.setText(total_point);
		// Local time at minute precision, year first, taken when the view is set up rather than
		// from the server.
		time_text.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}
	
	/**
	 * Does not check the request type, since TOTAL_MONEY is the only request this screen sends; a
	 * failed load leaves the stored values unchanged.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int what)
	{
		if(decode.isLoadOk())
		{
			CommonDataInfo dataInfo = decode.getDataInfo();
			String total_point = dataInfo.getString("total_point");
			userDataManager.setTotalPoint(total_point);
			String max_gift_point = dataInfo.getString("max_gift_point");
			userDataManager.setMaxGiftPoint(max_gift_point);
		}
	}
}
