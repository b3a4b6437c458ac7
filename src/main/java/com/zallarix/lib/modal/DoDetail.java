/*
 * Holds one user's shanfen, god and zan counts for a vid, with userid and vid as the key fields it
 * reports to DBBase.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.db.DBBase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class DoDetail extends DBBase {
    public int userid;
    public String vid;
    public int shanfen;
    public int god;
    public int zan;

    @Override
    public List<String> getKeys() {
        return Arrays.asList(new String[]{"userid", "vid"});
    }

    public DoDetail() {

    }

    public DoDetail(int userid, String vid) {
        this.userid = userid;
        this.vid = vid;
    }


    /**
     * optInt with a default of 0 never throws on a missing key; userid and vid are not read, so
     * they stay 0 and null until the caller sets them.
     */
    public static DoDetail ParseJson(JSONObject jsonObject) {
        DoDetail doDetail = new DoDetail();

        doDetail.shanfen = jsonObject.optInt("shanfen", 0);
        doDetail.zan = jsonObject.optInt("zan", 0);
        doDetail.god = jsonObject.optInt("god", 0);

        return doDetail;
    }
}
