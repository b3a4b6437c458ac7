/*
 * Persists app-wide values in SharedPreferences: the logged-in uid as an encrypted string, the
 * chosen image filter as its enum ordinal, and per-user listen counts, all in one preferences file
 * read through getPref. On/off settings go to a separate file through saveSets and getSetsPref.
 * Each write uses commit, which saves synchronously.
 */
package com.zallarix.weiyu.utils.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.DesUtil;
import com.zallarix.weiyu.utils.ImageUtil;

/**
 * 用于存储应用整体信息，例如登录的uid等。
 */
public class ReferStorage {
	private final static String PREFERENCES_NAME = "com_zallarix.weiyu";
	private final static String PREF_LOGIN_UID = "PREF_LOGIN_UID";
	private final static String INDENT_FILTER_TYPE = "INDENT_FILTER_TYPE";
	public final static String WY_CHARSET = "UTF-8";
	public static final String SETS_PREF_NAME = "com.zallarix.weiyu.sets";
	private final static String PREF_LISTEN_COUNT = "PREF_LISTEN_COUNT";
	
	/**
	 * Returns the empty string for any key that was never written, and the readers below treat
	 * that as no value.
	 */
	public static String getPref(String key) {
		Context app = WyApplication.getInstance();
		return app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND).getString(key,
				"");
	}

	public static SharedPreferences getSetsPref(Context context) {
		return context.getSharedPreferences(SETS_PREF_NAME,
				Context.MODE_PRIVATE);
	}
	
	
	public static void saveSets(String prefName, boolean seton) {
		Context app = WyApplication.getInstance();
		SharedPreferences pref = app.getSharedPreferences(ReferStorage.SETS_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(prefName, seton);
		editor.commit();  
	}

	/**
	 * 登录成功后会将自己的uid写到配置文件。
	 * 
	 * @return 0没有id，否则返回有效的id。
	 */
	public static int readLogin() {
		String encstr = getPref(PREF_LOGIN_UID);
		int uid = 0;
		// Values of length 0 or 1 are not decrypted, so the "0" written by clearLogin reads back
		// as uid 0.
		if (encstr != null && encstr.length() > 1) {
			try {
				// Any decryption or parse failure is printed and leaves uid at 0.
				uid = Integer.parseInt(new DesUtil().decryptStr(encstr));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uid;
	}

	/**
	 * 在登录成功后写入。
	 * 
	 * @param uid
	 *            要写入id。
	 */
	public static void writeLogin(int uid) {
		// Zero and negative ids are never stored.
		if (uid <= 0)
			return;

		String encstr = "";
		try {
			encstr = new DesUtil().encDotNet(String.valueOf(uid));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// An encryption failure leaves encstr empty, and then nothing is written.
		if (encstr.length() < 1)
			return;

		Context app = WyApplication.getInstance();
		SharedPreferences pref = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_LOGIN_UID, encstr);
		editor.commit();
	}
	
	public static void clearLogin() {
		Context app = WyApplication.getInstance();
		SharedPreferences pref = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Also clears the filter choice, so readFilterType returns null after logout.
		editor.putString(PREF_LOGIN_UID, "0");
		editor.putString(INDENT_FILTER_TYPE, "");
		editor.commit();
	}
	
	public static void writeFilterType(ImageUtil.FilterType filterType) {
		if (filterType == null)
			return;
		
		Context app = WyApplication.getInstance();
		SharedPreferences pref = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// Stored as the ordinal's text, so the third constant is saved as "2"; reordering the
		// FilterType constants changes which constant a saved value maps to.
		editor.putString(INDENT_FILTER_TYPE, "" + filterType.ordinal());
		editor.commit();
	}
	
	public static ImageUtil.FilterType readFilterType() {
		String strType = getPref(INDENT_FILTER_TYPE);
		if (!TextUtils.isEmpty(strType)) {
			// A non-numeric stored value throws NumberFormatException; an ordinal with no matching
			// constant falls through to null.
			int filter = Integer.parseInt(strType);
			for (ImageUtil.FilterType filterType : ImageUtil.FilterType.values()) {
				if (filterType.ordinal() == filter)
					return filterType;
			}
		} 
		return null;
	}
	
	public static void writeListenCount(int uid, int count) {
		// The current user's own count is not stored, and readListenCount returns 0 for that id.
		if (uid == WyApplication.getUserId()) {
			return;
		}
		
		Context app = WyApplication.getInstance();
		SharedPreferences pref = app.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		SharedPreferences.Editor editor = pref.edit();
		// The key is the uid followed by the suffix, so uid 42 gives "42PREF_LISTEN_COUNT".
		editor.putString(uid + PREF_LISTEN_COUNT, "" + count);
		editor.commit();
	}
	
	public static int readListenCount(int uid) {
		if (uid == WyApplication.getUserId()) {
			return 0;
		}
		
		String countStr = getPref(uid + PREF_LISTEN_COUNT);
		if (!TextUtils.isEmpty(countStr)) {
			return Integer.parseInt(countStr);
		} 
		return 0;
	}
	
}
