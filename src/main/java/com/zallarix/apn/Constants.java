/*
 * Numeric constants used by the push client code.
 */
package com.zallarix.apn;

public class Constants {
	// 心跳（登录同用）包的code，与ApnPacket.toChars写出的值一致
	public static final int CODE_BEAT = 10000;
}
