/*
 * Serves older screens with network, login and folder helpers by delegating to the newer app
 * classes. GET requests go either to a full URL unchanged or through UrlString built from a
 * relative page, and NET_ERR results become "". The login uid and token come from
 * com.zallarix.weiyu.WyApplication. The login user's details are cached in a static volatile field
 * shared by every instance, and other calls update or clear that cache.
 */
package com.zallarix.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zallarix.lib.UtilTools;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.modal.UserDetail;
import com.zallarix.weiyu.utils.constants.MacroDef;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 旧界面的网络入口：请求走程序的HttpUtil/UrlString（每个请求带token、p、vcode），
 * 登录用户走程序的WyApplication，目录走FileManager。网络错误时字符串结果为""。
 */
public class HttpTool {
	/** IM服务器地址，由globalset的imserver设置 */
	public static String SVR_IP = "";
	/** 登录用户的资料，整个进程共用 */
	private static volatile UserDetail loginDetail;

	public HttpTool() {
	}

	/**
	 * url为后台下的相对地址（可带自己的参数，如"user.aspx?act=userdetails&uid=1"），
	 * 或以http开头的完整地址（不加参数）。
	 */
	public String HttpGet(String url) {
		String ret;
		// A full URL is sent as given; a relative one is split by toUrl so UrlString can add its
		// own parameters.
		if (url.startsWith("http://") || url.startsWith("https://"))
			ret = HttpUtil.apiRequest("GET", url);
		else
			ret = HttpUtil.httpGet(toUrl(url));
		return noErr(ret);
	}

	/** path为后台下的图片路径（res/p/…jpg，/res/m/…jpg）；失败返回null */
	public Drawable LoadFromUrl(String path, boolean cache) {
		// Leading slashes are stripped, so "/res/m/a.jpg" and "res/m/a.jpg" both resolve to base +
		// "res/m/a.jpg".
		Bitmap bmp = HttpUtil.downloadImage(UrlString.getUrlBase() + path.replaceFirst("^/+", ""));
		if (bmp == null)
			return null;
		return new BitmapDrawable(WyApplication.getInstance().getResources(), bmp);
	}

	/**
	 * 资料未载入（或属于别的用户）时，在线程中请求userdetails并等它最多3秒；
	 * 取不到时返回null。
	 */
	public UserDetail getLoginDetail() {
		final int uid = GetLogin();
		// A reload happens only for a logged-in user whose details are missing or belong to
		// another uid; otherwise the cached value returns at once.
		if (uid > 0 && (loginDetail == null || loginDetail.uid != uid)) {
			Thread load = new Thread(new Runnable() {
				public void run() {
					UserDetail ud = UserDetail.parse(HttpGet("user.aspx?act=userdetails&uid=" + uid));
					// The details are stored only if parsing found a nickname and the same user is
					// still logged in, so a reply that arrives after logout or a user switch is
					// dropped.
					if (ud.nickname.length() > 0 && uid == GetLogin()) {
						ud.uid = uid;
						loginDetail = ud;
					}
				}
			});
			load.start();
			try {
				// The wait stops after 3 seconds; a slower request keeps running and may fill
				// loginDetail later, while this call returns the old value, possibly null.
				load.join(3000);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the current value is returned.
				e.printStackTrace();
			}
		}
		return loginDetail;
	}

	public void setLoginDetail(UserDetail detail) {
		loginDetail = detail;
	}

	public void addPoints(int points) {
		// This changes only the cached copy, and does nothing when no details are loaded.
		if (loginDetail != null)
			loginDetail.points += points;
	}

	public void addGolden(int golden) {
		if (loginDetail != null)
			loginDetail.golden += golden;
	}

	public static int GetLogin() {
		return com.zallarix.weiyu.WyApplication.getUserId();
	}

	public static void SetLoginUser(int uid) {
		com.zallarix.weiyu.WyApplication.setUserId(uid);
	}

	public static String GetToken() {
		return com.zallarix.weiyu.WyApplication.getToken();
	}

	/** 应用目录，以"/"结尾（"清除缓存"删掉它后再建） */
	public static String GetFolder() {
		// mkdirs recreates the directory on each call and does nothing when it already exists.
		new File(FileManager.getAppDir()).mkdirs();
		return FileManager.getAppDir() + "/";
	}

	/** 图片缓存目录，以"/"结尾 */
	public static String photoFold() {
		return FileManager.getImageDir() + "/";
	}

	/** 退出登录：清除登录用户、资料和保存的uid */
	public static void quit() {
		SetLoginUser(0);
		// SetLoginUser(0) also makes WyApplication drop its own cached details whose uid is not 0;
		// this clears the copy in this class.
		loginDetail = null;
		UtilTools.writePref("PREF_LOGIN_UID", "");
	}

	/**
	 * multipart上传一个文件（表单字段"file"）；formFields与page自带的参数都作为地址参数发送。
	 */
	public static String uploadFile(File file, Map<String, String> formFields, String page) {
		UrlString url = toUrl(page);
		// Form fields are added as URL parameters next to the ones parsed from page.
		for (Map.Entry<String, String> field : formFields.entrySet())
			url.putParame(field.getKey(), field.getValue());
		return noErr(HttpUtil.uploadFile(url, file.getPath()));
	}

	/** 表单POST到完整地址（分享SDK的HttpUtil），值按UTF-8编码；连接失败返回"" */
	public static String postRequest(String absUrl, HashMap<String, String> params) {
		// The share SDK's UrlString and HttpUtil are used here, so the parameters travel as a form
		// body, not in the URL.
		com.share.sdk.utils.http.UrlString url = new com.share.sdk.utils.http.UrlString(absUrl);
		for (Map.Entry<String, String> p : params.entrySet())
			url.putParame(p.getKey(), p.getValue());
		return com.share.sdk.utils.http.HttpUtil.httpPost(url);
	}

	/** "page?a=1&b=2" -> UrlString(page)，自带的参数原样保留 */
	private static UrlString toUrl(String page) {
		int q = page.indexOf('?');
		UrlString url = new UrlString(q < 0 ? page : page.substring(0, q));
		if (q >= 0) {
			// Given "user.aspx?act=userdetails&uid=1", the base is "user.aspx" with
			// act=userdetails and uid=1; a bare "a" becomes a="", while "=x" (eq 0) and empty
			// pieces from "&&" are skipped.
			for (String pair : page.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					url.putParamNoEncode(pair.substring(0, eq), pair.substring(eq + 1));
				else if (pair.length() > 0)
					url.putParamNoEncode(pair, "");
			}
		}
		return url;
	}

	private static String noErr(String ret) {
		// Mapping the NET_ERR marker to "" lets callers test for an empty string only.
		return MacroDef.NET_ERR.equals(ret) ? "" : ret;
	}
}
