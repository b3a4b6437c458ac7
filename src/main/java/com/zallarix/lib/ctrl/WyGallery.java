/*
 * Gallery that returns false from onSingleTapUp, so single taps count as unhandled and Gallery's
 * own item-tap handling is skipped.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class WyGallery extends Gallery{

	public WyGallery(Context context) {
		super(context);
	}
	public WyGallery(Context context, AttributeSet sets) {
		super(context, sets);
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	

}
