/*
 * Callbacks for an HTTP result; AsyncThread's handler calls onSucceed or onError.
 */
package com.share.sdk.utils.http;

public interface HttpListener {
	public void onSucceed(Object result);

	public void onError(String error);
	
	public void onCancel();
}
