/*
 * Stores the Application object in a static field during onCreate; getInstance returns null before
 * that.
 */
package com.zallarix.lib;

import android.app.Application;

public class WyApplication extends Application {
	
	private static WyApplication _app;

	@Override
	public void onCreate() {
		super.onCreate();
		_app = this;
	}

	public static WyApplication getInstance() {
		return _app;
	}
	
	
}
