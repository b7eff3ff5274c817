/*
 * Keeps a row of page indicator views in step with a ViewPager. When a page is selected, the
 * indicator children are reset to the normal icon and the one at the selected position gets the
 * selected icon.
 */
package com.galnelix.carwash.adpater;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;

import java.util.ArrayList;
import java.util.List;

public class HomePageMenuTwoOnPageChangeListener implements ViewPager.OnPageChangeListener {
	List<Fragment> viewsCache = new ArrayList<Fragment>();
	int size;
	LinearLayout imageview_caches;
	public HomePageMenuTwoOnPageChangeListener(List<Fragment> viewsCachess,
											   LinearLayout mskdImageViewCaches,int Size) {
		ZwyLog.i("test","viewsCache.size()_Listener="+viewsCachess.size());
		viewsCache = viewsCachess;
		imageview_caches = mskdImageViewCaches;
		size = Size;
		// Marks page 0 as current before any swipe. The fields must be assigned before this call
		// because onPageSelected reads them.
		onPageSelected(0);
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int position) {
		ZwyLog.i("test","viewsCache.size()=onPageSelected_"+viewsCache.size());
		viewsCache.get(position);
		
		// With one page or fewer, no indicator is touched. Otherwise children 0 and 1 are reset
		// first; for position 1, child 1 is then drawn selected and child 0 normal.
		if (size > 1) {
			for (int i = 0; i < 2; i++) {
				View view = (View) imageview_caches.getChildAt(i);
				view.setBackgroundResource(R.drawable.icon_normal);
			}
			View view = imageview_caches.getChildAt(position);
			view.setBackgroundResource(R.drawable.icon_selected);
		}

	}
}
