/*
 * Draws a ring-shaped progress arc that starts at the top and sweeps clockwise in proportion to
 * progress over max. setMax should be called before setProgress, because clamping uses the current
 * max. With a max of 0 no arc is drawn.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RingProgressBar extends View {
	private final static String LOG_TAG = RingProgressBar.class.getSimpleName();
	private Paint paint;
	private int strokeWidth = 5;
	private int currProgress;
	private int maxValue;
	private RectF rectF;
	
	public RingProgressBar(Context context) {
		super(context);
		init();
	}

	public RingProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void setProgress(int curr) {
		// Clamps only from above: with max 100, a value of 150 becomes 100.
		currProgress = curr > maxValue ? maxValue : curr;
		this.invalidate();
	}
	
	public void setMax(int max) {
		maxValue = max;
	}
	
	public void setRingWidth(int width) {
		strokeWidth = width;
		paint.setStrokeWidth(strokeWidth);
	}

	public void setRingColor(int color) {
		paint.setColor(color);
	}

	public int getMax() {
		return maxValue;
	}
	
	public int getProgress() {
		return currProgress;
	}
	
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		int width = lp.width;
		int height = lp.height;
		// A positive layout width gives an exact size taken from the layout params; otherwise both
		// specs are 0, which is UNSPECIFIED with size 0.
		if (width>0)
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		else
			super.onMeasure(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		if (rectF == null)
			rectF = new RectF(strokeWidth/2, strokeWidth/2, this.getMeasuredWidth() - strokeWidth/2, this.getMeasuredHeight() - strokeWidth/2);
		if (maxValue != 0)  {
			// Progress 25 of 100 gives a 90° sweep starting at -90°, the top of the ring.
			canvas.drawArc(rectF, -90, (int)(1.0 * currProgress / maxValue * 360), false, paint);
		}
	}
}
