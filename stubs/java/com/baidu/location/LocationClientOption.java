// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.location;

/**
 * Plain stand-in for the outside Baidu location SDK, written from its caller (BaiduMapActivity): the locating options.
 */
public class LocationClientOption {
	boolean openGps;
	String addrType;
	String coorType;
	boolean cacheDisabled;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void disableCache(boolean disable) {
		cacheDisabled = disable;
	}
}
