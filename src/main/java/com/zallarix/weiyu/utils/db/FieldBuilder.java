/*
 * Provides fixed string names and builds names from numeric ids with String.format, such as
 * uDetailField(42) giving "udetail_42".
 */
package com.zallarix.weiyu.utils.db;

import com.zallarix.weiyu.WyApplication;

public class FieldBuilder {

    public static String imList = "imlist";
    public static String sayList = "sayList";
    public static String listenList = "listenList";
    public static String uspaceDetail = "uspaceDetail";
    public static String uspaceNum = "uspaceNum";
    public static String uspaceVlist = "uspaceVlist";
    public static String sendFlower = "sendFlower";
    public static String receiveFlower = "receiveFlower";
    public static String attention = "attention";
    public static String fens = "fens";

    public static String uDetailField(int uid) {
        return String.format("udetail_%d", uid);
    }

    /**
     * For example imDetail(2, 7) gives "imdetail_2_7", with the page number first.
     */
    public static String imDetail(int page, int uid) {
        return String.format("imdetail_%d_%d", page, uid);
    }

    public static String vList(int herid) {
        return String.format("vdetail_%d", herid);
    }

    /**
     * Adds the current user id from WyApplication, so herid 5 with user 9 gives "vdetail_5_9".
     */
    public static String imDetail(int herid) {
        return String.format("vdetail_%d_%d", herid, WyApplication.getUserId());
    }

}
