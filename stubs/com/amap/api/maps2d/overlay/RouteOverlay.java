package com.amap.api.maps2d.overlay;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Part of the AMap 2D map stand-in (see com.amap.api.maps2d.MapView): a route drawn on the map,
 * from its start to its end.
 */
public class RouteOverlay {

	private final AMap map;
	private final LatLonPoint start;
	private final LatLonPoint target;

	RouteOverlay(AMap map, LatLonPoint start, LatLonPoint target) {
		this.map = map;
		this.start = start;
		this.target = target;
	}

	public void addToMap() {
		map.show(this);
	}

	public void removeFromMap() {
		map.remove(this);
	}

	public void zoomToSpan() {
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((start.getLatitude() + target.getLatitude()) / 2,
				(start.getLongitude() + target.getLongitude()) / 2), 13));
	}
}
