/*
 * Builds one voice-list entry from JSON, mostly with strict getters, so a missing key stops
 * parsing at that field. The exception goes to the crash handler and the partly filled item is
 * returned.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenItem {
	public String vId;
	public int uId;
	public String imgUrl;
	public int sex;
	public int age;
	public String vTitle;
	public int flowerNum;
	public int shareNum;
	public int vLong;
	public String lastTime;
	public Date Vtime;
	public int vType;

	public ListenItem() {

	}

	public static ListenItem Parse(JSONObject jsonObject) {
		ListenItem item = new ListenItem();

		try {
			item.vId = jsonObject.getString("vid");
			item.uId = jsonObject.getInt("uid");
			// The avatar path depends on the uid read just above.
			item.imgUrl=WyApi.getIdent(item.uId);
			item.sex = jsonObject.getInt("sex");

			Date birDate = TimeUtil.ToDate(jsonObject.getString("birthday"));
			// Only the derived age is kept; the birthday Date itself is not stored.
			item.age = TimeUtil.age(birDate);

			item.vTitle = jsonObject.getString("title");
			item.flowerNum = jsonObject.getInt("flowernum");
			item.shareNum = jsonObject.getInt("sharenum");
			item.vLong = jsonObject.getInt("length");
			item.lastTime = jsonObject.getString("lasttime");
			item.Vtime = TimeUtil.ToDate(jsonObject.getString("vtime"));
			// vtype alone is optional and defaults to 0, so payloads without it still parse fully.
			item.vType = jsonObject.optInt("vtype", 0);

		} catch (JSONException e) {
			WyApplication.getCrashHandler().handleException(e);
		}
		return item;
	}

}
