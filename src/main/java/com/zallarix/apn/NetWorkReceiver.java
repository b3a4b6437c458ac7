/*
 * Broadcast receiver for connectivity changes that reports whether the active network is connected
 * to NotifyService.SetNetWork.
 */
package com.zallarix.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetWorkReceiver extends BroadcastReceiver {
	static final String Tag = "dyapn_NetWorkReceiver.java-->";
	private NotifyService notifySerivce;

	public NetWorkReceiver(NotifyService ns) {
		super();
		this.notifySerivce = ns;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String actString = intent.getAction();
		Log.i(Tag, "onReceive action:" + actString);
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means there is no connection and is handled like a disconnected
		// one.
		NetworkInfo m = cm.getActiveNetworkInfo();
		if (m != null) {
			if (m.isConnected()) {
				Log.i(Tag, "network connnected");
				// SetNetWork acts only when the state changes, so repeated broadcasts with the
				// same state are ignored.
				notifySerivce.SetNetWork(true);
			} else {
				Log.i(Tag, "network disconnected");
				notifySerivce.SetNetWork(false);
			}
		} else {
			Log.i(Tag, "network disconnected");
			notifySerivce.SetNetWork(false);
		}
	}
}
