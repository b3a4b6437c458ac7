/*
 * Maps one voice post's JSON object onto public fields, deriving the picture path from the poster
 * id through WyApi.getIdent and the post time through TimeUtil.ToDate.
 */
package com.zallarix.weiyu.model;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.TimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 介绍语音的内容
 *
 */
public class VDetail
{
	public int uId;//用户标示
	public String imgUrl;//图片
	public int sex;//性别
	public String nickname;//昵称
	public String vTitle;//语音名称
	public int flowerNum;//赞的人数
	public int shareNum;//分享的次数
	public int commNum;//评论的次数
	public Date Vtime;//发布时间
	public int vLong;//当前语音的长度
	public int allVNum;//语音总数
	public int vType;//语音所属的类别
	public int forid;//转发ID
	public static VDetail Parse(JSONObject json)
	{
		VDetail vd = new VDetail();
			try
			{
				vd.uId = json.getInt("postuser");// 用户ID
				vd.imgUrl=WyApi.getIdent(vd.uId);//图片
				vd.sex = json.getInt("sex");// 用户性别
				vd.vTitle = json.getString("title");// 语音名称
				vd.flowerNum = json.getInt("pointnum");// 赞的次数
				vd.vLong = json.getInt("vlong");// 当前语音的长度
				vd.allVNum = json.getInt("vnum");// 语音的总数
				vd.Vtime =TimeUtil.ToDate(json.getString("vtime"));// 发布时间
				// nickname, vtype and forid are optional and fall back to an empty string or 0.
				vd.nickname=json.optString("nickname","");//昵称
				vd.vType=json.optInt("vtype", 0);//所属类别
				vd.forid=json.optInt("forid",0);
				// sharenum arrives as a string; when it is absent or empty, shareNum keeps its
				// default of 0.
				String share=json.optString("sharenum","");
				if(share.length()>0)
				{
					vd.shareNum=Integer.parseInt(share);
				}
			} catch (JSONException e)
			{
				WyApplication.getCrashHandler().handleException(e);
			}
		return vd;
	}
	public String toString()
	{
		return "uid="+uId+
				",imgUrl="+imgUrl+
				",sex="+sex+
				",vTitle="+vTitle+
				",flowerNum="+flowerNum+
				",shareNum="+shareNum+
				",commNum="+commNum+
				",vLong="+vLong+
				",allVNum="+allVNum;
	}
}
