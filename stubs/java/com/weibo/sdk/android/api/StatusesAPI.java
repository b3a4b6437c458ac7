// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its caller (WbInfoActivity).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI extends WeiboAPI {
	public StatusesAPI(Oauth2AccessToken token) {
		super(token);
	}

	/** GET statuses/home_timeline.json；布尔参数传 0/1，feature 传其序号 */
	public void homeTimeline(long since_id, long max_id, int count, int page, boolean base_app, FEATURE feature,
			boolean trim_user, RequestListener listener) {
		request("statuses/home_timeline", "&since_id=" + since_id + "&max_id=" + max_id + "&count=" + count + "&page="
				+ page + "&base_app=" + (base_app ? 1 : 0) + "&feature=" + feature.ordinal() + "&trim_user="
				+ (trim_user ? 1 : 0), listener);
	}
}
