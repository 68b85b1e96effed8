package com.amap.api.services.route;

/**
 * Part of the AMap route search stand-in (see RouteSearch): a route found for the walk mode.
 */
public class WalkPath extends RoutePath {

	WalkPath(float distance, long duration) {
		super(distance, duration);
	}
}
