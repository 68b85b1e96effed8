package com.amap.api.services.route;

/**
 * Part of the AMap route search stand-in (see RouteSearch): a route, its length in metres and
 * its time in seconds.
 */
public class RoutePath {

	public final float distance;
	public final long duration;

	RoutePath(float distance, long duration) {
		this.distance = distance;
		this.duration = duration;
	}
}
