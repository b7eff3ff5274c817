// Stand-in for the AMap 2D map SDK: a marker image, either a bitmap or a drawable resource.
package com.amap.api.maps2d.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	private final Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The drawable resource, 0 when the image is a bitmap. */
	public int getResourceId() {
		return resourceId;
	}
}
