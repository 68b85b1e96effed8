package com.amap.api.maps2d;

import com.amap.api.maps2d.model.MarkerOptions;

/**
 * Part of the AMap 2D map stand-in (see MapView): the map's controls. Nothing is drawn, so markers,
 * overlays and camera moves are taken and dropped.
 */
public class AMap {

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void addMarker(MarkerOptions options) {
	}

	public void animateCamera(CameraUpdate update) {
	}

	public void clear() {
	}
}
