/*
 * Drives a two-tab title bar in an activity. The constructor labels each tab and listens for its
 * clicks, then selects the starting tab. A click maps the view id to an index, repaints all tabs
 * through setCurrentItemId and setItemFocusd, and passes the index to the onItemPressed callback.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;

public class PayTitleBarManager implements View.OnClickListener{
	View mTabView;
	public ViewHolder[] mItemHolder;
	
	final int TAB_ID[] = {R.id.bill_text, R.id.give_text};
	final String TAB_LABEL[] = {"账单","赠予"};
	public int mCurrentId = 0;
	private onItemPressed mCallBack;
	
	
	/**
	 * init
	 */
	public PayTitleBarManager(Activity aParent, int itemId, onItemPressed aCallBack){
		
		mTabView = aParent.findViewById(R.id.title_bar_view);
		mItemHolder = new ViewHolder[TAB_ID.length];
		mCallBack = aCallBack;
		
		for(int i=0;i<TAB_ID.length;i++){
			View item_view = mTabView.findViewById(TAB_ID[i]);
			item_view.setOnClickListener(this);
			
			mItemHolder[i] = new ViewHolder();
			// On a view, findViewById matches the view itself first, so this returns item_view.
			// The text view and the background view set at the next step are therefore the same
			// object.
			mItemHolder[i].tab_item_txt = (TextView)item_view.findViewById(TAB_ID[i]);
			mItemHolder[i].tab_item_txt.setText(TAB_LABEL[i]);
			
			mItemHolder[i].tab_pressed_img = item_view;
			
			// image_res_normal and image_res_press are declared further down. As field
			// initializers they are still assigned before the constructor body runs, so they hold
			// their drawables here.
			mItemHolder[i].imageres[0] = image_res_normal[i];
			mItemHolder[i].imageres[1] = image_res_press[i];
		}
		setCurrentItemId(itemId);
		// The callback is called once here with the starting index and is not null-checked, so
		// aCallBack must be non-null.
		mCallBack.onItemPressed(itemId);
	}
	
	/**
	 * set pressed item
	 * @param aItemId
	 */
	public void setCurrentItemId(int aItemId){
		// Negative indices, and indices above the tab count, return without touching the tabs or
		// mCurrentId.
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
		// A focused tab gets white text and the pressed drawable in imageres[1]. Every other tab
		// gets the title text color and the normal drawable in imageres[0].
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
		public int[] imageres = new int[2];
	}
	
	final int image_res_press[] = {R.drawable.title_left_press, R.drawable.title_right_press};
	final int image_res_normal[] = {R.drawable.title_left_normal, R.drawable.title_right_normal};

	@Override
	public void onClick(View v) {
		
		// A view id matching neither case leaves item at 0, so the first tab is selected.
		int item = 0;
		switch(v.getId()){
		case R.id.bill_text:
			item = 0;
			break;
		case R.id.give_text:
			item = 1;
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
