/*
 * Holds a server response's numeric code, message and success text as public fields.
 */
package com.zallarix.weiyu.model;

import org.json.JSONObject;

public class Response {

	public int code;
	public String msg;
	public String suc;

	public Response() {

	}

	public static Response Parse(JSONObject json) {
		return null;
	}

}
