/*
 * Shows the about screen with the app version, and closes when the title bar's left button is
 * tapped. It starts no network request, so its result callback and initView do nothing.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.TitleManager;

/**
 * 关于我们
 *
 *
 */
public class AboutUsActivity extends SuperActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us_view_new);
		// The version name comes from ZwyPreferenceManager and is shown with a V prefix, so 1.2
		// displays as V1.2.
		String version = ZwyPreferenceManager.getVersionName();
		TextView version_text = (TextView) findViewById(R.id.version_text);
		version_text.setText("V" + version);
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * Only the title's left button is handled, and it finishes the activity; every other id falls
	 * through to the default case.
	 */
	@Override
	public void onClick(View view) {

		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.title_left_text:// 左边按钮
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode dataDecode, int requestType) {

	}

	@Override
	public void initTitle() {

		new TitleManager(this, "关于我们", this).HideImageView(1);
	}

	@Override
	public void initView() {

	}
}
