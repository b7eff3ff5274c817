/*
 * Base for the app's screens: both setContentView overloads call initTitle and then initView right
 * after the content is set, so findViewById works in both and the title is ready before the views.
 * Calling setContentView again runs both again.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;

/**
 * Base of the app's screens. Setting the content view calls initTitle and then initView, so
 * subclasses find their views right after setContentView.
 */
public abstract class SuperActivity extends FragmentActivity implements View.OnClickListener,
		NetDataDecode.OnNetRequestListener {

	/**
	 * Fetched when the activity object is built, before onCreate runs.
	 */
	public UserDataManager userDataManager = UserDataManager.getInstance();

	public abstract void initTitle();

	public abstract void initView();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initTitle();
		initView();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTitle();
		initView();
	}

	public Intent createIntent(Class<?> cls) {
		return new Intent(this, cls);
	}
}
