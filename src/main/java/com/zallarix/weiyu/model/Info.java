/*
 * Supplies the sharing SDK with this app's name and per-platform settings. getInstances hands out
 * one lazily created instance. The app key and secret are looked up in WyConfig by the platform
 * enum's ordinal, and the redirect address is picked per platform.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyConfig;
import com.share.sdk.platform.Platform;
import com.share.sdk.platform.PlatformInfo;

public class Info extends PlatformInfo {
	private static Info info;
	public static final String QQ_REDIRECT_URL = "auth://tauth.qq.com/";
	public static final String SINA_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	public static final String TENCENT_WEIBO_REDIRECT_URL = "http://redirect.example/";

	private Info() {
	}

	public static final String APP_NAME = "微雨";

	@Override
	public String getAppName() {
		return APP_NAME;
	}
	
	public static Info getInstances() {
		if (info == null)
			info = new Info();
		return info;

	}

	@Override
	public String getSecretKey() {
		return null;
	}

	@Override
	public String getAppKey(Platform.PlatformName pfName) {
		// The lookup is by ordinal, so reordering the enum's constants changes which key each
		// platform receives.
		return WyConfig.getAppKey(pfName.ordinal());
	}

	@Override
	public String getAppSecret(Platform.PlatformName pfName) {
		return WyConfig.getAppSecret(pfName.ordinal());
	}

	@Override
	public String getRedirectUrl(Platform.PlatformName pfName) {
		String ru;
		// Two platform cases share one redirect constant, and any platform not listed gets an
		// empty string.
		switch (pfName) {
		case SINA_WEIBO:
			ru = SINA_REDIRECT_URL;
			break;
		case TENCENT_WEIBO:
			ru = TENCENT_WEIBO_REDIRECT_URL;
			break;
		case QZONE:
		case QQ:
			ru = QQ_REDIRECT_URL;
			break;
		default:
			ru = "";
		}
		return ru;
	}

}
