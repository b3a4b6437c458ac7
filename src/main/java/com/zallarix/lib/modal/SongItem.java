/*
 * Reads a song id, singer and title from JSON.
 */
package com.zallarix.lib.modal;

import org.json.JSONException;
import org.json.JSONObject;

public class SongItem {
    public int songId = 0;
    public String singer = "";
    public String title = "";

    public static SongItem Parse(JSONObject jsobj) {
        SongItem item = new SongItem();
        // Keys are read in order, so one missing key leaves the fields after it at 0 and the empty
        // string.
        try {
            item.songId = jsobj.getInt("id");
            item.singer = jsobj.getString("singer");
            item.title = jsobj.getString("sname");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }
}
