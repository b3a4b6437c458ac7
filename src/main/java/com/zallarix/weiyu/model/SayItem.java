/*
 * Parses a topic entry's id, name and two counters from JSON with strict getters. A missing key
 * goes to the crash handler, and the partly filled item is returned.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SayItem {
	public String tId;
	public String vTitle;
	public int weiDianNum;
	public int pointNum;

	public SayItem() {

	}

	public static SayItem Parse(JSONObject jsonObject) {
		SayItem item = new SayItem();

		try {

			item.tId = jsonObject.getString("tid");
			item.vTitle = jsonObject.getString("tname");
			item.weiDianNum = jsonObject.getInt("weidian");
			item.pointNum = jsonObject.getInt("points");

		} catch (JSONException e) {
			WyApplication.getCrashHandler().handleException(e);
		}
		return item;
	}

}
