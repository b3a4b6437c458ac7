/*
 * Wraps the native speex library through JNI; the constructor loads it and calls open with
 * compression 5.
 */
package com.zallarix.weiyu.utils;

public class Speex
{
	private static final int DEFAULT_COMPRESSION = 5;

		/**
		 * 构造函数，使用默认参数初始化
		 */
	public Speex()
	{
		init();
	}

	/**
	 * 编码器初始化
	 */
	public void init()
	{
		try
		{
			System.loadLibrary("speex");
			open(Speex.DEFAULT_COMPRESSION);
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public native int open(int compression);

	public native int getFrameSize();

	public native int decode(byte encoded[], short lin[], int size);

	public native int encode(short lin[], int offset, byte encoded[], int size);

	public native int wavEnc(byte pcmdata[], byte endata[], int pcmlen);
	
	public native int decLen(byte pcmdata[],int declen);
	
	public native void close();

	/**
	 * Returns null for any input.
	 */
	public static byte[] Decode(byte[] datas){
		return null;
	}
	
}
