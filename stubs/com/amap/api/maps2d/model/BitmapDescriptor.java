package com.amap.api.maps2d.model;

/**
 * Part of the AMap 2D map stand-in (see com.amap.api.maps2d.MapView): a marker's picture.
 */
public class BitmapDescriptor {
}
