/*
 * Parses a voice's id, time and title with lenient opt getters, so missing keys give empty strings
 * instead of exceptions.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleVoice {
	public String voiceId;
	public Date vTime;
	public String vTitle;

	public SimpleVoice() {

	}

	public static SimpleVoice parse(JSONObject json) {
		SimpleVoice v = new SimpleVoice();
		v.voiceId = json.optString("vid");
		v.vTime = TimeUtil.ToDate(json.optString("vtime"));
		v.vTitle = json.optString("title");
		return v;
	}

	/**
	 * Only the string-to-JSON step is caught here, and that failure returns null rather than an
	 * empty object.
	 */
	public static SimpleVoice parse(String ret) {
		SimpleVoice v;
		try {
			v = parse(new JSONObject(ret));
		} catch (JSONException e) {
			e.printStackTrace();
			v = null;
		}
		return v;
	}
}
