// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its callers.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
