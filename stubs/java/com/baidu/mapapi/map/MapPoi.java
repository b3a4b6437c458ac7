package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity): a point of interest on the map.
 */
public class MapPoi {
	public GeoPoint geoPt;
}
