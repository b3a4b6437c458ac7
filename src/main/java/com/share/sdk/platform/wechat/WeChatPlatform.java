/*
 * Connects an Activity to the com.tencent.mm client: it detects the installed client version,
 * sends register and unregister broadcasts, launches shares, and turns result intents into
 * listener callbacks. Every share entry point checks its parameters first, then the client
 * version, and only then calls Share. checkParameter fills the imageBytes field that Share later
 * reads, so the two must run in that order for the same request. callBack checks an incoming
 * intent's token key, package and checksum before it reads the error code and routes it to
 * authListener or shareListener.
 */
package com.share.sdk.platform.wechat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.share.sdk.model.AccessToken;
import com.share.sdk.platform.Platform;
import com.share.sdk.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class WeChatPlatform extends Platform {
	// 错误码
	private static final int ERR_OK = 0;
	private static final int ERR_COMM = -1;
	private static final int ERR_USER_CANCEL = -2;
	private static final int ERR_SENT_FAILED = -3;
	private static final int ERR_AUTH_DENIED = -4;
	private static final int ERR_UNSUPPORT = -5;

	// 微信SDK版本号，大于或等于该版本才支持分享朋友圈
	private static final int WECHAT_SDK_VERSION_INT = 0x21030001;

	protected static final String LOG_TAG = "WeChatPlatform";

	private static final int SHARE_TYPE_WEBPAGE = 0;
	private static final int SHARE_TYPE_IMAGE = 1;
	private static final int SHARE_TYPE_MUSIC = 2;

	/**
	 * Key of the row in the client's shared-preference provider that holds the client's SDK
	 * version.
	 */
	private final String flag = "_build_info_sdk_int_";
	private final Uri CONTENT_URI = Uri
			.parse("content://com.tencent.mm.sdk.plugin.provider/sharedpref");
	private final String[] columns = new String[] { "_id", "key", "type",
			"value" };

	public WeChatPlatform(Activity activity, Platform.PlatformName name) {
		init(activity, name);
	}

	/** 检测是否安装了微信客户端 */
	private boolean checkWechatClient() {
		return checkWechatVersioin() > 0;
	}

	/** 判断当前版本是否支持分享朋友圈 */
	private boolean isSupportTimeline() {
		return checkWechatVersioin() >= WECHAT_SDK_VERSION_INT;
	}

	/** 检测当前微信版本号 */
	private int checkWechatVersioin() {
		// Stays 0 when the provider is missing, the row is absent or the value is not an Integer,
		// so checkWechatClient then reports no client.
		int version = 0;
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = resolver.query(CONTENT_URI, columns, "key = ?",
				new String[] { flag }, null);
		if (cursor != null) {
			int typeColumn = cursor.getColumnIndex("type");
			int valueColumn = cursor.getColumnIndex("value");
			Object value = null;
			// Only the first matching row is read; with no row, value stays null.
			if (cursor.moveToFirst()) {
				value = resolveObj(cursor.getInt(typeColumn),
						cursor.getString(valueColumn));
			}
			cursor.close();
			// A stored type of 2 resolves to a Long, which fails this test and leaves the version
			// at 0.
			if (value != null && value instanceof Integer) {
				version = (Integer) value;
			}
			Log.i(LOG_TAG, "Wechat version == " + version);
		}
		return version;
	}

	/**
	 * Turns the provider's stored string into a typed object by its type code. Code 3 keeps the
	 * string as it is. An unknown code, or a value that fails to parse (for example type 1 with
	 * "abc"), gives null.
	 */
	private static Object resolveObj(int type, String value) {
		Object obj = value;
		try {
			switch (type) {
			case 1:
				obj = Integer.valueOf(value);
				break;
			case 4:
				obj = Boolean.valueOf(value);
				break;
			case 2:
				obj = Long.valueOf(value);
				break;
			case 3:
				obj = value;
				break;
			case 6:
				obj = Double.valueOf(value);
				break;
			case 5:
				obj = Float.valueOf(value);
				break;
			default:
				Log.e("MicroMsg.SDK.PluginProvider.Resolver",
						"unknown type");
				obj = null;
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}
		return obj;
	}

	/**
	 * Builds the same message shape as authorize, but with the unregister action and content. The
	 * broadcast reaches only receivers holding the MM_MESSAGE permission.
	 */
	public void unAuthorize() {
		Intent intent = new Intent(
				"com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_UNREGISTER");
		intent.putExtra("_mmessage_sdkVersion", WECHAT_SDK_VERSION_INT);
		intent.putExtra("_mmessage_appPackage", activity.getPackageName());
		intent.putExtra("_mmessage_content", "weixin://unregisterapp?appid="
				+ appKey);
		intent.putExtra("_mmessage_checksum", MD5.hexdigest("weixin://unregisterapp?appid="
				+ appKey, activity.getPackageName()));
		activity.sendBroadcast(intent, "com.tencent.mm.permission.MM_MESSAGE");
		Log.i(LOG_TAG, "send auth message, intent=" + intent
				+ ", perm=com.tencent.mm.permission.MM_MESSAGE");
		Log.i(LOG_TAG, "_mmessage_sdkVersion:" + WECHAT_SDK_VERSION_INT);
		Log.i(LOG_TAG, "_mmessage_appPackage:" + activity.getPackageName());
		Log.i(LOG_TAG, "_mmessage_content:" + "weixin://unregisterapp?appid="
				+ appKey);
		Log.w(LOG_TAG, "此功能无效");
	}

	/**
	 * Sends a permission-restricted broadcast whose content carries appKey, plus a checksum from
	 * MD5.hexdigest over that content and this app's package name.
	 */
	public void authorize() {
		Intent intent = new Intent(
				"com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER");
		intent.putExtra("_mmessage_sdkVersion", WECHAT_SDK_VERSION_INT);
		intent.putExtra("_mmessage_appPackage", activity.getPackageName());
		intent.putExtra("_mmessage_content",
				"weixin://registerapp?appid=" + appKey);
		intent.putExtra("_mmessage_checksum", MD5.hexdigest("weixin://registerapp?appid="
				+ appKey, activity.getPackageName()));
		activity.sendBroadcast(intent, "com.tencent.mm.permission.MM_MESSAGE");
		Log.i(LOG_TAG, "send auth message, intent=" + intent
				+ ", perm=com.tencent.mm.permission.MM_MESSAGE");
		Log.i(LOG_TAG, "_mmessage_sdkVersion:" + WECHAT_SDK_VERSION_INT);
		Log.i(LOG_TAG, "_mmessage_appPackage:" + activity.getPackageName());
		Log.i(LOG_TAG, "_mmessage_content:" + "weixin://registerapp?appid="
				+ appKey);
	}

	private void paramerError(String paramer) {
		Log.e(LOG_TAG, "传入参数有误!错误参数：" + paramer);
	}

	/**
	 * Written by checkParameter for image shares and read by Share. It is null when no bitmap was
	 * given, so the client then gets only the path or URL.
	 */
	private byte[] imageBytes;

	/**
	 * Returns false on the first failing rule and logs it, except for an over-long imgUrl. It also
	 * changes state: it fills imageBytes and cuts title to 512 and desc to 1024 characters, and it
	 * does this only after every check has passed.
	 */
	private boolean checkParameter(int type) {
		if (type == SHARE_TYPE_WEBPAGE) {
			// 判断网页类型的传入参数是否合理
			if (TextUtils.isEmpty(parameter.callbackUrl)
					|| parameter.callbackUrl.length() > 10 * 1024) {
				paramerError("callbackUrl");
				return false;
			} else if (TextUtils.isEmpty(parameter.title)
					&& TextUtils.isEmpty(parameter.desc)) {
				paramerError("title或desc不能同时为空");
				return false;
			}
		} else if (type == SHARE_TYPE_IMAGE) {
			// 判断图片类型的传入参数是否合理
			if (parameter.bitmap == null
					&& TextUtils.isEmpty(parameter.filePath)
					&& TextUtils.isEmpty(parameter.imgUrl)) {
				paramerError("bitmap、filePath和imgUrl不能同时为空");
				return false;
			}
			// A given bitmap takes priority: it is compressed to JPEG at quality 85, and filePath
			// and imgUrl are then not size-checked.
			if (parameter.bitmap != null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				parameter.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
				imageBytes = baos.toByteArray();
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (imageBytes.length > 10362880) {
					paramerError("bitmap 图片太大");
					return false;
				}
			} else {
				imageBytes = null;
				if (!TextUtils.isEmpty(parameter.filePath)) {
					File file = new File(parameter.filePath);
					// A missing file has length 0 and so passes this check.
					if (file.length() > 10362880) {
						paramerError("filePath 图片太大");
						return false;
					}
				}
				if (!TextUtils.isEmpty(parameter.imgUrl)
						&& parameter.imgUrl.length() > 10 * 1024) {
					return false;
				}
			}
		} else if (type == SHARE_TYPE_MUSIC) {
			// 判断音频类型的传入参数是否合理
			if (TextUtils.isEmpty(parameter.audioUrl)
					|| parameter.audioUrl.length() > 10 * 1024) {
				paramerError("audioUrl");
				return false;
			} else if (TextUtils.isEmpty(parameter.title)
					&& TextUtils.isEmpty(parameter.desc)) {
				paramerError("title或desc不能同时为空");
				return false;
			}
		}
		// Applies to every share type: a thumbnail longer than 32768 bytes rejects the share.
		if (parameter.thumbData != null && parameter.thumbData.length > 32768) {
			paramerError("thumbData 图片太大");
			return false;
		}
		if (!TextUtils.isEmpty(parameter.title)
				&& parameter.title.length() > 512) {
			parameter.title = parameter.title.substring(0, 512);
		}
		if (!TextUtils.isEmpty(parameter.desc)
				&& parameter.desc.length() > 1024) {
			parameter.desc = parameter.desc.substring(0, 1024);
		}
		return true;
	}

	/**
	 * Always 2, which is the same command type that callBack handles as a share result.
	 */
	private int getType() {
		return 2;
	}

	/**
	 * Makes a label plus the current milliseconds, for example "img" at 1234 ms gives "img1234".
	 * Two calls in the same millisecond can produce the same value.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: (type + System.currentTimeMillis());
	}

	/**
	 * Puts the common fields (title, desc, thumbnail, scene) into a bundle, then adds the
	 * type-specific object, then starts the client's entry activity explicitly by class name. An
	 * unknown type leaves the bundle without a transaction or object identifier.
	 */
	private void Share(int type) {
		// 传递给微信客户端的数据
		Bundle bundle = new Bundle();
		bundle.putInt("_wxapi_command_type", getType());
		bundle.putString("_wxobject_title", parameter.title);
		bundle.putString("_wxobject_description", parameter.desc);
		bundle.putByteArray("_wxobject_thumbdata", parameter.thumbData);
		bundle.putInt("_wxapi_sendmessagetowx_req_scene", parameter.scene);
		switch (type) {
		case SHARE_TYPE_WEBPAGE:
			bundle.putString("_wxapi_basereq_transaction",
					buildTransaction("webpage"));
			bundle.putString("_wxobject_identifier_",
					"com.tencent.mm.sdk.openapi.WXWebpageObject");
			bundle.putString("_wxwebpageobject_webpageUrl",
					parameter.callbackUrl);
			break;
		case SHARE_TYPE_IMAGE:
			bundle.putString("_wxapi_basereq_transaction",
					buildTransaction("img"));
			bundle.putString("_wxobject_identifier_",
					"com.tencent.mm.sdk.openapi.WXImageObject");
			bundle.putByteArray("_wximageobject_imageData", imageBytes);
			bundle.putString("_wximageobject_imagePath", parameter.filePath);
			bundle.putString("_wximageobject_imageUrl", parameter.imgUrl);
			break;
		case SHARE_TYPE_MUSIC:
			bundle.putString("_wxapi_basereq_transaction",
					buildTransaction("music"));
			bundle.putString("_wxobject_identifier_",
					"com.tencent.mm.sdk.openapi.WXMusicObject");
			bundle.putString("_wxmusicobject_musicUrl", parameter.audioUrl);
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClassName("com.tencent.mm",
				"com.tencent.mm.plugin.base.stub.WXEntryActivity");
		intent.putExtras(bundle);
		intent.putExtra("_mmessage_sdkVersion", WECHAT_SDK_VERSION_INT);
		intent.putExtra("_mmessage_appPackage", activity.getPackageName());
		intent.putExtra("_mmessage_content",
				"weixin://sendreq?appid=" + appKey);
		intent.putExtra("_mmessage_checksum", MD5.hexdigest("weixin://sendreq?appid="
				+ appKey, activity.getPackageName()));
		// NEW_TASK together with MULTIPLE_TASK starts the client's activity in a separate task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(LOG_TAG, "send fail, target ActivityNotFound");
		}
		Log.i(LOG_TAG, "send webpage message, intent=" + intent);
	}

	public void shareText() {
		Log.w(LOG_TAG, "暂未实现");
	}

	public void shareWebpage() {
		// checkParameter runs first, so imageBytes is fresh before the version query. The && stops
		// at the first false, and in that case nothing is sent and no listener is called.
		if (checkParameter(SHARE_TYPE_WEBPAGE) && checkWechatClient()) {
			// Scene 1 is sent only when the reported version is at least WECHAT_SDK_VERSION_INT;
			// any other scene needs only an installed client.
			if (isSupportTimeline() || parameter.scene != 1) {
				Share(SHARE_TYPE_WEBPAGE);
			}
		}
	}

	public void shareImage() {
		if (checkParameter(SHARE_TYPE_IMAGE) && checkWechatClient()) {
			if (isSupportTimeline() || parameter.scene != 1) {
				Share(SHARE_TYPE_IMAGE);
			}
		}
	}

	public void getUserInfo() {
		Log.w(LOG_TAG, "无此功能");
	}

	public void shareAudio() {
		if (checkParameter(SHARE_TYPE_MUSIC) && checkWechatClient()) {
			if (isSupportTimeline() || parameter.scene != 1) {
				Share(SHARE_TYPE_MUSIC);
			}
		}
	}

	/**
	 * Discards the intent, with only a log line, when it is null, has the wrong token key, has an
	 * empty package or fails the checksum. A valid intent is routed by _wxapi_command_type: 1 goes
	 * to authListener and 2 to shareListener, and any other type is ignored.
	 */
	public void callBack(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			Log.e(LOG_TAG, "paramIntent == null");
			return;
		}
		String str = data.getStringExtra("wx_token_key");
		if (!"com.tencent.mm.openapi.token".equals(str)) {
			Log.e(LOG_TAG, "invalid wx_token_key |" + str);
			return;
		}
		String content = data.getStringExtra("_mmessage_content");
		int sdkVersion = data.getIntExtra("_mmessage_sdkVersion", 0);
		String appPackage = data.getStringExtra("_mmessage_appPackage");
		if ((appPackage == null) || (appPackage.length() == 0)) {
			Log.e(LOG_TAG, "invalid argument");
			return;
		}
		byte[] bytes = data.getByteArrayExtra("_mmessage_checksum");
		// The expected checksum is built from content (skipped if null), then sdkVersion, then
		// appPackage, then a fixed suffix. Only characters 1 through 8 of that string are
		// digested, and the result is compared with the received bytes through MD5.checkSum.
		StringBuffer buffer = new StringBuffer();
		if (content != null) {
			buffer.append(content);
		}
		buffer.append(sdkVersion);
		buffer.append(appPackage);
		buffer.append("mMcShCsTr");
		byte[] digest = MD5.getMessageDigest(buffer.toString()
				.substring(1, 9).getBytes()).getBytes();
		if (!MD5.checkSum(bytes, digest)) {
			Log.e(LOG_TAG, "checksum fail");
			return;
		}
		Bundle bundle = data.getExtras();
		// Defaults to 0 when the extra is absent, which falls into the default branch and does
		// nothing.
		int type = data.getIntExtra("_wxapi_command_type", 0);
		switch (type) {
		case 1: { // 授权回调
			int errorCode = bundle.getInt("_wxapi_baseresp_errcode");
			switch (errorCode) {
			case ERR_OK:
				AccessToken accessToken = new AccessToken();
				accessToken.setAccessToken(bundle
						.getString("_wxapi_sendauth_resp_token"));
				accessToken.setExpiresTime(bundle.getInt(
						"_wxapi_sendauth_resp_expireDate", 0));
				authListener.onSucceed(accessToken);
				break;
			case ERR_USER_CANCEL:
				authListener.onCancel();
				break;
			case ERR_COMM:
			case ERR_AUTH_DENIED:
			case ERR_SENT_FAILED:
			case ERR_UNSUPPORT:
				authListener.onError(bundle.getString("_wxapi_baseresp_errstr"));
				break;
			// Error codes that are not among the ones listed above produce a generic "unknown
			// error" message rather than the client's error string.
			default:
				authListener.onError("unknown error");
				break;
			}
		}
			break;
		case 2: // 分享回调
			switch (bundle.getInt("_wxapi_baseresp_errcode")) {
			case ERR_OK:
				// On success the share listener receives the response's error string, which may be
				// null.
				shareListener.onSucceed(bundle
						.getString("_wxapi_baseresp_errstr"));
				break;
			case ERR_USER_CANCEL:
				shareListener.onCancel();
				break;
			case ERR_AUTH_DENIED:
			case ERR_COMM:
			case ERR_SENT_FAILED:
			case ERR_UNSUPPORT:
				shareListener.onError(bundle.getString("_wxapi_baseresp_errstr"));
				break;
			default:
				shareListener.onError("unknown error");
				break;
			}
			break;
		default:
			break;
		}
	}

	public boolean checkClient() {
		return checkWechatClient();
	}

}
