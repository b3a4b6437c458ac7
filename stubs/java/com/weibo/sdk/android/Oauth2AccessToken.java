// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its callers: the sign-in token.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token = "";
	private long expiresTime;

	public Oauth2AccessToken() {
	}

	/** @param expiresIn 有效期（秒） */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token == null ? "" : token;
		if (expiresIn != null && expiresIn.length() > 0) {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}
}
