/*
 * Lazily created singleton that runs AMap location updates between activate and deactivate. It
 * passes each AMapLocation to one settable listener and then to a list of added listeners. The
 * last callback value is cached for getAMapLocation, and the plain Android Location callbacks are
 * left empty.
 */
package com.galnelix.decode;

import android.location.Location;
import android.os.Bundle;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.galnelix.app.ZwyContextKeeper;

import java.util.ArrayList;

public class MyLocationManager implements AMapLocationListener {

	private static MyLocationManager mylocationManager;

	private LocationManagerProxy locationManager;
	
	/**
	 * Overwritten on every AMap callback, including a null one, so getAMapLocation returns null
	 * before the first fix.
	 */
	AMapLocation old_location;
	
	private ArrayList<OnLocationSucessListener> mOnLocationSucessListeners = new ArrayList<OnLocationSucessListener>();

	private MyLocationManager() {
	}

	public static MyLocationManager getInstance() {
		if (mylocationManager == null) {
			mylocationManager = new MyLocationManager();
		}
		return mylocationManager;
	}

	/**
	 * Does nothing while already active. Otherwise it requests "lbs" updates with a 30000 ms
	 * interval and a 10 m distance.
	 */
	public void activate() {
		if (locationManager == null) {
			locationManager = LocationManagerProxy
					.getInstance(ZwyContextKeeper.getInstance());

			locationManager.requestLocationUpdates(
					"lbs", 30000, 10, this);

		}
	}

	/**
	 * Nulling the proxy lets a later activate start fresh.
	 */
	public void deactivate() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			if (listener != null){
				listener.onLocationChanged(location);
			}
			// The settable listener is called first, then the list in order of addition. A
			// listener added twice is called twice, and remove drops a single occurrence.
			for (OnLocationSucessListener onLocationSucessListener : mOnLocationSucessListeners) {
				onLocationSucessListener.onLocationChanged(location);
			}
		}
		old_location = location;
	}
	
	public AMapLocation getAMapLocation(){
		return old_location;
	}
	
	OnLocationSucessListener listener;

	public void setOnLocationSucessListener(OnLocationSucessListener listener) {
		this.listener = listener;
	}

	public void addOnLocationSucessListener(
			OnLocationSucessListener listener) {
		mOnLocationSucessListeners.add(listener);
	}

	public void removeOnLocationSucessListener(
			OnLocationSucessListener listener) {
		mOnLocationSucessListeners.remove(listener);
	}

	public interface OnLocationSucessListener {
		public void onLocationChanged(AMapLocation location);
	}

}
