/*
 * Decodes drawable resources at a reduced size to save memory.
 */
package com.galnelix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtil {

	/**
	 * 按所需大小缩小采样读取资源图片
	 */
	public static Bitmap ReadBitmapById(Context context, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// This first pass only fills outWidth and outHeight; it allocates no pixels.
		BitmapFactory.decodeResource(context.getResources(), resId, opt);
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// The sample size doubles while the halved image would still cover the request. For
			// example, 2000x1500 with a 400x300 request goes to 2 (1000x750), then 4 (500x375),
			// and stops because 8 would give only 250 wide. Non-positive requests keep a sample
			// size of 1.
			while (opt.outWidth / (sampleSize * 2) >= reqWidth && opt.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sampleSize;
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(context.getResources(), resId, opt);
	}
}
