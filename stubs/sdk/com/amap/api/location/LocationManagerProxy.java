// Stand-in for the AMap location SDK: the device's position comes from system properties (carwash.lat, carwash.lng, carwash.city, carwash.city_code, carwash.district, carwash.floor) and is reported on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves one position read from system properties, not a sensor, to each Request through a
 * main-thread Handler; the provider argument only labels the fix.
 */
public class LocationManagerProxy {

	private static LocationManagerProxy instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Request> requests = new ArrayList<Request>();

	private LocationManagerProxy() {
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy();
		}
		return instance;
	}

	/**
	 * The first fix is posted at once; after that the position is checked every minTime ms and
	 * reported again when it moved minDistance metres or more.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		Request request = new Request(provider, minTime, minDistance, listener);
		requests.add(request);
		handler.post(request);
	}

	public void removeUpdates(AMapLocationListener listener) {
		for (Request request : new ArrayList<Request>(requests)) {
			if (request.listener == listener) {
				requests.remove(request);
				handler.removeCallbacks(request);
			}
		}
	}

	/** Stops every request; the next getInstance makes a new proxy. */
	public void destory() {
		for (Request request : requests) {
			handler.removeCallbacks(request);
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	static AMapLocation currentFix(String provider) {
		AMapLocation location = new AMapLocation(provider);
		location.setLatitude(Double.parseDouble(System.getProperty("carwash.lat", "39.9087")));
		location.setLongitude(Double.parseDouble(System.getProperty("carwash.lng", "116.3975")));
		location.setAccuracy(30f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setCity(System.getProperty("carwash.city", "北京市"));
		location.setCityCode(System.getProperty("carwash.city_code", "010"));
		location.setDistrict(System.getProperty("carwash.district", "东城区"));
		location.setFloor(System.getProperty("carwash.floor", ""));
		return location;
	}

	private class Request implements Runnable {
		final String provider;
		final long minTime;
		final float minDistance;
		final AMapLocationListener listener;
		Location last;

		Request(String provider, long minTime, float minDistance, AMapLocationListener listener) {
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		@Override
		public void run() {
			if (!requests.contains(this)) {
				return;
			}
			AMapLocation fix = currentFix(provider);
			// A fix repeats only after the properties move it minDistance metres; with minDistance
			// 0 every poll reports, since 0 >= 0.
			if (last == null || last.distanceTo(fix) >= minDistance) {
				last = fix;
				listener.onLocationChanged(fix);
			}
			if (minTime > 0 && requests.contains(this)) {
				handler.postDelayed(this, minTime);
			}
		}
	}
}
