// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its callers: sign-in, not rebuilt.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个 app key 一个实例。没有登录服务：authorize 在主线程上以 onWeiboException 报告。
 */
public class Weibo {
	private static final Map<String, Weibo> instances = new HashMap<String, Weibo>();

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		Weibo weibo = instances.get(appKey);
		if (weibo == null) {
			weibo = new Weibo();
			instances.put(appKey, weibo);
		}
		return weibo;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onWeiboException(new WeiboException("no Weibo sign-in service is available here"));
			}
		});
	}
}
