/*
 * Provides string helpers for chat display: flattening JSON, URL-encoding, previews of special
 * message types, turning #N tokens into face images, joining lists, mapping points to level names
 * and formatting play progress.
 */
package com.zallarix.weiyu.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.zallarix.weiyu.WyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {

	private static Pattern regImg = Pattern.compile("#(\\d+)");
	/**
	 * Emits key:value for each key, each followed by a comma, e.g. {"a":1} gives "a:1,"; an empty
	 * object gives "".
	 */
	public static String jsonToString(JSONObject values){
		Iterator<String> it = values.keys();
		StringBuilder sb = new StringBuilder();
		while(it.hasNext())
		{
			String keyString = it.next();
			try {
				sb.append(String.format("%s:%s", keyString,values.get(keyString).toString() ));
				sb.append(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static String urlEncode(String orgstr){
		try {
			orgstr = URLEncoder.encode(orgstr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return orgstr;
	}
	
	public static String SpecialMsg(int sysType, String orgmsg){

		String desc = orgmsg;
		if(sysType == 102){
			desc = "[语音]";
		}else if(sysType == 103){
			desc = "[微趣音]";
		}else if(sysType == 104){
			desc = "[位置]";
		}else if(sysType == 105){
			desc = "[照片]";
		}else if(sysType == 106){
			desc = "[求照片]";
		}else if(sysType == 107){
			// Type 107 keeps the text after the first ']' in the part before '|', prefixed with
			// [我], e.g. "[x]hi|y" gives "[我]hi"; a message without '|' is kept as it is.
			String[] arr = orgmsg.split("\\|");
			if (arr.length > 1) {
				String str = arr[0];
				int index = str.indexOf("]");
				desc = "[我]" + str.substring(index+1);
			}
		}
		
		// Previews longer than 30 characters keep their first 28 plus "...", 31 characters in all.
		if(desc.length()>30){
			desc = desc.substring(0,28)+"...";
		}
			
		return desc;
		
	}
	
	public static SpannableString convertFace(String orgString){
		//#1 #2  #3  #10
		Context ctx = WyApplication.getInstance();
		SpannableString spanable = new SpannableString(orgString);
		Matcher matcher = regImg.matcher(orgString);
		int spanheight = 28;
		int tmpInd = 0;
		while (matcher.find()) {
			String iconName = matcher.group();
			int resid = 0;
			try {
				// getIdentifier yields 0 for an unknown name, so #99 with no face_99 drawable
				// stays as text; leading zeros parse away, so #07 looks up face_7.
				resid = ctx.getResources().getIdentifier(ctx.getPackageName()+":drawable/face_" + Integer.parseInt(iconName.substring(1)), null,null);
			} catch (NumberFormatException e) {
				// Too many digits for a face number; left as text.
			}
			if(resid<=0){
				tmpInd = matcher.end();
				continue;
			}
				
			Drawable img = ctx.getResources().getDrawable(resid);
			
			if(img == null)
				break;
			
			// Scaled to 28 px high keeping the aspect ratio, e.g. a 60x40 image becomes 42x28.
			int spanwidth = (spanheight * img.getIntrinsicWidth())
					/ img.getIntrinsicHeight();
			img.setBounds(0, 0, spanwidth, spanheight);

			ImageSpan imgspan = new ImageSpan(img);

			// Searching from tmpInd maps repeated tokens to successive occurrences instead of the
			// first one every time.
			tmpInd = orgString.indexOf(iconName, tmpInd);
			spanable.setSpan(imgspan, tmpInd, tmpInd + iconName.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			tmpInd += iconName.length();
		}
		return spanable;
	}
	
	public static String fromArray(ArrayList<String> arr){
		if(arr != null && arr.size()!=0)
		{
			StringBuilder sb = new StringBuilder();
			for(String string:arr)
			{
				sb.append(",");
				sb.append(string);
			}
			// Every item is preceded by a comma, so dropping the first character gives e.g. "a,b";
			// a null or empty list gives "".
			return sb.substring(1);
		}else
			return "";
	}
	
	public static String Point2Level(int points){
		String string = "";
		// Bounds are inclusive up to 320 and exclusive from 640: 7 is lv1, 8 is lv2, 640 is lv9,
		// 5120 is lv12, and negatives are lv1.
		if(points<=7)
			string = "lv1";
		else if(points<=10)
			string = "lv2";
		else if(points<=20)
			string = "lv3";
		else if(points<=40)
			string = "lv4";
		else if(points<=80)
			string = "lv5";
		else if(points<=160)
			string = "lv6";
		else if(points<=320)
			string = "lv7";
		else if(points<640)
			string = "lv8";
		else if(points<1280)
			string = "lv9";
		else if(points<2560)
			string = "lv10";
		else if(points<5120)
			string = "lv11";
		else if(points>=5120)
			string = "lv12";
		return string;
		
	}
	
	/*
	 * 返回 当前状态 + x/n 
	 */
	public static String formatPlaying(int vlong, String second){
		// E.g. (10, "3") gives "3/10''".
		return String.format("%s/%d''",second,vlong);
	}
}
