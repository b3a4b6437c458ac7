// Plain stand-in for the outside Tencent QQ open SDK (README "Stand-ins"), written from its callers.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
