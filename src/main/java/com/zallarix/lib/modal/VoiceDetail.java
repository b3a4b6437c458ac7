/*
 * Parses a voice's detail reply string into counts, title, description, timing and the poster's
 * profile, marking success in IsSuc. VoicePath builds the voice resource path from Vtime and vid.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceDetail {
	public String vid;
	public int Vtype;
	public String voiceTile;
	public Date Vtime;
	public String NickName;
	public int Vlong;
	public int PostUser;
	public int pub;
	public String VoiceDesc;
	public int Sex;
	public Date Birthday;
	public int ShenqNum;
	public int PlayNum;
	public int ZanNum;
	public int CaiNum;
	
	public String Ttile;
	public String Tcontent;
	public String Singer;
	
	/**
	 * Starts false and turns true only once Parse has read every key, so callers can tell a
	 * partial object apart.
	 */
	public Boolean IsSuc = false;
	public String errString;
	
	public VoiceDetail(){
	}
	
	public static VoiceDetail Parse(String jsString){
		VoiceDetail detail = new VoiceDetail();
		try {
			JSONObject jsobj = new JSONObject(jsString);
			// JSON key names differ from field names here: godnum fills ShenqNum, upnum fills
			// ZanNum and pointnum fills CaiNum.
			detail.ShenqNum = jsobj.getInt("godnum");
			detail.ZanNum = jsobj.getInt("upnum");
			detail.CaiNum = jsobj.getInt("pointnum");
			detail.Vtype = jsobj.getInt("vtype"); 
			detail.PlayNum = jsobj.getInt("playnum");
			detail.voiceTile = jsobj.getString("title");
			detail.VoiceDesc = jsobj.getString("desc");
			detail.Vtime = UtilTools.ToDate(jsobj.getString("vtime"));
			detail.Vlong = jsobj.getInt("vlong");
			detail.PostUser = jsobj.getInt("postuser");
			detail.Sex = jsobj.getInt("sex");
			detail.Birthday = UtilTools.ToDate(jsobj.getString("birthday"));
			detail.NickName = jsobj.getString("nickname");
			detail.pub=jsobj.getInt("pub");
			detail.IsSuc = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return detail;
	}
	
	/**
	 * Parse does not read vid, so it must be assigned before this is called. The date yyyy_MM-dd/
	 * becomes yyyy_MM/dd/, giving res/v/yyyy_MM/dd/ plus vid.
	 */
	public String VoicePath(){
	    SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/");
	    String strTime = sm.format(this.Vtime);
	    strTime = strTime.replace('-', '/');
	    return "res/v/"+strTime+this.vid;
	}
}
