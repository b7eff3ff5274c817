/*
 * Static helpers: one builds a view-map Intent for an external map app, and two turn a metre-count
 * string into display text.
 */
package com.galnelix.decode;

import android.content.Intent;
import android.net.Uri;

import com.galnelix.common.util.ZwySystemUtil;

import java.text.DecimalFormat;

public class LocationManager {
	
	/**
	 * Returns null when that package is not installed, so callers must check before starting the
	 * activity. aString becomes the point name in the URI, and lat and lon the coordinates.
	 */
	public static Intent location(String aString, double lat,double lon) {
		Intent intent = null;
		boolean installed = ZwySystemUtil.isExist("com.autonavi.minimap");
		if (installed) {
			intent = new Intent();
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("androidamap://viewMap?sourceApplication=美车吧&poiname="+aString+"&lat="+lat+"&lon="+lon+"&dev=2"));
			intent.setPackage("com.autonavi.minimap");
		}
		return intent;
	}
	
	
	/**
	 * Values above 1000 metres are formatted as kilometres with one decimal: "2500" gives "2.5Km",
	 * while "1000" stays "1000m". Input that does not parse as a long, such as "12.5", comes back
	 * with "m" appended.
	 */
	public static String getDistance(String dis) {
		long dis_long;
		String distance = dis + "m";
		try {
			dis_long = Long.parseLong(dis);
			DecimalFormat df = new DecimalFormat("###.0");
			if (dis_long > 1000) {
				distance = df.format((float)dis_long / 1000)+"Km";
			} else {
				distance = dis + "m";
			}
		} catch (Exception e) {
		}
		return distance;
	}
	
	
	/**
	 * Parses as double and always formats: "800" gives "800.0m", "1500" gives "1.5km". Unparseable
	 * input is returned unchanged.
	 */
	public static String getDistanceZH(String dis) {
		double dis_long;
		try {
			dis_long = Double.parseDouble(dis);
			DecimalFormat df = new DecimalFormat("###.0");
			if (dis_long > 1000) {
				dis = df.format(dis_long / 1000)+"km";
			} else {
				dis = df.format(dis_long)+"m";
			}
		} catch (Exception e) {
		}
		return dis;
	}
	
}
