/*
 * Shows the page after a request is posted. It reads bidding_id from the launching Intent in
 * onCreate. Its button opens NeedsDetailActivity for that id and finishes, so back does not return
 * here.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.decode.TitleManager;

/**
 * 发布成功
 * 
 */
public class PublishNeedsSucessActivity extends TitleActivity {

	String bidding_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_needs_sucess);
		// Null if the extra is absent; it is passed on unchanged to the detail screen.
		bidding_id = getIntent().getStringExtra("bidding_id");
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle(TitleManager manager) {
		manager.setTitleText("发布成功");
	}

	@Override
	public void initView() {
		findViewById(R.id.btn_needs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = createIntent(NeedsDetailActivity.class);
				intent.putExtra("bidding_id", bidding_id);
				startActivity(intent);
				finish();
			}
		});
	}

}
