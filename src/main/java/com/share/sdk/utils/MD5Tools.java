/*
 * Hashes the string's bytes in the default charset to lowercase hex MD5.
 */
package com.share.sdk.utils;

/**
 * 字符串的 MD5（小写十六进制）
 */
public class MD5Tools {

	public static String toMD5(String str) {
		return MD5.getMessageDigest(str.getBytes());
	}
}
