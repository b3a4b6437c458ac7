// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.search;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): a geocoding result; type 1 is a
 * reverse-geocoding answer.
 */
public class MKAddrInfo {
	public int type;
	public String strAddr;
}
