// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its callers.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
