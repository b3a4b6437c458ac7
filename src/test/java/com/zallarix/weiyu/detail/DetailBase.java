package com.zallarix.weiyu.detail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.file.FileManager;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Helpers of the voice detail tests: the detail opened as the app opens it, touches, real time, the microphone. */
public abstract class DetailBase extends AppTest {

	/** Opens a voice's detail with the intent the app builds (ActivityUtil.toVoiceDetail) and waits until it shows. */
	static VDetailActivity openDetail(String vid, String title) {
		return shows(launch(VDetailActivity.class, new Intent().putExtra("vid", vid)), title);
	}

	/**
	 * Waits until the detail shows the voice titled title with its takes loaded, and the user's
	 * profile; then the screen's delayed refresh of the points bar runs.
	 */
	static VDetailActivity shows(final VDetailActivity d, final String title) {
		waitUntil("the detail of " + title, () -> title.equals(text(d, R.id.tv_vtitle))
				&& d.findViewById(R.id.img2).hasOnClickListeners() && d.findViewById(R.id.image_view_play).isClickable()
				&& (!WyApplication.isLogin() || WyApplication.getLoginDetail() != null));
		advance(1000);
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	static List<String> screen(Dialog d) {
		return texts(d.getWindow().getDecorView());
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	/** Android's media host can play what the app downloads for this voice. */
	public static void playable(String vid, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileManager.getVlocalPath(vid)),
				new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	/** A finger at the centre of v, moved by dx/dy, delivered through the activity's window. */
	static void touch(Activity a, View v, int action, float dx, float dy) {
		int[] w = new int[2];
		v.getLocationInWindow(w);
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, w[0] + v.getWidth() / 2f + dx, w[1] + v.getHeight() / 2f + dy, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms of real time pass while the app runs. */
	static void hold(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
