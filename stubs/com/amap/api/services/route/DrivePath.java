package com.amap.api.services.route;

/**
 * Part of the AMap route search stand-in (see RouteSearch): a route found for the drive mode.
 */
public class DrivePath extends RoutePath {

	DrivePath(float distance, long duration) {
		super(distance, duration);
	}
}
