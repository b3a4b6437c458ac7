// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): the geocoding service, without network.
 * reverseGeocode answers onGetAddrResult on the main looper with type 1 and the point's coordinates
 * as the address, "latitude, longitude" in degrees with six decimals.
 */
public class MKSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return listener != null;
	}

	public int reverseGeocode(GeoPoint point) {
		if (listener == null) {
			return -1;
		}
		final MKSearchListener l = listener;
		final MKAddrInfo info = new MKAddrInfo();
		info.type = 1;
		info.strAddr = String.format(Locale.US, "%.6f, %.6f", point.getLatitudeE6() / 1e6,
				point.getLongitudeE6() / 1e6);
		handler.post(new Runnable() {
			public void run() {
				l.onGetAddrResult(info, 0);
			}
		});
		return 0;
	}
}
