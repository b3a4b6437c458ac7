/*
 * Static helpers for views. Shared state lives in static fields: keyShow records the last keyboard
 * change made through this class. popEmoticon and popRecording each hold at most one popup,
 * because every show method dismisses the previous one first and every dismiss clears its field.
 * The label helpers pick a text colour and a background by the same rotating index.
 */
package com.zallarix.lib.tool;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallarix.lib.WyApplication;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.ScreenUtil;

/**
 * 视图工具：加载框、软键盘、标签、表情预览、录音动画。
 */
public class ViewUtil {
	/**
	 * Tracks only the calls made through this class; if the user closes the keyboard some other
	 * way, the flag still reads true.
	 */
	private static boolean keyShow = false;
	private static PopupWindow popEmoticon;
	private static PopupWindow popRecording;
	/** 标签的三种文字颜色与背景，按序号轮换 */
	private static final int[] LBL_COLORS = { Color.rgb(0x79, 0x50, 0x28), Color.rgb(0x4a, 0x79, 0x28),
			Color.rgb(0x28, 0x44, 0x79) };
	/**
	 * This array is indexed in step with LBL_COLORS, so both must keep the same length and order.
	 */
	private static final int[] LBL_BGS = { R.drawable.lbl1_bg, R.drawable.lbl2_bg, R.drawable.lbl3_bg };

	public static ProgressDialog showLoading(Activity act, String msg) {
		return ProgressDialog.show(act, null, msg);
	}

	public static void hideSoftkey(View view) {
		ScreenUtil.hideInput(view.getContext(), view);
		keyShow = false;
	}

	public static void showInput(EditText edit) {
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The flag 0 requests the keyboard with no extra show options.
		imm.showSoftInput(edit, 0);
		keyShow = true;
	}

	/** 软键盘未显示时弹出 */
	public static void checkAndShowInput(EditText edit) {
		if (!keyShow)
			showInput(edit);
	}

	/** 最后一次由本类弹出或收起的软键盘状态 */
	public static boolean isKeyShow() {
		return keyShow;
	}

	/** 点击输入框（抬起时）执行onTouch */
	public static void setEditInputTouch(Context ctx, EditText edit, final Runnable onTouch) {
		edit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP)
					onTouch.run();
				// Returning false leaves the event unconsumed, so the EditText still takes focus
				// and places the cursor.
				return false;
			}
		});
	}

	/** 显示或隐藏表情面板 */
	public static void showEmoticonsView(View panel, EditText edit, int inputType, boolean show) {
		panel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 标签文字，index决定颜色 */
	public static TextView createLabel(int index, String text) {
		// The label is built on the application context, not on an activity.
		TextView tv = new TextView(WyApplication.getInstance());
		// Negative indexes also wrap: -4 gives abs 4, then 4 % 3 = 1, the second colour and
		// background.
		int i = Math.abs(index) % LBL_BGS.length;
		tv.setText(text);
		tv.setTextSize(14f);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(LBL_BGS[i]);
		tv.setTextColor(LBL_COLORS[i]);
		// Padding is given in raw pixels, not dp.
		tv.setPadding(8, 3, 8, 3);
		return tv;
	}

	/** 列表高度设为全部行的高度（行高item_voice_height），放在ScrollView里也能全部显示 */
	public static void ajustVoiceItemHeight(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null)
			return;
		int count = adapter.getCount();
		// getDimension returns pixels as a float; the cast truncates it.
		int h = (int) lv.getResources().getDimension(R.dimen.item_voice_height);
		ViewGroup.LayoutParams lp = lv.getLayoutParams();
		// Row heights are added to the dividers between rows; 5 rows of 60 px with 2 px dividers
		// give 300 + 4 * 2 = 308, and an empty adapter gives 0.
		lp.height = count * h + Math.max(0, count - 1) * lv.getDividerHeight();
		lv.setLayoutParams(lp);
	}

	/** 在anchor上方显示表情的放大预览 */
	public static void showPopupEmoticon(Context ctx, View anchor, Bitmap bmp) {
		// Any previous preview is closed first, so only one stays on screen.
		dismissPopupEmoticon();
		ImageView img = new ImageView(ctx);
		img.setImageBitmap(bmp);
		img.setBackgroundColor(Color.WHITE);
		popEmoticon = new PopupWindow(img, anchor.getWidth(), anchor.getHeight());
		// showAsDropDown places the popup under the anchor's bottom edge; moving it up by two
		// anchor heights lands it just above the anchor, so with a height of 100 its bottom meets
		// the anchor's top.
		popEmoticon.showAsDropDown(anchor, 0, -2 * anchor.getHeight());
	}

	public static void dismissPopupEmoticon() {
		if (popEmoticon != null) {
			popEmoticon.dismiss();
			// The field is cleared, so a repeated dismiss does nothing.
			popEmoticon = null;
		}
	}

	/** 录音中的动画，居中显示在parent上 */
	public static void popupRecording(Context ctx, View parent) {
		dismissPoprecording();
		View content = LayoutInflater.from(ctx).inflate(R.layout.pop_record_new, null);
		content.setBackgroundResource(R.anim.playing_new);
		// The background was just set from an animation-list resource, which is why the cast to
		// AnimationDrawable holds.
		final AnimationDrawable anim = (AnimationDrawable) content.getBackground();
		popRecording = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popRecording.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// The start is posted to the view's queue, so the animation begins once the popup content
		// is attached and not during setup.
		content.post(new Runnable() {
			@Override
			public void run() {
				anim.start();
			}
		});
	}

	public static void dismissPoprecording() {
		if (popRecording != null) {
			popRecording.dismiss();
			popRecording = null;
		}
	}
}
