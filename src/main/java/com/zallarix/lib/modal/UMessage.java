/*
 * Parses one entry of a message list, pairing a user's profile with the latest message and unread
 * count, and maps the user id to a picture path.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage extends WyModal {
    public String voiceId = "";
    public int userid;
    public int systype;
    public int sex;
    public int unread;
    public String level;
    public String name;
    public Date birthday;
    public Date msgTime;
    public String lastMsg;

    /**
     * Splits the id after its fourth digit: 1234567 gives res/p/1234/567.jpg, 1234 gives
     * res/p/1234/.jpg, and an id under four digits, such as 42, gets res/p/default.jpg.
     */
    public String GetIdent() {
        String str = String.valueOf(userid);
        if (str.length() < 4)
            return "res/p/default.jpg";
        return String.format("res/p/%s/%s.jpg", str.substring(0, 4),
                str.substring(4));
    }

    public static UMessage Parse(JSONObject jsonObject) {
        UMessage item = new UMessage();
        // Both birthday and imtime must match this pattern. A ParseException, like a
        // JSONException, is printed and leaves the fields after it at their defaults.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            item.sex = jsonObject.getInt("sex");
            item.level = UtilTools.Point2Level(jsonObject.getInt("points"));
            item.userid = jsonObject.getInt("uid");
            item.name = jsonObject.getString("nickname");
            // optString returns an empty string when vid is absent, so voiceId is never null after
            // this line.
            item.voiceId = jsonObject.optString("vid");
            item.birthday = dateFormat.parse(jsonObject.getString("birthday"));
            item.msgTime = dateFormat.parse(jsonObject.getString("imtime"));
            item.lastMsg = jsonObject.getString("immsg");
            item.unread = jsonObject.getInt("noread");
            item.systype = jsonObject.getInt("systype");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return item;
    }
}
