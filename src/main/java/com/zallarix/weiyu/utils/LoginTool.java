/*
 * Logs the user out by removing all WebView cookies, clearing the QQ and Sina Weibo tokens,
 * resetting the user id to 0, clearing stored login data and calling ActivityUtil.clear.
 */
package com.zallarix.weiyu.utils;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.share.sdk.platform.Platform;

public class LoginTool {

	public static void Quit() {
		removeCookie();
		Platform.clearToken(WyApplication.getInstance(), Platform.PlatformName.QQ);
		Platform.clearToken(WyApplication.getInstance(), Platform.PlatformName.SINA_WEIBO);
		
		WyApplication.setUserId(0);
		ReferStorage.clearLogin();
		ActivityUtil.clear();
	}

	private static void removeCookie() {
		// createInstance must run first, because CookieSyncManager.getInstance throws if no
		// instance was ever created.
		CookieSyncManager.createInstance(WyApplication.getInstance());
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().removeAllCookie();
	}

}
