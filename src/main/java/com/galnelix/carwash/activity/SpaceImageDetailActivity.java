/*
 * Shows one image full screen. The window is made titleless and full screen before any content
 * exists, the ImageView becomes the whole content, and initView loads the image through
 * ImageLoaderManager. A tap anywhere finishes the screen without a closing animation.
 */
package com.galnelix.carwash.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ImageLoaderManager;

/**
 * Full-screen preview of the image in the "uri" extra; a tap closes it.
 */
public class SpaceImageDetailActivity extends SuperActivity {
	ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, hence before super.onCreate
		// and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Created before setContentView because initView, which runs inside that call, already
		// uses it.
		imageView = new ImageView(this);
		setContentView(imageView);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(this);
		ImageLoaderManager.getInstance().displayImage(getIntent().getStringExtra("uri"), imageView);
	}

	@Override
	public void onClick(View v) {
		finish();
		// Zero for both animations turns off the exit transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}
}
