// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): a marker that MapView draws at the
 * location data while it is in the view's overlays.
 */
public class MyLocationOverlay {
	private final MapView mapView;
	LocationData data;
	Drawable marker;

	public MyLocationOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public void setData(LocationData data) {
		this.data = data;
		mapView.invalidate();
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
