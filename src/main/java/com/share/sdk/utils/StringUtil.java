/*
 * URL-encodes a string as UTF-8 form data, so a space becomes '+', and returns the input unchanged
 * if encoding fails.
 */
package com.share.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {
	public static String urlEncode(String orgstr){
		try {
			orgstr = URLEncoder.encode(orgstr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return orgstr;
	}
}
