/*
 * Opens full screen the three photos sent into a chat and checks the pager's title and the size of
 * the loaded pictures as it moves between them. It reuses the chat helpers from ChatTest to log
 * in, open the chat and send the photos, and closes every chat after the test so no socket
 * outlives it.
 */
package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.BigImgActivity;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.widget.ZoomImageView;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The chat's photos full screen (BigImgActivity): a pager over them, title i/n. */
public class BigImgTest extends AppTest {

	static String title(BigImgActivity a) {
		return ((TextView) a.findViewById(R.id.text_view_head_center)).getText().toString();
	}

	/** The picture on the pager's current page, once loaded (its loading sign gone). */
	static Bitmap shown(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager lays pages side by side at multiples of its width, so the current page is
			// the one whose left edge equals currentItem times width; for example, item 2 at width
			// 360 sits at 720.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth() && page.findViewById(R.id.img_load).getVisibility() == View.GONE) {
				ZoomImageView img = (ZoomImageView) page.findViewById(R.id.img_view_big);
				return img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) img.getDrawable()).getBitmap() : null;
			}
		}
		return null;
	}

	static void swipe(View v, float x0, float x1) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
		// The pager's settling animation needs the advanced time before the title changes.
		advance(1000);
	}

	@After
	public void closeChats() {
		ChatTest.closeChats();
	}

	@Test
	public void chatPhotosFullScreen() throws IOException {
		savedLogin(10002);
		final ImDetailActivity chat = ChatTest.openChat(10001, "小雨", 0).get();
		ChatTest.sendPhotos(chat);
		// Each delivered photo has state 1, so three delivered give a sum of 3.
		waitUntil("the photos delivered", () -> ChatTest.last(chat, 3).state + ChatTest.last(chat, 2).state + ChatTest.last(chat, 1).state == 3);
		advance(200); // the list lays out its newest rows
		List<View> rows = ChatTest.views(ChatTest.list(chat), R.id.linear_photo);
		// The photo rows are listed in on-screen order, so the last one is the newest.
		rows.get(rows.size() - 1).performClick(); // the camera shot, the newest
		BigImgActivity big = follow(chat, BigImgActivity.class);
		assertEquals("3/3", title(big));
		final ViewPager pager = (ViewPager) big.findViewById(R.id.view_pager_img);
		waitUntil("the full-size photo", () -> shown(pager) != null);
		// The camera shot was written 160 wide and the ask-photo 90 wide, so the widths tell which
		// photo the current page shows.
		assertEquals(160, shown(pager).getWidth());
		swipe(pager, 40, 300); // to the previous one
		assertEquals("2/3", title(big));
		waitUntil("the ask-photo full size", () -> shown(pager) != null && shown(pager).getWidth() == 90);
	}
}
