package com.amap.api.maps2d.overlay;

/**
 * Part of the AMap 2D map stand-in (see com.amap.api.maps2d.MapView): a route on the map. Nothing
 * is drawn, so adding, removing and zooming to it do nothing.
 */
public class RouteOverlay {

	public void addToMap() {
	}

	public void removeFromMap() {
	}

	public void zoomToSpan() {
	}
}
