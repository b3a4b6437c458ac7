package com.baidu.mapapi;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity).
 */
public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
