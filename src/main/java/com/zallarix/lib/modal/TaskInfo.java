/*
 * Parses the server reply for a task into a TaskInfo, flagging the case where there is no task,
 * and builds the task's voice path from vtime and voiceId.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo {
	public int taskId;
	public int taskType;
	public Date vtime;
	public int vlong;
	public String title;
	public String voiceId;
    public boolean nodata=false;
    public String errMsg = "";
	
	public static TaskInfo parse(String ret){
		TaskInfo info = new TaskInfo();
		try {
			JSONObject json = new JSONObject(ret);
			// A missing or zero tid means there is no task. Only code 1001 sets nodata and copies
			// msg into errMsg; any other code leaves nodata false and errMsg empty.
			info.taskId = json.optInt("tid", 0);
			if(info.taskId == 0)
            {
               if(json.getInt("code")==1001) {
                   info.nodata = true;
                   info.errMsg = json.getString("msg");
               }
            }
			else{
				info.taskType = json.getInt("ttype");
				info.vtime = UtilTools.ToDate(json.getString("ttime"));
				info.vlong = json.getInt("vlong");
				info.title = json.getString("title");
				info.voiceId = json.getString("voiceid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Needs vtime from a parse that found a tid. The date yyyy_MM-dd/ becomes yyyy_MM/dd/ before
	 * voiceId is appended.
	 */
	public String voicePath(){
	    SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/");
	    String strTime = sm.format(this.vtime);
	    strTime = strTime.replace('-', '/');
	    return "res/v/"+strTime+this.voiceId;
	}
}
