/*
 * Shows every touch event that reaches this container to an optional listener first, then
 * dispatches it as a FrameLayout normally would. The listener can watch touches but never block or
 * consume them.
 */
package com.galnelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Container that hands every touch event it dispatches to its listener first.
 */
public class OnTouchView extends FrameLayout {
	private onTouchListener mTouchListener;

	public OnTouchView(Context context) {
		super(context);
	}

	public OnTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchListener(onTouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no listener set, events pass straight through.
		if (mTouchListener != null) {
			mTouchListener.onTouch(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface onTouchListener {
		public void onTouch(MotionEvent ev);
	}
}
