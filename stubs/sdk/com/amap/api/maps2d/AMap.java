// Stand-in for the AMap 2D map SDK: the map's state (camera, markers, my-location layer, listeners), drawn by its MapView.
package com.amap.api.maps2d;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map state that its MapView draws and hit-tests, and MapView drives it through the
 * package-private hooks for lifecycle, camera moves and taps. Each Marker reports changes through
 * a Runnable that reaches markerChanged, which drops hidden markers and keeps at most one info
 * window open, hiding the previous one. The location source is activated once, only while the map
 * is resumed, the layer is enabled and a source is set, and each fix it pushes is stored and
 * redrawn. The zoom passed to moveCamera is clamped to 3..19, so 25 becomes 19.
 */
public final class AMap {

	private final MapView mapView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	/** The SDK opens on Beijing at zoom 10. */
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	private final List<Marker> markers = new ArrayList<Marker>();
	private Marker infoWindowMarker;
	private View infoWindow;

	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;
	private boolean resumed;
	private Location myLocation;

	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLoadedListener onMapLoadedListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMarkerDragListener onMarkerDragListener;

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
			mapView.refresh();
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker[] holder = new Marker[1];
		holder[0] = new Marker(options, new Runnable() {
			@Override
			public void run() {
				markerChanged(holder[0]);
			}
		});
		markers.add(holder[0]);
		mapView.refresh();
		return holder[0];
	}

	/** Takes every marker off the map. */
	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		infoWindow = null;
		mapView.refresh();
	}

	/** The markers inside the view. */
	public List<Marker> getMapScreenMarkers() {
		List<Marker> list = new ArrayList<Marker>();
		for (Marker marker : markers) {
			float[] point = mapView.toScreen(marker.getPosition());
			if (point[0] >= 0 && point[0] <= mapView.getWidth() && point[1] >= 0 && point[1] <= mapView.getHeight()) {
				list.add(marker);
			}
		}
		return list;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Moves at once; the camera listener hears of it from the main thread. */
	public void moveCamera(CameraUpdate update) {
		float zoom = Math.max(3, Math.min(19, update.position.zoom));
		setCamera(new CameraPosition(update.position.target, zoom));
		handler.post(new Runnable() {
			@Override
			public void run() {
				cameraChanged(true);
			}
		});
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setLocationSource(LocationSource source) {
		deactivateLocation();
		locationSource = source;
		activateLocation();
	}

	/** The my-location layer asks its source for fixes while the map is resumed. */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateLocation();
		} else {
			deactivateLocation();
			myLocation = null;
			mapView.refresh();
		}
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		mapView.refresh();
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		onMapLoadedListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		onMarkerDragListener = listener;
	}

	// ---- used by MapView ----

	void setResumed(boolean resumed) {
		this.resumed = resumed;
		if (resumed) {
			activateLocation();
		} else {
			deactivateLocation();
		}
	}

	void mapLoaded() {
		if (onMapLoadedListener != null) {
			onMapLoadedListener.onMapLoaded();
		}
	}

	void setCamera(CameraPosition position) {
		cameraPosition = position;
		mapView.requestLayout();
	}

	void cameraChanged(boolean finished) {
		if (onCameraChangeListener != null) {
			if (finished) {
				onCameraChangeListener.onCameraChangeFinish(cameraPosition);
			} else {
				onCameraChangeListener.onCameraChange(cameraPosition);
			}
		}
	}

	/** A tap on a marker: the listener first; unless it took the tap, the info window opens. */
	void markerTapped(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	void mapTapped(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}

	List<Marker> markers() {
		return markers;
	}

	View infoWindow() {
		return infoWindow;
	}

	Marker infoWindowMarker() {
		return infoWindowMarker;
	}

	Location myLocation() {
		return myLocation;
	}

	MyLocationStyle myLocationStyle() {
		return myLocationStyle;
	}

	private void activateLocation() {
		if (resumed && myLocationEnabled && locationSource != null && !locationActive) {
			locationActive = true;
			locationSource.activate(locationListener);
		}
	}

	private void deactivateLocation() {
		if (locationActive) {
			locationActive = false;
			locationSource.deactivate();
		}
	}

	private void markerChanged(Marker marker) {
		if (!marker.isVisible()) {
			markers.remove(marker);
		}
		if (marker.isInfoWindowShown() && infoWindowMarker != marker) {
			Marker old = infoWindowMarker;
			infoWindowMarker = marker;
			infoWindow = makeInfoWindow(marker);
			if (old != null && old.isInfoWindowShown()) {
				old.hideInfoWindow();
			}
		} else if (!marker.isInfoWindowShown() && infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindow = null;
		}
		mapView.refresh();
	}

	/** The adapter's window, else its contents in a frame, else the title and snippet. */
	private View makeInfoWindow(final Marker marker) {
		View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (view == null && infoWindowAdapter != null) {
			View contents = infoWindowAdapter.getInfoContents(marker);
			if (contents != null) {
				android.widget.FrameLayout frame = new android.widget.FrameLayout(mapView.getContext());
				frame.setBackgroundColor(0xFFFFFFFF);
				frame.addView(contents);
				view = frame;
			}
		}
		if (view == null && marker.getTitle() != null) {
			TextView text = new TextView(mapView.getContext());
			text.setBackgroundColor(0xFFFFFFFF);
			text.setTextColor(0xFF000000);
			text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
			view = text;
		}
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null) {
						onInfoWindowClickListener.onInfoWindowClick(marker);
					}
				}
			});
		}
		return view;
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}
}
