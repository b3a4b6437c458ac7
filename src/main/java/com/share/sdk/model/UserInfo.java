/*
 * Turns a JSON user-profile string into a UserInfo, choosing the field mapping by the
 * Platform.PlatformName given to parseUser. Each platform has its own private helper that reads
 * keys with optX defaults, so a missing key leaves an empty string or zero instead of failing.
 * Only unparsable JSON aborts a helper; the exception is printed and the partly filled object is
 * still returned. On every branch sex uses 0 for unknown, 1 for male and 2 for female, and
 * toString flattens all fields into one line for logging.
 */
package com.share.sdk.model;

import android.util.Log;

import com.share.sdk.platform.Platform;
import com.share.sdk.utils.TimeUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */

public class UserInfo
{
	public static final String LOG_TAG = "UserInfo";

	/**
	 * id
	 */
	public String id;

	/**
	 * 昵称
	 */
	public String nick;

	/**
	 * 居住地
	 */
	public String address;

	/**
	 * 头像小图路径
	 */
	public String imgSmallUrl;

	/**
	 * 头像大图路径
	 */
	public String imgBigUrl;

	/**
	 * 性别 0：未知；1：男；2：女
	 */
	public int sex;

	/**
	 * 出生日期
	 */
	public Date birthday;

	/**
	 * QQ空间大图
	 */
	public String qzoneImageBig;

	/**
	 * QQ空间中图
	 */
	public String qzoneImageMid;

	/**
	 * QQ空间小图
	 */
	public String qzoneImageSmall;

	/**
	 * 解析用户信息
	 * 
	 * @param str
	 * @param pfName
	 * @return
	 */
	public static UserInfo parseUser(String str, Platform.PlatformName pfName)
	{
		UserInfo user = new UserInfo();
		// Any platform other than the three handled falls to default, so the returned UserInfo
		// keeps its defaults: null strings, sex 0 and a null birthday.
		switch (pfName)
		{
			case SINA_WEIBO:
			{
				sinaUser(user, str);
			}
				break;
			case TENCENT_WEIBO:
			{
				tencentWeiBoUser(user, str);
			}
				break;
			case QQ:
			{
				qqUser(user, str);
			}
				break;
			default:
				break;
		}

		return user;
	}

	private static void sinaUser(UserInfo user, String str)
	{
		Log.i(LOG_TAG, "sinaUser info===" + str);
		try
		{
			JSONObject jsobj = new JSONObject(str);
			// The id is read as a number and turned into text, so a missing id gives "0", not an
			// empty string.
			user.id = jsobj.optLong("id", 0) + "";
			user.nick = jsobj.optString("screen_name", "");
			user.address = jsobj.optString("location", "");
			user.imgSmallUrl = jsobj.optString("profile_image_url", "");
			user.imgBigUrl = jsobj.optString("avatar_large", "");
			// "m" gives 1 and "f" gives 2; anything else, including the "n" default, leaves sex at
			// 0.
			String gender = jsobj.optString("gender", "n");
			if (gender.equals("m"))
			{
				user.sex = 1;
			}
			else if (gender.equals("f"))
			{
				user.sex = 2;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static void tencentWeiBoUser(UserInfo user, String str)
	{
		Log.i(LOG_TAG, "tencentWeiBoUser info===" + str);
		try
		{
			JSONObject jsobj = new JSONObject(str);
			user.id = jsobj.optString("openid", "");
			user.nick = jsobj.optString("nick", "");
			user.address = jsobj.optString("location", "");
			user.imgSmallUrl = jsobj.optString("head", "");
			// Both avatar fields take the same head value on this branch.
			user.imgBigUrl = jsobj.optString("head", "");
			// The integer is copied as-is, with 0 when the key is missing.
			user.sex = jsobj.optInt("sex", 0);

			// 转换出生日期
			int day = jsobj.optInt("birth_day", 0);
			int month = jsobj.optInt("birth_month", 0);
			int year = jsobj.optInt("birth_year", 0);
			// A birthday is set only when all three parts are positive; for example year 1990,
			// month 5, day 7 becomes "1990-5-7", with no zero padding, before TimeUtil.Str2Date
			// parses it. Otherwise birthday stays null.
			if (day > 0 && month > 0 && year > 0)
			{
				user.birthday = TimeUtil.Str2Date(year + "-" + month + "-" + day);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private static void qqUser(UserInfo user, String str)
	{
		Log.i(LOG_TAG, "qqUser info===" + str);
		try
		{
			JSONObject jsobj = new JSONObject(str);
			user.id = jsobj.optString("openid", "");
			user.nick = jsobj.optString("nickname", "");
			user.address = jsobj.optString("location", "");
			user.imgSmallUrl = jsobj.optString("figureurl_qq_1", "");
			user.imgBigUrl = jsobj.optString("figureurl_qq_2", "");
			// The default matches neither test below, so a missing gender leaves sex at 0.
			String gender = jsobj.optString("gender", "未知");
			if (gender.equals("男"))
			{
				user.sex = 1;
			}
			else if (gender.equals("女"))
			{
				user.sex = 2;
			}
			// The three qzone fields are filled only on this branch; the other platforms leave
			// them null.
			user.qzoneImageBig = jsobj.optString("figureurl_2", "");
			user.qzoneImageMid = jsobj.optString("figureurl_1", "");
			user.qzoneImageSmall = jsobj.optString("figureurl", "");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}
	
	@Override
	public String toString()
	{
		String bir = "";
		// birthday is set only by the TENCENT_WEIBO branch; when it is null an empty string is
		// printed.
		if (birthday != null)
			bir = TimeUtil.Date2Str(birthday);
		return "id=" + id + ",nick=" + nick + ",address=" + address + ",imgSmallUrl="
				+ imgSmallUrl + ",imgBigUrl=" + imgBigUrl + ",sex=" + sex + ",birthday=" + bir
				+ ",qzoneImageBig=" + qzoneImageBig + ",qzoneImageMid=" + qzoneImageMid
				+ ",qzoneImageSmall=" + qzoneImageSmall;
	}
}
