/*
 * Shows the user's needs as two fragments stacked in one frame layout, running and finished, with
 * a two-item title bar that starts on item 0. onCreate adds both fragments. The bar's callback
 * shows the fragment at the pressed index and hides every other one. Activity results are passed
 * on to every fragment in the list.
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
import com.galnelix.carwash.activity.fragment.MyNeedsFinishFragment;
import com.galnelix.carwash.activity.fragment.MyNeedsRuningFragment;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.PayTitleBarManager;
import com.galnelix.decode.onItemPressed;

import java.util.ArrayList;

/**
 * 我的需求页面
 *
 */
public class MyNeedsActivity extends SuperActivity{

	private PayTitleBarManager mTitleBarManager ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_needs_view);
		mList.add(new MyNeedsRuningFragment(this)) ;
		mList.add(new MyNeedsFinishFragment(this)) ;
		// Both fragments go into the same container; visibility is decided only by the show and
		// hide calls in the callback.
		for (Fragment fragment : mList) {
			getSupportFragmentManager().beginTransaction().add(R.id.framelayout, fragment).commitAllowingStateLoss();
		}
		mTitleBarManager = new PayTitleBarManager(this, 0,new onItemPressed() {
			
			@Override
			public void onItemPressed(int aId) {
				// For aId 0, mList.get(0) is shown and mList.get(1) hidden, each in its own
				// transaction committed with state loss allowed.
				for (int i = 0; i < mList.size(); i++) {
					if (aId == i) {
						getSupportFragmentManager().beginTransaction().show(mList.get(i)).commitAllowingStateLoss();
					} else {
						getSupportFragmentManager().beginTransaction().hide(mList.get(i)).commitAllowingStateLoss();
					}
				}
			}
		});
		
		((TextView)findViewById(R.id.bill_text)).setText("进行中");
		((TextView)findViewById(R.id.give_text)).setText("已结束");
		findViewById(R.id.title_left_text).setOnClickListener(this);
		ZwyContextKeeper.addActivity(this) ;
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
		int id = v.getId() ;
		switch (id) {
		case R.id.title_left_text:
			finish() ;
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * List order matches title bar indices: 0 is running, 1 is finished.
	 */
	private ArrayList<Fragment> mList = new ArrayList<Fragment>();
	

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every fragment receives every result, whatever its request code.
		for (Fragment fragment : mList) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
	

}
