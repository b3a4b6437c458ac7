/*
 * Wraps a server reply's code and message, parsed from a JSON string in the constructor. On
 * malformed input or missing keys, the defaults 0 and empty text remain.
 */
package com.zallarix.weiyu.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RetMessage {
	private int code = 0;
	private String msg = "";

	public RetMessage(String response) {
		try {
			JSONObject json = new JSONObject(response);
			this.code = json.getInt("code");
			this.msg = json.getString("msg");

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	public int getCode() {
		return code;
	}

	public Boolean AllSuc() {
		// Success means exactly code 1000, so the default 0 left by a failed parse counts as
		// failure.
		return code == 1000 ? true : false;
	}

	public String GetMsg() {
		return msg;
	}
}
