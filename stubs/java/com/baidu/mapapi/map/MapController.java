// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): keeps the map's centre, zoom level
 * and whether taps are reported.
 */
public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
		mapView.invalidate();
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.invalidate();
	}

	/** 移动到 point，之后（在主线程）通知 onMapAnimationFinish */
	public void animateTo(GeoPoint point) {
		setCenter(point);
		mapView.post(new Runnable() {
			public void run() {
				if (mapView.viewListener != null) {
					mapView.viewListener.onMapAnimationFinish();
				}
			}
		});
	}
}
