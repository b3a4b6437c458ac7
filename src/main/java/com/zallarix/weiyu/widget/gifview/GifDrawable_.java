/*
 * Builds a looping AnimationDrawable from a GIF raw resource, but every frame gets the same delay,
 * delta, instead of its own. The three-argument constructor calls setSrc, setDelta and setFrames
 * in that order because setFrames reads both gifHelper and delta. With the one-argument
 * constructor the caller must make the same calls. setFrames2 instead adds drawables found by the
 * names loading10 to loading15.
 */
package com.zallarix.weiyu.widget.gifview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class GifDrawable_ extends AnimationDrawable
{

	Context context;

	int delta;

	GifOpenHelper gifHelper;

	/**
	 * A static list shared by all instances; clear removes this instance from it.
	 */
	static ArrayList<GifDrawable_> gifDrawableList = new ArrayList<GifDrawable_>();

	public GifDrawable_(Context context)
	{
		this.context = context;
	}

	public GifDrawable_(Context context, int id, int idelta)
	{
		this.context = context;
		setSrc(id);
		setDelta(idelta);
		setFrames();
	}

	public void setSrc(int id)
	{

		gifHelper = new GifOpenHelper();
		gifHelper.read(context.getResources().openRawResource(id));
	}

	public void setFrames()
	{
		int frameCount = gifHelper.getFrameCount();
		for (int i = 0; i < frameCount; i++)
		{
			// Frames are fetched by index, all with the same delay.
			addFrame(new BitmapDrawable(gifHelper.getFrame(i)), delta);
		}
		setOneShot(false);
	}

	public void setFrames2()
	{
		// Six frames, numbers 10 through 15 inclusive.
		for (int i = 10; i <= 15; i++)
		{
			int id = context.getResources().getIdentifier("loading" + i, "drawable", context.getPackageName());

			Drawable mBitAnimation = context.getResources().getDrawable(id);
			addFrame(mBitAnimation, delta);
		}
		setOneShot(false);
	}

	public void setDelta(int value)
	{
		delta = value;
	}



	public void clear()
	{
		gifDrawableList.remove(this);
	}

}
