/*
 * Hosts MineFragment in a container built in code and relays tab state to it. onResume copies the
 * message flags from the tab host's intent, and onTabActivityResult forwards results arriving from
 * the host. The fragment is created in initView, which SuperActivity runs inside setContentView,
 * so it exists once onCreate returns.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MineFragment;
import com.galnelix.data.NetDataDecode;

/**
 * The "mine" tab of MainActivity: shows MineFragment. The tab host keeps the message flags
 * (openMessage, isNewMessage, system) in its own intent, MineFragment reads them from this
 * activity's intent, so they are handed over on every resume.
 */
public class MyActivity extends SuperActivity implements MainActivity.OnTabActivityResultListener {
	MineFragment mineFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		// The id lets the transaction in initView target this container; it must be set before
		// setContentView, since initView runs inside that call.
		container.setId(R.id.container);
		setContentView(container);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onResume() {
		// Non-null only when this activity runs embedded in a host; on its own, the flags in its
		// own intent stay as they are.
		Activity parent = getParent();
		if (parent != null) {
			Intent parentIntent = parent.getIntent();
			// A missing flag is copied as false, so a stale true left from an earlier resume is
			// overwritten.
			getIntent().putExtra("openMessage", parentIntent.getBooleanExtra("openMessage", false));
			getIntent().putExtra("isNewMessage", parentIntent.getBooleanExtra("isNewMessage", false));
			getIntent().putExtra("system", parentIntent.getBooleanExtra("system", false));
			// Opened once: MineFragment clears the flag in this intent when it opens the messages.
			parentIntent.putExtra("openMessage", false);
		}
		// Fragments resume after this, so MineFragment sees the flags.
		super.onResume();
	}

	@Override
	public void initTitle() {
	}

	@Override
	public void initView() {
		mineFragment = new MineFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, mineFragment).commit();
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		// Relies on initView having run; mineFragment is null before that.
		mineFragment.onTabActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}
}
