/*
 * Turns a comment record from JSON into a CommItem and builds its voice resource path. Two parsers
 * read the same keys and differ only in how commenttime arrives: Parse2 takes a number of seconds,
 * while Parse takes a string handed to UtilTools.ToDate. comVoice needs PostTime already set by
 * either parser.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommItem extends WyModal {
	public String Guid;
	public int vlong;
	public String ComName;
	public String Content;
	public Date PostTime;
	public int haveVoice;
	/**
	 * Guid starts empty and vlong and haveVoice start at zero, so a parse that stops early still
	 * leaves these values.
	 */
	public CommItem(){
		vlong = 0;
		Guid = "";
		haveVoice=0;
	}
	
	public String comVoice(){
	    SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/");
	    String strTime = sm.format(this.PostTime);
	    // The pattern yields yyyy_MM-dd/, and swapping every '-' for '/' gives yyyy_MM/dd/, so the
	    // path is res/v/yyyy_MM/dd/ followed by Guid.
	    strTime = strTime.replace('-', '/');
	    return "res/v/"+strTime+this.Guid;
	}
	
	public static CommItem Parse2(JSONObject jsobj){
	    CommItem comm = new CommItem();
	    try {
            comm.Guid = jsobj.getString("cguid");
            comm.vlong = jsobj.getInt("vlong");
            comm.ComName = jsobj.getString("nickname");
            comm.Content = UtilTools.TrimLen(jsobj.getString("content"), 12);
            double dt= jsobj.getDouble("commenttime");
            // Seconds become milliseconds, so 1.5 gives 1500; the long cast drops any fraction of
            // a millisecond.
            comm.PostTime= new Date((long) (dt*1000));
            comm.haveVoice=jsobj.getInt("havevoice");
            // isSuc turns true only after every key was read; on a JSONException it keeps its
            // inherited null and the partly filled item is still returned.
            comm.isSuc = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
	    return comm;
	}
	
	public static CommItem Parse(JSONObject jsobj){
		CommItem comm = new CommItem();
		try {
			comm.Guid = jsobj.getString("cguid");
			comm.vlong = jsobj.getInt("vlong");
			comm.ComName = jsobj.getString("nickname");
			comm.Content = UtilTools.TrimLen(jsobj.getString("content"), 12);
			comm.PostTime = UtilTools.ToDate(jsobj.getString("commenttime"));
			comm.haveVoice=jsobj.getInt("havevoice");
			comm.isSuc = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comm;
	}
}
