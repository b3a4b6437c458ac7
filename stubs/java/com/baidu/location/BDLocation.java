// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.location;

/**
 * Plain stand-in for the outside Baidu location SDK, written from its caller (BaiduMapActivity): a location fix in degrees.
 */
public class BDLocation {
	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
