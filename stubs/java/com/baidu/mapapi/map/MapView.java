// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): a plain view that paints a background,
 * marks the centre, draws the MyLocationOverlay markers in its overlays and the popup. Screen
 * pixels map linearly to degrees: 360 / (256 * 2^zoom) degrees per pixel around the centre. A tap
 * (ACTION_UP) reports the point under it to MKMapTouchListener.onMapClick while clicks are enabled.
 */
public class MapView extends View {
	private final MapController controller = new MapController(this);
	private final List<Object> overlays = new ArrayList<Object>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	MKMapViewListener viewListener;
	private MKMapTouchListener touchListener;
	private boolean satellite;
	private boolean builtInZoomControls;
	private boolean loaded;
	Bitmap popup;
	GeoPoint popupPoint;
	int popupOffset;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
		invalidate();
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stores the flag; no zoom buttons appear, unlike Baidu's MapView, which shows its
		// own zoom controls when this is on.
		builtInZoomControls = on;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		viewListener = listener;
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		touchListener = listener;
	}

	public MapController getController() {
		return controller;
	}

	/** 截取当前地图，交给 onGetCurrentMap */
	public void getCurrentMap() {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
				Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		if (viewListener != null) {
			viewListener.onGetCurrentMap(bitmap);
		}
	}

	public List<Object> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("map_lat", controller.center.getLatitudeE6());
		outState.putInt("map_lon", controller.center.getLongitudeE6());
		outState.putInt("map_zoom", controller.zoom);
	}

	public void onRestoreInstanceState(Bundle state) {
		controller.setCenter(new GeoPoint(state.getInt("map_lat"), state.getInt("map_lon")));
		controller.setZoom(state.getInt("map_zoom", controller.zoom));
	}

	public void onPause() {
		setWillNotDraw(true);
	}

	public void onResume() {
		setWillNotDraw(false);
		invalidate();
	}

	public void destroy() {
		overlays.clear();
		popup = null;
		viewListener = null;
		touchListener = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!loaded && viewListener != null) {
			loaded = true;
			viewListener.onMapLoadFinish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && controller.clickEnabled && touchListener != null) {
			double e6 = degreesPerPixel() * 1e6;
			touchListener.onMapClick(new GeoPoint(
					controller.center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2f) * e6),
					controller.center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2f) * e6)));
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints one flat colour (darker when satellite is set) and a small centre cross, with no
		// map tiles, unlike Baidu's MapView, which draws the map itself.
		canvas.drawColor(satellite ? 0xFF3B4A3A : 0xFFEFEBE2);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		paint.setColor(0xFF808080);
		canvas.drawLine(cx - 10, cy, cx + 10, cy, paint);
		canvas.drawLine(cx, cy - 10, cx, cy + 10, paint);
		for (Object overlay : overlays) {
			if (overlay instanceof MyLocationOverlay) {
				MyLocationOverlay o = (MyLocationOverlay) overlay;
				if (o.data != null && o.marker != null) {
					int x = (int) toX(o.data.longitude * 1e6);
					int y = (int) toY(o.data.latitude * 1e6);
					int w = o.marker.getIntrinsicWidth() / 2;
					int h = o.marker.getIntrinsicHeight() / 2;
					o.marker.setBounds(x - w, y - h, x + w, y + h);
					o.marker.draw(canvas);
				}
			}
		}
		if (popup != null && popupPoint != null) {
			canvas.drawBitmap(popup, toX(popupPoint.getLongitudeE6()) - popup.getWidth() / 2f,
					toY(popupPoint.getLatitudeE6()) - popup.getHeight() - popupOffset, null);
		}
	}

	private double degreesPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, controller.zoom));
	}

	private float toX(double longitudeE6) {
		return (float) (getWidth() / 2f + (longitudeE6 - controller.center.getLongitudeE6()) / 1e6 / degreesPerPixel());
	}

	private float toY(double latitudeE6) {
		return (float) (getHeight() / 2f - (latitudeE6 - controller.center.getLatitudeE6()) / 1e6 / degreesPerPixel());
	}
}
