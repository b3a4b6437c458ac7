/*
 * Offers plain-text sharing through Android's system share chooser, while authorization, user info
 * and image, webpage and audio sharing only log that they are unsupported. The constructor loads
 * keys through init. shareText first validates the Parameter given to setParameter, then builds an
 * ACTION_SEND intent from it.
 */
package com.share.sdk.platform.other;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.share.sdk.platform.Platform;
import com.share.sdk.utils.Utility;

public class OtherPlatform extends Platform {

	protected static final String LOG_TAG = "OtherPlatform";

	private static final int SHARE_TYPE_TEXT = 1;
	private static final int SHARE_TYPE_IMAGE = 2;

	public OtherPlatform(Activity activity, PlatformName pfName) {
		init(activity, pfName);
	}
	
	@Override
	public void authorize() {
		Log.i(LOG_TAG,"暂不支持");
	}
	@Override
	public void getUserInfo() {
		Log.i(LOG_TAG,"暂不支持");
	}
	@Override
	public void unAuthorize() {
		Log.i(LOG_TAG,"暂不支持");
	}
	@Override
	public void callBack(int requestCode, int resultCode, Intent data) {

	}
	
	private void paramerError(String paramer){
		Log.e(LOG_TAG,"传入参数有误!错误参数："+paramer);
	}
	/**
	 * Returns false when no Parameter is set or the field for the type is missing. An image passes
	 * if imgUrl passes Utility.checkUrl or filePath is non-empty. Other types pass.
	 */
	private boolean checkParamer(int shareType){
        boolean result = true;
        if (parameter == null ) {
        	Log.e(LOG_TAG,"分享所需要的参数为空，请先调用setParameter设置分享参数");
	        return false;
		}
        switch (shareType) {
		case SHARE_TYPE_TEXT:
			if (TextUtils.isEmpty(parameter.desc)) {				
				paramerError("desc");
				return false;
			}
			break;
		case SHARE_TYPE_IMAGE:
			if (!Utility.checkUrl(parameter.imgUrl)
					&& TextUtils.isEmpty(parameter.filePath)) {
				paramerError("imgUrl或filePath");
				return false;
			}
			break;
		default:
			break;
		}
		return result;
	}

	@Override
	public void shareText() {
		// A missing listener is only logged; shareText never calls it, so sharing proceeds either
		// way.
		if(shareListener==null){
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(SHARE_TYPE_TEXT)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, parameter.desc);
			// The title and subject extras are added only when non-empty, while desc is always the
			// message body.
			if (!TextUtils.isEmpty(parameter.title)) {
				intent.putExtra(Intent.EXTRA_TITLE, parameter.title);
			}
			if (!TextUtils.isEmpty(parameter.subject)) {
				intent.putExtra(Intent.EXTRA_SUBJECT, parameter.subject);
			}
			// Launched with startActivity, so no result returns and callBack stays empty.
			activity.startActivity(Intent.createChooser(intent, "分享文本"));
		}
	}

	@Override
	public void shareImage() {
		Log.i(LOG_TAG,"暂不支持");

	}

	@Override
	public void shareWebpage() {
		Log.i(LOG_TAG,"暂不支持");
	}

	@Override
	public void shareAudio() {
		Log.i(LOG_TAG,"暂不支持");
	}

	@Override
	public boolean checkClient() {
		return true;
	}
}
