/*
 * An ImageView that dims to about half opacity while pressed and returns to full opacity on
 * release or cancel, unless touch feedback is turned off with setIsCanTouch.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class AlphaImageView extends ImageView{
	private boolean isCanTouch = true;

	public AlphaImageView(Context context) {
		super(context);
	}

	public AlphaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsCanTouch(boolean isCanTouch) {
		this.isCanTouch = isCanTouch;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	
    	if (!isCanTouch) {
			return super.onTouchEvent(event);
		}
    	
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // This setAlpha takes 0 to 255, so 127 is about half transparent; every event still
            // reaches the superclass.
            this.setAlpha(127);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.setAlpha(255);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.setAlpha(255);
        } else {
			event.getAction();
		}
       return super.onTouchEvent(event);
    }
}
