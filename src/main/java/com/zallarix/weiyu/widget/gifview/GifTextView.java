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

public class GifTextView extends TextView implements Runnable
{



	public GifTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}



	



	ArrayList<GifDrawable> gifs = new ArrayList<GifDrawable>();

	private boolean mRunning = false;

	long lastTimeMillis = 0;

	@SuppressLint("NewApi")
	public void addGif(Context context,String text, GifDrawable gif)
	{
		gifs.add(gif);
		SpannableString spannable = new SpannableString(text);
		ImageSpan span = new ImageSpan(gif, ImageSpan.ALIGN_BOTTOM);
		spannable.setSpan(span, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		append(spannable);
	

	}

	public void addGif(Context context,String text, int id)
	{
		// The image height is 1.2 times the rounded-up text size. For example, 20.5px text gives
		// ceil 21 * 1.2 = 25.2, which is cast to 25.
		int size = (int) (Math.ceil(getTextSize()) * 1.2);
		// The span always covers the fixed text "[smile]", whatever text is passed in.
		addGif(context,"[smile]",new GifDrawable(context, id, size));
	}

	public void startGifs()
	{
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

		while (mRunning)
		{
			long currentTimeMillis = System.currentTimeMillis();
			// lastTimeMillis is set only in startGifs, so dTimeMillis keeps growing. Once a
			// frame's duration has passed since the start, that gif advances on every pass.
			long dTimeMillis = currentTimeMillis - lastTimeMillis;
			for (GifDrawable gif : gifs)
			{
				if (dTimeMillis >= gif.getCurFrameDuration())
				{
					gif.nexFrame();
				}
			}
			// Frames change on this background thread, so the redraw is posted to the UI thread.
			postInvalidate();
			SystemClock.sleep(100);
		}

	}

}
