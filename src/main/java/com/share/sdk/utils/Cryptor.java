package com.share.sdk.utils;

/**
 * Stands in for the Tencent Weibo client's SSO cipher, which is not known here: a TEA block
 * cipher (8-byte blocks, 16-byte key, PKCS#5 padding) of this project's own. What encrypt
 * produces, decrypt with the same key and ROUNDS gives back.
 */
public class Cryptor {
	/** 加密使用的轮数；TencentWeiboPlatform 解密时传入的也是 10 */
	public static final int ROUNDS = 10;
	private static final int DELTA = 0x9E3779B9;

	public byte[] encrypt(byte[] data, byte[] key) {
		int pad = 8 - data.length % 8;
		byte[] out = new byte[data.length + pad];
		System.arraycopy(data, 0, out, 0, data.length);
		for (int i = data.length; i < out.length; i++) {
			out[i] = (byte) pad;
		}
		int[] k = toInts(key, 0, 4);
		for (int i = 0; i < out.length; i += 8) {
			int[] v = toInts(out, i, 2);
			int sum = 0;
			for (int r = 0; r < ROUNDS; r++) {
				sum += DELTA;
				v[0] += ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
				v[1] += ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
			}
			putInts(v, out, i);
		}
		return out;
	}

	/**
	 * @param rounds 加密时的轮数
	 * @return 明文；数据长度或填充不对时为 null
	 */
	public byte[] decrypt(byte[] data, byte[] key, int rounds) {
		if (data == null || data.length == 0 || data.length % 8 != 0) {
			return null;
		}
		byte[] out = new byte[data.length];
		int[] k = toInts(key, 0, 4);
		for (int i = 0; i < data.length; i += 8) {
			int[] v = toInts(data, i, 2);
			int sum = DELTA * rounds;
			for (int r = 0; r < rounds; r++) {
				v[1] -= ((v[0] << 4) + k[2]) ^ (v[0] + sum) ^ ((v[0] >>> 5) + k[3]);
				v[0] -= ((v[1] << 4) + k[0]) ^ (v[1] + sum) ^ ((v[1] >>> 5) + k[1]);
				sum -= DELTA;
			}
			putInts(v, out, i);
		}
		int pad = out[out.length - 1];
		if (pad < 1 || pad > 8) {
			return null;
		}
		for (int i = out.length - pad; i < out.length; i++) {
			if (out[i] != pad) {
				return null;
			}
		}
		byte[] plain = new byte[out.length - pad];
		System.arraycopy(out, 0, plain, 0, plain.length);
		return plain;
	}

	private static int[] toInts(byte[] b, int off, int n) {
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < 4; j++) {
				v[i] = (v[i] << 8) | (b[off + i * 4 + j] & 0xff);
			}
		}
		return v;
	}

	private static void putInts(int[] v, byte[] b, int off) {
		for (int i = 0; i < v.length; i++) {
			for (int j = 0; j < 4; j++) {
				b[off + i * 4 + j] = (byte) (v[i] >>> (24 - j * 8));
			}
		}
	}
}
