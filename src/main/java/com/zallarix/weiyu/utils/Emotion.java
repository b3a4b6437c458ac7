/*
 * Builds emotion code tables and their resource ids at class load, then looks codes up in them.
 * Rows 0 and 1 each hold sixteen bracketed gif codes resolved from R.raw, and row 2 holds the
 * numbered static faces resolved from R.drawable. setTextWithEmotion uses row 2 to draw "#N" codes
 * in a TextView as scaled ImageSpans.
 */
package com.zallarix.weiyu.utils;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.zallarix.weiyu.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：类型0 "ling"动态表情、1 "love"动态表情（raw里的gif，代码如"[ling_01]"，整条消息发送），
 * 2 静态表情（drawable face_N，代码"#N"，插入文本中）。
 */
public class Emotion {
	/**
	 * Indexed [type][i]; the same position in actionsAll and iconsIds gives a code and its
	 * resource id.
	 */
	public static final String[][] actionsAll = new String[3][];
	public static final int[][] iconsIds = new int[3][];
	/** 与StringUtil.convertFace相同的表情代码格式 */
	private static final Pattern regFace = Pattern.compile("#(\\d+)");

	static {
		// For t=0, i=0 the name is "ling_01", the code is "[ling_01]" and the id is the R.raw
		// field of that name.
		String[] gifs = { "ling", "love" };
		for (int t = 0; t < gifs.length; t++) {
			actionsAll[t] = new String[16];
			iconsIds[t] = new int[16];
			for (int i = 0; i < 16; i++) {
				String name = String.format("%s_%02d", gifs[t], i + 1);
				actionsAll[t][i] = "[" + name + "]";
				iconsIds[t][i] = resId(R.raw.class, name);
			}
		}
		// Faces run from 1 to 125 but skip 115 and 119 to 121, leaving 121 entries.
		List<Integer> faces = new ArrayList<Integer>();
		for (int n = 1; n <= 125; n++) {
			if (n != 115 && (n < 119 || n > 121))
				faces.add(n);
		}
		actionsAll[2] = new String[faces.size()];
		iconsIds[2] = new int[faces.size()];
		for (int i = 0; i < faces.size(); i++) {
			actionsAll[2][i] = "#" + faces.get(i);
			iconsIds[2][i] = resId(R.drawable.class, "face_" + faces.get(i));
		}
	}

	/**
	 * Reads the R class field by reflection; a missing resource gives 0 rather than an error.
	 */
	private static int resId(Class<?> cls, String name) {
		try {
			return cls.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * A linear scan that returns -1 when the code is not in that row.
	 */
	private static int indexOf(String code, int type) {
		String[] actions = actionsAll[type];
		for (int i = 0; i < actions.length; i++) {
			if (actions[i].equals(code))
				return i;
		}
		return -1;
	}

	/** 代码对应的资源id，不是该类型的代码时返回0 */
	public static int rerurnIconId(String code, int type) {
		int i = indexOf(code, type);
		return i < 0 ? 0 : iconsIds[type][i];
	}

	/** gif代码对应的raw资源id（GifView.setSrc） */
	public static int getGifId(String code) {
		// Tries the "ling" row first and then "love", and returns 0 when the code is in neither.
		return indexOf(code, 0) >= 0 ? rerurnIconId(code, 0) : rerurnIconId(code, 1);
	}

	public static boolean isGifStr(String str) {
		return indexOf(str, 0) >= 0 || indexOf(str, 1) >= 0;
	}

	/** 把文本中的"#N"表情代码显示为高px像素的表情图 */
	public static void setTextWithEmotion(TextView tv, String text, int px) {
		SpannableString span = new SpannableString(text);
		// Matches "#" and then all following digits, so "#1234" is read as one code; codes with no
		// face, such as "#115", get id 0 and stay as plain text.
		Matcher m = regFace.matcher(text);
		while (m.find()) {
			int id = rerurnIconId(m.group(), 2);
			if (id <= 0)
				continue;
			Drawable d = tv.getResources().getDrawable(id);
			int h = d.getIntrinsicHeight();
			// Keeps the aspect ratio at height px: a 40×30 image drawn with px 60 becomes 80 wide.
			d.setBounds(0, 0, h > 0 ? px * d.getIntrinsicWidth() / h : px, px);
			span.setSpan(new ImageSpan(d), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(span);
	}
}
