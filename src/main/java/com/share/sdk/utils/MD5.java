/*
 * Computes MD5 digests as 32-character lowercase hex strings. It also builds and compares the
 * checksum bytes carried with WeChat messages.
 */
package com.share.sdk.utils;

import com.share.sdk.constant.Constant;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * MD5 摘要（小写十六进制）及微信消息校验
 */
public class MD5 {

	public static String hexdigest(byte[] bytes) {
		return getMessageDigest(bytes);
	}

	/**
	 * 微信消息的 _mmessage_checksum：内容 + SDK 版本 + 包名 + "mMcShCsTr" 的第 1~8 个字符的 MD5，
	 * 与 WeChatPlatform.callBack 的校验一致
	 */
	public static byte[] hexdigest(String content, String pkg) {
		StringBuffer buffer = new StringBuffer();
		if (content != null) {
			buffer.append(content);
		}
		buffer.append(Constant.WECHAT_SDK_VERSION_INT);
		buffer.append(pkg);
		buffer.append("mMcShCsTr");
		// The buffer always holds at least the 9 literal characters plus the version digits, so
		// substring(1, 9) cannot run past its end; the 8 characters taken are hashed and the hex
		// text is returned as bytes.
		return getMessageDigest(buffer.toString().substring(1, 9).getBytes()).getBytes();
	}

	public static String getMessageDigest(byte[] bytes) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes from sign-extending, so each byte prints
				// as exactly two hex digits, for example -1 as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a standard MessageDigest algorithm, so this path is not expected on a working
			// platform; it is rethrown unchecked rather than returned as a value.
			throw new RuntimeException(e);
		}
	}

	public static boolean checkSum(byte[] checksum, byte[] digest) {
		// A null checksum fails outright; otherwise the lengths and every byte must match.
		return checksum != null && Arrays.equals(checksum, digest);
	}
}
