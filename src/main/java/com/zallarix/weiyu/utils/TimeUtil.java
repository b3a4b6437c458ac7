/*
 * Converts between Date and fixed-pattern strings in Locale.US and the default time zone, and
 * computes age in whole years. Each method builds its own SimpleDateFormat, since that class is
 * not thread-safe to share.
 */
package com.zallarix.weiyu.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间操作类
 *
 */
public class TimeUtil {
	/**
	 * 将日期格式化为字符串
	 * @param timeLevel
	 * @return
	 */
	
	public static String Date2Str(Date timeLevel)
	{
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
		return formater.format(timeLevel);
	}
	
	public static String Date2Str3(Date timeLevel)
	{
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		return formater.format(timeLevel);
	}
	
	public static String Date2Str2(Date timeLevel)
	{
		SimpleDateFormat formater = new SimpleDateFormat("MM-dd HH:mm",Locale.US);
		return formater.format(timeLevel);
	}
	
	/** Age in full years today: a birthday not yet reached this year is not counted yet. */
	public static int age(Date birthday) {
		Date now = new Date();
		// The deprecated Date getters read year, month and day of month in the default time zone.
		int age = now.getYear() - birthday.getYear();
		if (now.getMonth() < birthday.getMonth() || (now.getMonth() == birthday.getMonth() && now.getDate() < birthday.getDate()))
			age--;
		return age;
	}

	public static String toShortDateStr(Date timeLevel) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		return formater.format(timeLevel);
	}
	

	/**
	 * Expects "yyyy-MM-dd HH:mm"; unparseable text is logged and replaced by the current time, so
	 * callers never get null.
	 */
	public static Date Str2Date(String timestr){
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
		Date date ;
		try {
			date = formater.parse(timestr);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}
	
	public static Date ToDate(String dateStr)
	{
		// Uses the same fallback as Str2Date, but the pattern also requires seconds.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		Date date;
		try {
			date = formater.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}
}
