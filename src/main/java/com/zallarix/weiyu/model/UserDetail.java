/*
 * Parses a user profile from JSON, using the sex field as the success marker. When sex is absent,
 * only an error message is kept. Otherwise the profile fields are filled, location ids become
 * names through CityProv, age is derived from the birthday, and isfill is set. The strict getters
 * for golden, nickname and points can throw, which stops parsing before isfill is set. The class
 * also formats a short description and the avatar address.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail {
	public int sex;
	public int golden;
	public int flower;
	public int points;
	public String hobby;
	public String job;
	public String signature;
	public String university;
	public String nickname = "";
	public String company;
	public Date birthday;
	public String province;
	public String city;
	public int age;
	public String marry;
	public String places;
	public String introduce;
	public String star;

	public int uid;
	public String errMsg;
	/**
	 * Stays false for error replies and for parses stopped by a missing required key.
	 */
	public boolean isfill = false;

	public UserDetail() {

	}

	public static UserDetail parse(JSONObject jsobj) {
		UserDetail user = new UserDetail();
		try {
			// a missing "sex" marks an error response
			user.sex = jsobj.optInt("sex", -1);
			if (user.sex == -1) {
				// When the reply has no msg either, a fixed placeholder text is used.
				user.errMsg = jsobj.optString("msg", "解析错误");
			}
			else {
				user.hobby = jsobj.optString("hobby", "");
				user.job = jsobj.optString("job", "");
				user.golden = jsobj.getInt("golden");
				user.signature = jsobj.optString("signature", "");
				user.university = jsobj.optString("university", "");
				user.nickname = jsobj.getString("nickname");
				user.points = jsobj.getInt("points");
				user.company = jsobj.optString("company", "");
				user.flower = jsobj.optInt("flower", 0);

				// The city id carries its province in its hundreds, so the city name resolves even
				// if the province key is absent.
				user.city = CityProv.getCityName(jsobj.optInt("city")); 
				user.province = CityProv.getProvName(jsobj.optInt("province"));
				user.birthday = TimeUtil.ToDate(jsobj.optString("birthday"));
				user.age = TimeUtil.age(user.birthday);
				
				user.hobby = jsobj.optString("hobby", "");
				user.company = jsobj.optString("company", "");
				user.places = jsobj.optString("places", "");
				user.university = jsobj.optString("university", "");
				
				user.isfill = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	public String getNickdesc() {
		// Sex 1 selects one label, and every other value, including -1 from an error parse,
		// selects the other. Age is recomputed from the birthday on each call.
		return String.format("%s， %s， %d岁", nickname, sex == 1 ? "男" : "女", TimeUtil.age(birthday));
	}

	public String identPath() {
		// parse does not set uid, so it has to be assigned first for this to point at the user's
		// own avatar.
		return UrlString.urlBase + WyApi.getIdent(uid);
	}

	@Override
	public String toString() {
		return "sex=" + sex + ",golden=" + golden + ",flower=" + flower + ",points=" + points + ",hobby=" + hobby
				+ ",job=" + job + ",signature=" + signature + ",university=" + university + ",nickname=" + nickname
				+ ",company" + company;
	}
}
