// Stand-in for the AMap 2D map SDK: draws a driving path on the map as its start and end markers.
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteOverlay {

	private final AMap map;
	private final DrivePath drivePath;
	private final LatLng start;
	private final LatLng end;
	private final List<Marker> markers = new ArrayList<Marker>();

	public DrivingRouteOverlay(Context context, AMap map, DrivePath drivePath, LatLonPoint start, LatLonPoint end) {
		this.map = map;
		this.drivePath = drivePath;
		this.start = new LatLng(start.getLatitude(), start.getLongitude());
		this.end = new LatLng(end.getLatitude(), end.getLongitude());
	}

	public void addToMap() {
		// Adds only the two end markers; the SDK's overlay also draws the route line.
		markers.add(map.addMarker(new MarkerOptions().position(start).title("起点")));
		markers.add(map.addMarker(new MarkerOptions().position(end).title("终点")
				.snippet(Math.round(drivePath.getDistance()) + "米")));
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	/** Centres the camera between start and end, at a zoom that shows both. */
	public void zoomToSpan() {
		LatLng middle = new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
		float metres = Math.max(1, AMapUtils.calculateLineDistance(start, end));
		// At zoom z one 256-px tile spans about 40075 km / 2^z; keep the path within about one tile.
		float zoom = (float) Math.floor(Math.log(40075000.0 / metres) / Math.log(2));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(middle, zoom));
	}
}
