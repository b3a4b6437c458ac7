// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): one popup image that the map view
 * draws above a point.
 */
public class PopupOverlay {
	private final MapView mapView;

	/**
	 * @param listener click listener of the popup; the caller passes none
	 */
	public PopupOverlay(MapView mapView, Object listener) {
		this.mapView = mapView;
	}

	public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
		mapView.popup = bitmap;
		mapView.popupPoint = point;
		mapView.popupOffset = yOffset;
		mapView.invalidate();
	}

	public void hidePop() {
		mapView.popup = null;
		mapView.invalidate();
	}
}
