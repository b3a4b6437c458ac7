/*
 * Builds one flower record from JSON with strict getters, so a missing or mistyped key stops
 * parsing at that field. The exception goes to the application crash handler and the partly filled
 * item is still returned, with later fields left at their defaults.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowerItem {
	public String vId;
	public int uId;
	public String imgUrl;
	public int sex;
	public String vTitle;
	public String time;
	public String unick;
	public int flowerNum;
	public Date Vtime;
	public int recuser;
	public int senduser;
	public FlowerItem() {

	}

	public static FlowerItem Parse(JSONObject jsonObject) {
		FlowerItem item = new FlowerItem();
		try {
			item.vId = jsonObject.getString("vid");
			item.uId = jsonObject.getInt("uid");
			item.recuser = jsonObject.getInt("recuser");
			item.senduser = jsonObject.getInt("senduser");
			// The image path is derived from the uid read above, so this line must stay after it.
			item.imgUrl= WyApi.getIdent(item.uId);
			item.sex = jsonObject.getInt("sex");
			item.vTitle = jsonObject.getString("vname");
			item.time = jsonObject.getString("sendtime");
			item.unick = jsonObject.getString("unick");
			// Stored one higher than the server's count: flowernum 4 gives 5.
			item.flowerNum = jsonObject.getInt("flowernum") + 1;
			item.Vtime=TimeUtil.ToDate(jsonObject.getString("vtime"));
		}
		catch(JSONException ex){
			WyApplication.getCrashHandler().handleException(ex);
		}
		return item;
	}

}
