/*
 * Shared constants: recording length limits, preference keys, name suffixes, error texts, timing
 * values and the log tag.
 */
package com.zallarix.weiyu.utils.constants;

/**
 * 宏定义
 * @ClassName: MacroDef
 *
 */
public class MacroDef {
    //	录音时长限制
	public static final int RECORD_MAX_TIME = 120;
	/**
	 * Lower bound paired with RECORD_MAX_TIME (120), in the same unit.
	 */
	public static final int RECORD_MIN_TIME = 3;

	public static final String PREF_TISHI = "PREF_TISHI";
	public static final String PREF_HUIHUA = "PREF_HUIHUA";
	public static final String PREF_FENXIANG = "PREF_FENXIANG";
	public static final String PREF_SONGHUA = "PREF_SONGHUA";

	public static final String CORNER_SUFFIX = "_r";
	public static final String ORGINAL_SUFFIX = "_ori";

	public static final String NET_ERR = "network_unvailable";
	/**
	 * User-facing message saying the login has expired and asking the user to log out and log in
	 * again to keep the account secure.
	 */
	public static final String Expire_ERR = "登录已过期，为确保帐号安全，请退出后重新登录";


	public static final int XZS_ID = 1000000;
	// 短时间内不重复执行
	public static final int SHORT_TIME = 1500;
	public static final int TIP_TIME = 110;
	public static final int TIP_BEFORE_TIME = 10;
	public static final int BEFORE_RECORD_TIME = 300;
	public static final String SHARE_IMAGE_URL ="http://share.example/res/share_img.png";

	/**
	 * <tag name> 定义日志打印的tag
	 */
	public static final String LOG_TAG = "com.zallarix.weiyu2";

	public static final int MAX_LISTEN_COUNT = 3;
}
