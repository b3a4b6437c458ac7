/*
 * Java side of a native Speex codec: construction loads the library and opens it at compression 5,
 * and the remaining methods are native entry points.
 */
package com.zallarix.lib;

public class Speex
{
    private final static int DEFAULT_COMPRESSION = 5;

    public Speex()
    {
        init();
    }

    public void init()
    {
        // Any Throwable from loading or opening is printed and not rethrown, so construction does
        // not fail here.
        try
        {
            // Load library
        	System.loadLibrary("speex");
            open(DEFAULT_COMPRESSION);
        }
        catch (Throwable e)
        {
        	e.printStackTrace();
        }
    }

    public native int open(int compression);

    public native int decode(byte encoded[], short lin[],int frameSize);
    
    public native int encode(short lin[], int offset, byte encoded[], int size);

    public native int getFrameSize();

    public native int wavEnc(byte pcm[], byte speexData[],int frameSize);
    
    public native void close();

    public native int decLen(byte[] speexData, int frameSize);

	public static byte[] Decode(byte[] datas) {
		return null;
	}
}
