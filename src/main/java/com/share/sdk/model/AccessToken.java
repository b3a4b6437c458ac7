/*
 * Holds an access token, its uid and an absolute expiry time in epoch milliseconds. The values are
 * filled from an authorization JSON reply or through the setters. isValid then checks that the
 * token is non-empty and, when an expiry was given, that the expiry is still in the future.
 */
package com.share.sdk.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权令牌。expiresTime 为过期时刻（毫秒），0 表示没有给出有效期。
 */
public class AccessToken {
	private String accessToken = "";
	private long expiresTime = 0;
	private String uid = "";

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * @param expiresIn 有效期（秒）；null、"" 或 "0" 表示没有给出有效期
	 */
	public void setExpiresIn(String expiresIn) {
		if (TextUtils.isEmpty(expiresIn) || expiresIn.equals("0")) {
			expiresTime = 0;
		} else {
			// Turns the relative lifetime in seconds into an absolute time; "7200" read at time T
			// stores T + 7,200,000.
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * 从授权返回的 JSON 读取 access_token、expires_in、uid；没有的字段保持原值。
	 */
	public void setJSONString(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			// isNull is true both for a missing key and for a JSON null, so either case keeps the
			// current value; a numeric expires_in of 7200 comes back from optString as "7200".
			if (!obj.isNull("access_token")) {
				setAccessToken(obj.optString("access_token"));
			}
			if (!obj.isNull("expires_in")) {
				setExpiresIn(obj.optString("expires_in"));
			}
			if (!obj.isNull("uid")) {
				setUid(obj.optString("uid"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 令牌不为空且未过期
	 */
	public boolean isValid() {
		// An expiresTime of 0 skips the time check, so a non-empty token without a lifetime stays
		// valid.
		return !TextUtils.isEmpty(accessToken)
				&& (expiresTime == 0 || System.currentTimeMillis() < expiresTime);
	}

	@Override
	public String toString() {
		return "access_token: " + accessToken + ", expires_time: " + expiresTime + ", uid: " + uid;
	}
}
