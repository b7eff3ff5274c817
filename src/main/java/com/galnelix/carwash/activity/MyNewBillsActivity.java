/*
 * Hosts the bill list in three tabs (paid, waiting for payment and refunded), each backed by its
 * own fragment. The TabHost holds only placeholder content. Its tab-change listener shows the
 * chosen fragment in R.id.realtabcontents, adding it on first use and hiding the other two. The
 * same listener is called directly from onItemPressed, the callback this activity hands to
 * PayTitleThreeBarManager, so the title bar and the tab host drive one shared set of fragments.
 * The flag field keeps a press on the first item from acting until another item has been chosen.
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
import com.galnelix.carwash.fragment.CompleteBackMoneyFragment;
import com.galnelix.carwash.fragment.CompletePayFragment;
import com.galnelix.carwash.fragment.WaitPayFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.PayTitleThreeBarManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.DummyTabContent;

import java.util.ArrayList;

/**
 * 我的新账单
 *    
 */
public class MyNewBillsActivity extends ParentActivity implements onItemPressed{

	private CompletePayFragment fragmentOne;
	private WaitPayFragment fragmentTwo;
	private CompleteBackMoneyFragment fragmentThree;
	private TabHost tabHost;
	private TabHost.OnTabChangeListener tabChangeListener;
	private  View view,views;
	private  View viewthree;
	private PayTitleThreeBarManager payTitleBarManager;
	private TextView number;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private FragmentManager fm;
	private FragmentTransaction ft;
	/**
	 * Stays false until item 1 or 2 is pressed; id 0 is ignored while it is false, because the
	 * first fragment is already showing then.
	 */
	boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.my_pay_list);
		number=(TextView) findViewById(R.id.number);
		// The counter label starts hidden.
		number.setVisibility(View.INVISIBLE);//隐藏
		ZwyContextKeeper.addActivity(this);
		
	}

	@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
			// 返回
			case R.id.title_left_text:
				finish();
				break;
			default:
				break;
			}
		}
		
		@Override
		protected void onResume() {
			super.onResume();
		}
		
		/**
		 * Posts a request with no parameters; onConectOver handles the reply under
		 * TRADINGCENTERW_NUMBER.
		 */
		public void getNumber(){
			int type = ZwyDefine.TRADINGCENTERW_NUMBER;
			String url = ZwyDefine.getUrl(type);
			NetDataDecode.loadDataPost(url, null, type, this);
		}

		@Override
		public void onConectOver(NetDataDecode decode, int type) {
			switch (type) {
			case ZwyDefine.TRADINGCENTERW_NUMBER:
	            if(decode.isLoadOk()){
	            	// The count arrives as the reply's message string rather than in its data.
	            	String numbers = decode.getMessage();
	                if(numbers !=null){
	                	 if (numbers.equals("0")) {
	                     	number.setVisibility(View.INVISIBLE);
	                     }
	                     else {
	                    	 number.setVisibility(View.INVISIBLE);
	                    	 number.setText(numbers);
					}
	                }
	            }
	            else {
	            	number.setVisibility(View.INVISIBLE);
				}
			}
			
		}
		
		
		@Override
		public void initTitle() {
			((TextView) findViewById(R.id.title_left_text))
			.setOnClickListener(this);
		}
		
		@Override
		public void initView() {

			// setup() must be called before tabs are added to a TabHost that is looked up by id.
			tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			// The three inflated layouts serve as the custom tab indicators.
			view = LayoutInflater.from(this).inflate(R.layout.layout_complete_evalucation, null);
			views= LayoutInflater.from(this).inflate(R.layout.layout_wait_evalucation, null);
			viewthree= LayoutInflater.from(this).inflate(R.layout.layout_complete_backmoney, null);
			fragmentOne = new CompletePayFragment();
			fragmentTwo = new WaitPayFragment();
		    fragmentThree = new CompleteBackMoneyFragment();
			tabChangeListener = new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					
					// A new transaction is begun on each change, since a transaction can be
					// committed only once.
					fm = getSupportFragmentManager();
					ft = fm.beginTransaction();

					// Tab ids are compared ignoring case; any id other than "ones" or "twos"
					// selects the third fragment.
					if (tabId.equalsIgnoreCase("ones")) {

						ft.hide(fragmentTwo);
						ft.hide(fragmentThree);

						// Each fragment is added once, with its tab id as tag, and afterwards only
						// shown or hidden, so it is kept across switches.
						if (!fragmentOne.isAdded()) {
							ft.add(R.id.realtabcontents, fragmentOne, "ones");
							ft.show(fragmentOne);
							
						} else {
							
							ft.show(fragmentOne);
						}
						ft.commit();

					} else if (tabId.equalsIgnoreCase("twos")) {

						ft.hide(fragmentOne);
						ft.hide(fragmentThree);

						if (!fragmentTwo.isAdded()) {
							ft.add(R.id.realtabcontents, fragmentTwo, "twos");
							ft.show(fragmentTwo);
							
						} else {
							
							ft.show(fragmentTwo);
						}
						ft.commit();

					} else  {

						ft.hide(fragmentOne);
						ft.hide(fragmentTwo);

						if (!fragmentThree.isAdded()) {
							ft.add(R.id.realtabcontents, fragmentThree, "threes");
							ft.show(fragmentThree);
							
						} else {
							
							ft.show(fragmentThree);
						}
						ft.commit();


					}

				
				}
			};
			// The listener is set before any tab is added, so adding the first tab, which makes it
			// current, already shows fragmentOne.
			tabHost.setOnTabChangedListener(tabChangeListener);

			TabHost.TabSpec oneTab = tabHost.newTabSpec("ones")
					.setIndicator(view)
					.setContent(new DummyTabContent(getBaseContext()));
			tabHost.addTab(oneTab);

			TabHost.TabSpec twoTab = tabHost.newTabSpec("twos")
					.setIndicator(views)
					.setContent(new DummyTabContent(this));
			tabHost.addTab(twoTab);

			TabHost.TabSpec threeTab = tabHost.newTabSpec("threes")
					.setIndicator(viewthree)
					.setContent(new DummyTabContent(this));
			tabHost.addTab(threeTab);

			// This activity is passed as the onItemPressed listener, and 0 is passed as given.
			payTitleBarManager = new PayTitleThreeBarManager(this, 0, this);
			((TextView) findViewById(R.id.bill_text)).setText("已付款");
			((TextView) findViewById(R.id.recharge_text)).setText("待付款");
			((TextView) findViewById(R.id.give_text)).setText("已退款");

		}

		@Override
		public void onItemPressed(int id) {
			// Calls the listener directly instead of changing the TabHost's current tab, so the
			// tab widget's own selection does not move.
			if (id == 0) {
				if (flag) {
					tabChangeListener.onTabChanged("ones");
				}

			} else if (id == 1) {
				flag = true;
				tabChangeListener.onTabChanged("twos");

			} else if(id==2){
				flag = true;
				tabChangeListener.onTabChanged("threes");
				 
			}
		
		}
}
