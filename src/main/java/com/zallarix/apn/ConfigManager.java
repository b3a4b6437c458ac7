/*
 * Holds the push server address, port and working hours, plus the notification settings that
 * DyNotify reads.
 */
package com.zallarix.apn;

import android.content.SharedPreferences;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.file.ReferStorage;

import java.util.Date;

public class ConfigManager {
	public static int port = 1090; // 服务器端口号
	public static int startHour = 8; // 开始工作小时数
	public static int endHour = 22; // 结束工作小时数
	public static String svr = "203.0.113.55"; // 服务器地址

	public static String getSvr() {
		return svr;
	}

	public static boolean getSoundEnable() {
		SharedPreferences sets = ReferStorage.getSetsPref(WyApplication
				.getInstance());
		// The sound preference defaults to on when it has never been stored.
		return sets.getBoolean("PREF_TISHI", true);
	}

	public static boolean getVibrateEnable() {
		return true;
	}

	public static int getNotifyIcon() {
		return R.drawable.ic_launcher;
	}

	/**
	 * Uses the device's local hour, with both bounds inclusive: with 8 and 22 this returns true
	 * from 8:00 up to 22:59.
	 */
	public static boolean IsRightTime() {
		Date now = new Date();
		int hour = now.getHours();
		if ((hour >= startHour) && (hour <= endHour)) {
			return true;
		} else {
			return false;
		}
	}
}
