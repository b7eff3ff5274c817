// Stand-in for the AMap location SDK: a fix with the city, city code, district and floor it lies in.
package com.amap.api.location;

import android.location.Location;

/**
 * Setters are package-private, so only LocationManagerProxy.currentFix fills these fields, from
 * system properties.
 */
public class AMapLocation extends Location {

	private String city;
	private String cityCode;
	private String district;
	private String floor;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getCity() {
		return city;
	}

	void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getDistrict() {
		return district;
	}

	void setDistrict(String district) {
		this.district = district;
	}

	/** Indoor floor; empty outdoors. */
	public String getFloor() {
		return floor;
	}

	void setFloor(String floor) {
		this.floor = floor;
	}
}
