/*
 * A View that draws a GIF raw resource frame by frame, sized to the width and height GifOpenHelper
 * reports. Each onDraw paints the current bitmap and then fetches the next, so frames advance once
 * per draw. The worker thread started by setStart calls postInvalidate and sleeps the next frame
 * delay divided by delta. isStop being true keeps the loop running and setStop clears it. setSrc
 * must run before measuring or drawing, since both read gifHelper and bmp.
 */
package com.zallarix.weiyu.widget.gifview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View implements Runnable
{
	public GifView(Context context)
	{
		this(context, null);
	}

	public GifView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	String title;

	Bitmap bmp;

	private volatile boolean isStop = true;

	/**
	 * Only the thread stored here keeps looping; setStart replaces it, so an older thread leaves
	 * its loop at its next check.
	 */
	private volatile Thread updateTimer;

	GifOpenHelper gifHelper;

	public void setStop()
	{
		isStop = false;

	}

	public void setStart()
	{
		setStop();
		isStop = true;
		Thread updateTimer = new Thread(this);
		this.updateTimer = updateTimer;
		updateTimer.start();
	}

	public void setSrc(int id)
	{
		setSrc(id, false, false);
	}

	public void setSrc(int id, boolean isStart, boolean isLoop)
	{
		gifHelper = new GifOpenHelper();
		gifHelper.read(getResources().openRawResource(id));
		bmp = gifHelper.getImage();
		if (isStart)
		{
			setStart();

			// Without looping, the animation is stopped after 1000 ms.
			if (!isLoop)
			{

				postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						setStop();

					}
				}, 1000);
			}
		}

	}

	public void setStartOnce()
	{
		setStart();
		postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				setStop();
			}
		}, 1000);
	}

	/**
	 * Divides each frame delay: a delay of 100 with delta 10 sleeps 10 ms per frame.
	 */
	int delta = 10;

	public void setDelta(int value)
	{
		delta = value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// 测量视图
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * Both measure methods ignore the spec and return the GIF's own size.
	 */
	private int measureWidth(int measureSpec)
	{
		int result;
		result = gifHelper.getWidth();
		return result;
	}

	private int measureHeight(int measureSpec)
	{
		int result;
		result = gifHelper.getHeigh();
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// 绘制当前帧后切换到下一帧
		canvas.drawBitmap(bmp, 0, 0, new Paint());// 绘制位图
		bmp = gifHelper.nextBitmap();

	}


	@Override
	public void run()
	{

		while (isStop && (updateTimer == null || Thread.currentThread() == updateTimer))
		{
			try
			{
				postInvalidate();
				// Any exception, including an interrupt, is swallowed and the loop goes on.
				Thread.sleep(gifHelper.nextDelay() / delta);
			} catch (Exception e)
			{

			}
		}
	}

}
