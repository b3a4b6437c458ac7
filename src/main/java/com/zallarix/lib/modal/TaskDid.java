/*
 * Parses a record of a completed task, choosing by task type which JSON keys supply the voice
 * fields. It then builds the voice path from those fields through UtilTools.voicePath.
 */
package com.zallarix.lib.modal;

import com.zallarix.lib.UtilTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDid {
	public int TaskType;
	public Date DidDate;
	public int CreditStatus;
	public String VoiceId;
	public Date VoiceDate;
	public int Vlong;
	public String desc;
	
	public TaskDid(){
		desc="";
	}

	/**
	 * VoiceId and VoiceDate are set only by Parse, so call this on a parsed item.
	 */
	public String voicePath() {
		return UtilTools.voicePath(this.VoiceId, this.VoiceDate);
	}
	
	public static TaskDid Parse(JSONObject jsobj){
		TaskDid td = new TaskDid();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			td.TaskType = jsobj.getInt("ttype");
			td.DidDate = dateFormat.parse(jsobj.getString("replytime"));
			td.CreditStatus = jsobj.getInt("replystatus");
			// Type 1 takes the voice from tid, ttime, reply and tvlong; every other type uses
			// replyid, replytime, question and replylen, so VoiceDate then equals DidDate.
			if(td.TaskType == 1){
				td.VoiceId = jsobj.getString("tid");
				td.VoiceDate = dateFormat.parse(jsobj.getString("ttime"));
				td.desc = jsobj.getString("reply");
				td.Vlong = jsobj.getInt("tvlong");
			}
			else{
				td.VoiceId = jsobj.getString("replyid");
				td.VoiceDate = dateFormat.parse(jsobj.getString("replytime"));
				td.desc = UtilTools.TrimLen(jsobj.getString("question"), 50);
				td.Vlong = jsobj.getInt("replylen");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return td;
	}
}
