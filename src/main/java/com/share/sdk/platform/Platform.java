package com.share.sdk.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.other.OtherPlatform;
import com.share.sdk.platform.qq.QQPlatform;
import com.share.sdk.platform.qq.QzonePlatform;
import com.share.sdk.platform.sina.SinaPlatform;
import com.share.sdk.platform.tencent_weibo.TencentWeiboPlatform;
import com.share.sdk.platform.wechat.WeChatPlatform;
import com.share.sdk.utils.AccessTokenKeeper;

/**
 * 抽象类Platform.所有平台类的父类  </br>
 * <ul>
 * <li>授权认证接口返回值为AccessToken </li>
 * <li>分享内容为Parameter类 </li>
 * <li>监听器为ShareListener. </li>
 * </ul>
 */
public abstract class Platform {

	private static final String LOG_TAG = "Platform";

	public enum PlatformName {
		SINA_WEIBO, TENCENT_WEIBO, QQ, QZONE, WECHAT,  OTHER
	}

	private static Platform wechatPlatform;
	/**
	 * Each getPlatform call overwrites this with the newest instance, whichever platform it is
	 * for.
	 */
	protected static Platform platform;
	protected Activity activity;
	/** 平台名称 */
	protected PlatformName pfName;
	/** 应用名称  */
	protected String appName;
	/** 分享需要的参数 */
	protected Parameter parameter;
	/** 授权接口监听器 */
	protected AuthListener authListener;
	/** 获取用户信息监听器 */
	protected UserListener userListener;
	/** 分享回调监听器 */
	protected ShareListener shareListener;
	/** 是否需要SSO，默认为true */
	protected boolean isSSO = true;
	
	/** 分配的appkey */
	protected String appKey;
	/** 分配的appSecret */
	protected String appSecret;
	/** 分配的回调url */
	protected String redirectUrl;
	/**
	 * Shared by all platforms. init copies values from it, so replacing it later does not change
	 * instances already created.
	 */
	protected static PlatformInfo info;
		
	/**
	 * Subclasses must call init themselves, or activity, pfName and the keys stay null.
	 */
	protected Platform(){
		
	}
	
	
	/**
	 * 获取Platform实例.
	 * @param activity 上下文activity
	 * @param pfName 平台名称
	 * @return
	 */
	public static Platform getPlatform(Activity activity, PlatformName pfName){
		// Platform instances can only be made after registerInfo; until then this logs and returns
		// null.
		if(info==null){
			Log.e(LOG_TAG, "请先注册平台信息，调用静态方法registerInfo.");
			return null;
		}
		// A null pfName throws NullPointerException here, because switch on an enum dereferences
		// it.
		switch (pfName) {
		case SINA_WEIBO:	
			platform = new SinaPlatform(activity, pfName);
			break;
		case TENCENT_WEIBO:
			platform = new TencentWeiboPlatform(activity, pfName);
			break;
		case QQ:
			platform = new QQPlatform(activity,pfName);
			break;
		case QZONE:
			platform = new QzonePlatform(activity,pfName);
			break;
		case WECHAT:
			platform = new WeChatPlatform(activity,pfName);
			// Only the WECHAT case updates this, so it keeps the last WeChat instance even after
			// other platforms are created.
			wechatPlatform = platform;
			break;
		case OTHER:
			platform = new OtherPlatform(activity,pfName);
			break;
		default:
			break;
		}
		return platform;
	}
	
	/** 返回最近创建的WechatPlatform实例 */
	public static Platform getWechatPlatformInstance(){
		return wechatPlatform;
	}
	
	/**
	 * 是否需要SSO， 默认为true
	 * @param isSSO 是否需要SSO
	 */
	public void setSSO(boolean isSSO) {
		this.isSSO = isSSO;
	}
	
	/**
	 * 注册需要的基本信息
	 * 
	 * @param info 继承 PlatformInfo 类
	 * @see PlatformInfo
	 */
	public static void registerInfo(PlatformInfo info){
		Platform.info = info;
	}
	/**
	 * 初始化注册信息.
	 * <ul>
	 * <li>appKey  分享appId </li>
	 * <li>appSecret  分享appSecret </li>
	 * <li>redirectUrl  回调url </li>
	 * <li>appName  应用名称 </li>
	 * </ul>
	 * @param activity 上下文activity
	 * @param pfName 平台名称
	 */
	protected void init(Activity activity, PlatformName pfName) {
		this.activity = activity;
		this.pfName = pfName;
		// When init is called with no info registered, appKey, appSecret, redirectUrl and appName
		// all stay null.
		if(info!=null){
			appKey = info.getAppKey(pfName);
			appSecret = info.getAppSecret(pfName);
			redirectUrl = info.getRedirectUrl(pfName);
			appName = info.getAppName();
		}
	}
	
	/** 
	 * 检查客户端. 
	 * */
	public abstract boolean checkClient();
	
	/**
	 * 授权认证接口
	 */
	public abstract void authorize();

	/**
	 * 取消授权
	 */
	public abstract void unAuthorize();
	/**
	 * 授权认证回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public abstract void callBack(int requestCode, int resultCode, Intent data);
	/**
	 * 获取用户信息
	 */	
	public abstract void getUserInfo();
	/**
	 * 分享文本
	 */	
	public abstract void shareText();
	/**
	 * 分享图片
	 */	
	public abstract void shareImage();
	/**
	 * 分享网页
	 */	
	public abstract void shareWebpage();
	/**
	 * 分享音乐
	 */	
	public abstract void shareAudio();

	/**
	 * 分享视频
	 */
	public void shareVideo() {
		// The default only logs. A platform supports video only by overriding this.
		Log.i(LOG_TAG,"暂不支持此功能");
	};
	
	/**
	 * 清除所有用获得token
	 * @param context
	 */
	public static void clearAll(Context context){
		// Clears stored tokens for every platform, unlike clearToken, which takes one pfName.
		AccessTokenKeeper.clear(context);
		Log.i(LOG_TAG,"清除所有本地token成功");
	}
	/**
	 * 清除获得的token
	 */
	public void clearToken(){
		// Uses the activity set in init, so this needs init to have run.
		AccessTokenKeeper.clear(activity, getPfName());
	}
	/**
	 * 清除获得的token
	 * @param context
	 * @param pfName
	 */
	public static void clearToken(Context context, PlatformName pfName){
		AccessTokenKeeper.clear(context, pfName);
	}
	/**
	 * 获取获得的token
	 * @return
	 */
	public AccessToken getToken(){
		return AccessTokenKeeper.readAccessToken(activity, getPfName());
	}
	/**
	 * 获取获得的token
	 * @return
	 */
	public static AccessToken getToken(Context context,PlatformName pfName){
		return AccessTokenKeeper.readAccessToken(context, pfName);
	}
	/**
	 * 获取appKey
	 * @return appKey
	 */
	public String getAppKey() {
		return appKey;
	}
	/**
	 * 获取appSecret
	 * @return appSecret
	 */
	public String getAppSecret() {
		return appSecret;
	}
	/**
	 * 获取回调url
	 * @return redirectUrl 回调url
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}
	/**
	 * 获取应用名称
	 * @return appName 应用名
	 */
	public String getAppName() {
		return appName;
	}
	public Parameter getParameter() {
		return parameter;
	}
	public PlatformName getPfName() {
		return pfName;
	}
	
	public static PlatformInfo getInfo() {
		return info;
	}
	/**
	 * 分享的参数.
	 * Parameter类 title, desc  等参数
	 * @param parameter the parameter to set
	 */
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * 
	 * @return AuthListener 授权接口监听器
	 */
	public AuthListener getAuthListener() {
		return authListener;
	}
	/**
	 * 设置授权接口监听器
	 * @param authListener
	 */
	public void setAuthListener(AuthListener authListener) {
		this.authListener = authListener;
	}
	public UserListener getUserListener() {
		return userListener;
	}
	/**
	 * 设置获取用户信息监听器
	 * @param userListener
	 */
	public void setUserListener(UserListener userListener) {
		this.userListener = userListener;
	}
	
	public ShareListener getShareListener() {
		return shareListener;
	}
	/**
	 * 设置分享回调监听器
	 * @param shareListener
	 */
	public void setShareListener(ShareListener shareListener) {
		this.shareListener = shareListener;
	}
	
	/**
	 * Plain public fields with no checks. Each platform decides which fields its share types need,
	 * e.g. OtherPlatform text sharing needs desc.
	 */
	public static class Parameter{
		/**
		 * 标题
		 */
		public String title;
		/**
		 * 描述
		 */
		public String desc;
		/**
		 * 图片url地址
		 */
		public String imgUrl;
		/**
		 * 预览图图片文件
		 */
		public byte[] thumbData;
		/**
		 * 音乐网址
		 */
		public String audioUrl;
		/**
		 * 网页链接url
		 */
		public String callbackUrl;
		/**
		 * 音乐作者
		 */
		public String musicAuthor;
		/**
		 * 音乐标题
		 */
		public String musicTitle;
		public String site;
		public String fromurl;
		public String playUrl;
		public Bitmap bitmap;
		public String filePath;
		public String subject;
		public String syncFlag;
		public int scene;
		
	}

	public interface UserListener {
		void onSucceed(UserInfo userInfo);
		void onError(String message);
		void onCancel();
	}

	public interface ShareListener {
		void onSucceed(String msg);
		void onError(String message);
		void onCancel();
	}

	/**
	 * Exactly one of these three callbacks is expected per authorize attempt.
	 */
	public interface AuthListener {
		void onSucceed(AccessToken token);
		void onError(String message);
		void onCancel();
	}

}
