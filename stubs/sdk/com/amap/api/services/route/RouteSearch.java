// Stand-in for the AMap search SDK: a driving route between two points, computed as the straight line at 30 km/h, answered on the main thread with code 0 for success.
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteSearch {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Mode, passed-by points and avoid areas are ignored, and only one path comes back; the SDK
	 * plans a road route that uses them.
	 */
	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		LatLonPoint from = query.fromAndTo.from;
		LatLonPoint to = query.fromAndTo.to;
		float[] metres = new float[1];
		Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), metres);
		List<DrivePath> paths = new ArrayList<DrivePath>();
		paths.add(new DrivePath(metres[0], Math.round(metres[0] / (30000 / 3600.0))));
		final DriveRouteResult result = new DriveRouteResult(from, to, paths);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDriveRouteSearched(result, 0);
				}
			}
		});
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;
		final int mode;
		final List<LatLonPoint> passedByPoints;
		final List<List<LatLonPoint>> avoidPolygons;
		final String avoidRoad;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
			this.mode = mode;
			this.passedByPoints = passedByPoints;
			this.avoidPolygons = avoidPolygons;
			this.avoidRoad = avoidRoad;
		}
	}

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}
}
