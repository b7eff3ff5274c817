// Stand-in for the XListView library: a ListView with pull-down refresh and load-more at the end.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Header height (px) the pull must pass so that releasing refreshes. */
	private final int readyHeight;
	private final LinearLayout headerView;
	private final TextView headerText;
	private final LinearLayout footerView;
	private final TextView footerText;

	private IXListViewListener listener;
	private float lastY = -1;
	private int headerHeight;
	private boolean pullRefreshing;
	private boolean pullLoadEnable;
	private boolean pullLoading;
	private boolean footerAdded;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readyHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

		headerView = new LinearLayout(context);
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setText("下拉刷新");
		headerView.addView(headerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerView);

		footerView = new LinearLayout(context);
		footerText = new TextView(context);
		footerText.setGravity(Gravity.CENTER);
		footerText.setPadding(0, readyHeight / 4, 0, readyHeight / 4);
		footerText.setVisibility(View.GONE);
		footerView.addView(footerText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, last, as in the library.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (enable) {
			pullLoading = false;
			footerText.setText("查看更多");
			footerText.setVisibility(View.VISIBLE);
			footerText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		} else {
			footerText.setVisibility(View.GONE);
			footerText.setOnClickListener(null);
		}
	}

	/** Ends a refresh: the header folds away. */
	public void stopRefresh() {
		pullRefreshing = false;
		// The header shuts at once here, while the library slides it closed with a Scroller.
		setHeaderHeight(0);
		headerText.setText("下拉刷新");
	}

	/** Ends a load-more: the footer shows its normal hint again. */
	public void stopLoadMore() {
		pullLoading = false;
		footerText.setText("查看更多");
	}

	private void setHeaderHeight(int height) {
		headerHeight = Math.max(0, height);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerText.getLayoutParams();
		lp.height = headerHeight;
		headerText.setLayoutParams(lp);
		if (!pullRefreshing) {
			headerText.setText(headerHeight > readyHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	private void startLoadMore() {
		if (!pullLoadEnable || pullLoading || pullRefreshing) {
			return;
		}
		pullLoading = true;
		footerText.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && !pullRefreshing && (headerHeight > 0 || deltaY > 0)) {
				// Pulled down at the top: the header opens with the finger (damped).
				setHeaderHeight(headerHeight + (int) (deltaY / 1.8f));
				setSelection(0);
				return true;
			}
			break;
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && !pullRefreshing && headerHeight > 0) {
				if (headerHeight > readyHeight) {
					pullRefreshing = true;
					headerText.setText("正在加载...");
					setHeaderHeight(readyHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once per stop at the end of the list.
		if (scrollState == SCROLL_STATE_IDLE && getAdapter() != null
				&& getLastVisiblePosition() >= getAdapter().getCount() - 1) {
			// Loading starts when scrolling stops at the end, while the library needs a pull up
			// past the footer or a tap on it.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/** What the screen does when the list is pulled down or reaches its end. */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
