/*
 * Weibo authorization, user lookup and text or image sharing, all built on a token stored by
 * AccessTokenKeeper. authorize() reuses a valid stored token; otherwise, with isSSO set, it binds
 * the Weibo client's remote SSO service, whose connection callback launches the client's auth
 * activity with request code 0xFFFF, and callBack must then receive the host activity's
 * onActivityResult to turn the result into a token. Every SSO failure falls back to the web OAuth
 * dialog in oauth2anthorize. Share methods first validate and shorten desc, and when no valid
 * token exists they install an AuthListener that retries the share after authorizing; requests run
 * on AsyncThread and report through the shared httpListener.
 */
package com.share.sdk.platform.sina;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.Platform;
import com.share.sdk.utils.AccessTokenKeeper;
import com.share.sdk.utils.ImageUtil;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.AsyncThread;
import com.share.sdk.utils.http.HttpListener;
import com.share.sdk.utils.http.UploadFile;
import com.share.sdk.utils.http.UrlString;
import com.share.sdk.widget.AuthDialog;
import com.sina.sso.RemoteSSO;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaPlatform extends Platform {
	protected static final String LOG_TAG = "SinaPlatform";
	/**
	 * Static and reassigned by the SSO service connection, so the package name it reports applies
	 * to every instance and to checkClient from then on.
	 */
	private static String WEIBO_PACKAGE = "com.sina.weibo";
	private static final int SHARE_TYPE_TEXT = 1;
	private static final int SHARE_TYPE_IMAGE = 2;
	/**
	 * Filled in by the service connection before SSOauthorize reads them; both are null until a
	 * bind has connected.
	 */
	private String ssoActivityName;
	private String ssoPackageName;
	private String paName;
	
	public SinaPlatform(Activity act, PlatformName pfName) {
		init(act, pfName);
		// Sent as "packagename" on both the SSO and web authorization requests.
		paName = act.getApplicationContext().getPackageName();
	}
	
	/**
	 * Result arrives asynchronously: immediately from the stored token, or later through
	 * authListener once the dialog or the client activity finishes.
	 */
	@Override
	public void authorize() {
		if (authListener == null) {
			Log.i(LOG_TAG, "authListener is null");
		}
		AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(activity, getPfName());
		if (accessToken.isValid()) {
			if (authListener != null) {
				authListener.onSucceed(accessToken);
			}
		} else {
			if (!isSSO) {
				oauth2anthorize();
			} else {
				// A false return means the service could not be bound, so the web dialog is used
				// at once; a true return leaves the rest to conn.
				boolean result = bindRemoteSSOService();
				if (!result) {
					oauth2anthorize();
				}
			}
		}
	}

	/**
	 * Reads the stored token on every call and adds it as access_token; callers check validity
	 * first.
	 */
	private void authParamer(UrlString urlString) {
		AccessToken accessToken = AccessTokenKeeper.readAccessToken(
				activity, getPfName());
		urlString.putParame("access_token", accessToken.getAccessToken());
	}
	
	@Override
	public void getUserInfo() {
		if (userListener == null) {
			Log.i(LOG_TAG, "userListener is null");
		}
		AccessToken accessToken = AccessTokenKeeper
				.readAccessToken(activity, getPfName());
		// Without a valid token it only logs; userListener gets no callback in that case.
		if (!accessToken.isValid()) {
			Log.i(LOG_TAG, "请先授权");
		} else {
			UrlString urlString = new UrlString("https://api.weibo.com/2/users/show.json");
			authParamer(urlString);
			urlString.putParame("uid", accessToken.getUid());
			AsyncThread thread = new AsyncThread(urlString, "GET", new HttpListener() {
				
				@Override
				public void onSucceed(Object values) {
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(values.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						if (userListener != null) {
							userListener.onError(e.getMessage());
						}
						return;
					}
					// optString with a null default returns null only when the key is absent, so
					// any "error" key in a parsed body is reported as a failure even though the
					// HTTP call itself succeeded.
					String error = jobj.optString("error", null);
					if (error != null) {
						if (userListener != null) {
							userListener.onError(error);
						}
					} else {
						if (userListener != null) {
							// The raw response text is parsed again by UserInfo.parseUser rather
							// than reusing jobj.
							userListener.onSucceed(UserInfo.parseUser(values.toString(), getPfName()));
						}
					}
				}
				
				@Override
				public void onError(String errMsg) {
					if (userListener != null) {
						userListener.onError(errMsg);
					}
				}
				
				@Override
				public void onCancel() {
					if (userListener != null) {
						userListener.onCancel();
					}
				}
			}, null);
			thread.start();
		}
	}
	
	@Override
	public void unAuthorize() {
		// 清除授权
		AccessTokenKeeper.clear(activity, getPfName());
		Log.i(LOG_TAG, "解除授权成功");
	}
	
	/**
	 * One connection object shared by every bind; each path through onServiceConnected unbinds it
	 * after deciding between SSO and the web dialog.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// A lost service connection is treated like a failed SSO and opens the web dialog.
			oauth2anthorize();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
			try {
				// 获取新浪客户端程序包名
				ssoPackageName = remoteSSOservice.getPackageName();
				// 获取ACTIVITY名
				ssoActivityName = remoteSSOservice.getActivityName();
				// Later checkClient calls now look for the package the service reported.
				WEIBO_PACKAGE = ssoPackageName;
			} catch (RemoteException e) {
				e.printStackTrace();
				oauth2anthorize();
				// Unbinding before returning keeps the failed binding from staying open.
				activity.unbindService(conn);
				return;
			}
			// A false result means the signature check rejected the intent or no activity handled
			// it.
			boolean result = SSOauthorize();
			if (!result) {
				Log.i(LOG_TAG, "启动新浪客户端失败导致SSOauthorize失败");
				oauth2anthorize();
			}
			activity.unbindService(conn);
		}
	};


	/**
	 * 绑定新浪客户端的远程SSO服务
	 * */
	private boolean bindRemoteSSOService() {
		// bindService returning true only means the bind was requested; onServiceConnected runs
		// later.
		Intent intent = new Intent("com.sina.weibo.remotessoservice");
		String weiboPackageName = "com.sina.weibo";
		intent.setPackage(weiboPackageName);
		return activity.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * sso授权
	 * */
	private boolean SSOauthorize() {
		Log.i(LOG_TAG, "开始启动 SSOauthorize 授权");
		// Starts true and is cleared only when the signature check fails or the launch throws
		// ActivityNotFoundException.
		boolean didSucceed = true;
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.setPackage(ssoPackageName);
		Bundle bundle = new Bundle();
		bundle.putString("appKey", appKey);
		bundle.putString("redirectUri", redirectUrl);
		// 授权权限列表，多权限之间用英文逗号隔开
		String auth = "";
		bundle.putString("scope", auth);
		bundle.putString("packagename", paName);
		bundle.putString("key_hash", Utility.getSign(activity));
		intent.putExtras(bundle);

		intent.putExtra("_weibo_command_type", 3);
		intent.putExtra("_weibo_transaction",
				String.valueOf(System.currentTimeMillis()));
		// This request code has to match the 0xFFFF check in callBack, or the reply is ignored.
		intent.putExtra("com.sina.weibo.intent.extra.REQUEST_CODE", 0xFFFF);

		// 验证Intent调用方的签名
		if (!Utility
				.validateAppSignatureForIntent(
						activity,
						intent,
						"30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4")) {
			// When Utility.validateAppSignatureForIntent rejects the intent against the fixed
			// signature string, nothing is launched and the caller falls back to the web dialog.
			didSucceed = false;
		} else {
			try {
				// 请保证 Activity  onActivityResult  中 requestCode ==  0xFFFF
				activity.startActivityForResult(intent, 0xFFFF);
			} catch (ActivityNotFoundException e) {
				didSucceed = false;
			}
		}

		return didSucceed;
	}

	/**
	 * Opens the web authorization dialog with the implicit token flow; the token comes back
	 * through AuthDialog's onSucceed and is forwarded unchanged, and this method does not call
	 * AccessTokenKeeper itself.
	 */
	private void oauth2anthorize() {
		Log.i(LOG_TAG, "开始启动 oauth2anthorize 授权");
		UrlString urlString = new UrlString("https://open.weibo.cn/oauth2/authorize");
		urlString.putParame("client_id", appKey);
		urlString.putParame("response_type", "token");// token是私钥访问授权码，code是业务服务器访问授权码，暂只用token模式
		urlString.putParame("redirect_uri", redirectUrl);
		urlString.putParame("display", "mobile");
		urlString.putParame("packagename", paName);
		// 应用签名
		urlString.putParame("key_hash", Utility.getSign(activity));
		// 授权权限列表，多权限之间用英文逗号隔开
		String auth = "";
		urlString.putParame("scope", auth);
		AuthDialog dialog = new AuthDialog(activity, urlString, new AuthDialog.DialogListener() {

			@Override
			public void onError(String errorMsg) {
				if (authListener != null) {
					authListener.onError(errorMsg);
				}
			}

			@Override
			public void onSucceed(AccessToken accessToken) {
				if (authListener != null) {
					authListener.onSucceed(accessToken);
				}
			}

			@Override
			public void onCancel() {
				if (authListener != null) {
					authListener.onCancel();
				}
			}
		}, this);
		dialog.show();
	}
	
	/**
	 * Handles only request code 0xFFFF. On RESULT_OK a "code" extra is exchanged for a token, an
	 * error extra is mapped to cancel or error, and otherwise the token fields are read straight
	 * from the extras. On RESULT_CANCELED, extras mean an error and no data means a user cancel;
	 * other result codes are ignored.
	 */
	@Override
	public void callBack(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0xFFFF) {
			if (resultCode == Activity.RESULT_OK) {
				// 新浪客户端如果没有在开发平台注册包名和签名，或者包名和签名有问题，则启动不了，无法采用appKey获取token，这里获取code，启用异步获取token
				String code = data.getStringExtra("code");
				if (code != null) {
					Log.i(LOG_TAG,
							"没有在开放平台注册包名和签名，或者包名和签名有问题，导致无法采用appKey获取token，现启用code获取token");
					getTokenByCode(code);
				} else {
					String error = data.getStringExtra("error");
					String errorType = data.getStringExtra("error_type");
					// error_type is used only when "error" is missing.
					if (error == null) {
						error = errorType;
					}
					if (error != null) {
						// These two values are treated as the user declining, so they reach
						// onCancel rather than onError.
						if(error.equals("access_denied") || error.equals("OAuthAccessDeniedException")){
							if (authListener != null) {
								authListener.onCancel();
							}
						}else{
							String errorDescription = data.getStringExtra("error_description");
							if (errorDescription != null) {
								// For example, error "e1" with description "d1" is reported as
								// "e1:d1".
								error = error + ":" + errorDescription;
							}
							if (authListener != null) {
								authListener.onError(error);
							}
						}
					} else {
						//没有code，资源获取
						AccessToken accessToken = new AccessToken();
						accessToken.setAccessToken(data.getStringExtra("access_token"));
						accessToken.setExpiresIn(data.getStringExtra("expires_in"));
						accessToken.setUid(data.getStringExtra("uid"));
						// The same extras are also stored as a JSON string on the token, adding
						// remind_in, which has no setter of its own.
						Map<String, String> map = new HashMap<String, String>();
						map.put("access_token", data.getStringExtra("access_token"));
						map.put("expires_in", data.getStringExtra("expires_in"));
						map.put("uid", data.getStringExtra("uid"));
						map.put("remind_in", data.getStringExtra("remind_in"));
						JSONObject jsonObj = new JSONObject(map);
						accessToken.setJSONString(jsonObj.toString());
						
						if (accessToken.isValid()) {
							AccessTokenKeeper.keepAccessToken(activity, accessToken, getPfName());
							if (authListener != null) {
								authListener.onSucceed(accessToken);
							}
						} else {
							// An unusable token from the client falls back to the web dialog
							// instead of reporting an error.
							oauth2anthorize();
						}
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data != null) {
					if (authListener != null) {
						// Both extras are concatenated as-is, so a missing one shows up as "null"
						// in the message.
						authListener.onError(data.getStringExtra("error")+",failing_url="+data.getStringExtra("failing_url"));
					}
				} else {
					if (authListener != null) {
						authListener.onCancel();
					}
				}
			}
		}
	}
	
	/**
	 * Exchanges an authorization code for a token with a POST that includes appSecret; a valid
	 * token is stored and reported, while a JSON parse failure or an invalid token opens the web
	 * dialog.
	 */
	public void getTokenByCode(String code) {
		UrlString urlString = new UrlString("https://open.weibo.cn/oauth2/access_token");
		urlString.putParame("client_id", appKey);
		urlString.putParame("redirect_uri", redirectUrl);
		urlString.putParame("grant_type", "authorization_code");
		urlString.putParame("client_secret", appSecret);
		urlString.putParame("code", code);
		AsyncThread thread = new AsyncThread(urlString, "POST", new HttpListener() {
			
			@Override
			public void onSucceed(Object value) {
				AccessToken accessToken = new AccessToken();
				try {
					JSONObject jobj = new JSONObject(value.toString());
					accessToken.setAccessToken(jobj.optString("access_token", ""));
					// A missing expires_in becomes "0", and a missing access_token or uid becomes
					// an empty string.
					accessToken.setExpiresIn(jobj.optLong("expires_in", 0) + "");
					accessToken.setUid(jobj.optString("uid", ""));
					accessToken.setJSONString(value.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					oauth2anthorize();
					return;
				}
				
				if (accessToken.isValid()) {
					AccessTokenKeeper.keepAccessToken(activity, accessToken, getPfName());
					if (authListener != null) {
						authListener.onSucceed(accessToken);
					}
				} else {
					oauth2anthorize();
				}
			}
			
			@Override
			public void onError(String errMsg) {
				if (authListener != null) {
					authListener.onError(errMsg);
				}
			}
			
			@Override
			public void onCancel() {
				if (authListener != null) {
					authListener.onCancel();
				}
			}
		}, null);
		thread.start();
	}
	
	private void paramerError(String paramer) {
		Log.e(LOG_TAG, "传入参数有误!错误参数：" + paramer);
	}
	
	/**
	 * Returns false when there is no parameter object or desc is empty, and, for images, when
	 * imgUrl fails Utility.checkUrl and filePath is empty. Only after these checks pass is desc
	 * shortened, so a rejected call leaves it unchanged.
	 */
	private boolean checkParamer(int type) {
		boolean result = false;
		if (parameter == null) {
			Log.e(LOG_TAG, "分享所需要的参数为空，请先调用setParameter设置分享参数");
		} else if (TextUtils.isEmpty(parameter.desc)) {
			paramerError("desc");
		} else {
			switch (type) {
			case SHARE_TYPE_TEXT:
				break;
				
			case SHARE_TYPE_IMAGE:
				if (!Utility.checkUrl(parameter.imgUrl)) {
					if (TextUtils.isEmpty(parameter.filePath)) {
						paramerError("imgUrl或filePath");
						return result;
					}
				}
				break;
			}
			
			final String suffix = "...";
			// This shortens parameter.desc in place. For example, a 150-character desc becomes 137
			// characters plus "...", which is 140.
			if (!TextUtils.isEmpty(parameter.desc) && parameter.desc.length() > 140) {
				parameter.desc = parameter.desc.substring(0, 140 - suffix.length()) + suffix;
			}
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Posts desc as a status update with the stored token; without a token it authorizes first and
	 * retries.
	 */
	@Override
	public void shareText() {
		if (shareListener == null) {
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(SHARE_TYPE_TEXT)) {
			AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(activity, getPfName());
			if (!accessToken.isValid()) {
				// This replaces any authListener the caller set, and its empty onError and
				// onCancel mean a failed or cancelled authorization reaches neither listener.
				setAuthListener(new AuthListener() {
					
					@Override
					public void onSucceed(AccessToken accessToken) {
						shareText();
					}
					
					@Override
					public void onError(String errorMsg) {
						// do nothing
					}
					
					@Override
					public void onCancel() {
						// do nothing
					}
				});
				
				authorize();
			} else {
				UrlString urlString = new UrlString("https://api.weibo.com/2/statuses/update.json");
				authParamer(urlString);
				urlString.putParame("status", parameter.desc);
				
				AsyncThread thread = new AsyncThread(urlString, "POST", httpListener, null);
				thread.start();
			} 
		}
	}

	/**
	 * A remote imgUrl is posted by URL; otherwise the local file is uploaded with the "UPLOAD"
	 * method. Without a token it authorizes first and retries, like shareText.
	 */
	@Override
	public void shareImage() {
		if (shareListener == null) {
			Log.i(LOG_TAG, "shareListener is null");
		}
		if (checkParamer(SHARE_TYPE_IMAGE)) {
			AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(activity, getPfName());
			if (!accessToken.isValid()) {
				setAuthListener(new AuthListener() {
					
					@Override
					public void onSucceed(AccessToken accessToken) {
						shareImage();
					}
					
					@Override
					public void onError(String errorMsg) {
						// do nothing
					}
					
					@Override
					public void onCancel() {
						// do nothing
					}
				});
				
				authorize();
			} else {
				if (Utility.checkUrl(parameter.imgUrl)) {
					UrlString urlString = new UrlString("https://api.weibo.com/2/statuses/upload_url_text.json");
					authParamer(urlString);
					urlString.putParame("url", parameter.imgUrl);// 已经通过checkUrl判断是否有效
					urlString.putParame("status", parameter.desc);

					AsyncThread thread = new AsyncThread(urlString, "POST", httpListener, null);
					thread.start();
				} else if (!TextUtils.isEmpty(parameter.filePath)) {
					// The UploadFile is built before the checks because its length() is used for
					// the size limit.
					UploadFile file = new UploadFile(parameter.filePath, "pic", "news_image");
					if (!ImageUtil.isImage(parameter.filePath)) {
						Log.e(LOG_TAG, "本地图片格式错误，只支持png、jpg、jpeg后缀的图片上传，filePath="
								+ parameter.filePath);
					} else if (file.length() > 4145152L) {
						Log.e(LOG_TAG, "本地图片大于5M，filePath=" + parameter.filePath);
					} else {
						UrlString urlString = new UrlString("https://upload.api.weibo.com/2/statuses/upload.json");
						authParamer(urlString);
						urlString.putParame("pic", parameter.filePath);// 需要传入本地图片路径
						urlString.putParame("status", parameter.desc);

						AsyncThread thread = new AsyncThread(urlString, "UPLOAD", 
								httpListener, file);
						thread.start();
					}
				}
			} 
		}
	}

	@Override
	public void shareWebpage() {
		// Neither webpage nor audio sharing calls shareListener, so callers get no completion
		// signal.
		Log.i(LOG_TAG, "暂不支持");
	}

	@Override
	public void shareAudio() {
		Log.i(LOG_TAG, "暂不支持");
	}

	@Override
	public boolean checkClient() {
		return Utility.getPackageInfo(activity, WEIBO_PACKAGE) != null;
	}
	
	/**
	 * Shared by all share requests: a body that fails to parse, or that carries an "error" key,
	 * goes to onError, and otherwise the raw response text goes to onSucceed.
	 */
	private HttpListener httpListener = new HttpListener() {
		
		@Override
		public void onSucceed(Object values) {
			JSONObject jobj = null;
			try {
				jobj = new JSONObject(values.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				if (shareListener != null) {
					shareListener.onError(e.getMessage());
				}
				return;
			}
			String error = jobj.optString("error", null);
			if (error != null) {
				if (shareListener != null) {
					shareListener.onError(error);
				}
			} else {
				if (shareListener != null) {
					shareListener.onSucceed(values.toString());
				}
			}
		}
		
		@Override
		public void onError(String error) {
			if (shareListener != null) {
				shareListener.onError(error);
			}
		}
		
		@Override
		public void onCancel() {
			if (shareListener != null) {
				shareListener.onCancel();
			}
		}
	};
}
