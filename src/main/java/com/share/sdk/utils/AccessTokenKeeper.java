package com.share.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.share.sdk.model.AccessToken;
import com.share.sdk.platform.Platform.PlatformName;

/**
 * 该类用于保存AccessToken到 SharedPreferences。
 * 详细内容参考 {@link AccessToken}
 * 
 */
public class AccessTokenKeeper {
	/**
	 * 保存 Token 对象到 SharedPreferences。
	 * 
	 * @param context 应用程序上下文环境
	 * @param token Token 对象
	 * @param pfName 平台名称
	 */
	public static void keepAccessToken(Context context, AccessToken token, PlatformName pfName) {
		// Each key is the platform name's string form plus a fixed suffix, so every platform keeps
		// its three values side by side in one preferences file.
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(pfName + KEY_TOKEN, token.getAccessToken());
		editor.putLong(pfName + KEY_EXPIRES_TIME, token.getExpiresTime());
		editor.putString(pfName + KEY_UID, token.getUid());
		// commit() writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	/**
	 * 清空 SharedPreferences 中 Token信息。
	 * 
	 * @param context 应用程序上下文环境
	 * @param pfName 平台名称
	 */
	public static void clear(Context context,PlatformName pfName) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Only this platform's three keys are removed; other platforms' tokens stay.
		editor.remove(pfName + KEY_TOKEN);
		editor.remove(pfName + KEY_EXPIRES_TIME);
		editor.remove(pfName + KEY_UID);
		editor.commit();
	}
	
	/**
	 * 清空 SharedPreferences 中 Token信息。
	 * 
	 * @param context 应用程序上下文环境
	 */
	public static void clear(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Wipes the whole preferences file, which removes the tokens of every platform at once.
		editor.clear();
		editor.commit();
	}

	/**
	 * 从 SharedPreferences 读取 Token 信息。
	 * 
	 * @param context 应用程序上下文环境
	 * @param pfName 平台名称
	 * @return 返回 Token 对象
	 */
	public static AccessToken readAccessToken(Context context,PlatformName pfName) {
		// Never returns null; a platform with nothing stored gets empty token and uid and an
		// expiry time of 0.
		AccessToken token = new AccessToken();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		token.setAccessToken(pref.getString(pfName + KEY_TOKEN, ""));
		token.setUid(pref.getString(pfName + KEY_UID, ""));
		token.setExpiresTime(pref.getLong(pfName + KEY_EXPIRES_TIME, 0));
		return token;
	}

	/**
	 * Renaming this file or any key suffix makes tokens saved earlier unreadable.
	 */
	private static final String PREFERENCES_NAME = "com_zallarix_sdk";

	private static final String KEY_TOKEN = "_accessToken";

	private static final String KEY_EXPIRES_TIME = "_expiresTime";

	private static final String KEY_UID = "_uid";
}
