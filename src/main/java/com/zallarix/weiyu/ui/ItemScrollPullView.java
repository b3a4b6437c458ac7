/*
 * Extends PullView only to report the start of each touch gesture to an optional OnDown listener
 * before normal dispatch.
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * PullView，手指按下时通知OnDown（如收起键盘、表情）。
 */
public class ItemScrollPullView extends PullView {
	private OnDown onDown;

	public interface OnDown {
		void down();
	}

	public ItemScrollPullView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDown(OnDown onDown) {
		this.onDown = onDown;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Fires before super, so the listener runs whichever child ends up handling the gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && onDown != null)
			onDown.down();
		return super.dispatchTouchEvent(ev);
	}
}
