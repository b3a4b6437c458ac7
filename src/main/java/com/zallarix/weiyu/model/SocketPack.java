/*
 * Parses a socket packet from JSON into message fields. When the content has three pipe-separated
 * parts, it also derives a voice length and a local path. Unlike the chat message parser, it has
 * no four-part form, keeps content as the whole string and sets no state. Any exception is printed
 * and the partly filled packet returned.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONObject;

public class SocketPack {
	public int sysType;
	public int sendUser;
	public String content;
	public Date sendDate;
	public int forid;
	public String forguid;
	public int vlong;
	public String vpath;
	public int msgType;

	/**
	 * content and forguid are not defaulted, so they stay null, and toString prints them as null
	 * if parsing stops before they are read.
	 */
	public SocketPack() {
		vlong = 0;
		sysType = 101;
		vpath = "";
	}

	public static SocketPack parse(JSONObject jsonObject) {
		SocketPack im = new SocketPack();
		String[] arr;
		try {
			im.sendUser = jsonObject.getInt("senduser");
			im.content = jsonObject.getString("message");
			im.sendDate = TimeUtil.ToDate(jsonObject.getString("sendtime"));
			im.forid = jsonObject.getInt("forid");
			im.forguid = jsonObject.getString("forguid");
			im.sysType = jsonObject.getInt("systype");

			// voice messages carry "text|file|length"
			arr = im.content.split("\\|");
			// "hi|f.amr|12" gives vlong 12 and a path from "f.amr" and the send date; any other
			// part count keeps vlong 0 and vpath empty.
			if (arr.length == 3) {
				im.vlong = Integer.parseInt(arr[2]);
				im.vpath = WyApi.getVoicePath(arr[1], im.sendDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return im;
	}

	public String voicePath() {
		return vpath;
	}

	@Override
	public String toString() {
		return "sysType=" + sysType + ",sendUser=" + sendUser + ",content=" + content + ",sendDate="
				+ TimeUtil.Date2Str(sendDate) + ",forid=" + forid + ",forguid=" + forguid + ",vlong=" + vlong
				+ ",vpath=" + vpath;
	}
}
