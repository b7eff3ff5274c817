/*
 * Lazily creates one shared wrapper that initializes the library's global ImageLoader with the
 * configuration below. Every displayImage overload funnels into a single call with null listeners.
 * The short overloads differ only in the DisplayImageOptions they build. The two-argument form
 * stretches the image and caches it in memory and on disk. The forms taking a resource id use it
 * as the loading, empty-URI and failure image, and can round the corners.
 */
package com.galnelix.decode;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.galnelix.app.ZwyContextKeeper;

public class ImageLoaderManager {

	/**
	 * Built during instance initialization, before the constructor body runs, using the context
	 * from ZwyContextKeeper. Decoded images in the memory cache are capped at 480x800 and held in
	 * a 2 MB usage-frequency-limited cache. Images are loaded by 3 threads below normal priority,
	 * newest request first (LIFO), with a 5 s connect timeout and a 30 s read timeout.
	 */
	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
			ZwyContextKeeper.getInstance())
			.memoryCacheExtraOptions(480, 800)
			.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.imageDownloader(
					new BaseImageDownloader(ZwyContextKeeper.getInstance(), 5 * 1000, 30 * 1000)).writeDebugLogs()
			.build();

	private static ImageLoaderManager imageLoaderManager;

	private ImageLoader imageLoader = null;

	/**
	 * Private, so the library's global ImageLoader is initialized only through getInstance.
	 */
	private ImageLoaderManager() {
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
	}

	public static ImageLoaderManager getInstance() {
		if (imageLoaderManager == null) {
			imageLoaderManager = new ImageLoaderManager();
		}
		return imageLoaderManager;
	}

	/**
	 * Clears the disk cache first, then the memory cache.
	 */
	public void clearMemoryCache() {
		imageLoader.clearDiskCache();
		imageLoader.clearMemoryCache();
	}

	public void displayImage(final String uri, ImageView imageView) {
		displayImage(uri, imageView, getDiaDisplayImageOptions());
	}

	/**
	 * Passes a corner radius of 0 to the options builder, so corners stay square.
	 */
	public void displayImage(final String uri, ImageView imageView, int res) {
		displayImage(uri, imageView, getDiaDisplayImageOptions(res, 0));
	}
	
	public void displayImage(final String uri, ImageView imageView, int res, int round) {
		displayImage(uri, imageView, getDiaDisplayImageOptions(res, round));
	}

	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options,
			ImageLoadingListener loadingListener,
			ImageLoadingProgressListener progressListener) {
		imageLoader.displayImage(uri, imageView, options, loadingListener,
				progressListener);
	}

	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options) {
		displayImage(uri, imageView, options, null, null);
	}

	/**
	 * res is the placeholder for loading, an empty URI and failure; round is the corner radius in
	 * pixels given to RoundedBitmapDisplayer. RGB_565 uses 2 bytes per pixel instead of 4 and
	 * drops alpha.
	 */
	public DisplayImageOptions getDiaDisplayImageOptions(int res, int round) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(res).showImageForEmptyUri(res)
				.showImageOnFail(res).cacheInMemory(true)
				.considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false)
				.displayer(new RoundedBitmapDisplayer(round)).build();
		return options;
	}
	
	/**
	 * Sets no placeholder images. EXACTLY_STRETCHED scales the bitmap to the target size, upward
	 * as well. Unlike the other builder, this one also caches on disk.
	 */
	public DisplayImageOptions getDiaDisplayImageOptions() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.build();
		return options;
	}

}
