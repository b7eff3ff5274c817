/*
 * Shows the user's messages as two fragments stacked in one frame layout, with a two-item title
 * bar that switches between them. onCreate adds both fragments, then picks the starting item from
 * the "system" extra. The bar's callback shows the fragment at the pressed index and hides every
 * other one. Activity results are passed on to both fragments, and stopping the activity posts
 * UserMessage(false) on the default EventBus.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.fragment.My4SMessageFragment;
import com.galnelix.carwash.activity.fragment.MySystemMessageFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.PayTitleBarManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.modle.UserMessage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 *  我的消息页面
 *
 */
public class MyMessageActivity extends SuperActivity {

	private PayTitleBarManager mTitleBarManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message);
		mList.add(new My4SMessageFragment(this));
		mList.add(new MySystemMessageFragment(this));
		// Both fragments share one container, so which one is visible depends only on the show and
		// hide calls in the callback.
		for (Fragment fragment : mList) {
			getSupportFragmentManager().beginTransaction().add(R.id.framelayout, fragment).commitAllowingStateLoss();
		}

		// A missing extra reads as false, giving pos 0; true gives pos 1, the second fragment.
		isSystem = getIntent().getBooleanExtra("system", false);

		int pos = 0;
		if (isSystem) {
			pos = 1;
		}

		mTitleBarManager = new PayTitleBarManager(this, pos, new onItemPressed() {

			@Override
			public void onItemPressed(int aId) {
				// For aId 1, mList.get(1) is shown and mList.get(0) hidden, with one transaction
				// per fragment.
				for (int i = 0; i < mList.size(); i++) {
					if (aId == i) {
						getSupportFragmentManager().beginTransaction().show(mList.get(i)).commitAllowingStateLoss();
					} else {
						getSupportFragmentManager().beginTransaction().hide(mList.get(i)).commitAllowingStateLoss();
					}
				}
			}
		});

		((TextView) findViewById(R.id.bill_text)).setText("竞标消息");
		((TextView) findViewById(R.id.give_text)).setText("系统消息");
		findViewById(R.id.title_left_text).setOnClickListener(this);

		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * List index equals title bar index: 0 is the first fragment added, 1 the second.
	 */
	private ArrayList<Fragment> mList = new ArrayList<Fragment>();

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}

	boolean isSystem = false;// 是否直接显示系统消息

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every fragment receives every result, whatever its request code.
		for (Fragment fragment : mList) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Posted every time the screen stops, whether it is finishing or only going to the
		// background.
		EventBus.getDefault().post(new UserMessage(false));
	}

}
