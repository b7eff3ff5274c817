/*
 * Base screen that places each content layout inside the shared container_title layout, so
 * subclasses get the common title bar. initTitle is final: it creates a TitleManager with an empty
 * title and hands it to the overridable initTitle(TitleManager) hook, where subclasses set their
 * text. Tapping the left title text finishes the screen.
 */
package com.galnelix.carwash.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

public class TitleActivity extends SuperActivity {
	private TitleManager mTitleManager;
	@Override
	public final void initTitle() {
		mTitleManager=new TitleManager(this, "", this);
		initTitle(mTitleManager);
	}

	public void initTitle(TitleManager titleManage) {
	}

	public TitleManager getTitleManager() {
		return mTitleManager;
	}
	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.container_title, null);
		ViewGroup group = (ViewGroup) view.findViewById(R.id.container);
		// The child is inflated against the container so it gets that parent's layout params, then
		// added by hand before the wrapper becomes the content view.
		View childView = inflater.inflate(layoutResID, group, false);
		group.addView(childView);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View child) {
		// A ready-made view is added to the container as is, with no inflation.
		View view = getLayoutInflater().inflate(R.layout.container_title, null);
		ViewGroup group = (ViewGroup) view.findViewById(R.id.container);
		group.addView(child);
		super.setContentView(view);
	}

	@Override
	public void initView() {
		ZwyContextKeeper.addActivity(this);

	}

	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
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
	public void onConectOver(NetDataDecode decode, int type) {
	}

}
