package com.amap.api.maps2d;

import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the AMap 2D map stand-in (see MapView): what the map shows, its markers and camera, kept
 * and not drawn.
 */
public class AMap {

	final List<Object> shown = new ArrayList<Object>();
	private CameraUpdate camera;
	private boolean myLocation;

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
	}

	public void addMarker(MarkerOptions options) {
		shown.add(options);
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
	}

	public void clear() {
		shown.clear();
	}

	/** Overlays put what they draw here. */
	public void show(Object drawn) {
		shown.add(drawn);
	}

	public void remove(Object drawn) {
		shown.remove(drawn);
	}
}
