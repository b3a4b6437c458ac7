/*
 * Static shared values: the login uid, a regex matching either square bracket, and a time-limited
 * token lookup.
 */
package com.zallarix.lib;

import java.util.Date;

public class Constant {
	private static long lastTicks = new Date().getTime();
	private static String prevToken;
	
	public static int LoginUid = 0;

	/**
	 * 获取最新的token
	 */
	public static String GetToken() {
		long ticks = new Date().getTime();
		long minute = (ticks - lastTicks) / (60000);		
		String token;
		// prevToken is reused only 1 to 59 minutes after lastTicks; otherwise the clock restarts
		// and an empty token is returned.
		if (minute < 60 && minute > 0 && prevToken != null && prevToken.length() > 1) {
			token = prevToken;
		} else {
			lastTicks = ticks;
			token = "";
		}
		return token;
	}
	
	public static final String regBracket = "\\]|\\[";
}
