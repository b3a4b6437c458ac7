// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi;

import android.app.Application;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): the map engine. Works offline, so
 * init needs no key check and the general listener is never told of network or key errors.
 */
public class BMapManager {
	private final Application application;
	private MKGeneralListener listener;

	public BMapManager(Application application) {
		this.application = application;
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.listener = listener;
		return application != null;
	}
}
