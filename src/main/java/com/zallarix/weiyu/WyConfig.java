/*
 * Holds app-wide settings: the version code, the update download URL built on the server base URL,
 * share-platform key and secret tables looked up by index, and the player and recorder state
 * enums.
 */
package com.zallarix.weiyu;

import com.zallarix.weiyu.utils.http.UrlString;

/**
 * 应用配置。
 */
public class WyConfig {
	/** 当前版本号，作为vcode发送，并与服务器的androidedition比较 */
	public static final int CUR_EDITON = 6;

	/** 新版本下载地址（后台地址下的路径） */
	public static final String DOWNLOAD_URL = UrlString.getUrlBase() + "download/weiyu.apk";

	/**
	 * 分享平台的注册key，按Platform.PlatformName的序号排列：新浪微博、腾讯微博、QQ、QQ空间、微信、其他。
	 * 真实的注册key不在代码中，这里是占位值（腾讯微博的key会被Long.parseLong，故为数字）。
	 */
	private static final String[] APP_KEYS = { "0000000000", "0000000000", "0000000000", "0000000000",
			"wx0000000000000000", "" };
	/**
	 * Runs parallel to APP_KEYS, so the same index picks the same platform's secret; the two
	 * arrays must keep the same order and length.
	 */
	private static final String[] APP_SECRETS = { "00000000000000000000000000000000",
			"00000000000000000000000000000000", "00000000000000000000000000000000",
			"00000000000000000000000000000000", "00000000000000000000000000000000", "" };

	/**
	 * An index outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public static String getAppKey(int platform) {
		return APP_KEYS[platform];
	}

	public static String getAppSecret(int platform) {
		return APP_SECRETS[platform];
	}

	public enum EPlayStatus {
		Idle, Loading, Playing, Stoped
	}

	public enum ERecordStatus {
		Idle, Recording, Recorded
	}
}
