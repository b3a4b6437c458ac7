// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.map;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): where MyLocationOverlay draws.
 */
public class LocationData {
	public double latitude;
	public double longitude;
	public float direction;
}
