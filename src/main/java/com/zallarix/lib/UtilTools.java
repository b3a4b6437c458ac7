/*
 * Static helpers for an Android app, covering four areas: stored login credentials, date and path
 * formatting, turning "#n" codes into inline images, and small conversions and file chores. Every
 * preference helper opens the same SharedPreferences file, so clearLogin also wipes the values
 * written by keepAccessToken, writeQQ and writePref. The QQ entries go through a fixed cycle:
 * writeQQ turns a lifetime into an absolute expiry, readQQ checks it and deletes stale entries,
 * and removeQQ drops them. Methods that take no Context use WyApplication.getInstance(), so that
 * instance must exist before they run.
 */
package com.zallarix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.lib.modal.TencentInfo;
import com.zallarix.network.HttpTool;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilTools {
	public final static String WY_CHARSET = "UTF-8"; 
	public final static String PREF_LOGIN_UID="PREF_LOGIN_UID"; 
	
	/**
	 * Keys for the Oauth2AccessToken credentials: keepAccessToken writes all three together and
	 * removeWb removes all three together.
	 */
	public final static String PREF_WB_TOKEN = "PREF_WB_TOKEN";
	public final static String PREF_WB_EXPIRE = "PREF_WB_EXPIRE";
	public final static String PREF_WB_TID = "PREF_WB_TID";
	
	
	
	/**
	 * These private keys are read and written only by readQQ, writeQQ and reomveLogqq.
	 */
	private final static String PREF_QQ_ACCESS_TOKEN="PREF_QQ_ACCESS_TOKEN";
	private final static String PREF_QQ_EXPIRE="PREF_QQ_EXPIRE";
	private final static String PREF_QQ_OPENID="PREF_QQ_OPENID";
	
	/**
	 * The single preference file that every preference helper in this class opens, each time with
	 * the MODE_APPEND flag.
	 */
	private final static String  PREFERENCES_NAME = "com_zallarix.weiyu";
	/**
	 * Matches '#' followed by one or more digits; in "hi#12!" the match is "#12".
	 */
	private final static Pattern regImg=Pattern.compile("#(\\d+)");
	
	  /**
	   * The update is posted with runOnUiThread, so callers on worker threads may use this; each
	   * call appends content after a newline, and a null textView is ignored when the Runnable
	   * runs.
	   */
	  public static void setTextViewContent(Activity a,final TextView textView,
	            final String content) {
	        a.runOnUiThread(new Runnable() {

	            @Override
	            public void run() {
	                if (textView != null) {
	                    textView.setText(textView.getText() + "\n" + content);
	                }
	            }
	        });
	    }
	  
	  /**
	   * Writes the token string, its expiry as a long and tid in one commit, which writes to
	   * storage before returning; token must be non-null.
	   */
	  public static void keepAccessToken(Context context, Oauth2AccessToken token,String tid){  
		  	SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
		                Context.MODE_APPEND);
		  	SharedPreferences.Editor editor = pref.edit();
	        editor.putString(PREF_WB_TOKEN, token.getToken());  
	        editor.putLong(PREF_WB_EXPIRE, token.getExpiresTime());
	        editor.putString(PREF_WB_TID, tid);
	        editor.commit();
	    }  
	  
	  /**
	   * Removes only the three token keys, leaving the QQ entries and writePref values in place.
	   */
	  public static void removeWb(Context context){
		  SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
	                Context.MODE_APPEND); 
		  SharedPreferences.Editor editor = pref.edit();
		  editor.remove(PREF_WB_TOKEN);
          editor.remove(PREF_WB_EXPIRE);
          editor.remove(PREF_WB_TID);
          editor.commit();
          
	  }
	  
	  /**
	   * Clears every entry in the shared file, including both sets of login credentials and
	   * anything stored through writePref.
	   */
	  public static void clearLogin(Context context){
		  SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
	                Context.MODE_APPEND);
		  SharedPreferences.Editor editor = pref.edit();
		  editor.clear();
		  editor.commit();
	  }
	  
	  public static void revokeCookie(){
		  // createInstance must come before getInstance, because CookieSyncManager.getInstance
		  // throws until an instance has been created.
		  CookieSyncManager.createInstance(WyApplication.getInstance());
		  CookieSyncManager.getInstance().startSync(); 
		  CookieManager.getInstance().removeAllCookie(); 
	  }
	  
	  /**
	   * Returns "" when the key is absent, so callers cannot tell a missing value from a stored
	   * empty string.
	   */
	  public static String getPref(String prefkey){
		  SharedPreferences preferences = WyApplication.getInstance().getSharedPreferences (PREFERENCES_NAME,Context.MODE_APPEND); 
		  return preferences.getString(prefkey, "");
	  }
	  
	  public static void writePref(String prefKey,String prefVal){
		  SharedPreferences pref = WyApplication.getInstance().getSharedPreferences(PREFERENCES_NAME,
	                Context.MODE_APPEND);
		  SharedPreferences.Editor editor = pref.edit();
	      editor.putString(prefKey, prefVal);
		  editor.commit();
	  }
	  
	    
	  /**
	   * Returns null when the stored token is shorter than 4 characters, which covers the absent
	   * case with its "" default; otherwise the expiry defaults to 0, and it is not checked here.
	   */
	  public static Oauth2AccessToken readAccessToken(Context context){  
	        Oauth2AccessToken token = new Oauth2AccessToken();  
	        
	        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
	                Context.MODE_APPEND); 
			
	        token.setToken(pref.getString(PREF_WB_TOKEN, ""));
	        if(token.getToken().length()<4){
	        	token=null;
	        }else{
	        	token.setExpiresTime(pref.getLong(PREF_WB_EXPIRE, 0));
	        }
	        
	        return token;  
	    }

	/**
	 * Up to 320 the bounds are inclusive, and from 640 on they are exclusive: 7 gives lv1, 8 gives
	 * lv2, 639 gives lv8, 640 gives lv9, and 5120 or more gives lv12; zero and negative scores
	 * give lv1.
	 */
	public static String Point2Level(int uscore){
		return uscore<=7?"lv1":(
		uscore<=10?"lv2":(
		uscore<=20?"lv3":(uscore<=40?"lv4":(uscore<=80?"lv5":(uscore<=160?"lv6":(uscore<=320?"lv7":
				(uscore<640?"lv8":(uscore<1280?"lv9":(uscore<2560?"lv10":(uscore<5120?"lv11":"lv12")))))))))) ;
	}
	
	
	/**
	 * Keeps the first len characters, so ("abcdef", 3) gives "abc"; len must not be negative when
	 * the string is longer than len.
	 */
	public static String TrimLen(String maxstring,int len){
		if(maxstring.length()>len){
			return maxstring.substring(0,len);
		}else{
			return maxstring;
		}
	}
	

	/**
	 * Keeps the last 12 characters with slashes removed: "x/img/ab/123456.jpg" gives
	 * "b/123456.jpg" and then "b123456.jpg"; strings shorter than 12 are returned as they are,
	 * slashes included.
	 */
	public static String CacheFName(String imgurl){
		if(imgurl.length()>=12){
			return imgurl.substring(imgurl.length() - 12).replace("/","");
		}else{
			return imgurl;
		}
	}

	/**
	 * No separator is added between photoFold() and the "<uid>.jpg" name.
	 */
	public static String localPath(int uid){
		String wid=String.valueOf(uid);
		return HttpTool.photoFold() + String.format("%s.jpg",wid);
	}
	
	/**
	 * Splits the decimal uid after its fourth digit: 1234567 gives "res/p/1234/567.jpg", and 1234
	 * gives "res/p/1234/.jpg".
	 */
	public static String IdentPath(int uid){
		String wid=String.valueOf(uid);
		if(wid.length()<4)return "res/p/default.jpg";
		return String.format("res/p/%s/%s.jpg",wid.substring(0,4),wid.substring(4));
	}
	
	
	/**
	 * Parses in the default time zone; on a ParseException it returns the current time instead, so
	 * bad input cannot be told from "now".
	 */
	public static Date ToDate(String timestr){
		SimpleDateFormat formater=new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
		try
		{
			return formater.parse(timestr);
		}
		catch (ParseException e) {e.printStackTrace(); }
		return new Date();
	}
	
	public static void showT(Context toastContext,String toastString) {
		Toast.makeText(toastContext, toastString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the whole file into memory and passes it to wavEnc with an output buffer one fifth the
	 * input size (a 100000-byte file gets 20000 bytes). It writes the returned count to a path
	 * where every ".wav" is replaced by ".speex", and returns that path, or "" on IOException. A
	 * name without ".wav" yields the input path itself.
	 */
	public static String EncodeWav(String wavfname){

		Speex spx = new Speex();
		String speexname=wavfname.replace(".wav", ".speex");				
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try 
		{
			fis = new FileInputStream(wavfname);
			int filelen = (int)fis.getChannel().size();
			byte[] inpbuf = new byte[filelen];
			byte[] outbuf = new byte[filelen/5];
			
			DataInputStream dis = new DataInputStream(fis);
			dis.read(inpbuf);
			dis.close();
			Log.i("lwy.weiyu", "before encode filelen:  "+String.valueOf(filelen));
			
			int len=spx.wavEnc(inpbuf, outbuf, inpbuf.length);
			Log.i("lwy.weiyu", "after encode  "+String.valueOf(len));
			fos =new FileOutputStream(speexname);				
			fos.write(outbuf,0,len);
			fos.close();
			Log.i("lwy.weiyu", "encode suc");
		}
		catch(IOException ie)
		{
			ie.printStackTrace();
			speexname="";
		}
		finally
		{
			// Streams closed in the try are closed again here, which covers the paths where an
			// exception left them open.
			try { if(fis!=null)fis.close(); } catch(IOException e) { }
			try { if(fos!=null)fos.close(); } catch(IOException e) { }
		}
		return speexname;

	}

	/**
	 * Minute precision in the default time zone; ToShort below drops the year as well.
	 */
	public static String Date2Str(Date timeLevel){    
		SimpleDateFormat formater=new SimpleDateFormat( "yyyy-MM-dd HH:mm");
		return formater.format(timeLevel);
	}
	
	public static String ToShort(Date time){
		SimpleDateFormat formater=new SimpleDateFormat( "MM-dd HH:mm");
		return formater.format(time);
	}

	 /**
	  * Under 60 seconds gives "刚刚" and under 180 seconds gives "一分钟之前": 150 seconds ago takes the
	  * second branch, and 200 seconds ago takes the month-day format. A sendDate in the future
	  * gives a negative count and so "刚刚".
	  */
	 public static CharSequence timeDesc(Date sendDate){
	    Date curDate=new Date();
	    long lastSeconds=(curDate.getTime()-sendDate.getTime())/1000; 
	    if(lastSeconds<60){
	    	return "刚刚";
	    }else if(lastSeconds<60*3){
	    	return "一分钟之前";
	    }else{
	    	SimpleDateFormat fmt = new SimpleDateFormat("MM月dd日 HH:mm");
	        return fmt.format(sendDate);
	    }    
	 }
	 
	 public static String onlyDate(Date dt){
		 SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
	     return fmt.format(dt);
	 }
	
	 
	 /**
	  * Little-endian: the lowest byte comes first, so 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
	  */
	 public static byte[] toBytes(int i)
	   {
	       byte[] buff = new byte[4];
	       buff[3] = (byte) (i >> 24 & 0xff);
	       buff[2] = (byte) (i >> 16 & 0xff);
	       buff[1] = (byte) (i >> 8 & 0xff);
	       buff[0] = (byte) (i & 0xff);
	      return buff;
	    }


	/**
	 * Adding 0.5 before the cast rounds positive results: 5dp at 1.5 gives 8.0, so 8, and 3dp at
	 * 1.33 gives 4.49, so 4.
	 */
	public static int Dp2Px(int Dp,float rs){
		return (int) (Dp * rs + 0.5f);
	}
	
	/**
	 * Codes 1 to 6 each map to a label; any other code, 0 included, keeps the default "保密".
	 */
	public static String ToMarry(int mcode){
    	String marry="保密";
    	switch (mcode) {
			case 1:marry="单身";
				break;  
			case 2:marry="求交往";
				break;
			case 3:marry="未婚";
				break;
			case 4:marry="已婚";
				break;
			case 5:marry="离异";
				break;
			case 6:marry="丧偶";
				break;
			default:
				break;
		} 
    	
    	return marry;
    }
	@SuppressWarnings("deprecation")
	public static String ToStar(Date bdate){
		int month=bdate.getMonth()+1;
		int day=bdate.getDate();
	    String agl="魔蝎座";	
	    if((month==1 && day>=20) || (month==2 && day<=18)){
	    	agl= "水瓶座";
	    }else if((month==2 && day>=19)|| (month==3 && day<=20)){
	    	agl= "双鱼座";
	    }else if((month==3 && day>=21)|| (month==4 && day<=19)){
	    	agl= "白羊座";
	    }else if((month==4 && day>=20)|| (month==5 && day<=20)){
	    	agl= "金牛座";
	    }else if((month==5 && day>=21)|| (month==6 && day<=21)){
	    	agl= "双子座";
	    }else if((month==6 && day>=22)|| (month==7 && day<=22)){
	    	agl= "巨蟹座";
	    }else if((month==7 && day>=23)|| (month==8 && day<=22)){
	    	agl= "狮子座";
	    }else if((month==8 && day>=23)|| (month==9 && day<=22)){
	    	agl= "处女座";
	    }else  if((month==9 && day>=23)|| (month==10 && day<=22)){
	    	agl= "天秤座";
	    }else  if((month==10 && day>=23)|| (month==11 && day<=21)){
	    	agl= "天蝎座";
	    }else if((month==11 && day>=22)|| (month==12 && day<=21)){
	    	agl= "射手座";
	    }
		return agl;
	}
	
	/**
	 * The pattern "yyyy_MM-dd/" becomes "yyyy_MM/dd/" after the '-' replacement, giving
	 * "res/v/yyyy_MM/dd/<vid>" with no leading slash.
	 */
	public static String voicePath(String vid,Date vtime){
		SimpleDateFormat sm = new SimpleDateFormat("yyyy_MM-dd/"); 
		String strTime = sm.format(vtime);
		strTime=strTime.replace('-', '/');
		return "res/v/"+strTime+vid;
	}
	
	/**
	 * Each "#n" whose drawable face_n exists becomes an ImageSpan 28 pixels high that keeps its
	 * aspect ratio. Codes with no drawable (getIdentifier returns 0) stay as text. A number too
	 * large for an int is skipped with continue, and a null drawable ends the loop, so later codes
	 * stay as text.
	 */
	public static SpannableString ImgSpanable(String orgString) {  
	        Context ctx=WyApplication.getInstance();
	        SpannableString spanable = new SpannableString(orgString);
	        Matcher matcher=regImg.matcher(orgString);	        
	        int spanheight=28;
	        int tmpind=0;
			while (matcher.find()) {
			      String emjName= matcher.group();
			      int faceid;
			      try { faceid=Integer.parseInt(emjName.substring(1)); } catch (NumberFormatException e) { continue; }
			      int resid=ctx.getResources().getIdentifier(ctx.getPackageName()+":drawable/face_"+faceid, null, null);
			      if(resid>0){
			    	  Drawable img = ctx.getResources().getDrawable(resid);	        
			    	  if(img==null){
			    		  break;
			    	  }
				      // Integer arithmetic truncates: a 40x20 drawable becomes 56x28, and a 30x45
				      // one becomes 18x28.
				      int spanwidth = img.getIntrinsicWidth() * spanheight / img.getIntrinsicHeight();  
				      img.setBounds(0, 0, spanwidth, spanheight);
				      ImageSpan imgspan = new ImageSpan(img);
				      // The span goes where this match starts, so repeated codes such as "#1 #1"
				      // each get their own span instead of stacking on the first occurrence.
				      tmpind=matcher.start();
				      	spanable.setSpan(imgspan, tmpind, tmpind+ emjName.length(),
				              Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
				      	tmpind=tmpind+emjName.length();
			      }
			}
			
	        return spanable;  
	    }
	
	/**
	 * Same scan as ImgSpanable, but the spans are 20 pixels high, so a 40x20 drawable becomes
	 * 40x20.
	 */
	public static SpannableString ImgSpanable2(String orgString) {  
        Context ctx=WyApplication.getInstance();
        SpannableString spanable = new SpannableString(orgString);
        Matcher matcher=regImg.matcher(orgString);	        
        int spanheight=20;
        int tmpind=0;
		while (matcher.find()) {
		      String emjName= matcher.group();
		      int faceid;
		      try { faceid=Integer.parseInt(emjName.substring(1)); } catch (NumberFormatException e) { continue; }
		      int resid=ctx.getResources().getIdentifier(ctx.getPackageName()+":drawable/face_"+faceid, null, null);
		      if(resid>0){
		    	  Drawable img = ctx.getResources().getDrawable(resid);	        
		    	  if(img==null){
		    		  break;
		    	  }
			      int spanwidth = img.getIntrinsicWidth() * spanheight / img.getIntrinsicHeight();  
			      img.setBounds(0, 0, spanwidth, spanheight);
			      ImageSpan imgspan = new ImageSpan(img);
			      tmpind=matcher.start();
			      	spanable.setSpan(imgspan, tmpind, tmpind+ emjName.length(),
			              Spannable.SPAN_INCLUSIVE_EXCLUSIVE); 
			      	tmpind=tmpind+emjName.length();
		      }
		}
		
        return spanable;  
    }
	
	/**
	 * Converts full-width characters to half-width: the ideographic space 12288 becomes a space,
	 * and 65281 to 65374 shift down by 65248 into ASCII 33 to 126, so 'Ａ' (65313) becomes 'A'
	 * (65).
	 */
	public  static String ToDBC(String input){
		 char[] c = input.toCharArray();
		    for (int i = 0; i < c.length; i++)
		    {
		        if (c[i] == 12288)
		        {
		            c[i] = (char) 32;
		            continue;
		        }
		        if (c[i] > 65280 && c[i] < 65375)
		            c[i] = (char) (c[i] - 65248);
		    }
		    return new String(c);
	}
	
	
	
	/**
	 * Returns null and deletes all three entries when any is empty, or when the absolute expiry
	 * from writeQQ has passed. The division truncates, so 999 ms left counts as expired. A
	 * non-numeric stored expiry makes Long.parseLong throw.
	 */
	public static TencentInfo readQQ(){
		TencentInfo ten = new TencentInfo();
        SharedPreferences prefs = WyApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        ten.openId = prefs.getString(PREF_QQ_OPENID, "");
        ten.accessToken = prefs.getString(PREF_QQ_ACCESS_TOKEN, "");
        ten.expireIn = prefs.getString(PREF_QQ_EXPIRE, "");
        if(ten.openId.length()==0||ten.accessToken.length()==0||ten.expireIn.length()==0){
        	reomveLogqq(prefs);
        	ten=null;
        }else{
        	 long valueLong =(Long.parseLong(ten.expireIn)-System.currentTimeMillis())/1000;
        	  if(valueLong<=0){
        		  reomveLogqq(prefs);
        		  ten=null;
        	  }
        }
        
        return ten;
	}
	
	/**
	 * One commit removes all three QQ keys, so they are deleted together.
	 */
	private static void reomveLogqq(SharedPreferences prefs){
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_QQ_ACCESS_TOKEN);
        editor.remove(PREF_QQ_EXPIRE);
        editor.remove(PREF_QQ_OPENID);
        editor.commit();
	}
	
	public static void removeQQ(){
		SharedPreferences prefs = WyApplication.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
        reomveLogqq(prefs);
	}
	
	/**
	 * ten.expireIn must be a numeric string of seconds from now: "7200" is stored as the current
	 * time plus 7200000 ms.
	 */
	public static void writeQQ(TencentInfo ten){
		SharedPreferences pref = WyApplication.getInstance().getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_APPEND); 
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREF_QQ_ACCESS_TOKEN, ten.accessToken);
		editor.putString(PREF_QQ_OPENID, ten.openId);
		// stored as absolute expiry time in milliseconds
		editor.putString(PREF_QQ_EXPIRE,
                String.valueOf(System.currentTimeMillis() + Long.parseLong(ten.expireIn) * 1000l));

	    editor.commit();
	}
	
	/**
	 * Logs each key with the runtime class of its value; a JSONException from get is printed and
	 * the loop goes on to the next key.
	 */
	public static void  JsonLog(JSONObject values){
	    @SuppressWarnings("rawtypes")
		Iterator it=values.keys();
	    while (it.hasNext()) {
	       String keyString=(String) it.next();
	        try {
	        	 Log.i("lwy.weiyu", "qqcallback key:" + keyString + ";type=" + values.get(keyString).getClass().toString());
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
	        
	    }
				
	}
	
	/**
	 * 34 characters: the lowercase letters without 'o', then the digits 1 to 9.
	 */
	private static char[] chars=("abcdefghijklmnpqrstuvwxyz123456789").toCharArray();
	/**
	 * The prefix depends on vtype (1, 2 and 3 each have a label, anything else the default),
	 * followed by six random characters. The seed is the current millisecond, so two calls in the
	 * same millisecond give the same suffix; the first nextInt only advances the generator.
	 */
	public static String createVtitile(int vtype){
		Random random = new Random(System.currentTimeMillis());
		String vtitle="";
		random.nextInt(chars.length);
		if(vtype==1)vtitle="自我介绍";else if(vtype==2)vtitle="歌曲";
		else if(vtype==3)vtitle="笑话";else vtitle="随意录";
		
		for(int i=6;i>0;i--){
			vtitle+=chars[random.nextInt(chars.length)];
		}
		return vtitle;
	}
	
	/**
	 * Minutes do not wrap at 60: 125 gives "02:05" and 3725 gives "62:05".
	 */
	public static CharSequence formatSecond(int vlong){
		int m=vlong/60;
		int s=vlong%60;
		return String.format("%02d:%02d", m,s);
	}
	
	/**
	 * Deletes depth first and stops at the first failure, returning false and leaving what was
	 * already removed gone; a missing path or a plain file also returns false.
	 */
	public static boolean deleteFolder(String sPath) {  
		  boolean flag = false;  
		  //如果sPath不以文件分隔符结尾，自动添加文件分隔符  
		  if (!sPath.endsWith(File.separator)) {  
			    sPath = sPath + File.separator;  
			  }  
		  File dirFile = new File(sPath);  
		//如果dir对应的文件不存在，或者不是一个目录，则退出  
		  if (!dirFile.exists() || !dirFile.isDirectory()) {  
			    return false;  
			  }  
		  flag = true;  
		  //删除文件夹下的所有文件(包括子目录)  
		  File[] files = dirFile.listFiles();  
		  for (int i = 0; i < files.length; i++) {  
			   if (files[i].isFile()) {  
			    //删除子文件  
				    flag = deleteFile(files[i].getAbsolutePath());  
				    if (!flag) break;  
				   } //end of if  
				   else {  
				    //删除子目录  
				    flag = deleteFolder(files[i].getAbsolutePath());  
				    if (!flag) break;  
				   } //end of else  
			  } //end of for  
		  if (!flag) return false;  
		  //删除当前目录  
		  if (dirFile.delete()) {  
			   return true;  
			  } else {  
			   return false;  
			  }  
		 } 
	/**
	 * Returns false when the path is not an existing regular file or when the delete fails.
	 */
	private static boolean deleteFile(String sPath) {  
		  boolean flag = false;  
		  File file = new File(sPath);  
		  // 路径为文件且不为空则进行删除  
		  if (file.isFile() && file.exists()) {  
			   flag = file.delete();  
			  }  
		  return flag;  
		 }
	
	/**
	 * Form encoding, so "a b&c" becomes "a+b%26c"; if UTF-8 were unsupported, the input would be
	 * returned unchanged.
	 */
	public static String urlEncode(String url){
		String urlout=url;
		try {
			urlout=URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return urlout;
	}
	
	
	/**
	 * Message types 102 to 106 replace the text with a bracketed label; every other type returns
	 * msg unchanged.
	 */
	public static String SpecialMsg(int mtype,String msg){
	 if(mtype==102){
       	  msg="[语音]";
         }else if(mtype==103){
       	  msg="[微趣音]";
         }else if(mtype==104){
       	  msg="[位置]";
         }else if(mtype==105){
       	  msg="[照片]";
         }else if(mtype==106){
       	  msg="[求照片]";
         }
	 return msg;
	}
	
	/**
	 * Gives "/res/m/yyyy_MM/dd/<msgid>.jpg"; unlike voicePath, this path starts with a slash.
	 */
	public static String getImgPath(Date targetDt,String msgid){
		SimpleDateFormat smf = new SimpleDateFormat("yyyy_MM/dd");
		String tmp=smf.format(targetDt);
		return String.format("/res/m/%s/%s.jpg",tmp,msgid);
		
	}

}
