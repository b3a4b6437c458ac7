// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its caller (WbInfoActivity).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI extends WeiboAPI {
	public UsersAPI(Oauth2AccessToken token) {
		super(token);
	}

	/** GET users/show.json?uid= */
	public void show(long uid, RequestListener listener) {
		request("users/show", "&uid=" + uid, listener);
	}
}
