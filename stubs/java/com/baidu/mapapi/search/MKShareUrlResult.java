// Plain stand-in for the outside Baidu map and location SDK (README "Stand-ins"), written from its caller.
package com.baidu.mapapi.search;

/**
 * Plain stand-in for the outside Baidu map SDK, written from its caller (BaiduMapActivity), which only names this result type.
 */
public class MKShareUrlResult {
}
