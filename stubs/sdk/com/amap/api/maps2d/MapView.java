// Stand-in for the AMap 2D map SDK: a plain view with no tiles that draws the map's markers, info window and my-location dot where they fall, and pans the camera by drag.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

public class MapView extends FrameLayout {

	private AMap map;
	private boolean loaded;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
		init();
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setBackgroundColor(0xFFE8E4D8);
	}

	public AMap getMap() {
		if (map == null) {
			map = new AMap(this);
		}
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		getMap();
	}

	public void onResume() {
		getMap().setResumed(true);
		if (!loaded) {
			loaded = true;
			post(new Runnable() {
				@Override
				public void run() {
					map.mapLoaded();
				}
			});
		}
	}

	public void onPause() {
		getMap().setResumed(false);
	}

	/**
	 * Only pauses the map; the SDK's onDestroy also releases it.
	 */
	public void onDestroy() {
		getMap().setResumed(false);
	}

	/** Nothing of the map is kept across a restart. */
	public void onSaveInstanceState(Bundle outState) {
	}

	// ---- projection (Web Mercator, 256 px tiles) ----

	private double worldSize() {
		return 256 * Math.pow(2, getMap().getCameraPosition().zoom);
	}

	private double worldX(double lng) {
		return (lng + 180) / 360 * worldSize();
	}

	private double worldY(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	float[] toScreen(LatLng point) {
		LatLng target = getMap().getCameraPosition().target;
		return new float[] { (float) (worldX(point.longitude) - worldX(target.longitude) + getWidth() / 2.0),
				(float) (worldY(point.latitude) - worldY(target.latitude) + getHeight() / 2.0) };
	}

	private LatLng fromScreen(float x, float y) {
		LatLng target = getMap().getCameraPosition().target;
		double wx = worldX(target.longitude) + x - getWidth() / 2.0;
		double wy = worldY(target.latitude) + y - getHeight() / 2.0;
		double lng = wx / worldSize() * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
		return new LatLng(lat, lng);
	}

	// ---- drawing ----

	/** Rebuilds the children from the map's state. */
	void refresh() {
		removeAllViews();
		// The dot is drawn with no accuracy circle, unlike the SDK.
		Location location = getMap().myLocation();
		if (location != null) {
			BitmapDescriptor icon = map.myLocationStyle() == null ? null : map.myLocationStyle().getMyLocationIcon();
			View dot = iconView(icon, 0xFF2F7DE1);
			dot.setTag(new Place(new LatLng(location.getLatitude(), location.getLongitude()), 0.5f, 0.5f, null));
			addView(dot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		for (final Marker marker : map.markers()) {
			View view = iconView(marker.getIcon(), 0xFFE04040);
			view.setContentDescription(marker.getTitle());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.markerTapped(marker);
				}
			});
			view.setTag(new Place(marker.getPosition(), marker.getAnchorU(), marker.getAnchorV(), null));
			addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		View window = map.infoWindow();
		if (window != null) {
			if (window.getParent() != null) {
				((android.view.ViewGroup) window.getParent()).removeView(window);
			}
			window.setTag(new Place(map.infoWindowMarker().getPosition(), 0.5f, 1f, map.infoWindowMarker()));
			addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
		invalidate();
	}

	private View iconView(BitmapDescriptor icon, int color) {
		ImageView view = new ImageView(getContext());
		if (icon != null && icon.getBitmap() != null) {
			view.setImageBitmap(icon.getBitmap());
		} else if (icon != null && icon.getResourceId() != 0) {
			view.setImageResource(icon.getResourceId());
		} else {
			// A plain dot where no image was given.
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(color);
			int size = (int) (16 * getResources().getDisplayMetrics().density);
			dot.setSize(size, size);
			view.setImageDrawable(dot);
		}
		return view;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getTag() instanceof Place)) {
				continue;
			}
			Place place = (Place) child.getTag();
			float[] point = toScreen(place.position);
			if (place.above != null) {
				// The info window sits on top of its marker's image.
				point[1] -= markerHeight(place.above);
			}
			int x = (int) (point[0] - place.anchorU * child.getMeasuredWidth());
			int y = (int) (point[1] - place.anchorV * child.getMeasuredHeight());
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
	}

	private int markerHeight(Marker marker) {
		for (int i = 0; i < getChildCount(); i++) {
			Object tag = getChildAt(i).getTag();
			if (tag instanceof Place && ((Place) tag).position == marker.getPosition() && ((Place) tag).above == null) {
				return (int) (getChildAt(i).getMeasuredHeight() * marker.getAnchorV());
			}
		}
		return 0;
	}

	// ---- touch: drag pans the camera, a tap clicks the map ----

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && moved(ev)) {
			dragging = true;
		}
		return dragging;
	}

	/**
	 * Only one-finger drag and tap are handled; the SDK also zooms by pinch and double tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || moved(ev)) {
				dragging = true;
				LatLng target = fromScreen(getWidth() / 2f + lastX - ev.getX(), getHeight() / 2f + lastY - ev.getY());
				lastX = ev.getX();
				lastY = ev.getY();
				map.setCamera(new CameraPosition(target, map.getCameraPosition().zoom));
				map.cameraChanged(false);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				map.cameraChanged(true);
			} else {
				map.mapTapped(fromScreen(ev.getX(), ev.getY()));
			}
			return true;
		default:
			dragging = false;
			return true;
		}
	}

	private boolean moved(MotionEvent ev) {
		int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		return Math.abs(ev.getX() - downX) > slop || Math.abs(ev.getY() - downY) > slop;
	}

	/** Where a child goes: its point, the point's place on the child, and the marker it sits above. */
	private static final class Place {
		final LatLng position;
		final float anchorU;
		final float anchorV;
		final Marker above;

		Place(LatLng position, float anchorU, float anchorV, Marker above) {
			this.position = position;
			this.anchorU = anchorU;
			this.anchorV = anchorV;
			this.above = above;
		}
	}
}
