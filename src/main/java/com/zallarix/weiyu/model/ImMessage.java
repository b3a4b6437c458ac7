/*
 * Turns a received chat message from JSON into fields, splitting pipe-separated voice content into
 * a length and a local path built from the file part and the send date. Any failure is printed,
 * and the partly filled message is returned.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONObject;

public class ImMessage {
	public int sysType;
	public int sendUser;
	public String content;
	public Date sendDate;
	public int state;
	public int forid;
	public String forguid;
	public int vlong;
	public String vpath;
	public int flag;
	public int sex;

	/**
	 * These defaults keep the string fields non-null and sysType at 101 when a message is built
	 * locally or parsing stops early.
	 */
	public ImMessage() {
		content = "";
		forguid = "";
		vlong = 0;
		sysType = 101;
		vpath = "";
	}

	public static ImMessage parse(JSONObject jsonObject) {
		ImMessage im = new ImMessage();
		String[] arr;
		try {
			// state is set before any key is read, so even a message whose parse fails comes back
			// with state 1.
			im.state = 1;
			im.sendUser = jsonObject.getInt("senduser");
			im.content = jsonObject.getString("message");
			im.sendDate = TimeUtil.ToDate(jsonObject.getString("sendtime"));

			im.forid = jsonObject.getInt("forid");
			im.forguid = jsonObject.getString("forguid");
			im.sysType = jsonObject.getInt("systype");

			// voice messages carry "text|file|length", type 107 adds a guid: "text|guid|file|length"
			arr = im.content.split("\\|");
			// In the three-part form content keeps the whole piped string. Only the four-part
			// type-107 form replaces it: "hi|g1|f.amr|12" gives content "hi", forguid "g1" and
			// vlong 12.
			if (arr.length == 3){
				im.vlong = Integer.parseInt(arr[2]);
				im.vpath=WyApi.getVoicePath(arr[1], im.sendDate);
			}
			else if (im.sysType == 107 && arr.length == 4) {
				im.content = arr[0];
				im.vlong = Integer.parseInt(arr[3]);
				im.vpath = WyApi.getVoicePath(arr[2], im.sendDate);
				im.forguid = arr[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return im;
	}

	@Override
	public String toString() {
		return "sysType=" + sysType + ",sendUser=" + sendUser + ",content=" + content + ",sendDate="
				+ TimeUtil.Date2Str(sendDate) + ",forid=" + forid + ",forguid=" + forguid + ",vlong=" + vlong
				+ ",vpath=" + vpath + ",sex=" + sex + ",state=" + state;
	}
}
