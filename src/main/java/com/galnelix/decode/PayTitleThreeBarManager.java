/*
 * Runs the same tab-bar logic with three tabs, and can be built from an activity or from any view
 * that contains the title bar. Both constructors label each tab, register this object as its click
 * listener, fill a ViewHolder with its text view and drawables, then select the starting tab and
 * report it to the callback. Later clicks go through onClick, which repaints through
 * setCurrentItemId and notifies the callback again.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;

public class PayTitleThreeBarManager implements View.OnClickListener{
	View mTabView;
	public ViewHolder[] mItemHolder;
	
	/**
	 * Index order here must match the case values in onClick and the left, center, right order of
	 * the drawable arrays.
	 */
	final int TAB_ID[] = {R.id.bill_text, R.id.recharge_text, R.id.give_text};
	final String TAB_LABEL[] = {"账单","充值","赠予"};
	public int mCurrentId = 0;
	private onItemPressed mCallBack;
	
	
	/**
	 * init
	 */
	public PayTitleThreeBarManager(Activity aParent, int itemId, onItemPressed aCallBack){
		
		mTabView = aParent.findViewById(R.id.title_bar_view);
		mItemHolder = new ViewHolder[TAB_ID.length];
		mCallBack = aCallBack;
		
		for(int i=0;i<TAB_ID.length;i++){
			View item_view = mTabView.findViewById(TAB_ID[i]);
			item_view.setOnClickListener(this);
			
			mItemHolder[i] = new ViewHolder();
			mItemHolder[i].tab_item_txt = (TextView)item_view.findViewById(TAB_ID[i]);
			mItemHolder[i].tab_item_txt.setText(TAB_LABEL[i]);
			
			mItemHolder[i].tab_pressed_img = item_view;
			
			mItemHolder[i].imageres[0] = image_res_normal[i];
			mItemHolder[i].imageres[1] = image_res_press[i];
			// imageres has three slots. The third is filled with the pressed drawable, but
			// setItemFocusd only reads slots 0 and 1.
			mItemHolder[i].imageres[2] = image_res_press[i];
		}
		setCurrentItemId(itemId);
		mCallBack.onItemPressed(itemId);
	}
	
	
	/**
	 * Does the same setup as the Activity constructor. The only difference is that it looks for
	 * the title bar under the given view instead of the activity.
	 */
	public PayTitleThreeBarManager(View view, int itemId, onItemPressed aCallBack){
		
		mTabView = view.findViewById(R.id.title_bar_view);
		mItemHolder = new ViewHolder[TAB_ID.length];
		mCallBack = aCallBack;
		
		for(int i=0;i<TAB_ID.length;i++){
			View item_view = mTabView.findViewById(TAB_ID[i]);
			item_view.setOnClickListener(this);
			
			mItemHolder[i] = new ViewHolder();
			mItemHolder[i].tab_item_txt = (TextView)item_view.findViewById(TAB_ID[i]);
			mItemHolder[i].tab_item_txt.setText(TAB_LABEL[i]);
			
			mItemHolder[i].tab_pressed_img = item_view;
			
			mItemHolder[i].imageres[0] = image_res_normal[i];
			mItemHolder[i].imageres[1] = image_res_press[i];
			mItemHolder[i].imageres[2] = image_res_press[i];
		}
		setCurrentItemId(itemId);
		// As in the other constructor, the callback is invoked once with the starting index and
		// must not be null.
		mCallBack.onItemPressed(itemId);
	}
	
	/**
	 * set pressed item
	 * @param aItemId
	 */
	public void setCurrentItemId(int aItemId){
		// Indices below 0 or above 3 are ignored. For example, setCurrentItemId(1) focuses the
		// center tab and unfocuses tabs 0 and 2.
		if( (aItemId < 0) || (aItemId > TAB_ID.length)){
			return;
		}
		for(int i=0;i<TAB_ID.length;i++){
			if( i == aItemId){
				setItemFocusd(mItemHolder[i], true);
			}else{
				setItemFocusd(mItemHolder[i], false);
			}
		}
		mCurrentId = aItemId;
	}
	
	/**
	 * current pressed item id
	 * @return
	 */
	public int getCurrentId(){
		return mCurrentId;
	}
	
	/**
	 * set focused
	 * @param aItem
	 * @param aFocused
	 */
	public void setItemFocusd(ViewHolder aItem,boolean aFocused){
		if( aFocused){
			aItem.tab_item_txt.setTextColor(ZwyContextKeeper.getInstance().getResources().getColor(com.cjf.ui.R.color.color_white));
			aItem.tab_pressed_img.setBackgroundResource(aItem.imageres[1]);
			
		}else{
			aItem.tab_item_txt.setTextColor(ZwyContextKeeper.getInstance().getResources().getColor(R.color.title_text_color));
			aItem.tab_pressed_img.setBackgroundResource(aItem.imageres[0]);
		}
	}
	
	/**
	 * item holder
	 *
	 */
	public static class ViewHolder{
		public TextView tab_item_txt;
		public View tab_pressed_img;
		public int[] imageres = new int[3];
	}
	
	/**
	 * Position picks the tab shape: index 0 uses the left drawables, 1 the center and 2 the right.
	 */
	final int image_res_press[] = {R.drawable.title_left_press ,R.drawable.title_center_press, R.drawable.title_right_press};
	final int image_res_normal[] = {R.drawable.title_left_normal ,R.drawable.title_center_normal, R.drawable.title_right_normal};

	@Override
	public void onClick(View v) {
		
		// Unknown view ids fall back to tab 0.
		int item = 0;
		switch(v.getId()){
		case R.id.bill_text:
			item = 0;
			break;
		case R.id.recharge_text:
			item = 1;
			break;
		case R.id.give_text:
			item = 2;
			break;
		}
		setCurrentItemId(item);
		if ( mCallBack != null ){
			mCallBack.onItemPressed(item );
		}
	}
	
	/**
	 * get item count.
	 * @return
	 */
	public int getCount(){
		
		return TAB_ID.length;
	}
}
