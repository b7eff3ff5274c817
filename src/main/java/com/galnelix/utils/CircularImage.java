/*
 * Clips drawing to a centred circle whose radius is half the shorter side. A 200x120 view shows a
 * circle of radius 60 centred at (100, 60).
 */
package com.galnelix.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest circle that fits in the view.
 */
public class CircularImage extends ImageView {
	private Path mPath = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The path is rebuilt on every draw so it follows size changes, and reusing one Path
		// avoids allocating inside onDraw.
		mPath.reset();
		mPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		// Restoring to the saved count keeps the clip from affecting anything drawn after the
		// image.
		int save = canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
