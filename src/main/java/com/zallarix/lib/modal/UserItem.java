/*
 * Parses a user list entry from JSON, including three labels, a level derived from points and a
 * between value, and maps the user id to a picture path.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserItem {
    public int sex;
    public String level;
    public int userid;
    public String name;
    public String voiceId;
    public String lbl1;
    public String lbl2;
    public String lbl3;
    public int between;
    public Date birthday;
    public String signature;

    /**
     * Labels and voiceId start empty, so list items that were only partly parsed still show
     * strings rather than null.
     */
    public UserItem() {
        lbl1 = "";
        lbl2 = "";
        lbl3 = "";
        voiceId = "";
    }

    /**
     * 1234567 gives res/p/1234/567.jpg; an id with fewer than four digits gets the default image.
     */
    public String GetIdent() {
        String str = String.valueOf(userid);
        if (str.length() < 4)
            return "res/p/default.jpg";
        return String.format("res/p/%s/%s.jpg", str.substring(0, 4),
                str.substring(4));
    }

    public static UserItem ParseJson(JSONObject jsonObject) {
        UserItem userItem = new UserItem();
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            userItem.sex = jsonObject.getInt("sex");
            userItem.level = UtilTools.Point2Level(jsonObject.getInt("points"));
            userItem.userid = jsonObject.getInt("uid");
            userItem.name = jsonObject.getString("nickname");
            userItem.voiceId = jsonObject.optString("vid");
            userItem.lbl1 = jsonObject.optString( "lbl1");
            userItem.lbl2 = jsonObject.optString( "lbl2");
            userItem.lbl3 = jsonObject.optString( "lbl3");
            // A birthday that does not match the pattern throws ParseException here, leaving
            // signature null and between 0.
            userItem.birthday = dateFormat.parse(jsonObject.getString("birthday"));
            userItem.signature = UtilTools.TrimLen(jsonObject.getString("signature"), 10);
            // betwo falls back to -1 only when this line is reached; a parse that stopped earlier
            // leaves between at 0.
            userItem.between = jsonObject.optInt("betwo",-1);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return userItem;
    }
}
