/*
 * Background service that hosts the push connection. onCreate starts initService on a new thread.
 * initService builds the ConnectManager from the padded device id, registers the push, phone-state
 * and connectivity listeners, and then connects. The network listeners call SetNetWork, which
 * connects or disconnects only when the state changes. onDestroy unregisters everything and closes
 * the connection.
 */
package com.zallarix.apn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NotifyService extends Service {
	static final String Tag = "dyapn.NotifyService.java-->";
	public static final String SVRINTENT = "com.zallarix.apn.NotifyService";
	private ConnectManager connection;
	/**
	 * Starts true, matching the connect call that initService makes, so a first "connected" event
	 * causes no second connect.
	 */
	private boolean isconnect =true;
	BroadcastReceiver networkReceiver;
	BroadcastReceiver notifyReceiver;
	TelephonyManager teleManager;
	PhoneStateListener phoneStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(Tag ,"oncreate called");
		phoneStateListener = new PhoneStateChanged(this);
		// Initialization runs off the main thread, and the connection it creates is used by
		// SetNetWork and onDestroy.
		new Thread(new Runnable() {

			@Override
			public void run() {
				initService();
			}
		}).start();
	}

	void initService() {
		teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		connection =new ConnectManager( ApnUtil.getUniqueDev(teleManager));
		networkReceiver = new NetWorkReceiver(this);
		notifyReceiver = new PushReceiver();
		registeReceiver();
		connection.connect();
	}

	void registeReceiver() {
		IntentFilter actFilter = new IntentFilter();
		actFilter.addAction("com.zallarix.GOT_PUSHNOTIFY");
		// Senders must hold this permission; ConnectManager.invokeNotify sends with the same
		// permission.
		registerReceiver(notifyReceiver, actFilter, "com.zallarix.weiyu.permission.PUSH", null);
		teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		IntentFilter actFilter1 = new IntentFilter();
		actFilter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, actFilter1);
	}
	void unRegisterReceiver(){
		unregisterReceiver(notifyReceiver);
		teleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(networkReceiver);
	}

	@Override
	public void onDestroy() {
		// Skips teardown when initService has not yet created the connection.
		if (connection != null) {
			unRegisterReceiver();
			connection.disconnect();
		}
		super.onDestroy();
	}

	/**
	 * Acts only when the state changes, so repeated identical events do nothing.
	 */
	public void SetNetWork(boolean setconn) {
		if (isconnect !=setconn) {
			isconnect = setconn;
			if (isconnect) {
				connection.connect();
			}else{
				connection.disconnect();
			}
		}
	}

}
