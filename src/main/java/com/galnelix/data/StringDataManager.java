/*
 * Holds the most recent location result (city, city code, address, latitude and longitude) in one
 * process-wide instance, plus a static dp-to-pixel helper. Callers fetch the instance with
 * getInstance and read or write its fields through the accessors. Until a setter runs, the strings
 * are null and the coordinates are 0.0.
 */
package com.galnelix.data;

import android.content.Context;

/**
 * 保存最近一次定位得到的城市和坐标
 */
public class StringDataManager {

	private static StringDataManager instance;

	private String city;
	private String cityCode;
	private String address;
	private double lat;
	private double lng;

	/**
	 * Synchronized so that two threads asking at the same moment still share the one lazily
	 * created instance.
	 */
	public static synchronized StringDataManager getInstance() {
		if (instance == null) {
			instance = new StringDataManager();
		}
		return instance;
	}

	public static int dp2px(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5 = 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
