/*
 * Connects the shared Platform contract to QQ login, profile lookup and sharing. authorize reuses
 * a stored valid token, else tries single sign-on through the QQ app and then the Qzone app
 * (request code 65535), and falls back to a web authorization dialog. The host activity must
 * forward its activity results to callBack, which stores SSO tokens and routes share results
 * (request code 65536) to the listeners. Each share method validates and trims the inherited
 * parameter object through checkParamer, then either launches an mqqapi scheme intent to the
 * client or opens a web share dialog. getUserInfo needs a valid stored token and queries the
 * profile endpoint on a background thread.
 */
package com.share.sdk.platform.qq;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.Platform;
import com.share.sdk.utils.AccessTokenKeeper;
import com.share.sdk.utils.Utility;
import com.share.sdk.utils.http.AsyncThread;
import com.share.sdk.utils.http.HttpListener;
import com.share.sdk.utils.http.UrlString;
import com.share.sdk.widget.AuthDialog;
import com.share.sdk.widget.ShareDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class QQPlatform extends Platform {
	private static final String LOG_TAG = "QQPlatform";
	/**
	 * Request type codes; the same numbers pick branches in checkParamer and the share builders
	 * and are sent as type or req_type.
	 */
	protected static final int REQ_TYPE_WEBPAGE = 1;
	protected static final int REQ_TYPE_AUDIO = 2;
	protected static final int REQ_TYPE_IMAGE = 5;
	/**
	 * Package names used as SSO targets and for the installed-client check.
	 */
	protected static String PACKAGE_QZONE="com.qzone";
	protected static String PACKAGE_QQ="com.tencent.mobileqq";
	
	/**
	 * Setup of activity, keys and listeners is delegated to the inherited init.
	 */
	public QQPlatform(Activity activity,PlatformName name) {
		super();
		init(activity,name);
	}

	@Override
	public void authorize() {
		if(authListener==null)
			Log.i(LOG_TAG, "authListener is null");
		// A valid stored token ends authorization at once, so no login screen appears until
		// unAuthorize clears it.
		AccessToken token=AccessTokenKeeper.readAccessToken(activity, PlatformName.QQ);
		if(token.isValid()){//令牌有效
			if(authListener!=null)
				authListener.onSucceed(token);
			return;
		}
		if(!isSSO) {
			oauth2anthorize();
			return;
		}
		// Order is QQ app, then Qzone app, then web login; a true result only means the activity
		// launched, and the token arrives later through callBack.
		if(SSOauthorize(PACKAGE_QQ))
			return;
		Log.i(LOG_TAG, "launch QQ fail");
		if(SSOauthorize(PACKAGE_QZONE))
			return;
		Log.i(LOG_TAG, "launch QZONE fail");
		oauth2anthorize();		
	}

	/**
	 * 获取用户信息
	 */
	@Override
	public void getUserInfo(){
		if(userListener==null)
			Log.i(LOG_TAG, "userListener is null");
		// Without a valid token the method only logs and returns, so userListener gets no
		// callback.
		AccessToken token=AccessTokenKeeper.readAccessToken(activity, PlatformName.QQ);
		if(!token.isValid()){
			Log.i(LOG_TAG, "请先授权");
			return;
		}
		UrlString urlString=new UrlString("https://graph.qq.com/user/get_user_info");
		urlString.putParame("access_token",token.getAccessToken());
		urlString.putParame("openid", token.getUid());
		urlString.putParame("oauth_consumer_key", appKey);
		new AsyncThread(urlString, "GET", new HttpListener() {
			
			@Override
			public void onSucceed(Object values) {
				JSONObject jobj=null;
				try {
					jobj=new JSONObject(values.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(jobj==null){
					if(userListener!=null)
						userListener.onError("解析用户信息失败");
					return;
				}
				// A missing ret defaults to -1 and counts as an error, so only an explicit ret of
				// 0 reaches parseUser; a body such as {"ret":100030,"msg":"x"} reports "x" through
				// onError.
				if(jobj.optInt("ret", -1)!=0){
					if(userListener!=null)
						userListener.onError(jobj.optString("msg", ""));
				}else{
					if(userListener!=null)
						userListener.onSucceed(UserInfo.parseUser(values.toString(), PlatformName.QQ));
				}
			}
			
			@Override
			public void onError(String errMsg) {
				if(userListener!=null)
					userListener.onError(errMsg);
			}

			@Override
			public void onCancel() {
				if(userListener!=null)
					userListener.onCancel();
			}
		}, null).start();
	}
	
	/**
	 * 解除授权
	 */
	@Override
	public void unAuthorize() {
		// Removes only the stored token; the next authorize call goes through login again.
		AccessTokenKeeper.clear(activity, PlatformName.QQ);
		Log.i(LOG_TAG, "解除授权成功");
	}
	
	/**
	 * QQ手机客户端，SSO授权
	 */
	private boolean SSOauthorize(String packageName){
		Log.i(LOG_TAG, packageName+" SSOauthorize");
		boolean ssoFlag=true;
		Intent SSOIntent = new Intent();
		// The login screen is addressed by explicit class name inside the given package, so a
		// missing app raises ActivityNotFoundException, which becomes a false return.
		SSOIntent.setClassName(packageName, "com.tencent.open.agent.AgentActivity");
		SSOIntent.setPackage(packageName);
		SSOIntent.putExtra("key_action", "action_login");
		Bundle bundle = new Bundle();
		bundle.putString("oauth_app_name", appName);
		bundle.putString("client_id", appKey);
		bundle.putString("sdkv", "1.8");
		bundle.putString("scope","all");
		SSOIntent.putExtra("key_params", bundle);
		try{
			// 65535 must match the request code handled in callBack, or the returned token is
			// never read.
			activity.startActivityForResult(SSOIntent, 65535);
		}catch(ActivityNotFoundException e){
			ssoFlag=false;
		}
		return ssoFlag;
	}
	
	/**
	 * 显式授权
	 */
	private void oauth2anthorize(){
		Log.i(LOG_TAG, "oauth2anthorize");
		// Implicit-grant request: response_type token makes the token come back on the redirect,
		// which AuthDialog turns into an AccessToken for its listener.
		UrlString urlString=new UrlString("https://openmobile.qq.com/oauth2.0/m_authorize");
		urlString.putParame("display", "mobile");
		urlString.putParame("response_type", "token");
		urlString.putParame("redirect_uri", redirectUrl);
		urlString.putParame("cancel_display", "1");
		urlString.putParame("switch", "1");
		urlString.putParame("sdkp", "a");
		urlString.putParame("sdkv", "1.8");
		urlString.putParame("status_os", android.os.Build.VERSION.RELEASE);
		urlString.putParame("status_version", android.os.Build.VERSION.SDK);
		urlString.putParame("status_machine", android.os.Build.MODEL);
		urlString.putParame("scope", "get_user_info,get_simple_userinfo,add_share");
		urlString.putParame("client_id", appKey);
		urlString.putParame("pf", "openmobile_android");
		urlString.putParame("need_pay", "1");
		urlString.putParame("sign", Utility.getSign(activity));
		// Time is sent in whole seconds since the epoch.
		urlString.putParame("time", (System.currentTimeMillis()/1000)+"");
		urlString.putParame("status_userip", Utility.getIp());
		// Without INTERNET permission the method only logs, and authListener receives no callback
		// at all.
		if(activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
			Log.e(LOG_TAG,"Application requires permission to access the Internet");			
		}else{
			new AuthDialog(activity, urlString, new AuthDialog.DialogListener() {
				
				@Override
				public void onError(String e) {
					if(authListener!=null)
						authListener.onError(e);
				}
				
				@Override
				public void onSucceed(AccessToken token) {
					if(authListener!=null)
						authListener.onSucceed(token);
				}
				
				@Override
				public void onCancel() {
					if(authListener!=null)
						authListener.onCancel();
				}
			}, this).show();
		}
	}
	
	/**
	 * 授权及分享回调接口
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void callBack(int requestCode,int resultCode,Intent data){
		// 65536 is the request code used by shareToMobileQQ. A null result intent counts as
		// a cancel when resultCode is RESULT_CANCELED, and as success otherwise. When an intent
		// comes back, error code 0 is success; any other code and its detail go to onError.
		if(requestCode==65536){
			if(data==null){
				if(resultCode==Activity.RESULT_CANCELED){
					if(shareListener!=null)
					shareListener.onCancel();
					return;
				}
				if(shareListener!=null)
				shareListener.onSucceed("qq分享成功");
				return;
			}
			int code=data.getIntExtra("key_error_code", 0);
			if(code==0){
				if(shareListener!=null)
				shareListener.onSucceed("qq分享成功");
				return;
			}
			String err=data.getStringExtra("key_error_detail");
			if(shareListener!=null)
			shareListener.onError("error code:"+code+",error msg:"+err);
		}
		if(requestCode==65535){
			if(resultCode==Activity.RESULT_OK){
				// A non-zero key_error_code leaves response null, so parseQQResponse returns null
				// and login falls back to the web dialog; data is read without a null check on
				// RESULT_OK.
				int i=data.getIntExtra("key_error_code", 0);
				String response=null;
				if(i == 0)
					response=data.getStringExtra("key_response");
				AccessToken token=parseQQResponse(response);
				// Any token that fails isValid also falls back to web login instead of reporting
				// an error.
				if(token==null||!token.isValid())oauth2anthorize();
				else{
					// Only a valid SSO token is stored, which lets later authorize calls and
					// shareToMobileQQ read it back.
					AccessTokenKeeper.keepAccessToken(activity,token, PlatformName.QQ);
					if(authListener!=null)
						authListener.onSucceed(token);
				}
			}else if(resultCode==Activity.RESULT_CANCELED){
				if(authListener!=null)
					authListener.onCancel();
			}
		}
	}
	
	/**
	 * Returns null for a null response or unparseable JSON; absent fields become empty strings,
	 * and validity is left to the caller's isValid check.
	 */
	private AccessToken parseQQResponse(String response){
		if(response == null)return null;
		AccessToken token=new AccessToken();
		JSONObject jobj=null;
		try {
			jobj=new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jobj==null)return null;
		token.setAccessToken(jobj.optString("access_token", ""));
		token.setExpiresIn(jobj.optString("expires_in", ""));
		token.setUid(jobj.optString("openid", ""));
		return token;
	}
	
	private void paramerError(String param){
		Log.e(LOG_TAG,"传入参数有误!错误参数："+param);
	}
	
	/**
	 * 检测传入参数是否有效
	 * @param type
	 * @return
	 */
	protected boolean checkParamer(int type){
		boolean flag=false;
		if(parameter==null)
			Log.e(LOG_TAG,"分享所需要的参数为空，请先调用setParameter设置分享参数");
		else{
			switch(type){
			// Audio falls through into the webpage case, so an audio share needs a valid audioUrl,
			// callbackUrl and a title, while an image share needs only filePath.
			case REQ_TYPE_AUDIO:
				if(!Utility.checkUrl(parameter.audioUrl)){
					paramerError("audioUrl");
					return flag;
				}
			case REQ_TYPE_WEBPAGE:
				if(!Utility.checkUrl(parameter.callbackUrl)){
					paramerError("callbackUrl");
					return flag;
				}
				if(TextUtils.isEmpty(parameter.title)){
					paramerError("title");
					return flag;
				}
				break;
			case REQ_TYPE_IMAGE:
				if(TextUtils.isEmpty(parameter.filePath)){
					paramerError("filePath");
					return flag;
				}
				break;
			}
			// Truncation changes the shared parameter object in place: a 45-character title
			// becomes its first 40 characters plus "...", 43 in all, and a description over 80
			// becomes 83 characters.
			String str="...";
			if(!TextUtils.isEmpty(parameter.title)&&parameter.title.length()>40)
				parameter.title=parameter.title.substring(0,40)+str;
			if(!TextUtils.isEmpty(parameter.desc)&&parameter.desc.length()>80)
				parameter.desc=parameter.desc.substring(0, 80)+str;
			flag=true;
		}
		return flag;
	}
	
	/**
	 * 判断手机qq是否可用
	 * @return
	 */
	private boolean checkMobileQQ(){
		boolean flag=false;
		PackageInfo info=Utility.getPackageInfo(activity, PACKAGE_QQ);
		if(info!=null){
			String versionName=info.versionName;
			try{
				// Examples: "4.0.2" gives 4 and 0, false; "4.1" and "5.0" give true; a name with
				// one part, a non-numeric part or a null versionName throws, is caught, and yields
				// false.
				String[] vers=versionName.split("\\.");
				int major=Integer.parseInt(vers[0]);
				int minor=Integer.parseInt(vers[1]);
				if(major>4||major==4&&minor>=1)flag=true;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else Log.i(LOG_TAG, "未检测到手机qq");
		return flag;
	}
	
	/**
	 * 检测分享客户端
	 */
	@Override
	public boolean checkClient(){
		// Client support is judged by the same version check used to choose client or web sharing.
		return checkMobileQQ();
	}

	/**
	 * 分享文本（按网页分享处理）
	 */
	@Override
	public void shareText() {
		// Text goes through webpage sharing, so it must pass the callbackUrl and title checks.
		shareWebpage();
	}

	/**
	 * 分享图片（仅能通过手机qq实现）
	 */
	@Override
	public void shareImage() {
		if(shareListener==null)
			Log.i(LOG_TAG, "shareListener is null");
		// Image sharing stops here without a supported client, logging only; shareListener is not
		// called.
		if(!checkClient()){
			Log.e(LOG_TAG, "未安装手机qq，不支持本地图片分享");
			return;
		}
		if(checkParamer(REQ_TYPE_IMAGE)){
			if(checkMobileQQ())shareToMobileQQ(REQ_TYPE_IMAGE);
			else shareToH5QQ(REQ_TYPE_IMAGE);
		}
	}

	/**
	 * 分享网页
	 */
	@Override
	public void shareWebpage() {
		if(shareListener==null)
			Log.i(LOG_TAG, "shareListener is null");
		if(checkParamer(REQ_TYPE_WEBPAGE)){
			if(checkMobileQQ())shareToMobileQQ(REQ_TYPE_WEBPAGE);
			else shareToH5QQ(REQ_TYPE_WEBPAGE);
		}
	}

	/**
	 * 分享音乐
	 */
	@Override
	public void shareAudio() {
		if(shareListener==null)
			Log.i(LOG_TAG, "shareListener is null");
		if(checkParamer(REQ_TYPE_AUDIO)){
			if(checkMobileQQ())shareToMobileQQ(REQ_TYPE_AUDIO);
			else shareToH5QQ(REQ_TYPE_AUDIO);
		}
	}
	
	/**
	 * 构造通用url参数
	 * @param urlString
	 */
	protected void commParamer(UrlString urlString){
		urlString.putParame("action", "shareToQQ");
		urlString.putParame("appId", appKey);
		urlString.putParame("sdkp", "a");
		urlString.putParame("sdkv", "2.0");
		urlString.putParame("status_version", 16);
		urlString.putParame("status_os",android.os.Build.VERSION.RELEASE);
		urlString.putParame("status_machine", android.os.Build.MODEL);
	}
	
	
	/**
	 * 通过qq网页分享
	 */
	private void shareToH5QQ(int type){
		Log.i(LOG_TAG, "shareToH5QQ");
		UrlString urlString=new UrlString("http://openmobile.qq.com/api/check");
		commParamer(urlString);
		urlString.putParame("page", "shareindex.html");
		urlString.putParame("style", 9);
		switch(type){
		// Images cannot go through the web page, so this returns without opening a dialog or
		// notifying shareListener.
		case REQ_TYPE_IMAGE:
			Log.e(LOG_TAG, "qq网页版分享无法分享图片");
			return;
		// Falls through so an audio share also carries the webpage fields.
		case REQ_TYPE_AUDIO:
			urlString.putParame("audio_url", parameter.audioUrl);
		case REQ_TYPE_WEBPAGE:
			urlString.putParame("title", parameter.title);
			urlString.putParame("targetUrl", parameter.callbackUrl);
			// A remote image URL is preferred; a local file path alone only produces a warning.
			if(!TextUtils.isEmpty(parameter.imgUrl))
				urlString.putParame("imageUrl", parameter.imgUrl);
			else if(!TextUtils.isEmpty(parameter.filePath))
				Log.w(LOG_TAG, "qq网页版分享无法分享本地图片");
			if(!TextUtils.isEmpty(parameter.desc))
				urlString.putParame("summary", parameter.desc);
		}
		// appName is changed on the field itself, so the cut to 20 characters plus "..." and the
		// default name persist for later shares.
		if(!TextUtils.isEmpty(appName)&&appName.length()>20)appName=appName.substring(0, 20)+"...";
		appName=(TextUtils.isEmpty(appName)?"未知应用":appName);
		urlString.putParame("type", type);
		urlString.putParame("appName", appName);
		// The dialog's outcome is passed unchanged to shareListener.
		new ShareDialog(activity, urlString, new ShareDialog.ShareDialogListener() {
			@Override
			public void onSucceed(String msg) {
				if(shareListener!=null)
					shareListener.onSucceed(msg);
			}
			@Override
			public void onError(String errMsg) {
				if(shareListener!=null)
					shareListener.onError(errMsg);
			}
			@Override
			public void onCancel() {
				if(shareListener!=null)
					shareListener.onCancel();
			}
		},this).show();
	}
	
	/**
	 * 通过手机qq客户端分享
	 * @param type
	 */
	protected void shareToMobileQQ(int type){
		Log.i(LOG_TAG, "shareToMobileQQ");
		String params="mqqapi://share/to_fri?src_type=app&version=1&file_type=news";		
		switch(type){
		// Audio falls through into the webpage case so it gets the same title, description, image
		// and URL fields.
		case REQ_TYPE_AUDIO:
			params+="&audioUrl="+Base64.encodeToString(parameter.audioUrl.getBytes(), Base64.NO_WRAP);
		case REQ_TYPE_WEBPAGE:
			if(!TextUtils.isEmpty(parameter.imgUrl))
				params+="&image_url="+Base64.encodeToString(parameter.imgUrl.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.filePath))
				params+="&file_data="+Base64.encodeToString(parameter.filePath.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.title))
				params+="&title="+Base64.encodeToString(parameter.title.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.desc))
				params+="&description="+Base64.encodeToString(parameter.desc.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.audioUrl))
				params+="&audioUrl="+Base64.encodeToString(parameter.audioUrl.getBytes(), Base64.NO_WRAP);
			params+="&share_id="+appKey;
			if(!TextUtils.isEmpty(parameter.callbackUrl))
				params+="&url="+Base64.encodeToString(parameter.callbackUrl.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.imgUrl))
				params+="&image_url="+Base64.encodeToString(parameter.imgUrl.getBytes(), Base64.NO_WRAP);
			else if(!TextUtils.isEmpty(parameter.filePath))
				params+="&file_data="+Base64.encodeToString(parameter.filePath.getBytes(), Base64.NO_WRAP);
			if(!TextUtils.isEmpty(parameter.desc))
				params+="&description="+Base64.encodeToString(parameter.desc.getBytes(), Base64.NO_WRAP);
			break;
		case REQ_TYPE_IMAGE:
			// filePath is read directly; checkParamer has already required it to be non-empty for
			// this type.
			params+="&file_data="+Base64.encodeToString(parameter.filePath.getBytes(), Base64.NO_WRAP);
			break;
		}
		if(!TextUtils.isEmpty(appName)&&appName.length()>20)appName=appName.substring(0, 20)+"...";
		appName=(TextUtils.isEmpty(appName)?"未知应用":appName);
		params+="&share_id="+appKey;
		params+="&app_name="+Base64.encodeToString(appName.getBytes(), Base64.NO_WRAP);
		// open_id uses the uid of the stored token, so sharing reads whatever token authorize last
		// saved.
		params+="&open_id="+Base64.encodeToString(AccessTokenKeeper.readAccessToken(activity, PlatformName.QQ).getUid().getBytes(), Base64.NO_WRAP);
		params+="&app_name="+Base64.encodeToString(appName.getBytes(), Base64.NO_WRAP);
		params+="&open_id="+Base64.encodeToString(AccessTokenKeeper.readAccessToken(activity, PlatformName.QQ).getUid().getBytes(), Base64.NO_WRAP);
		// cflag is added only for scene values 1 and 2; other scenes send none.
		if(parameter.scene==1||parameter.scene==2)
			params+="&cflag="+Base64.encodeToString((parameter.scene+"").getBytes(), Base64.NO_WRAP);
		params+="&req_type="+Base64.encodeToString((type+"").getBytes(), Base64.NO_WRAP);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params));
		intent.putExtra("key_request_code", 65536);
		// If no installed activity can handle the URI, the error goes to shareListener instead of
		// throwing on launch.
		if (!validatQQIntent(intent)) {
			Log.e(LOG_TAG, "validatQQIntent failed");
			if(shareListener!=null)
			shareListener.onError("validatQQIntent failed");
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("scheme", params);
			bundle.putString("platform", "androidqz");
			bundle.putString("appid", appKey);
			bundle.putString("pf", "openmobile_android");
			bundle.putString("sdkv", "2.0");
			bundle.putString("sdkp", "a");
			intent.putExtra("key_action", "action_share_qq");
			intent.putExtra("key_params", bundle);
			// The result returns through callBack under request code 65536, matching the
			// key_request_code extra.
			activity.startActivityForResult(intent, 65536);
		}
	}

	/**
	 * Splits an int into four bytes, most significant first: 258 gives {0, 0, 1, 2} and 0x01020304
	 * gives {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int num) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (num >>> (24 - i * 8));
		}
		return b;
	}
	
	/**
	 * True when the package manager can resolve an activity for the intent with no extra flags.
	 */
	private boolean validatQQIntent(Intent intent) {
		boolean flag = true;
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			flag = false;
		return flag;
	}
}
