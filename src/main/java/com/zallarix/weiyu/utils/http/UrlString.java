/*
 * Assembles a request URL from a shared base, a page name and a map of query parameters; token,
 * platform and version are added in the constructor. Values given through the String overload are
 * URL-encoded, while the numeric overloads and putParamNoEncode store their text unchanged.
 */
package com.zallarix.weiyu.utils.http;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.WyConfig;
import com.zallarix.weiyu.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class UrlString {
	/**
	 * Shared by every instance and read only when a URL is built, so setUrlBase also changes URLs
	 * built later from existing objects.
	 */
	public static String urlBase = "http://api.example/";
	private Map<String, String> urlParams;
	private String type;

    public UrlString(String pageName) {
       this.urlParams = new HashMap<String, String>();
       this.type = "";
       this.type = pageName;
       //添加统一参数
       putParame("token", WyApplication.getToken());
       putParame("p", "android");
       putParame("vcode", WyConfig.CUR_EDITON);
    }
    
    public static String getUrlBase() {
		return urlBase;
	}

	public static void setUrlBase(String urlBase) {
		UrlString.urlBase = urlBase;
	}

	public void putParame(String param, String value) {
        // Putting the same name again replaces the earlier value.
        this.urlParams.put(param, StringUtil.urlEncode(value));
    }
	
	public void putParamNoEncode(String param, String value) {
        this.urlParams.put(param, value);
    }

    public void putParame(String param, int value) {
        this.urlParams.put(param, String.valueOf(value));
    }

    public void putParame(String param, double value) {
        this.urlParams.put(param, String.valueOf(value));
    }

    public void putParame(String param, float value) {
        this.urlParams.put(param, String.valueOf(value));
    }

    public void putParame(String param, long value) {
        this.urlParams.put(param, String.valueOf(value));
    }

    public void putParame(String param, short value) {
        this.urlParams.put(param, String.valueOf(value));
    }

    public Map<String, String> getParame() {
        return this.urlParams;
    }
    
    public String getNoParamesUrl() {
        return UrlString.urlBase + type;
    }

    public String getWithParamesUrl() {

    	StringBuilder strUrl = new StringBuilder(UrlString.urlBase + type + "?");
        Set<Entry<String, String>> entrySet = urlParams.entrySet();
        // HashMap gives no fixed order, and every pair is followed by '&', so the query ends with
        // a trailing ampersand, as in page?p=android&.
        for (Entry<String, String> entry : entrySet) {
        	strUrl.append(entry.getKey() + "=" + entry.getValue() + "&");
        }
        
        return strUrl.toString();
    }
}
