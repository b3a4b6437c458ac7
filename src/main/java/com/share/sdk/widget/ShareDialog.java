/*
 * Hosts a full-screen translucent dialog with a WebView that loads the URL from pt and watches
 * each navigation to report a share outcome through ShareDialogListener. onCreate builds the
 * progress dialog first, then the WebView, whose MyWebViewClient shows progress while pages load.
 * For the QQ and QZONE platform names, login pages load in place, download links open in an
 * external activity, and redirects starting with "tencent" are parsed into a cancel, success or
 * error callback. Those callback redirects and any load error end in destroy, which tears down the
 * WebView and dismisses this dialog.
 */
package com.share.sdk.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.share.sdk.platform.Platform;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.UrlString;

public class ShareDialog extends Dialog {

	private static final String LOG_TAG = "ShareDialog";

	private UrlString pt;

	private ShareDialogListener listener;

	private WebView webView;

	private Context context;

	private ProgressDialog progDialog;
	
	private Platform pf;

	/**
	 * When no network is available the constructor only logs and calls dismiss; all fields are
	 * still assigned beforehand.
	 */
	public ShareDialog(Context context, UrlString pt,
			ShareDialogListener listener, Platform pf) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.pt = pt;
		this.listener = listener;
		this.context = context;
		this.pf = pf;
		if (!Utility.isNetworkAvailable(context)) {
			Log.i(ShareDialog.LOG_TAG, "网络不可用，请检查网络连接");
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before initWebView because onPageStarted shows it as soon as the first load
		// begins, and destroy dismisses it without a null check, so destroy relies on onCreate
		// having run.
		progDialog = new ProgressDialog(getContext());
		progDialog.setMessage("Loading...");
		progDialog.setCanceledOnTouchOutside(false);
		progDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setCancelable(true);

		getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		initWebView();
		FrameLayout.LayoutParams layPa = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layPa.gravity = Gravity.CENTER;
		addContentView(webView, layPa);

		// Forces the dialog window to MATCH_PARENT in both directions so the WebView fills the
		// screen.
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

	}

	/**
	 * Nulling webView makes a repeated call skip the WebView teardown, while progDialog.dismiss
	 * and dismiss still run each time.
	 */
	private void destroy() {
		Log.i(ShareDialog.LOG_TAG, "destroy");
		progDialog.dismiss();
		if (webView != null) {
			webView.stopLoading();
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
			}
			webView.destroy();
			webView = null;
		}
		dismiss();
	}

	private class MyWebViewClient extends WebViewClient {

		/**
		 * Returning false lets the WebView load the URL itself; returning true means the URL was
		 * handled here and is not loaded.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(ShareDialog.LOG_TAG, "shouldOverrideUrlLoading URL: " + url);
			switch (pf.getPfName()) {
			case QQ:
				if (url.startsWith("http://openmobile.qq.com")
						|| url.startsWith("http://ui.ptlogin2.qq.com/cgi-bin/login")) {
					return false;
				} else if (url.startsWith("http://www.myapp.com/down")) {
					Uri uri = Uri.parse(Uri.decode(url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					return true;
				} else if (url.startsWith("tencent")) {
					// callback redirect carrying the share result
					Bundle bundle = Utility.parseUrl(url);
					// Success needs action "shareToQQ", result "complete" and response exactly
					// {"ret":0}; a missing key gives null, which never matches, so e.g.
					// result=complete with response {"ret":1} falls through to onError.
					if ("shareToQQ".equals(bundle.get("action"))
							&& "cancel".equals(bundle.get("result"))) {
						listener.onCancel();
					} else if ("shareToQQ".equals(bundle.get("action"))
							&& "complete".equals(bundle.get("result"))
							&& "{\"ret\":0}".equals(bundle.get("response"))) {
						listener.onSucceed("qq分享成功");
					} else {
						listener.onError("qq分享失败");
					}
					// The listener is called before teardown, and returning true stops the WebView
					// from trying to load the callback URL.
					destroy();
					return true;
				}
				break;
			// Same handling as QQ except the expected action value is "share".
			case QZONE:
				if (url.startsWith("http://openmobile.qq.com")
						|| url.startsWith("http://ui.ptlogin2.qq.com/cgi-bin/login")) {
					return false;
				} else if (url.startsWith("http://www.myapp.com/down")) {
					Uri uri = Uri.parse(Uri.decode(url));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
					return true;
				} else if (url.startsWith("tencent")) {
					Bundle bundle = Utility.parseUrl(url);
					if ("share".equals(bundle.get("action"))
							&& "cancel".equals(bundle.get("result"))) {
						listener.onCancel();
					} else if ("share".equals(bundle.get("action"))
							&& "complete".equals(bundle.get("result"))
							&& "{\"ret\":0}".equals(bundle.get("response"))) {
						listener.onSucceed("qq空间分享成功");
					} else {
						listener.onError("qq空间分享失败");
					}
					destroy();
					return true;
				}
				break;
			// Any other platform name lets the WebView load every URL.
			default:
				break;
			}

			return false;
		}

		/**
		 * Any load error reports its description to the listener and closes the dialog.
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			listener.onError(description);
			destroy();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(ShareDialog.LOG_TAG, "onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);
			// Shown on every page start; onPageFinished hides it once that page is done.
			progDialog.show();
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();

			// Reaching the m_jump page disables cancelling and the login page re-enables it; the
			// check below re-enables it for every platform except QQ, so only QQ can stay
			// non-cancelable.
			if (url.startsWith("http://openmobile.qq.com/oauth2.0/m_jump")) {
				setCancelable(false);
			} else if (url
					.startsWith("http://ui.ptlogin2.qq.com/cgi-bin/login")) {
				setCancelable(true);
			}
			if (pf.getPfName() != Platform.PlatformName.QQ) {
				setCancelable(true);
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		webView = new WebView(context);
		webView.setWebViewClient(new MyWebViewClient());
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());

		WebSettings setting = webView.getSettings();
		setting.setSavePassword(true);
		setting.setSaveFormData(true);
		setting.setCacheMode(WebSettings.LOAD_DEFAULT);
		setting.setNeedInitialFocus(false);
		setting.setBuiltInZoomControls(true);
		setting.setSupportZoom(true);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);

		// The only URL loaded directly; every later navigation passes through MyWebViewClient.
		webView.loadUrl(pt.getWithParamesUrl());
		webView.requestFocus();
	}

	/**
	 * onSucceed receives a fixed message chosen by the platform branch, not data taken from the
	 * page.
	 */
	public interface ShareDialogListener {
		public void onError(String error);

		public void onCancel();

		public void onSucceed(String newValues);
	}

}
