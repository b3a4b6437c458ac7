package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.http.UrlString;

import org.junit.Test;

/** From the detail's record panel the user records an own take of the topic; it joins the takes. */
public class TakeTest extends DetailBase {

	/** Taps the empty slot beside the first take, which slides the record panel in. */
	static void openPanel(VDetailActivity d) {
		click(d, R.id.img1);
		advance(1000);
		assertEquals(View.VISIBLE, d.findViewById(R.id.frame).getVisibility());
	}

	/** Presses the record button, speaks for ms, lets go. */
	static void record(VDetailActivity d, long ms) {
		View rec = d.findViewById(R.id.tv_record);
		touch(d, rec, MotionEvent.ACTION_DOWN, 0, 0);
		hold(ms);
		touch(d, rec, MotionEvent.ACTION_UP, 0, 0);
	}

	@Test
	public void ownTakeJoinsTheTopic() {
		savedLogin(10002);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		openPanel(d);
		record(d, 3500);
		assertTrue(screen(d).contains("0/4''"));
		hold(1500); // the user looks at the take before publishing it
		click(d, R.id.tv_complete);
		waitUntil("the take uploaded", () -> string(R.string.upload_success).equals(tip()));
		advance(1000);
		waitUntil("the own take shown", () -> text(d, R.id.tv_tips).equals("0/4''") && text(d, R.id.tv_vtitle).equals("今天的心情"));
		assertEquals(View.GONE, d.findViewById(R.id.linear_comment).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.frame).getVisibility());

		// the backend keeps it with the topic: the first take's detail has it before itself
		final VDetailActivity again = openDetail("b000000000000003", "今天的心情");
		click(again, R.id.image_view_prev);
		advance(1000);
		waitUntil("the new take before the first", () -> text(again, R.id.tv_tips).equals("0/4''")
				&& again.findViewById(R.id.linear_comment).getVisibility() == View.GONE);
	}

	@Test
	public void shortTakeIsDroppedAndBackAsksBeforeDiscarding() {
		savedLogin(10002);
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		openPanel(d);
		record(d, 1500);
		assertEquals(string(R.string.record_min_time_3), tip());
		assertEquals(View.VISIBLE, d.findViewById(R.id.record_view).getVisibility());

		hold(1500); // the microphone is free again once the dropped take is written
		record(d, 3500);
		assertEquals(View.VISIBLE, d.findViewById(R.id.record_complete_view).getVisibility());
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen(dialog()).contains("现在返回将丢失您未发布的语音"));
		dialog().findViewById(R.id.btn_dlg_ok).performClick();
		advance(1000);
		assertEquals(View.VISIBLE, d.findViewById(R.id.record_view).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.frame).getVisibility());
	}

	@Test
	public void takeNeedsLoginAndReachableServer() {
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		openPanel(d);
		record(d, 3500);
		click(d, R.id.tv_complete);
		follow(d, LoginActivity.class);

		savedLogin(10002);
		d = openDetail("b000000000000003", "今天的心情");
		openPanel(d);
		record(d, 3500);
		hold(1500);
		UrlString.setUrlBase("http://127.0.0.1:9/");
		click(d, R.id.tv_complete);
		waitUntil("the network error", () -> string(R.string.net_err).equals(tip()));
	}
}
