// Stand-in for the AMap 2D map SDK: how the my-location dot and its accuracy circle look.
package com.amap.api.maps2d.model;

public final class MyLocationStyle {
	private BitmapDescriptor myLocationIcon;
	/**
	 * Kept but never drawn; the SDK draws an accuracy circle with these.
	 */
	private int radiusFillColor;
	private int strokeColor;
	private float strokeWidth;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.myLocationIcon = icon;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		this.radiusFillColor = color;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		this.strokeColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		this.strokeWidth = width;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return myLocationIcon;
	}
}
