package com.amap.api.services.route;

/**
 * Part of the AMap route search stand-in (see RouteSearch): a route found for the bus mode.
 */
public class BusPath extends RoutePath {

	BusPath(float distance, long duration) {
		super(distance, duration);
	}
}
