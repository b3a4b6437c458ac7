/*
 * Exposes the third group of the app's Emotion codes and icon ids as static arrays. It also turns
 * an emoticon code into a displayable span through UtilTools.
 */
package com.zallarix.lib.modal;

import android.content.Context;
import android.text.SpannableString;

import com.zallarix.lib.UtilTools;
import com.zallarix.weiyu.utils.Emotion;

/**
 * 表情：代码"#N"与图片face_N，取程序的Emotion第三组（普通表情）。
 */
public class Emoticons {
	/**
	 * This points to the same array as Emotion.actionsAll[2]; nothing is copied, so a change
	 * through either reference shows in both.
	 */
	public static String[] actions = Emotion.actionsAll[2];
	public static int[] icons = Emotion.iconsIds[2];

	/** 表情代码显示为图片 */
	public static SpannableString getSpannableFace2(Context context, String action) {
		return UtilTools.ImgSpanable2(action);
	}
}
