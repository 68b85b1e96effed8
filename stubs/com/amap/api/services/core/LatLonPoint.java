package com.amap.api.services.core;

/**
 * Part of the AMap route search stand-in (see com.amap.api.services.route.RouteSearch): a point,
 * in degrees.
 */
public class LatLonPoint {

	final double latitude;
	final double longitude;

	public LatLonPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
