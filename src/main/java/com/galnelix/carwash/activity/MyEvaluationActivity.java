/*
 * Shows completed and waiting evaluations as two fragments in one container, plus a badge with the
 * waiting count. initView builds a TabHost whose change listener adds a fragment the first time
 * its tab is chosen and afterwards only hides and shows. It also builds a PayTitleBarManager whose
 * presses call that same listener directly. The waiting count is requested in initView and again
 * in onRestart, and onConectOver shows or hides the badge from the reply. The flag field makes a
 * press on item 0 do nothing until item 1 has been pressed once.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.fragment.CompleteEvalucationFragment;
import com.galnelix.carwash.fragment.WaitEvalucationFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.PayTitleBarManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.DummyTabContent;

import java.util.ArrayList;

public class MyEvaluationActivity extends SuperActivity implements WaitEvalucationFragment.ListnerWaitEvalucationNumber{
	
	
	  private FragmentManager      fm;
	  
	  private FragmentTransaction  ft;
	  
	  private TabHost    tabHost;
	  
	  private View       view ;
	  private View       views;
	  
	  private CompleteEvalucationFragment  fragmentOne ;
	  private WaitEvalucationFragment      fragmentTwo ;
	  
	  private TextView   number ; 
	  
	
	ArrayList<CommonDataInfo>  dataList = new ArrayList<CommonDataInfo>() ;

	PayTitleBarManager  mTitleBarManager ;
	
	PayTitleBarManager  mTitleBarManagers ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_evaluation_list) ;
		ZwyContextKeeper.addActivity(this) ;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the badge when the user comes back from another screen, since the count may
		// have changed there.
		getNumber() ;
	}
		
	@Override
	public void onClick(View v) {
		int id = v.getId() ;
		switch (id) {
		case R.id.title_left_text:
			finish() ;
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void getNumber(){
		int type = ZwyDefine.WAIT_EVALUCATION_NUMBER ;
		String url  = ZwyDefine.getUrl(type) ;
		// Sent with no parameters; the count comes back as the reply's message.
		NetDataDecode.loadDataPost(url, null, type, this) ;
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Only the count reply is handled. A message of "0" hides the badge, any other non-null
		// text such as "3" is shown, a null message leaves the badge as it was, and a failed load
		// hides it.
		if (type==ZwyDefine.WAIT_EVALUCATION_NUMBER) {
			if (decode.isLoadOk()) {
				String numbers= decode.getMessage();
				if (numbers!=null) {
					if (numbers.equals("0")) {
						number.setVisibility(View.INVISIBLE);
					} else {
						number.setVisibility(View.VISIBLE);
						number.setText(numbers);
					}
				}
				
			} else {
				number.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void initTitle() {
		TextView title_left_text = (TextView)findViewById(R.id.title_left_text);
		title_left_text.setOnClickListener(this);
	}

	@Override
	public void initView() {
		number = (TextView) findViewById(R.id.number);
		number.setVisibility(View.INVISIBLE);
   	    tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		
		// Inflated layouts used as the indicators of the two tabs.
		view = LayoutInflater.from(this).inflate(R.layout.layout_complete_evalucation, null);
		views = LayoutInflater.from(this).inflate(R.layout.layout_wait_evalucation, null);

		fragmentOne = new CompleteEvalucationFragment();
		// Given this activity, which implements the fragment's ListnerWaitEvalucationNumber
		// interface.
		fragmentTwo = new WaitEvalucationFragment(this);

		fm = getSupportFragmentManager();
		
		
		tabChangeListener = new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// A new transaction is begun on every call, because a committed
				// FragmentTransaction cannot be committed again.
				ft = fm.beginTransaction();
				if (tabId.equalsIgnoreCase("ones")) {
					// The first selection of "ones" adds fragmentOne without hiding fragmentTwo;
					// later selections hide fragmentTwo and show fragmentOne. Selecting "twos"
					// always hides fragmentOne.
					if (!fragmentOne.isAdded()) {
						ft.add(R.id.realtabcontent, fragmentOne, "ones");
						ft.show(fragmentOne);
					} else {
						ft.hide(fragmentTwo);
						ft.show(fragmentOne);
					}
					ft.commit();
				} else {
					if (!fragmentTwo.isAdded()) {
						ft.hide(fragmentOne);
						ft.add(R.id.realtabcontent, fragmentTwo, "twos");
						ft.show(fragmentTwo);
					} else {
						ft.hide(fragmentOne);
						ft.show(fragmentTwo);
					}
					ft.commit();
				}
			}
		};
		// Set before any tab is added, so adding the first tab, which makes it current, calls the
		// listener with "ones" and adds fragmentOne.
		tabHost.setOnTabChangedListener(tabChangeListener);
		
		
		TabHost.TabSpec tab1 = tabHost.newTabSpec("ones")
				.setIndicator(view)
				.setContent(new DummyTabContent(this));
		tabHost.addTab(tab1);
		TabHost.TabSpec tab2 = tabHost.newTabSpec("twos")
				.setIndicator(views)
				.setContent(new DummyTabContent(this));
		tabHost.addTab(tab2);
		
		// Starts on item 0. Presses call tabChangeListener directly instead of changing the
		// TabHost's current tab. Item 0 only switches back once flag is set, because fragmentOne
		// is already showing before that.
		mTitleBarManager = new PayTitleBarManager(this, 0, new onItemPressed() {
			
			@Override
			public void onItemPressed(int aId) {
				if (aId==0) {
					if (flag) {
						tabChangeListener.onTabChanged("ones") ;
					}
				} else if(aId == 1){
					flag = true ;
					tabChangeListener.onTabChanged("twos") ;
				}
			}
		}) ;
		
		
		((TextView)findViewById(R.id.bill_text)).setText("已评价");
		((TextView)findViewById(R.id.give_text)).setText("待评价");
		
		getNumber() ;
	}
	
	/**
	 * Set on the first press of item 1 and never cleared.
	 */
	boolean     flag = false ;
	
	private TabHost.OnTabChangeListener   tabChangeListener;

	@Override
	public void changeNumber(boolean numberFlag) {
		
	}

	
	
}
