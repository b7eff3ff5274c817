/*
 * Lets the user suggest a car-wash store by name, phone, address and an optional photo, sent as a
 * WISH request. The photo path is passed in through the static save_image_path: onResume copies it
 * from ZwyCameraActicity after the picker returns and shows a preview. onDestroy deletes that file
 * and clears the path. MyLocationManager supplies coordinates and an address once, and only while
 * no position has been stored yet.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.io.File;
import java.util.HashMap;

public class WishActivity extends SuperActivity implements MyLocationManager.OnLocationSucessListener{
	Button wish_button,add_image;
	ImageView add_phone_image;
	EditText name_edit,phone_edit,address_edit;
	/**
	 * Stay 0 until the first location fix; any value at or below zero counts as not yet located.
	 */
	double lat,lng;
	MyLocationManager myLocationManager;
	/**
	 * Static so that it outlives this screen. It takes the image ZwyCameraActicity picked (see
	 * onResume); this class deletes the file it names and clears it.
	 */
	public static String save_image_path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wish_view);
		myLocationManager=MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public void onClick(View view) {
		// The keyboard is hidden before any click is handled, so it does not stay over the dialog
		// or the next screen.
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.title_right_text:
			addWish();
			break;
		case R.id.add_phone_image:
		case R.id.add_image:
			showSelectDialog();
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The picker's result is moved into save_image_path and reset at the source, so the same
		// image is taken in only once.
		if(!TextUtils.isEmpty(ZwyCameraActicity.getImgFile())){
			save_image_path=ZwyCameraActicity.getImgFile();
			ZwyCameraActicity.resetImgFile();
		}
		if(!TextUtils.isEmpty(save_image_path)){
			add_phone_image.setVisibility(View.VISIBLE);
			add_image.setVisibility(View.GONE);
			String file_path="file://" + save_image_path;
			ImageLoaderManager.getInstance().displayImage(file_path, add_phone_image);
		}else{
			add_phone_image.setVisibility(View.GONE);
			add_image.setVisibility(View.VISIBLE);
		}
		
		// Location is requested again on each resume until both coordinates are positive, and
		// onPause stops it.
		if(lat<=0||lng<=0){
			myLocationManager.activate();
		}
		// Fills the address field from the profile only while it is still empty.
		if(TextUtils.isEmpty(address_edit.getText())){
			address_edit.setText(UserDataManager.getInstance().getAddress());
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		myLocationManager.deactivate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The picked image file is deleted when the screen is destroyed, whether or not the wish
		// was sent.
		if(!TextUtils.isEmpty(save_image_path)){
			File file=new File(save_image_path);
			file.delete();
		}
		save_image_path=null;
	}
	
	@Override
	public void initTitle() {
		TitleManager titleManage = new TitleManager(this, "许愿池", this);
		titleManage.changeText(1, "许愿");
	}

	@Override
	public void initView() {
		wish_button =(Button)findViewById(R.id.wish_button);
		add_phone_image=(ImageView)findViewById(R.id.add_phone_image);
		name_edit=(EditText)findViewById(R.id.name_edit);
		phone_edit=(EditText)findViewById(R.id.phone_edit);
		address_edit=(EditText)findViewById(R.id.address_edit);
		wish_button.setOnClickListener(this);
		add_phone_image.setOnClickListener(this);
		add_image=(Button)findViewById(R.id.add_image);
		add_image.setOnClickListener(this);
	}
	
	/** 上传许愿信息*/
	private void addWish(){
		// Only the store name and phone are required; the address and photo may be empty. The
		// photo entry then carries a null path.
		String store_name=name_edit.getEditableText().toString();
		String phone_number=phone_edit.getEditableText().toString();
		String address=address_edit.getEditableText().toString();
		if(TextUtils.isEmpty(store_name)){
			ZwyCommon.showToast("洗车行名字不能为空");
		}else if(TextUtils.isEmpty(phone_number)){
			ZwyCommon.showToast("联系电话不能为空");
		}else{
			ProgressDialogManager.showWaiteDialog(this, "正在提交，请稍后...");
			int type=ZwyDefine.WISH;
			String url=ZwyDefine.getUrl(type);
			HashMap<String, Object> dataMap=new HashMap<String, Object>();
			dataMap.put("img", save_image_path);
			dataMap.put("store_name", store_name);
			dataMap.put("phone_number", phone_number);
			// Coordinates are sent as strings; they are 0.0 if no fix has arrived yet.
			dataMap.put("lng", lng+"");
			dataMap.put("lat", lat+"");
			dataMap.put("address", address);
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}
	
	/** 显示选择图片*/
	private void showSelectDialog(){
		// Both options open ZwyCameraActicity with zoom off; they differ only in the type value, 0
		// or 1. Each needs external storage present and keeps the dialog open when it is missing.
		final Dialog dialog=new Dialog(this, R.style.selectorDialog);
		dialog.setContentView(R.layout.select_image_dialog_view);
		View album=dialog.findViewById(R.id.select_from_album);
		album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ZwyFileOption.isExistSDCard()){
					ZwyCameraActicity.type=0;
					ZwyCameraActicity.enable_zoom=false;
					startActivity(new Intent(v.getContext(),ZwyCameraActicity.class));
					dialog.dismiss();
				}else{
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		View photo=dialog.findViewById(R.id.select_from_photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ZwyFileOption.isExistSDCard()){
					ZwyCameraActicity.type=1;
					ZwyCameraActicity.enable_zoom=false;
					startActivity(new Intent(v.getContext(),ZwyCameraActicity.class));
					dialog.dismiss();
				}else{
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int reqType) {
		// The wait dialog opened in addWish is closed first, then success closes the screen and
		// failure shows the server message.
		ProgressDialogManager.cancelWaiteDialog();
		if(decode.isLoadOk()){
			ZwyCommon.showToast("我们会尽快加入此车行，谢谢您的反馈");
			finish();
		}else{
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// Only the first fix is used: it sets the coordinates, overwrites the address field with
		// city, district and floor, and stops location updates.
		if(lat<=0||lng<=0){
			lat=aLocation.getLatitude();
			lng=aLocation.getLongitude();
			String address=aLocation.getCity()+aLocation.getDistrict()+aLocation.getFloor();
			address_edit.setText(address);
			myLocationManager.deactivate();
		}
	}

}
