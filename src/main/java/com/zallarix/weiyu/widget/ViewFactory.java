/*
 * Builds a wrap-content PopupWindow around the pop_login layout with a translucent empty
 * background, leaving showing and dismissal to the caller.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zallarix.weiyu.R;

public class ViewFactory {

	public static PopupWindow createPopLogin(Context context) {

		ViewGroup vGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pop_login, null, true);
		PopupWindow mPopup = new PopupWindow(vGroup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Gives getBackground() below a drawable to return, so setAlpha has something to act on.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.getBackground().setAlpha(100);
		return mPopup;
	}

}
