/*
 * Parses a user's voice id, uid and sex from JSON and derives the avatar path from the uid. A
 * missing key is reported to the crash handler, and the partly filled object is returned.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordUser {
	public String vid;
	public int uid;
	public int sex;
	public String imgUrl;

	public static RecordUser Parse(JSONObject jsonObject) {
		RecordUser recordUser = new RecordUser();

		try {
			recordUser.vid = jsonObject.getString("vid");
			recordUser.uid = jsonObject.getInt("uid");
			recordUser.sex = jsonObject.getInt("sex");
			// Must follow the uid read, since the path is built from it.
			recordUser.imgUrl = WyApi.getIdent(recordUser.uid);
		} catch (JSONException e) {
			WyApplication.getCrashHandler().handleException(e);
		}

		return recordUser;
	}

	@Override
	public String toString() {
		return "vid=" + vid + ",uid=" + uid + ",sex=" + sex + ",imgUrl=" + imgUrl;
	}
}
