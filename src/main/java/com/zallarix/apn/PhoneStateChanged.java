/*
 * Phone-state listener that forwards a mobile data connection to NotifyService.SetNetWork.
 */
package com.zallarix.apn;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public  class PhoneStateChanged extends PhoneStateListener {
	String Tag ="dyapn.phonestatechanged.java";
	NotifyService nservice;
	public PhoneStateChanged(NotifyService nservice) {
		super();
		this.nservice = nservice;
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		super.onDataConnectionStateChanged(state);
		Log.i(Tag, "onDataConnectionStateChanged" + getState(state));
		// Only DATA_CONNECTED is forwarded; disconnected or suspended states are only logged, and
		// loss is reported by NetWorkReceiver instead.
		if(state==TelephonyManager.DATA_CONNECTED){
			nservice.SetNetWork(true);
		}
	}

	/**
	 * Returns a readable name for the state, used only in the log line.
	 */
	private String getState(int state) {
		String ret;
		switch (state) {
		case TelephonyManager.DATA_CONNECTED:
			ret = "DATA_CONNECTED";
			break;
		case TelephonyManager.DATA_CONNECTING:
			ret = "DATA_CONNECTING";
			break;
		case TelephonyManager.DATA_DISCONNECTED:
			ret = "DATA_DISCONNECTED";
			break;
		case TelephonyManager.DATA_SUSPENDED:
			ret = "DATA_SUSPENDED";
			break;
		default:
			ret = "DATA_<UNKNOWN>";
			break;
		}
		return ret;
	}

}
