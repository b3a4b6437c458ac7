/*
 * Builds a user summary from JSON with lenient opt getters, so missing keys fall back to defaults
 * instead of throwing. CityProv turns numeric province and city ids into names, and age is derived
 * from the parsed birthday.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONObject;

public class AttenFenInfo {
	public String city;
	public String province;
	public Date birthday;
	public int age;
	public String nickname;
	public int uid;
	public int sex;

	public AttenFenInfo() {
	}

	public static AttenFenInfo Parse(JSONObject jsobj) {
		AttenFenInfo item = new AttenFenInfo();

		item.city = CityProv.getCityName(jsobj.optInt("cityid"));
		item.province = CityProv.getProvName(jsobj.optInt("provid"));
		item.birthday = TimeUtil.ToDate(jsobj.optString("birthday"));
		// Age depends on the birthday parsed on the line above, so the two steps must stay in this
		// order.
		item.age = TimeUtil.age(item.birthday);
		item.nickname = jsobj.optString("nickname");

		item.uid = jsobj.optInt("uid");
		item.sex = jsobj.optInt("sex");
		return item;
	}
}
