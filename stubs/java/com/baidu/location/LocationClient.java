// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the outside Baidu location SDK, written from its caller (BaiduMapActivity): the location device. It reports
 * the location last given to setLocation (default 39.915, 116.404) to its listeners on the main
 * looper: once on start() and once on each requestLocation() while started.
 */
public class LocationClient {
	private static double latitude = 39.915;
	private static double longitude = 116.404;
	private final Handler handler;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/** 设置此后报告的位置（度） */
	public static void setLocation(double lat, double lon) {
		latitude = lat;
		longitude = lon;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		report();
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	/** @return 0 请求已发出，1 未启动 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		report();
		return 0;
	}

	private void report() {
		final BDLocation location = new BDLocation(latitude, longitude);
		handler.post(new Runnable() {
			public void run() {
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
