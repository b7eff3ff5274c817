/*
 * Turns the system-message list into the 4S message list by changing the request type, reshaping
 * each record and changing the click target. dataFormat copies bidding_id into "id" and builds
 * "message" from the brand, adding the category label in brackets when there is one; a click opens
 * My4SMessageListActivity with that id.
 */
package com.galnelix.carwash.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.galnelix.carwash.activity.My4SMessageListActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.decode.CarUtil;
import com.galnelix.net.ZwyDefine;

public class My4SMessageFragment extends MySystemMessageFragment {
	public My4SMessageFragment(Activity a) {
		super(a);
	}
	@Override
	public int getUrlType() {
		return ZwyDefine.MY_4S_MESSAGE_LIST;
	}

	@Override
	public void dataFormat(CommonDataInfo dataInfo) {
		dataInfo.put("id", dataInfo.getString("bidding_id"));
		String car_brand=dataInfo.getString("car_brand");
		String car_cate=dataInfo.getString("car_cate");
		String message=car_brand;
		// With no category, message is the bare brand; otherwise it becomes brand + "(" +
		// CarUtil.getCarCate(car_cate) + ")".
		if(!TextUtils.isEmpty(car_cate)){
			message+="("+CarUtil.getCarCate(car_cate)+")";
		}
		dataInfo.put("message", message);
	}

	@Override
	public void onClick(String id) {
		Intent intent=new Intent(mActivity, My4SMessageListActivity.class);
		intent.putExtra("bidding_id", id);
		startActivity(intent);
	}
	

	
}
