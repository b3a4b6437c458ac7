/*
 * Passes an incoming intent to the shared platform object and closes at once. onCreate hands the
 * launching intent to the instance from Platform.getWechatPlatformInstance as a RESULT_OK callback
 * under Constant.REQUEST_CODE, then finishes, so the activity shows nothing.
 */
package com.zallarix.weiyu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.share.sdk.constant.Constant;
import com.share.sdk.platform.Platform;

public class WXEntryActivity extends Activity
{
	public static final String LOG_TAG = "WXEntryActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Log.i(LOG_TAG, "intent=" + intent);
		handleIntent(intent);
		finish();
	}

	public void handleIntent(Intent paramIntent)
	{
		Platform curPlatform = Platform.getWechatPlatformInstance();
		// With no instance, the intent is only logged and dropped.
		if (curPlatform == null)
		{
			Log.e("WXEntryActivity", "curPlatform == null");
		}
		else
		{
			curPlatform.callBack(Constant.REQUEST_CODE, Activity.RESULT_OK, paramIntent);
		}
	}
}
