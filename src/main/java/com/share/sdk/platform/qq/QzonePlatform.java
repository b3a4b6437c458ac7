/*
 * Qzone sharing: each share method validates the shared parameter object with the inherited
 * checkParamer, then hands the share to shareToMobileQQ when super.checkClient() reports a client,
 * or otherwise falls back to a web share page opened in a ShareDialog. The web path builds a query
 * on a fixed endpoint and relays the dialog's result to shareListener. Images have no web fallback
 * and are only logged. The share methods call the QQPlatform version of checkClient, not the
 * override at the end of this class.
 */
package com.share.sdk.platform.qq;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.share.sdk.platform.Platform;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.UrlString;
import com.share.sdk.widget.ShareDialog;

public class QzonePlatform extends QQPlatform {
	private static final String LOG_TAG = "QzonePlatform";
	
	public QzonePlatform(Activity act, Platform.PlatformName pfName) {
		super(act, pfName);
	}
	
	@Override
	public void shareText() {
		// Text shares use the webpage path, so they must pass checkParamer(REQ_TYPE_WEBPAGE) and need the same
		// fields.
		shareWebpage();
	}
	
	@Override
	public void shareImage() {
		if (shareListener == null) {
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(REQ_TYPE_IMAGE)) {
			if (super.checkClient()) {
				shareToMobileQQ(REQ_TYPE_IMAGE);
			} else {
				Log.e(LOG_TAG, "qq网页版分享无法分享图片");
			}
		}
	}

	@Override
	public void shareWebpage() {
		if (shareListener == null) {
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(REQ_TYPE_WEBPAGE)) {
			if (super.checkClient()) {
				shareToMobileQQ(REQ_TYPE_WEBPAGE);
			} else {
				shareToH5QZone(REQ_TYPE_WEBPAGE);
			}
		}
	}

	@Override
	public void shareAudio() {
		if (shareListener == null) {
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(REQ_TYPE_AUDIO)) {
			if (super.checkClient()) {
				shareToMobileQQ(REQ_TYPE_AUDIO);
			} else {
				shareToH5QZone(REQ_TYPE_AUDIO);
			}
		}
	}
	
	/**
	 * Builds the web share URL from the common parameters plus the fields for the share type, then
	 * shows it; the returned dialog result is the only way shareListener hears about a web share.
	 */
	private void shareToH5QZone(int type) {
		Log.i(LOG_TAG, "shareToH5QZone");
		UrlString urlString = new UrlString("https://openmobile.qq.com/api/check2");
		commParamer(urlString);
		urlString.putParame("page", "qzshare.html");
		urlString.putParame("loginpage", "loginindex.html");
		urlString.putParame("logintype", "qzone");
		urlString.putParame("type", type);
		final String suffix = "...";
		
        // This rewrites the appName field itself, so later shares see the shortened value: a
        // 25-character name becomes its first 20 characters plus "...", 23 in all, and a second
        // pass leaves it at 23.
        if (!TextUtils.isEmpty(appName) && appName.length() > 20) {
        	appName = appName.substring(0, 20) + suffix;
		}
        appName = TextUtils.isEmpty(appName) ? "未知应用" : appName;
		urlString.putParame("appName", appName);
		urlString.putParame("site", appName);
		switch (type) {
		// The audio case falls through into the webpage case, so audio shares also carry title,
		// targetUrl, image and summary.
		case REQ_TYPE_AUDIO:
			urlString.putParame("audio_url", parameter.audioUrl);
		case REQ_TYPE_WEBPAGE:
			urlString.putParame("title", parameter.title);
			urlString.putParame("targetUrl", parameter.callbackUrl);
			// A remote imgUrl wins; a local filePath cannot be sent on the web path, so it only
			// logs a warning and the share continues without an image.
			if (!TextUtils.isEmpty(parameter.imgUrl)) {
				urlString.putParame("imageUrl", parameter.imgUrl);
			} else if (!TextUtils.isEmpty(parameter.filePath)) {
				Log.w(LOG_TAG, "qq网页版分享无法分享本地图片");
			}
			if (!TextUtils.isEmpty(parameter.desc)) {
				urlString.putParame("summary", parameter.desc);
			}
			break;

		// An image share returns before any dialog is shown, and no listener callback fires.
		case REQ_TYPE_IMAGE:
			// 网页版不支持图片分享，不弹出分享页面
			Log.e(LOG_TAG, "qq网页版分享无法分享图片");
			return;
		}
		
		// Each callback is a no-op when shareListener is null.
		ShareDialog dialog = new ShareDialog(activity, urlString, new ShareDialog.ShareDialogListener() {
			
			@Override
			public void onSucceed(String msg) {
				if (shareListener != null) {
					shareListener.onSucceed(msg);
				}
			}
			
			@Override
			public void onError(String errorMsg) {
				if (shareListener != null) {
					shareListener.onError(errorMsg);
				}
			}
			
			@Override
			public void onCancel() {
				if (shareListener != null) {
					shareListener.onCancel();
				}
			}
		}, this);
		dialog.show();
	}

	/**
	 * Checks for the Qzone package, while the share methods above check through QQPlatform
	 * instead.
	 */
	@Override
	public boolean checkClient() {
		return Utility.getPackageInfo(activity, PACKAGE_QZONE) != null;
	}
}
