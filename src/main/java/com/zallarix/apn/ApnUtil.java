/*
 * Returns a device id of at least 16 characters, computed once and cached for later calls.
 */
package com.zallarix.apn;

import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.Random;

public class ApnUtil {
	private static String uniqueId="";
	public static  String getUniqueDev(TelephonyManager teleTelephonyManager){
		// The empty initial value marks "not yet computed".
		if (uniqueId.length()>0) {
			return uniqueId;
		}else{
			uniqueId=teleTelephonyManager.getDeviceId();
			if (uniqueId == null) {
				uniqueId = "EMU" + new Random(new Date().getTime()).nextInt();
			}
			char[] sixteen="1234567812345678".toCharArray();
			// Example: "EMU123" has 6 characters, so the first 10 filler characters "1234567812"
			// are appended, giving 16.
			if (uniqueId.length()<16) {
				uniqueId+=String.copyValueOf(sixteen, 0, 16-uniqueId.length());			
			}
			return uniqueId;
		}
	}
}
