/*
 * A Button whose text turns to a pressed color while a finger is down on it, and back to the
 * normal color on release, on cancel, or when the finger moves outside its screen bounds.
 * setColorId replaces both colors and applies the normal one at once.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zallarix.weiyu.R;

public class ColorButton extends Button {
	
	private Rect rect;
	
	private int colorId = R.color.button_blue_text;
	private int colorId_ = R.color.white;

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextColor(getResources().getColor(colorId));
		
		setOnTouchListener(new OnTouchListener() {
			private boolean isDown;

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isDown = true;
					ColorButton.this.setTextColor(getResources()
							.getColor(colorId_));
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					isDown = false;
					ColorButton.this.setTextColor(getResources().getColor(
							colorId));
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (isDown) {
						// The bounds are taken in screen coordinates on the first move and then
						// cached, so they match getRawX and getRawY.
						if (rect == null) {
							initRect();
						}

						if (rect.contains((int) event.getRawX(),
								(int) event.getRawY())) {
							ColorButton.this.setTextColor(getResources()
									.getColor(colorId_));
						} else {
							// Clearing isDown means moving back inside does not restore the
							// pressed color until the next down.
							isDown = false;
							ColorButton.this.setTextColor(getResources()
									.getColor(colorId));
						}
					}
				}
				// Returning false lets the Button still handle the event, so clicks keep working.
				return false;
			}
		});
	}
	
	public void setColorId(int normalColorId, int pressColorId) {
		this.colorId = normalColorId;
		this.colorId_ = pressColorId;
		setTextColor(getResources().getColor(colorId));
	}
	
	private void initRect() {
		int location[] = new int[2];
		getLocationOnScreen(location);
		rect = new Rect(location[0], location[1], location[0] + getWidth(),
				location[1] + getHeight());
	}
}
