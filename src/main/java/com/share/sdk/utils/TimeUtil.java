/*
 * Converts between Date and "yyyy-MM-dd" text in the US locale, building a new formatter on each
 * call.
 */
package com.share.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	public static String Date2Str(Date timeLevel) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return formater.format(timeLevel);
  }
	
	public static Date Str2Date(String dateStr) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date date;
		try {
			date = formater.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
			// A string that cannot be parsed yields the current date and time, not null.
			date = new Date();
		}
		
		return date;
	}
}
