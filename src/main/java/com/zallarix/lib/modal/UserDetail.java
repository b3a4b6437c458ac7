/*
 * Parses a profile reply string into a UserDetail, turning coded values into text through
 * UtilTools and CityProv and deriving star from birthday. getIdent maps uid to a picture path.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.CityProv;
import com.zallarix.lib.UtilTools;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetail {
	public int sex;
	public String nickname;
	public int points;
	public int uid;
	public Date birthday;
	public String marry;
	public String introduce;
	public String province;
	public String city;
	public String places; 
	public String company;
	public String hobby;
	public String job;
    public int golden;
	public String star;
	public String university; 
	public String signature;

	/**
	 * nickname starts empty, so a failed parse still leaves a non-null name.
	 */
	public UserDetail(){
		nickname="";
	}
	
	public static UserDetail parse(String retString){
		UserDetail user = new UserDetail(); 
		try {
			JSONObject jsobj = new JSONObject(retString);
			user.sex = jsobj.getInt("sex");
			// Keys read with optString fall back to an empty string. Those read with getInt or
			// getString throw when absent, so a missing sex leaves every later field unset.
			user.hobby = jsobj.optString("hobby", "");
			user.job = jsobj.optString("job", "");
            user.golden = jsobj.getInt("golden");
			user.marry = UtilTools.ToMarry(jsobj.getInt("marry"));
			user.province = CityProv.getProvName(jsobj.getInt("province"));
			user.city = CityProv.getCityName(jsobj.getInt("city"));
			user.signature = jsobj.optString("signature", "");
			user.birthday = UtilTools.ToDate(jsobj.getString("birthday"));
			user.university = jsobj.optString("university", "");
			// Must stay after the birthday line, because it reads user.birthday.
			user.star = UtilTools.ToStar(user.birthday);
			user.introduce = jsobj.optString("introduce", "");
			user.places = jsobj.optString("places", "");
			user.nickname = jsobj.getString("nickname");
			user.points = jsobj.getInt("points");
			user.company = jsobj.optString("company", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

    /**
     * parse does not fill uid, so while it is 0 the one-digit string yields res/p/default.jpg.
     */
    public String getIdent(){
        String str = String.valueOf(this.uid);
        if(str.length()<4)
            return "res/p/default.jpg";
        return String.format("res/p/%s/%s.jpg",str.substring(0,4),str.substring(4));
    }
}
