/*
 * Runs one HTTP request on its own thread, choosing the HttpUtil call from the method string, then
 * posts the response and listener to the shared static handler. The handler calls onSucceed for a
 * response whose text is non-empty and onError otherwise, on the handler's thread rather than this
 * worker thread.
 */
package com.share.sdk.utils.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class AsyncThread extends Thread {
	protected static final String LOG_TAG = "AsyncThread";
	private static final int RESP = 1;
	private UrlString urlString;
	/**
	 * The constructor always overwrites this default, so a null method passed in makes run throw
	 * on the first equals call.
	 */
	private String method = "POST";
	private HttpListener listener;
	private UploadFile file;

	public AsyncThread(UrlString urlString, String method, HttpListener listener, UploadFile file) {
		super();
		this.urlString = urlString;
		this.method = method;
		this.listener = listener;
		this.file = file;
	}

	public void run() {
		Object response = null;
		if (method.equals("GET")) {
			response = HttpUtil.httpGet(urlString);
		} else if (method.equals("POST")) {
			response = HttpUtil.httpPost(urlString);
		} else if (method.equals("IMAGE")) {
			response = HttpUtil.downloadImage(urlString.getUrl());
		} else if (method.equals("UPLOAD") && file != null) {
			response = HttpUtil.uploadImage(urlString, file);
		} else {
			Log.i(LOG_TAG, "HTTP METHOD is not suported");
		}
		// A message is sent even for unsupported methods, so every started thread ends in exactly
		// one listener callback.
		Message msg = Message.obtain();
		msg.what = RESP;
		msg.obj = new Object[] { response, listener };
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that initializes this class, and
	 * callbacks run there.
	 */
	public static final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == RESP) {
				Object[] obj = (Object[]) msg.obj;
				Object result = obj[0];
				HttpListener listener = (HttpListener) obj[1];
				// Both null and a result whose toString is empty count as failure.
				if (result != null && !result.toString().equals("")) {
					listener.onSucceed(result);
				} else {
					listener.onError("response is null!");
				}
			}
		}
	};
}
