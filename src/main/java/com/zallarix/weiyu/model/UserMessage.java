/*
 * Holds one conversation entry of a message list and builds it from a server JSON object, parsing
 * its two date strings with the pattern yyyy-MM-dd HH:mm:ss; it also derives a picture path from
 * the user id.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.server.WyApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage
{
	public int userid;//用户编号
	public String name;//用户名称
	public String voiceId="";// 通讯封面的语音,可为空
	public String level;//平台等级
	public Date msgTime;//消息时间
	public String lastMsg;//最后消息内容
	public int unread;//未读数
	public int sex;//用户性别
	public Date birthday;//用户生日
	public int systype;//是否是系统消息
	/**
	 * Splits the decimal user id after its first four digits, e.g. 123456 gives res/p/1234/56.jpg;
	 * ids shorter than four digits use the default picture.
	 */
	public String GetIdent()
	{
		String ret=String.valueOf(userid);
		if(ret.length()<4)
			return "res/p/default.jpg";
		return String.format("res/p/%s/%s.jpg",ret.substring(0,4),ret.substring(4)); 
	}
	public static UserMessage Parse(JSONObject json)
	{
		UserMessage item=new UserMessage();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		// A missing key or an unparsable date stops filling at that field; the trace is printed
		// and the partly filled item is still returned.
		try
		{
			item.sex = json.getInt("sex");
			item.userid = json.getInt("uid");
			item.name = json.getString("nickname");
			item.voiceId = json.optString("vid");
			item.birthday=dateFormat.parse(json.getString("birthday"));
			item.msgTime=dateFormat.parse(json.getString("imtime"));
			item.lastMsg = json.getString("immsg");
			item.unread = json.getInt("noread");
			item.systype = json.getInt("systype");
		} catch (JSONException e)
		{
			e.printStackTrace();
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
		return item;
	}
	public String identPath()
	{
		return WyApi.getIdent(this.userid);
	}
}
