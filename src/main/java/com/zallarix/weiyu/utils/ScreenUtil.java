/*
 * Static helpers that read display metrics, find views on screen, measure the status bar and hide
 * the soft keyboard.
 */
package com.zallarix.weiyu.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 屏幕尺寸、视图位置与软键盘。
 */
public class ScreenUtil {

	public static float getDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/** 状态栏高度：窗口可见区域的顶部，取不到时用系统的status_bar_height */
	public static int getStateBarHeight(Activity act) {
		Rect frame = new Rect();
		act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// When the visible frame starts at 0, falls back to the system status_bar_height dimen,
		// and returns 0 if that resource is absent.
		if (frame.top > 0)
			return frame.top;
		int id = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? act.getResources().getDimensionPixelSize(id) : 0;
	}

	/** 视图在屏幕上的区域 */
	public static Rect getRect(View view) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);
		// Uses screen coordinates; a view not yet laid out has width and height 0 and gives an
		// empty rect.
		return new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
	}

	public static void hideInput(Context ctx, View view) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the view's window token; a null view or no input manager does nothing.
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
