/*
 * Turns a pushed message into a system notification that opens the chat screen. notify runs only
 * within the configured hours and expects the message to be JSON. It posts only when the code is
 * 1000 and guestid equals the logged-in user's id. It then calls notifyImDetail with the msg text
 * and the hostid sender. Icon, sound and vibration settings come from ConfigManager.
 */
package com.zallarix.apn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.utils.DialogUtil;

import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DyNotify {
	Context context;
	static final String Tag = "dyapn.DyNotify-->";
	NotificationManager notifyManager;
	Random random=new Random(new Date().getTime());

	public DyNotify(Context ctx) {
		super();
		this.context = ctx;
		notifyManager=(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notify(int appId, int apiKey,String title,String message,String uri){
		if (ConfigManager.IsRightTime()) {
			if (isNotificationToastEnabled()) {
				DialogUtil.showT(message);
			}
			// If the message is not valid JSON, data stays null and nothing is shown.
			JSONObject data=null;
			try {
				data = new JSONObject(message);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (data!=null) {
				// optInt returns 0 for a missing key, so a message without code or guestid never
				// matches.
				if (data.optInt("code", 0)==1000) {
					if (WyApplication.isLogin()&&data.optInt("guestid")==WyApplication.getUserId()) {
						notifyImDetail(appId,apiKey, title,data.optString("msg"), uri,data.optInt("hostid"));
					}
				}
			}
		} else {
			Log.i(Tag, "Notificaitons disabled.");
		}
	}

	/**
	 * herid serves as both the PendingIntent request code and the notification id. A new message
	 * from the same sender replaces that sender's notification, and FLAG_UPDATE_CURRENT updates
	 * the extras of its pending intent.
	 */
	private void notifyImDetail(int appId, int apiKey,String title,String message,String uri, int herid) {
		Notification notification = new Notification();
		notification.icon = getNotificationIcon();
		// Lights are always on; sound follows the stored preference, and vibration is always added
		// because getVibrateEnable returns true.
		notification.defaults = Notification.DEFAULT_LIGHTS;
		if (isNotificationSoundEnabled()) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (isNotificationVibrateEnabled()) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.tickerText=message;

		Intent notificationIntent = new Intent(context, ImDetailActivity.class);
		notificationIntent.putExtra("NOTIFICATION_ID", appId);
		notificationIntent.putExtra("NOTIFICATION_API_KEY", apiKey);

		notificationIntent.putExtra("NOTIFICATION_TITLE", title);
		notificationIntent.putExtra("NOTIFICATION_CONTENT", message);
		notificationIntent.putExtra("NOTIFICATION_URI", uri);

		notificationIntent.putExtra("EXTRA_TO_UID", herid);
		// A new task is required when starting an activity from a notification outside an activity
		// context.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, herid, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notifyManager.notify(herid, notification);
	}
	private int getNotificationIcon() {
		return ConfigManager.getNotifyIcon();
	}
	private boolean isNotificationSoundEnabled() {
		return ConfigManager.getSoundEnable();
	}
	private boolean isNotificationVibrateEnabled() {
		return ConfigManager.getVibrateEnable();
	}
	/**
	 * Returns false, so the toast in notify is never shown.
	 */
	private boolean isNotificationToastEnabled() {
		return false;
	}
}
