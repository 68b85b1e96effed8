package com.baidu.location;

/**
 * Stand-in for Baidu's location callback (no registry serves the SDK).
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
