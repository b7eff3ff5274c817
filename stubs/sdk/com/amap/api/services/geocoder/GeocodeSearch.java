// Stand-in for the AMap search SDK: reverse geocoding answered from the device's address setting (system property carwash.address), on the main thread, with code 0 for success.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;

public class GeocodeSearch {

	/** Coordinates in AMap's own system. */
	public static final String AMAP = "autonavi";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		// The query is ignored: every point gets the same address and no POIs, where the SDK looks
		// the point up.
		final RegeocodeAddress address = new RegeocodeAddress(
				System.getProperty("carwash.address", "北京市东城区东长安街"), new ArrayList<PoiItem>());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(new RegeocodeResult(address), 0);
				}
			}
		});
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
