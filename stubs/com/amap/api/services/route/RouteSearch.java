/*
 * Answers each route query with one path along the great-circle line between its two points. The
 * path is timed at a fixed speed for its mode, so a 1200 m walk gives 1000 s, and it is posted to
 * the listener on the main looper. The query's mode, city, night flag, waypoints, avoid areas and
 * the context are ignored.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;

/**
 * Stand-in for AMap's route search (no registry serves the AMap SDK, and its routes come from
 * AMap's servers): the route between the two points it is given is the straight line, its time
 * that line at the mode's usual speed (bus 6, car 10, walking 1.2 metres a second). Results come
 * to the listener on the main thread with code 0.
 */
public class RouteSearch {

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	public static class FromAndTo {
		final LatLonPoint from;
		final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}

		float distance() {
			return AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
					new LatLng(to.getLatitude(), to.getLongitude()));
		}
	}

	public static class BusRouteQuery {
		final FromAndTo fromAndTo;

		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class DriveRouteQuery {
		final FromAndTo fromAndTo;

		public DriveRouteQuery(FromAndTo fromAndTo, int mode, java.util.List<LatLonPoint> passedBy,
				java.util.List<java.util.List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		final FromAndTo fromAndTo;

		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateBusRouteAsyn(final BusRouteQuery query) {
		final float d = query.fromAndTo.distance();
		final BusRouteResult result = new BusRouteResult(Collections.singletonList(new BusPath(d, (long) (d / 6))),
				query.fromAndTo.from, query.fromAndTo.to);
		main.post(new Runnable() {
			public void run() {
				listener.onBusRouteSearched(result, 0);
			}
		});
	}

	public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
		final float d = query.fromAndTo.distance();
		final DriveRouteResult result = new DriveRouteResult(Collections.singletonList(new DrivePath(d, (long) (d / 10))),
				query.fromAndTo.from, query.fromAndTo.to);
		main.post(new Runnable() {
			public void run() {
				listener.onDriveRouteSearched(result, 0);
			}
		});
	}

	public void calculateWalkRouteAsyn(final WalkRouteQuery query) {
		final float d = query.fromAndTo.distance();
		final WalkRouteResult result = new WalkRouteResult(Collections.singletonList(new WalkPath(d, (long) (d / 1.2))),
				query.fromAndTo.from, query.fromAndTo.to);
		main.post(new Runnable() {
			public void run() {
				listener.onWalkRouteSearched(result, 0);
			}
		});
	}
}
