// Stand-in for the ViewFlow library: the adapter's views side by side, one page on screen at a time, changed by swiping left or right.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

	private Adapter adapter;
	private int currentPage;
	private float downX;
	private float lastX;
	private boolean dragging;
	private final int touchSlop;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		currentPage = 0;
		populate();
	}

	/** The page on screen. */
	@Override
	public View getSelectedView() {
		return currentPage < getChildCount() ? getChildAt(currentPage) : null;
	}

	@Override
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		currentPage = Math.max(0, Math.min(position, getChildCount() - 1));
		scrollTo(currentPage * getWidth(), 0);
	}

	private void populate() {
		fill();
		requestLayout();
		invalidate();
	}

	/** One child per adapter item. */
	private void fill() {
		// Every item gets its view at once here, while the library keeps only a few pages on each
		// side of the current one.
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = adapter.getView(i, null, this);
			addViewInLayout(child, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		if (currentPage >= count) {
			currentPage = Math.max(0, count - 1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Items that were not there yet when the adapter was set (the count was 0 then) come in here.
		if (adapter != null && adapter.getCount() != getChildCount()) {
			fill();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		scrollTo(currentPage * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int width = getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			int x = getScrollX() + (int) (lastX - ev.getX());
			scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * width)), 0);
			lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_UP:
			// A swipe of a quarter page or more turns to the next or previous page.
			float dx = ev.getX() - downX;
			if (dx <= -width / 4f && currentPage < getChildCount() - 1) {
				currentPage++;
			} else if (dx >= width / 4f && currentPage > 0) {
				currentPage--;
			}
			dragging = false;
			// The page jumps into place here, while the library animates the snap and also turns
			// the page on a fast fling.
			scrollTo(currentPage * width, 0);
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			scrollTo(currentPage * width, 0);
			return true;
		}
		return true;
	}
}
