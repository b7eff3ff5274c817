/*
 * Drags the row sideways by changing its own scrollX, kept between 0 and mHolderWidth. A gesture
 * reaches the drag logic either through onInterceptTouchEvent, which takes it from the children
 * once it is clearly horizontal, or through onTouchEvent and onRequireTouchEvent. Both paths share
 * mDownX, mDownY, mLastX and mDragging. On release, smoothScrollTo starts the Scroller, which
 * computeScroll advances on each frame. Until addMergeView runs, mHolderWidth is 0 and the row
 * cannot open.
 */
package com.galnelix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * List row that slides left to reveal an action panel. The content row is added with addView and
 * fills the width; the panel added by addMergeView sits to its right. The row handles its own
 * swipes and reports its state: 0 closed, 1 scrolling, 2 fully open.
 */
public class SlideView extends LinearLayout {
	public static final int SLIDE_STATUS_OFF = 0;
	public static final int SLIDE_STATUS_START_SCROLL = 1;
	public static final int SLIDE_STATUS_ON = 2;

	private Scroller mScroller;
	private OnSlideListener mOnSlideListener;
	private int mHolderWidth;
	private int mTouchSlop;
	private boolean mScroll = true;
	private boolean mDragging;
	private int mDownX, mDownY, mLastX;

	public SlideView(Context context) {
		super(context);
		init();
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(getContext());
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params fill the width, so the content row covers the view and the
		// panel starts off screen to its right.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Adds the action panel, width in dp, to the right of the content row.
	 */
	public void addMergeView(int layoutRes, int width) {
		View merge = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		mHolderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width,
				getResources().getDisplayMetrics()));
		// mHolderWidth, in pixels, is also the largest scrollX; 80 dp at a density of 2 gives 160.
		addView(merge, new LayoutParams(mHolderWidth, LayoutParams.MATCH_PARENT));
	}

	public void setScroll(boolean enabled) {
		mScroll = enabled;
	}

	public void setOnSlideListener(OnSlideListener onSlideListener) {
		mOnSlideListener = onSlideListener;
	}

	/**
	 * Closes the panel with an animation.
	 */
	public void shrink() {
		// Only a moved row is animated and reported as SLIDE_STATUS_OFF; an already closed row
		// gets no callback.
		if (getScrollX() != 0) {
			smoothScrollTo(0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mScroll) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = x - mDownX;
			int dy = y - mDownY;
			// Takes the gesture only when it is past the touch slop and more than twice as
			// horizontal as vertical. With a slop of 16, dx 30 and dy 10 intercepts, but dx 30 and
			// dy 20 does not, so vertical scrolling still reaches the children.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) * 2) {
				startDrag();
				// The first scroll step is measured from here rather than from the down point, so
				// the row does not jump by the slop.
				mLastX = x;
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mScroll) {
			return super.onTouchEvent(event);
		}
		onRequireTouchEvent(event);
		// Returning true keeps the gesture even when no child took the DOWN.
		return true;
	}

	/**
	 * Moves the row with the finger and, on release, opens or closes it, whichever is nearer.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		if (!mScroll) {
			return;
		}
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = x;
			mDownY = y;
			mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				int dx = x - mDownX;
				if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(y - mDownY) * 2) {
					break;
				}
				startDrag();
			}
			// Moving the finger left raises scrollX and uncovers the panel. For example, scrollX
			// 150 plus a 20 px move left gives 170, which a 160 px panel clamps to 160.
			int newScrollX = getScrollX() - (x - mLastX);
			newScrollX = Math.max(0, Math.min(newScrollX, mHolderWidth));
			scrollTo(newScrollX, 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// Snaps to whichever end is nearer: with a 160 px panel, scrollX 81 opens and 80
				// closes. A tap that never started a drag leaves the row as it is.
				smoothScrollTo(getScrollX() > mHolderWidth / 2 ? mHolderWidth : 0);
			}
			break;
		default:
			break;
		}
	}

	private void startDrag() {
		mDragging = true;
		ViewParent parent = getParent();
		if (parent != null) {
			// Stops the parent, such as a list, from taking the gesture over for its own
			// scrolling.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		if (mOnSlideListener != null) {
			mOnSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
		}
	}

	private void smoothScrollTo(int destX) {
		int scrollX = getScrollX();
		int delta = destX - scrollX;
		// 3 ms per pixel: closing from 160 px takes 480 ms, and zero distance gives a duration of
		// 0.
		mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
		invalidate();
		if (mOnSlideListener != null) {
			// The status is reported when the animation starts, not when it ends.
			mOnSlideListener.onSlide(this, destX == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	public interface OnSlideListener {
		public void onSlide(View view, int status);
	}
}
