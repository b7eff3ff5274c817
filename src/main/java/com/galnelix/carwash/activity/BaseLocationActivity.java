/*
 * Gives subclass screens a location. In setContentView it reuses the cached fix from the shared
 * MyLocationManager, or starts locating when none is cached or the startLocation extra asks for a
 * fresh one. Either way the fix reaches subclasses through onALocationChanged, and getLocation
 * returns the latest.
 */
package com.galnelix.carwash.activity;

import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.decode.MyLocationManager;

public class BaseLocationActivity extends TitleActivity implements
		MyLocationManager.OnLocationSucessListener{
	private AMapLocation mLocation;
	 
	public AMapLocation getLocation() {
		return mLocation;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		AMapLocation aMapLocation = MyLocationManager.getInstance().getAMapLocation();
		// Use the cached location unless none exists or a fresh one is requested
		if (aMapLocation == null || getIntent().getBooleanExtra("startLocation", false)) {
			MyLocationManager.getInstance().addOnLocationSucessListener(this);
			MyLocationManager.getInstance().activate();
		} else {
			mLocation = aMapLocation;
			onALocationChanged(mLocation);
		}
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public final void onLocationChanged(AMapLocation aLocation) {
		mLocation = aLocation;
		MyLocationManager.getInstance().deactivate();
		onALocationChanged(mLocation);
	}
	
	public void onALocationChanged(Location location){}
}
