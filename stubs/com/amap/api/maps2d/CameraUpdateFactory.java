package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Part of the AMap 2D map stand-in (see MapView): makes camera moves.
 */
public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate();
	}
}
