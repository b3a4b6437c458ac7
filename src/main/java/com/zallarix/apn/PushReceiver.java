/*
 * Receives the push broadcast from ConnectManager.invokeNotify, reads its extras and hands them to
 * a new DyNotify to show the notification.
 */
package com.zallarix.apn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends BroadcastReceiver {
	static final String Tag = "dyapn.PushReceiver.java-->";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i(Tag, "on receive action=" + action);

		// Filters on the action even though the registration already limits the receiver to this
		// action.
		if ("com.zallarix.GOT_PUSHNOTIFY".equals(action)) {
			// Missing int extras fall back to -1, and missing string extras come back as null.
			int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
			int notificationApiKey = intent.getIntExtra("NOTIFICATION_API_KEY", -1);
			String notificationTitle = intent.getStringExtra("NOTIFICATION_TITLE");
			String notificationContent = intent.getStringExtra("NOTIFICATION_CONTENT");
			String notificationUri= intent.getStringExtra("NOTIFICATION_URI");
			// A fresh DyNotify is created for each broadcast from the receiver's context.
			DyNotify dyNotify= new DyNotify(context);
			dyNotify.notify(notificationId, notificationApiKey, notificationTitle, notificationContent, notificationUri);
		}

	}
}
