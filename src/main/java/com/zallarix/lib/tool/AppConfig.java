/*
 * Holds app constants. The static initializer loads the native library that backs the getters for
 * the DES key, the DES IV and the QQ and Weibo app ids.
 */
package com.zallarix.lib.tool;

/**
 * 常量集合类
 */
public class AppConfig {

    static {
        System.loadLibrary("secret");
    }

    public static String VERSION_KEY = "androidedition";

    public static int CUR_EDITON = 6;
	
	/** DES加密密钥 **/
    public static native String getDesEncKey();
    
    /** DES加密向量 **/
    public static native String getDesIVKey();
    
    /** QQ注册应用id **/
    public static native String getQQappId();
    
    /** 微博注册应用id **/
    public static native String getWbappKey();
    
}
