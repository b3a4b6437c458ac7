// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity).
 */
public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
