// Stand-in for the AMap 2D map SDK: which map controls are shown.
package com.amap.api.maps2d;

/**
 * Flags are only stored; the SDK shows these controls.
 */
public final class UiSettings {
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;
	private boolean scaleControlsEnabled;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		scaleControlsEnabled = enabled;
	}

}
