/*
 * Builds a looping AnimationDrawable from a GIF raw resource, decoding each frame with
 * GifOpenHelper and adding it with its own delay. With a target size, the bounds use that height
 * and scale the width to the first frame's aspect ratio; otherwise they use the first frame's
 * intrinsic size. nexFrame and getCurFrameDuration let an outside timer step the frames by hand
 * through mFrame.
 */
package com.zallarix.weiyu.widget.gifview;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends AnimationDrawable {

	Context mContext;

	/**
	 * -1 means no target height; it must be set before setGifResId, which computes the bounds.
	 */
	int mSize = -1;
	int mDelta;

	public GifDrawable(Context context) {
		mContext = context;
	}

	public GifDrawable(Context context, int id) {
		mContext = context;
		setGifResId(id);
	}

	/**
	 * @param context
	 * @param id
	 * @param size
	 *            目标高度，宽度按图片比例缩放
	 */
	public GifDrawable(Context context, int id, int size) {
		mContext = context;
		mSize = size;
		setGifResId(id);
	}

	public void setGifResId(int id) {
		GifOpenHelper gHelper = new GifOpenHelper();
		gHelper.read(mContext.getResources().openRawResource(id));

		// The first frame comes from getImage and later frames from nextBitmap, so the helper is
		// read in order; bd stays the reference for the bounds.
		BitmapDrawable bd = new BitmapDrawable(gHelper.getImage());
		addFrame(bd, gHelper.getDelay(0));

		for (int i = 1; i < gHelper.getFrameCount(); i++) {
			addFrame(new BitmapDrawable(gHelper.nextBitmap()),
					gHelper.getDelay(i));
		}
		int width = 0;
		int height = 0;

		if (mSize > 0) {

			height = mSize;
			// For example size 24 with a 40x20 frame gives width 24*40/20 = 48; integer division
			// truncates.
			width = height * bd.getIntrinsicWidth() / bd.getIntrinsicHeight();
			setBounds(0, 0, width, height);
		} else {

			height = bd.getIntrinsicHeight();
			width = bd.getIntrinsicWidth();
			setBounds(0, 0, width, height);
		}
		setOneShot(false);

	}

	/**
	 * A frame index kept apart from the drawable's own playback; it wraps to 0 after the last
	 * frame.
	 */
	private int mFrame = 0;

	public void nexFrame() {
		mFrame++;
		if (mFrame == getNumberOfFrames())
			mFrame = 0;
		selectDrawable(mFrame);
	}

	public int getCurFrameDuration() {
		return getDuration(mFrame);

	}
}
