package com.amap.api.maps2d;

/**
 * Part of the AMap 2D map stand-in (see MapView): a camera move.
 */
public class CameraUpdate {
}
