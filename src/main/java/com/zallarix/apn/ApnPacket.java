/*
 * Defines the wire packet used by the push connection and converts it to and from bytes. A
 * received packet has a 48-byte header followed by content bytes: int code, int app id and int
 * encrypt flag at offsets 0, 4 and 8, a 32-byte id at 12, and the content length at 44. parse
 * fills the fields from a buffer and sets fill only when the id's first 16 characters equal the
 * device token. toChars builds the outgoing 48-byte header, with each byte held in one char.
 */
package com.zallarix.apn;

import android.text.TextUtils;
import android.util.Log;

import com.zallarix.weiyu.utils.DeviceUtil;

public class ApnPacket {
	public int firstCode;
	public int appid;
	public int isEncrypt;
	public String uniqueId;
	public int contentLen;
	public String content;
	public int pType=0;// 2 = 待发送的包，3 = 收到后解析的包
	public int packLen;
	public boolean fill=false;
	public boolean isFill() {
		return fill;
	}




	public ApnPacket() {

	}
	public ApnPacket(int code, String uniqueId) {
		super();
		pType=2;
		// Counts the id's characters plus two 4-byte ints; toChars does not read this value.
		this.packLen=uniqueId.length()+4+4;
		this.firstCode = code;
		this.uniqueId = uniqueId;
	}
	public static ApnPacket parse(byte[] buffer,int len){
		ApnPacket packet = new ApnPacket();
		packet.pType=3;
		try {
			packet.packLen=len;
			// A buffer shorter than the 48-byte header leaves every field at its default, so fill
			// stays false and the reader logs the packet as wrong.
			if (buffer.length>=48) {
				packet.firstCode=byteArrayToInt(buffer,0);
				packet.appid=byteArrayToInt(buffer,4);
				packet.isEncrypt =byteArrayToInt(buffer, 8);
				packet.uniqueId=new String(buffer,12,32,"UTF-8");
				packet.contentLen=byteArrayToInt(buffer, 44);
				// Reads exactly contentLen bytes after the header; a length beyond the buffer
				// throws, is caught, and leaves content null and fill false.
				packet.content= new String(buffer, 48, packet.contentLen, "UTF-8");
				// Only the first 16 of the 32 id characters are compared, matching the
				// 16-character ids that ApnUtil pads to.
				if (checkUnqueId(packet.uniqueId.substring(0, 16))) {
					packet.fill=true;
				}else{
					packet.fill=false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("dyapn.NotifyService.java-->", "packet.content=="+packet.content);
		return packet;
	}
	/**
	 * Little-endian: bytes {0x10, 0x27, 0x00, 0x00} give 0x10 + (0x27 << 8) = 10000.
	 */
	public static int byteArrayToInt(byte[] bytes,int index) {
		int value=0;
		for(int i=0;i<4;i++){
			int shift=i*8;
			value+=(bytes[i+index]&0xFF)<<shift;//&0xFF 把负数手动转换为正数
		}
		return value;
	}
	public static boolean checkUnqueId(String unqueId){
		boolean ret = false;
		if (TextUtils.isEmpty(unqueId)==false) {
			if (unqueId.equals(DeviceUtil.getDeviceToken())) {
				ret=true;
			}
		}
		return ret;
	}


	public char[] toChars() {
		// Unset bytes stay zero, so an id shorter than 32 bytes is zero-padded and the content
		// length written at offset 44 is 0.
		byte[] buffer = new byte[48];
		System.arraycopy(inttoBytes(10000), 0, buffer, 0, 4);
		System.arraycopy(inttoBytes(1001), 0, buffer, 4, 4);
		System.arraycopy(inttoBytes(0), 0, buffer, 8, 4);
		byte[] devbyte=uniqueId.getBytes();
		System.arraycopy(devbyte, 0, buffer, 12, devbyte.length);
		System.arraycopy(inttoBytes(0), 0, buffer, 44, 4);
		char[] chars = new char[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			// Masking keeps each char in 0 to 255, so the ISO-8859-1 writer in ConnectManager
			// emits the same byte values.
			chars[i] = (char) (buffer[i] & 0xFF);
		}
		return chars;
	}
	/**
	 * @param res
	 * @return 小端字节序的4字节数组
	 */
	byte[] inttoBytes(int res) {
		byte[] targets = new byte[4];
		targets[0] = (byte) (res & 0xff);// 最低位
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
		targets[3] = (byte) (res >> 24);// 最高位
		return targets;
	}

}
