/*
 * Posts runnables to run after 100 ms or 1 s on one shared Handler. The Handler is created on
 * first use, so it is bound to the looper of the first calling thread.
 */
package com.zallarix.lib.tool;

import android.os.Handler;

public class AsyncTool {
	private static final int MM_HUND = 100;
	private static final int SECOND_ONE = 1000;
	
	private static Handler asyncHandler = null;
	
	private static Handler getHandler() {
		if (asyncHandler == null) {
			asyncHandler = new Handler();
		}
		return asyncHandler;
	}
	
	public static void delayShort(Runnable run) {
		getHandler().postDelayed(run, MM_HUND);
	}
	public static void delaySecond(Runnable run) {
		getHandler().postDelayed(run, SECOND_ONE);
	}
}
