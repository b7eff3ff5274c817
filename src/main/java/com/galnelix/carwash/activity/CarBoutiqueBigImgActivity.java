/*
 * Shows a full-screen, swipeable pager of product images, with a current/total page indicator. The
 * launching Intent supplies the page count and a list of image URLs. setImageView builds one
 * DragImageView per page. Each view starts with a local placeholder bitmap sized to the window,
 * and the image loader then replaces it with the URL's image. A layout listener passes each view
 * the window height minus the status bar. The adapter serves these prebuilt views, and the page
 * listener updates the "n" part of "n/count".
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.utils.BitmapUtil;
import com.galnelix.view.DragImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 精品闪购大图展示
 * 
 */
public class CarBoutiqueBigImgActivity extends Activity implements
		View.OnClickListener {
	private ViewPager view_pager_homepage;
	/**
	 * Holds one DragImageView per image, filled once in setImageView; the adapter adds and removes
	 * these same instances instead of creating views on demand.
	 */
	List<View> viewsCache = new ArrayList<View>();
	private int currentItem = 0;
	MyPageAdapter adapter = new MyPageAdapter();
	ImageView imageView2;
	TextView textView2, textView1;
	ArrayList<CharSequence> arryList = new ArrayList<CharSequence>();
	/**
	 * Number of pages; defaults to 1 when the "count" extra is missing.
	 */
	int count = 1;
	private int state_height, window_width, window_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_big_img_view);
		// The order matters: initView attaches the adapter and page listener, initData reads the
		// count and URLs, and setImageView needs both.
		initView();
		initData();
		setImageView();
	}

	/** 控件初始化 */
	private void initView() {
		view_pager_homepage = (ViewPager) findViewById(R.id.view_pager_homepage);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView1 = (TextView) findViewById(R.id.textView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView2.setOnClickListener(this);
		view_pager_homepage.setAdapter(adapter);
		// The listener's constructor calls onPageSelected(0), so textView2 must be found first; it
		// then shows "1" before any swipe.
		view_pager_homepage.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/** 接收传过来的数据 */
	private void initData() {
		count = getIntent().getIntExtra("count", 1);
		// Must hold at least count entries, since setImageView reads arryList.get(i) for every i
		// below count.
		arryList = getIntent().getCharSequenceArrayListExtra("big_imgs_array");
		textView1.setText("/" + count);
	}

	/** 界面图片 */
	private void setImageView() {
		// 往viewsCache里添加View
		for (int i = 0; i < count; i++) {
			WindowManager manager = getWindowManager();
			window_width = manager.getDefaultDisplay().getWidth();
			window_height = manager.getDefaultDisplay().getHeight();
			final DragImageView dragImageView = new DragImageView(this);
			// The local drawable, scaled to the window size, is shown until the image loader
			// replaces it with the image from the URL.
			Bitmap bmp = BitmapUtil.ReadBitmapById(this, R.drawable.carboutique_big_pic,
					window_width, window_height);
			dragImageView.setImageBitmap(bmp);
			ImageLoaderManager.getInstance().displayImage(
					arryList.get(i).toString(), dragImageView);
			dragImageView.setmActivity(this);
			ViewTreeObserver viewTreeObserver = dragImageView
					.getViewTreeObserver();
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							// 获取状态栏高度
							Rect frame = new Rect();
							getWindow().getDecorView()
									.getWindowVisibleDisplayFrame(frame);
							// The status-bar height is the top of the visible frame: a 1920 px
							// window with a frame top of 72 gives the view a height of 1848. The
							// listener is not removed, so this runs again on each layout pass.
							state_height = frame.top;
							dragImageView.setScreen_H(window_height
									- state_height);
							dragImageView.setScreen_W(window_width);
						}
					});
			viewsCache.add(dragImageView);
			adapter.notifyDataSetChanged();
		}

	}

	public static Bitmap ReadBitmapById(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, halving the
		// bitmap's memory at the cost of the alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is, null, opt);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageView2:
			this.finish();
			break;
		}
	}

	// 实现监听interface OnPageChangeListener
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public MyOnPageChangeListener() {
			super();
			onPageSelected(0);
		}

		// 此方法在页面被选择后调用
		public void onPageSelected(int pageIndex) {
			// Pages are zero-based, so index 0 is shown as "1" beside the "/count" in textView1.
			currentItem = pageIndex;
			textView2.setText(String.valueOf(currentItem + 1));

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * 该方法在滚动状态改变时调用
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			int index = state % 3;
		}
	}

	class MyPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return viewsCache.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so an identity comparison is enough.
			return arg0 == arg1;
		}

		/**
		 * 使指定position的view被销毁
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is only detached from the pager; it stays in viewsCache and is added again
			// when the page returns.
			container.removeView(viewsCache.get(position));
		}

		/**
		 * 数据的加载，完成ViewPage的数据加载
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewsCache.get(position));
			return viewsCache.get(position);
		}

	}

}
