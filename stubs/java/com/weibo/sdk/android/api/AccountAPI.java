// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its caller (WbInfoActivity).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class AccountAPI extends WeiboAPI {
	public AccountAPI(Oauth2AccessToken token) {
		super(token);
	}

	/** GET account/get_uid.json */
	public void getUid(RequestListener listener) {
		request("account/get_uid", "", listener);
	}
}
