/*
 * Wires five tab views from the parent activity to one click listener, labels them and keeps the
 * selected index in mCurrentId. Selecting a tab marks its view as selected and colours its label
 * orange, and the other labels deep grey. Each tap selects the tapped tab and then reports its
 * index to the onItemPressed callback. The red badge starts hidden, and setNewMessage shows or
 * hides it.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;

/**
 * Bottom tab bar of the legacy main screen. As with PayTitleThreeBarManager, the start tab is
 * announced to the callback at once, and every tap reports its index.
 */
public class BottomTapManager implements View.OnClickListener {
	/**
	 * Index i of TAB_ID, TAB_LABEL and mItemHolder refers to the same tab, so the three arrays
	 * must keep the same length and order.
	 */
	final int TAB_ID[] = {R.id.tab_item_1, R.id.tab_item_2, R.id.tab_item_3, R.id.tab_item_4, R.id.tab_item_5};
	final String TAB_LABEL[] = {"首页", "支付", "我的", "交易中心", "设置"};
	public ViewHolder[] mItemHolder;
	public int mCurrentId = 0;
	private onItemPressed mCallBack;
	private View mRedDot;

	/**
	 * The activity's layout must already contain all five tab ids, each with a tab_item_txt child,
	 * plus bottom_red_dot.
	 */
	public BottomTapManager(Activity aParent, int itemId, onItemPressed aCallBack) {
		mItemHolder = new ViewHolder[TAB_ID.length];
		mCallBack = aCallBack;
		for (int i = 0; i < TAB_ID.length; i++) {
			View item_view = aParent.findViewById(TAB_ID[i]);
			item_view.setOnClickListener(this);
			mItemHolder[i] = new ViewHolder();
			mItemHolder[i].tab_item = item_view;
			mItemHolder[i].tab_item_txt = (TextView) item_view.findViewById(R.id.tab_item_txt);
			mItemHolder[i].tab_item_txt.setText(TAB_LABEL[i]);
		}
		mRedDot = aParent.findViewById(R.id.bottom_red_dot);
		mRedDot.setVisibility(View.GONE);
		setCurrentItemId(itemId);
		mCallBack.onItemPressed(itemId);
	}

	public void setCurrentItemId(int aItemId) {
		// An out-of-range index leaves both the highlighted tab and mCurrentId as they were.
		if ((aItemId < 0) || (aItemId >= TAB_ID.length)) {
			return;
		}
		for (int i = 0; i < TAB_ID.length; i++) {
			setItemFocusd(mItemHolder[i], i == aItemId);
		}
		mCurrentId = aItemId;
	}

	public int getCurrentId() {
		return mCurrentId;
	}

	public void setItemFocusd(ViewHolder aItem, boolean aFocused) {
		aItem.tab_item.setSelected(aFocused);
		int color = aFocused ? R.color.color_orange : R.color.color_deep_grey;
		aItem.tab_item_txt.setTextColor(ZwyContextKeeper.getInstance().getResources().getColor(color));
	}

	/**
	 * Shows or hides the red dot of the new-message badge.
	 */
	public void setNewMessage(boolean isNewMessage) {
		mRedDot.setVisibility(isNewMessage ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// A view whose id is not in TAB_ID is treated as tab 0.
		int item = 0;
		for (int i = 0; i < TAB_ID.length; i++) {
			if (v.getId() == TAB_ID[i]) {
				item = i;
			}
		}
		setCurrentItemId(item);
		if (mCallBack != null) {
			mCallBack.onItemPressed(item);
		}
	}

	public int getCount() {
		return TAB_ID.length;
	}

	public static class ViewHolder {
		public View tab_item;
		public TextView tab_item_txt;
	}
}
