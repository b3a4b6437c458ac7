/*
 * A TextView that appends GifDrawable images as ImageSpans and animates them from a background
 * thread. addGif registers each drawable in gifs and appends text fully covered by its span.
 * startGifs starts one thread running run, which about every 100 ms advances each gif whose
 * current frame time has passed and then requests a redraw. stopGifs clears mRunning, so the loop
 * ends after its current pass.
 */
package com.zallarix.weiyu.widget.gifview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class GifTextView extends TextView implements Runnable
{



	public GifTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}



	



	ArrayList<GifDrawable> gifs = new ArrayList<GifDrawable>();

	/**
	 * volatile so the worker thread sees a stopGifs call made on another thread.
	 */
	private volatile boolean mRunning = false;

	/**
	 * The start time used for any gif that has not yet advanced since startGifs.
	 */
	long lastTimeMillis = 0;

	@SuppressLint("NewApi")
	public void addGif(Context context,String text, GifDrawable gif)
	{
		// Locked on the list because the UI thread adds while the worker iterates.
		synchronized (gifs)
		{
			gifs.add(gif);
		}
		SpannableString spannable = new SpannableString(text);
		ImageSpan span = new ImageSpan(gif, ImageSpan.ALIGN_BOTTOM);
		spannable.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		append(spannable);
	

	}

	public void addGif(Context context,String text, int id)
	{
		// 1.2 times the rounded-up text size: text size 20.3 gives ceil 21, times 1.2 is 25.2,
		// cast to 25. The span text passed on is always "[smile]".
		int size = (int) (Math.ceil(getTextSize()) * 1.2);
		addGif(context,"[smile]",new GifDrawable(context, id, size));
	}

	public synchronized void startGifs()
	{
		// Together with synchronized, this check keeps a second call from starting a second
		// thread.
		if (mRunning)
		{
			return;
		}
		mRunning = true;
		lastTimeMillis = System.currentTimeMillis();
		new Thread(this).start();
	}

	public void stopGifs()
	{
		mRunning = false;
	}

	public boolean isRunning()
	{
		return mRunning;
	}

	@Override
	public void run()
	{

		HashMap<GifDrawable, Long> frameStartMillis = new HashMap<GifDrawable, Long>();
		while (mRunning)
		{
			long currentTimeMillis = System.currentTimeMillis();
			// Each gif keeps the time its current frame started, so it advances only once that
			// frame's duration has passed.
			synchronized (gifs)
			{
				for (GifDrawable gif : gifs)
				{
					Long frameStart = frameStartMillis.get(gif);
					// For example lastTimeMillis 1000, now 1150, frame duration 100: 150 >= 100,
					// so the gif advances and its start becomes 1150. Timing is only as fine as
					// the 100 ms sleep.
					long dTimeMillis = currentTimeMillis - (frameStart != null ? frameStart : lastTimeMillis);
					if (dTimeMillis >= gif.getCurFrameDuration())
					{
						gif.nexFrame();
						frameStartMillis.put(gif, currentTimeMillis);
					}
				}
			}
			// postInvalidate because this runs off the UI thread.
			postInvalidate();
			SystemClock.sleep(100);
		}

	}

}
