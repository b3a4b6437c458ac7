/*
 * Holds a base URL plus a map of query parameters and joins them into "url?name=value&..." text.
 * String values passed to putParame are URL-encoded, numeric overloads store String.valueOf, and
 * putParamNoEncode stores the value as given.
 */
package com.share.sdk.utils.http;

import com.share.sdk.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class UrlString {

	public UrlString() {
		super();
		this.url = "";
	}

	public UrlString(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String url;

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * A HashMap, so parameter order in the built URL is not fixed, and putting the same name twice
	 * keeps only the last value.
	 */
	private Map<String, String> urlParams = new HashMap<String, String>();

	/**
	 * 添加请求参数需要加密的
	 */
	public void putParame(String name, String value) {
		urlParams.put(name, StringUtil.urlEncode(value));
	}

	/**
	 * 要上传文字类参数的，一定要用这个方法putParame，而不是NoEncode
	 */
	public void putParamNoEncode(String name, String value) {
		urlParams.put(name, value);
	}

	public void putParame(String name, int value) {
		urlParams.put(name, String.valueOf(value));
	}

	public void putParame(String name, double value) {
		urlParams.put(name, String.valueOf(value));
	}

	public void putParame(String name, float value) {
		urlParams.put(name, String.valueOf(value));
	}

	public void putParame(String name, long value) {
		urlParams.put(name, String.valueOf(value));
	}

	public void putParame(String name, short value) {
		urlParams.put(name, String.valueOf(value));
	}

	/**
	 * Returns the live map, so changes by the caller show up in later URLs.
	 */
	public Map<String, String> getParame() {
		return urlParams;
	}

	public String getNoParamesUrl() {
		return url;
	}

	/**
	 * @return url地址+？+参数
	 */
	public String getWithParamesUrl() {
		// With url "base" and one parameter a=1 this builds "base?a=1&", and the trailing "&" is
		// cut to give "base?a=1".
		StringBuilder strUrl = new StringBuilder(url + "?");
		for (Map.Entry<String, String> entry : urlParams.entrySet()) {
			strUrl.append(entry.getKey() + "=" + entry.getValue() + "&");
		}
		int i = strUrl.lastIndexOf("&");
		// Only a trailing "&" is removed; with no parameters the result keeps the bare "?", as in
		// "base?".
		if (i == strUrl.length() - 1) {
			return strUrl.substring(0, strUrl.length() - 1).toString();
		} else {
			return strUrl.toString();
		}

	}
}
