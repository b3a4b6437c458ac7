/*
 * Parses a chat message from JSON and, when its text has three '|'-separated parts, stores a voice
 * length and path that voicePath returns.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.util.Date;

import org.json.JSONObject;

public class ImMessage {
    public int forid;
    public String forguid;
    public int sendUser;
    public Date sendDate;
    public String content;
    public int msgType;
    public int vlong = 0;
    public int sysType = 101;
    public String vpath = "";

    public static ImMessage parse(JSONObject jsonObject) {
        ImMessage im = new ImMessage();
        try {
            im.sendUser = jsonObject.getInt("senduser");
            im.content = jsonObject.getString("message");
            im.sendDate = UtilTools.ToDate(jsonObject.getString("sendtime"));
            im.forid = jsonObject.getInt("forid");
            im.forguid = jsonObject.getString("forguid");
            im.sysType = jsonObject.getInt("systype");
            // The bar is escaped because split takes a regex. For "x|abc|15", vlong becomes 15 and
            // vpath comes from abc and sendDate; split drops trailing empty parts, so "x|abc|"
            // leaves vlong 0 and vpath empty.
            String[] arr = im.content.split("\\|");
            if (arr.length == 3) {
                im.vlong = Integer.parseInt(arr[2]);
                im.vpath = UtilTools.voicePath(arr[1], im.sendDate);
            }

        } catch (Exception e) {
            // Catching Exception also covers a non-numeric third part; fields read before the
            // failure keep their values.
            e.printStackTrace();
        }
        return im;
    }

    public String voicePath() {
        return vpath;
    }
}
