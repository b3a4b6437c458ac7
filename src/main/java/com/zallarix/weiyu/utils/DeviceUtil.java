/*
 * Supplies a device token padded to 16 characters and cached for later calls, and reports whether
 * an active network is available.
 */
package com.zallarix.weiyu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zallarix.weiyu.WyApplication;

public class DeviceUtil {
	// 缓存的设备标识
	private static String deviceId = "";

	public static String getDeviceToken() {
		String retStr = "";
		// Only a 16-character value counts as cached; a longer id from the telephony service is
		// returned unpadded and looked up again on every call.
		if (deviceId.length() == 16)
			retStr = deviceId;
		else {
			TelephonyManager tm = (TelephonyManager) WyApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			retStr = tm.getDeviceId();
			if (retStr == null)
				retStr = "";
			char[] arrs = { '1', '2', '3', '4', '5', '6', '7', '8', '1', '2',
					'3', '4', '5', '6', '7', '8' };
			// Shorter ids are padded from 12345678 repeated, e.g. a 15-character id gets 1
			// appended, and a missing id becomes the whole 16-character filler.
			if (retStr.length() < 16) {
				StringBuilder sb = new StringBuilder(retStr);
				String end = String.copyValueOf(arrs, 0, 16 - retStr.length());
				sb.append(end);
				retStr = sb.toString();
			}
			deviceId = retStr;
		}
		return retStr;

	}

	// 判断是否有网络性
	public static boolean isNetworkConnected(Context context) {
		// A null context or no active network returns false.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}

		return false;
	}

}
