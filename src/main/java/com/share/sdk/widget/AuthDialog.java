/*
 * Full-screen dialog that loads an authorization page in a WebView from the given UrlString and
 * watches its navigation. When a page starting with the platform's redirect URL begins loading,
 * the token in that URL is parsed, stored through AccessTokenKeeper and passed to onSucceed.
 * Cancel links, the back key, load errors and bad tokens end in onCancel or onError instead. Each
 * of these endings calls destroy, which hides the progress dialog, tears down the WebView and
 * closes the dialog. All cookies are cleared before the page loads, so no earlier web session
 * carries over.
 */
package com.share.sdk.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.share.sdk.model.AccessToken;
import com.share.sdk.platform.Platform;
import com.share.sdk.platform.sina.SinaPlatform;
import com.share.sdk.utils.AccessTokenKeeper;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.UrlString;

public class AuthDialog extends Dialog {
	private ProgressDialog progDialog;
	private final static String LOG_TAG = "AuthDialog";
	private UrlString pt;
	private Context context;
	private DialogListener listener;
	private WebView webView;
	private Platform pf;

	public AuthDialog(Context context, UrlString pt, DialogListener listener, Platform pf) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.pt = pt;
		this.listener = listener;
		this.context = context;
		this.pf = pf;
		// When offline this only logs and calls dismiss; the constructor still returns a usable
		// dialog.
		if (!Utility.isNetworkAvailable(context)) {
			Log.i(LOG_TAG, "网络不可用，请检查网络连接");
			this.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports cancel and tears down first; the key event is still passed to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			listener.onCancel();
			AuthDialog.this.destroy();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// destroy and onPageStarted use progDialog, so they rely on onCreate having run.
		progDialog = new ProgressDialog(getContext());
		progDialog.setMessage("Loading...");
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Loading starts inside initWebView, before the view is added to the dialog.
		initWebView();
		FrameLayout.LayoutParams layPa = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		layPa.gravity = Gravity.CENTER;
		addContentView(webView, layPa);
		WindowManager.LayoutParams lp = AuthDialog.this.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		AuthDialog.this.getWindow().setAttributes(lp);
	}

	private void destroy() {
		Log.i(LOG_TAG, "destroy");
		progDialog.dismiss();
		// webView is nulled after destroy, so a later loadJs call would fail; stopping the load
		// first halts callbacks from a page in progress.
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		dismiss();
	}

	private void initWebView() {
		webView = new WebView(context);
		webView.setWebViewClient(new MyWebViewClient());
		synCookies();
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebChromeClient(new WebChromeClient());
		WebSettings setting = webView.getSettings();
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(false);
		setting.setSavePassword(false);
		setting.setSaveFormData(false);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setNeedInitialFocus(false);
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		// The "sdk_js_if" interface is only registered on API 17 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JsListener(), "sdk_js_if");
		}
		webView.loadUrl(pt.getWithParamesUrl());
		webView.requestFocus();
	}

	public void loadJs(String functionName, String params) {
		// For loadJs("cb", "") this yields "javascript:cb();void(1234);". The void expression
		// makes the URL evaluate to undefined so the current page stays, and the timestamp makes
		// each call's URL differ.
		String javascript = "javascript:" + functionName + "(" + params + ");void(" + System.currentTimeMillis() + ");";
		webView.loadUrl(javascript);
	}

	/**
	 * Every method here ends in a log line: add-share and invite go to onComplete, and the cancel
	 * variants go to onCancel(null).
	 */
	class JsListener {
		private JsListener() {
		}

		public void onAddShare(String paramString) {
			onComplete(paramString);
		}

		public void onInvite(String paramString) {
			onComplete(paramString);
		}

		public void onCancelAddShare(int paramInt) {
			onCancel(null);
		}

		public void onCancelLogin() {
			onCancel(null);
		}

		public void onCancelInvite() {
			onCancel(null);
		}

		public void onComplete(String paramString) {
			Log.i(LOG_TAG, "onComplete paramString==" + paramString);
		}

		public void onCancel(String paramString) {
			Log.i(LOG_TAG, "onCancel paramString==" + paramString);
		}

		public void showMsg(String paramString) {
			Log.i(LOG_TAG, "showMsg paramString==" + paramString);
		}

		public void onLoad(String paramString) {
			Log.i(LOG_TAG, "onLoad paramString==" + paramString);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(LOG_TAG, "shouldOverrideUrlLoading");
			// Returning true stops the WebView from loading the URL; returning false lets the load
			// proceed.
			switch (pf.getPfName()) {
			case SINA_WEIBO:
				// For Sina, an "sms:" link opens the messaging app with the text after "sms:" as
				// the address extra.
				if (url.startsWith("sms:")) {
					Log.i(LOG_TAG, "url== " + url);
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("address", url.replace("sms:", ""));
					sendIntent.setType("vnd.android-dir/mms-sms");
					context.startActivity(sendIntent);
					return true;
				}
				break;
			case QQ:
			case QZONE:
				if (url.startsWith("auth://browser")) {
					Bundle values = Utility.getParams(url);
					if (values.getString("fail_cb") != null) {
						loadJs(values.getString("fail_cb"), "");
						return true;
					} else if (values.getInt("fall_to_wv") == 1) {
						Log.e(LOG_TAG, "fall_to_wv");
						return true;
					}
					String redirUrl = values.getString("redir");
					if (TextUtils.isEmpty(redirUrl)) {
						listener.onError("auth://browser,redir url is null");
						AuthDialog.this.destroy();
						return true;
					}
					webView.loadUrl(redirUrl);
					return true;
				}

				else if (url.startsWith("auth://cancel") || url.startsWith("auth://close")) {
					listener.onCancel();
					AuthDialog.this.destroy();
					return true;
				}

				else if (url.startsWith("download://")) {
					Uri uri = Uri.parse(Uri.decode(url.substring("download://".length())));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					return true;
				}
				break;
			default:
				break;
			}
			return false;
		}

		/**
		 * Ensures the redirect is handled only once, even if a URL with the redirect prefix starts
		 * loading again.
		 */
		private boolean isCallBacked = false;

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			Log.i(LOG_TAG, "onPageStarted");
			String redirect = pf.getRedirectUrl();
			// Matching is by prefix only. A matching page skips super and the progress dialog,
			// since handleRedirectUrl destroys the dialog.
			if (url.startsWith(redirect) && !isCallBacked) {
				isCallBacked = true;
				this.handleRedirectUrl(url);
				return;
			}
			super.onPageStarted(view, url, favicon);
			progDialog.show();
			return;
		}

		/**
		 * Picks a parser by platform. A valid token is stored (QZONE under the QQ key) and
		 * reported as success. A null token from Sina means getTokenSina already reported cancel
		 * or error or began a code exchange, so no second callback is made. Other platforms with
		 * no parser get null and therefore onError. destroy runs in every case.
		 */
		private void handleRedirectUrl(String url) {
			Log.i(LOG_TAG, "handleRedirectUrl");
			AccessToken token = null;
			switch (pf.getPfName()) {
			case SINA_WEIBO:
				token = getTokenSina(url);
				break;
			case TENCENT_WEIBO:
				token = this.getTokenTencentWeibo(url);
				break;
			case QQ:
			case QZONE:
				token = this.getTokenQQ(url);
				break;
			default:
				break;
			}
			if (token != null && token.isValid()) {
				if (pf.getPfName().equals(Platform.PlatformName.QZONE)) {
					AccessTokenKeeper.keepAccessToken(context, token, Platform.PlatformName.QQ);
				} else {
					AccessTokenKeeper.keepAccessToken(context, token, pf.getPfName());
				}
				listener.onSucceed(token);
			} else if (token != null || !Platform.PlatformName.SINA_WEIBO.equals(pf.getPfName())) {
				listener.onError("Failed to receive access token");
			}
			AuthDialog.this.destroy();
		}

		/**
		 * Tencent Weibo sends the user id as "openid".
		 */
		public AccessToken getTokenTencentWeibo(String url) {
			Bundle values = Utility.parseUrl(url);
			AccessToken token = new AccessToken();
			token.setAccessToken(values.getString("access_token"));
			token.setExpiresIn(values.getString("expires_in"));
			token.setUid(values.getString("openid"));
			return token;
		}

		private AccessToken getTokenSina(String url) {
			Bundle values = Utility.parseUrl(url);
			AccessToken accessToken = null;
			String error = values.getString("error");
			String error_code = values.getString("error_code");
			// The token is built only when neither "error" nor "error_code" is present. If only
			// error_code is present, onError receives a null error string.
			if (error == null && error_code == null) {
				accessToken = new AccessToken();
				accessToken.setAccessToken(values.getString("access_token"));
				accessToken.setExpiresIn(values.getString("expires_in"));
				accessToken.setUid(values.getString("uid"));
				// An invalid token with a "code" is exchanged through SinaPlatform. One with no
				// code is returned as-is, so handleRedirectUrl reports it as an error.
				if (!accessToken.isValid()) {
					if (values.getString("code") != null) {
						// This cast assumes a platform named SINA_WEIBO is a SinaPlatform
						// instance.
						SinaPlatform tp = (SinaPlatform) pf;
						tp.getTokenByCode(values.getString("code"));
						return null; // the exchange reports its own result
					}
				}
			} else if ("access_denied".equals(error)) {// 用户或授权服务器拒绝授予数据访问权限
				listener.onCancel();
			} else {
				listener.onError(error);
			}
			return accessToken;
		}

		/**
		 * QQ and QZONE always get a non-null token, so their failure shows up only through
		 * isValid.
		 */
		private AccessToken getTokenQQ(String url) {
			Bundle values = Utility.parseUrl(url);
			AccessToken accessToken = new AccessToken();
			accessToken.setAccessToken(values.getString("access_token"));
			accessToken.setExpiresIn(values.getString("expires_in"));
			accessToken.setUid(values.getString("openid"));
			return accessToken;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Checked because a redirect page skips the progress dialog, and destroy may already
			// have dismissed it.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any page load error ends the whole flow with its description passed to onError.
			super.onReceivedError(view, errorCode, description, failingUrl);
			listener.onError(description);
			AuthDialog.this.destroy();
		}
	}

	public static interface DialogListener {
		public void onSucceed(AccessToken token);

		public void onError(String error);

		public void onCancel();
	}

	public  void synCookies() {
		// createInstance must run before CookieSyncManager.getInstance. Session cookies and then
		// all cookies are removed, and sync pushes the removal to storage before the page loads.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
