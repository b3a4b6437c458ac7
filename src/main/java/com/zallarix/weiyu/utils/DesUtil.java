/*
 * Encrypts and decrypts UTF-8 text with DES in CBC mode and PKCS5 padding, using one fixed key as
 * both key and IV, and exchanges the ciphertext as unwrapped Base64.
 */
package com.zallarix.weiyu.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 与.NET DESCryptoServiceProvider默认设置兼容的DES（CBC、PKCS7/PKCS5填充，密钥即向量），
 * 密文为Base64文本（UTF-8明文）。
 */
public class DesUtil {
	private static final String KEY = "wy20dkey";

	/**
	 * Builds a new Cipher on each call, so no cipher state is shared between calls; the key string
	 * must encode to exactly 8 bytes because the same array is the CBC IV.
	 */
	private Cipher cipher(int mode) throws Exception {
		byte[] key = KEY.getBytes("UTF-8");
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
				new IvParameterSpec(key));
		return c;
	}

	public String encDotNet(String plain) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/**
	 * Throws on malformed Base64, bad padding or text encrypted under another key.
	 */
	public String decryptStr(String enc) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(enc, Base64.NO_WRAP)), "UTF-8");
	}
}
