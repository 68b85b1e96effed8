package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Part of the AMap 2D map stand-in (see MapView): where the camera goes.
 */
public class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
