/*
 * Reuses the car list for picking a car. Tapping one returns its brand, cate as car_cate and
 * insurers_name to the caller with RESULT_OK, then closes.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;

import com.galnelix.data.CommonDataInfo;

public class SelectCarActivity extends MyCarActivity {

	@Override
	public void onItemClick(CommonDataInfo item) {
		Intent intent = new Intent();
		intent.putExtra("brand", item.getString("brand"));
		intent.putExtra("car_cate", item.getString("cate"));
		intent.putExtra("insurers_name", item.getString("insurers_name"));
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
}
