package com.share.sdk.platform;

/**
 * 抽象类。作为应用的appInfo类。 </br>
 * 需要你继承此类来注册相关信息.
 * <ul> 
 * <li>设置获取appKey </li>
 * <li>设置appSecret </li>
 * <li>设置回调URL，需要和你在各自开发中心填写的回调URL相同</li>
 * </ul>
 */
public abstract class PlatformInfo {
	
	/**
	 * These are keyed by platform, so one subclass supplies credentials for every platform.
	 */
	public abstract String getAppKey(Platform.PlatformName pfName);

	public abstract String getAppSecret(Platform.PlatformName pfName);

	public abstract String getRedirectUrl(Platform.PlatformName pfName);
	
	public abstract String getAppName();

	public abstract String getSecretKey();

}
