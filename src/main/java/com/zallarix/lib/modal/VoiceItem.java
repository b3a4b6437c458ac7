/*
 * Holds a voice list entry, parsed either from a list-item JSONObject or from a detail reply
 * string, and passes it between Android components as a Parcelable. Only VoiceType, ForId and
 * Vlong cross a Parcel; every other field arrives at its default. GetIdent and VoicePath derive
 * the poster's picture path and the voice file path.
 */
package com.zallarix.lib.modal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zallarix.lib.UtilTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceItem implements Parcelable {
    public int VoiceType;
    public int ForId;
    public String VoiceTile;
    public int LoveNum;
    public int PlayNum;
    public int PointNum;
    public Date VoiceDate;
    public String VoiceID;
    public int UserId;
    public String Nick;
    public int Sex;
    public int Points;
    public Date Birthday;
    public int Vlong;

    public VoiceItem() {
        LoveNum = 0;
        PlayNum = 0;
        PointNum = 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild a VoiceItem from a Parcel.
     */
    public static final Parcelable.Creator<VoiceItem> CREATOR = new Creator<VoiceItem>() {

        @Override
        public VoiceItem[] newArray(int arg0) {
            return null;
        }

        @Override
        public VoiceItem createFromParcel(Parcel parcel) {
            VoiceItem voice = new VoiceItem();
            // Reads in the same order that writeToParcel writes; changing one order without the
            // other mixes up the three values.
            voice.VoiceType = parcel.readInt();
            voice.ForId = parcel.readInt();
            voice.Vlong = parcel.readInt();
            return voice;
        }
    };

    /**
     * 1234567 gives res/p/1234/567.jpg; an id with fewer than four digits gets res/p/default.jpg.
     */
    public String GetIdent() {
        String str = String.valueOf(UserId);
        if (str.length() < 4) {
            return "res/p/default.jpg";
        }
        return String.format("res/p/%s/%s.jpg", str.substring(0, 4),
                str.substring(4));
    }

    /**
     * Unlike the other voice paths, this one adds .wav. The date yyyy_MM-dd/ becomes yyyy_MM/dd/,
     * so the result is res/v/yyyy_MM/dd/ plus VoiceID plus .wav, and VoiceDate must be set.
     */
    public String VoicePath() {
        SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/");
        String strTime = sm.format(this.VoiceDate);
        strTime = strTime.replace('-', '/');
        return "res/v/" + strTime + this.VoiceID + ".wav";
    }

    public static VoiceItem ParseDetail() {
        return null;

    }

    /**
     * A missing or mistyped key throws JSONException to the caller. Only date failures are caught
     * and logged, leaving VoiceDate, and Birthday after it, null.
     */
    public static VoiceItem Parse(JSONObject json) throws JSONException {
        VoiceItem voice = new VoiceItem();
        voice.Nick = json.getString("name"); 
        voice.Sex = json.getInt("sex");
        voice.Points = json.getInt("points");
        voice.VoiceID = json.getString("vid");
        voice.Vlong = json.getInt("length");
        voice.UserId = json.getInt("uid");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        voice.VoiceTile = json.getString("title");
        try {
            voice.VoiceDate = format.parse(json.getString("vtime"));
            voice.Birthday = format.parse(json.getString("birthday"));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.i("lwy.weiyu", "voice item parse Time error");
        }
        return voice;
    }

    /**
     * Unlike the JSONObject overload, this swallows JSONException and returns the partly filled
     * item; godnum fills PlayNum and up fills LoveNum.
     */
    public static VoiceItem Parse(String ret) {
        VoiceItem item = new VoiceItem();
        try {
            JSONObject json = new JSONObject(ret); 
            item.VoiceID = json.getString("vid");
            item.VoiceDate = UtilTools.ToDate(json.getString("vtime"));
            item.PlayNum = json.getInt("godnum");
            item.LoveNum = json.getInt("up");
            item.PointNum = json.getInt("pointnum");
            item.Vlong = json.getInt("vlong");
            item.VoiceTile = json.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * 0 tells the platform that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        dest.writeInt(this.VoiceType);
        dest.writeInt(this.ForId);
        dest.writeInt(this.Vlong);
    }

}
