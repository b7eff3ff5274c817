// Stand-in for the AMap 2D map SDK: a marker on the map, with its options, its data object and its info window state.
package com.amap.api.maps2d.model;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;
	private float anchorU;
	private float anchorV;
	private Object object;
	private boolean infoWindowShown;
	private boolean visible = true;
	/** Run by the marker after each change, so the map redraws. */
	private final Runnable onChange;

	public Marker(MarkerOptions options, Runnable onChange) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
		this.anchorU = options.anchorU;
		this.anchorV = options.anchorV;
		this.onChange = onChange;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		onChange.run();
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public void setAnchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		onChange.run();
	}

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		onChange.run();
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		onChange.run();
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Takes the marker off the map. */
	public void remove() {
		// Only flags the marker hidden and closes its info window, where the SDK deletes it from
		// the map.
		visible = false;
		infoWindowShown = false;
		onChange.run();
	}
}
