package com.zallarix.weiyu.social;

import static com.zallarix.weiyu.social.SpaceTest.bg;
import static com.zallarix.weiyu.social.SpaceTest.row;
import static com.zallarix.weiyu.social.SpaceTest.startMain;
import static com.zallarix.weiyu.social.SpaceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.ImListActivity;
import com.zallarix.weiyu.activity.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** The message sessions (ImListActivity) and Main's mail badge (checkunread). */
@Config(qualifiers = "w360dp-h1000dp")
public class ImListTest extends AppTest {

	/** A finger held on v's row of list for a long press, then lifted. */
	static void longPress(ListView list, View v) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		advance(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
		t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		advance(100);
	}

	static ListView sessions(ImListActivity im, String text) {
		ListView list = (ListView) im.findViewById(R.id.pv_imlist);
		advance(300);
		waitFor(list, text);
		// a list cached by an earlier visit shows at once: give the reload's answer time to come
		settle();
		return list;
	}

	/** Runs the main looper for 300 ms of real time, for answers that change nothing on screen. */
	static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitUntil("the answers", () -> System.currentTimeMillis() > end);
	}

	@Test
	public void sessionsPageOpenAndDelete() {
		for (int i = 1; i <= 20; i++)
			StandIns.sendIm(20000 + i, 10001, "<101>|消息" + i + (i == 20 ? " 电话#13800138000" : ""));
		MainActivity main = startMain(10001).get();
		click(main, R.id.image_view_head_right);
		ImListActivity im = follow(main, ImListActivity.class);
		ListView list = sessions(im, "消息20 电话#13800138000"); // a number too long for a face stays text
		assertEquals(20, list.getAdapter().getCount() - 2);
		// to the end of page 1 and its footer
		list.setSelection(list.getAdapter().getCount() - 1);
		advance(100);
		row(list, "点击加载更多").performClick();
		waitUntil("page 2", () -> list.getAdapter().getCount() - 2 == 23);
		list.setSelection(20);
		advance(100);
		String page2 = texts(list).toString();
		assertTrue(page2, page2.contains("阿杰") && page2.contains("周末一起去爬山吗") && page2.contains("老王")
				&& page2.contains("小雨小助手"));
		// a row opens its own chat
		View r = row(list, "阿杰");
		list.performItemClick(r, list.getPositionForView(r), 0);
		Intent chat = shadowOf(im).getNextStartedActivity();
		assertEquals(ImDetailActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(10002, chat.getIntExtra("EXTRA_TO_UID", 0));
		assertEquals("阿杰", chat.getStringExtra("EXTRA_TO_NICK"));
		// a long press on the assistant's session does nothing
		Dialog before = ShadowDialog.getLatestDialog();
		longPress(list, row(list, "小雨小助手"));
		assertTrue(ShadowDialog.getLatestDialog() == before);
		assertNull(shadowOf(im).getNextStartedActivity());
		// a long press asks to delete, and opens no chat behind the dialog
		longPress(list, row(list, "老王"));
		Dialog del = ShadowDialog.getLatestDialog();
		assertTrue(del != before && del.isShowing() && texts(del.getWindow().getDecorView()).contains("老王"));
		assertNull(shadowOf(im).getNextStartedActivity());
		del.findViewById(R.id.btn_delete).performClick();
		advance(500);
		assertTrue(!texts(list).toString().contains("老王"));
		settle();
		// the backend dropped it: the list comes again without 老王
		click(main, R.id.image_view_head_right);
		ListView list2 = sessions(follow(main, ImListActivity.class), "消息20");
		list2.setSelection(list2.getAdapter().getCount() - 1);
		advance(100);
		row(list2, "点击加载更多").performClick();
		waitUntil("page 2", () -> list2.getAdapter().getCount() - 2 == 22);
		list2.setSelection(20);
		advance(100);
		String left = texts(list2).toString();
		assertTrue(left, left.contains("阿杰") && !left.contains("老王"));
	}

	/** Main's mail badge, checked on coming back to Main: unread messages, then none after deleting. */
	@Test
	public void mailBadgeFollowsUnread() {
		ActivityController<MainActivity> c = startMain(10001);
		MainActivity main = c.get();
		View mail = main.findViewById(R.id.image_view_head_right);
		click(main, R.id.image_view_head_right);
		ImListActivity im = follow(main, ImListActivity.class);
		c.pause().stop();
		ListView list = sessions(im, "周末一起去爬山吗");
		assertTrue(row(list, "阿杰").findViewById(R.id.img_unread).isShown());
		c.restart().resume();
		waitUntil("the badge", () -> bg(mail) == R.drawable.top_mail_msg);
		// deleting a session marks it read
		click(main, R.id.image_view_head_right);
		ImListActivity im2 = follow(main, ImListActivity.class);
		c.pause().stop();
		ListView list2 = sessions(im2, "周末一起去爬山吗");
		for (String name : new String[] { "阿杰", "老王" }) {
			longPress(list2, row(list2, name));
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
			advance(500);
		}
		assertTrue(texts(list2).toString().contains("小雨小助手"));
		settle();
		c.restart().resume();
		waitUntil("no badge", () -> bg(mail) == R.drawable.top_mail);
	}

	/** Without network the list shows the sessions cached last time; deleting tells of the network. */
	@Test
	public void offlineShowsCachedSessions() {
		MainActivity main = startMain(10001).get();
		click(main, R.id.image_view_head_right);
		sessions(follow(main, ImListActivity.class), "老王");
		SpaceTest.offline();
		click(main, R.id.image_view_head_right);
		ImListActivity im = follow(main, ImListActivity.class);
		ListView list = (ListView) im.findViewById(R.id.pv_imlist);
		assertTrue(texts(list).toString().contains("周末一起去爬山吗"));
		advance(300);
		waitUntil("the network error", () -> tip().equals("网络不给力，请检查网络连接"));
		int shown = ShadowToast.shownToastCount();
		longPress(list, row(list, "老王"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
		waitUntil("the delete's answer", () -> ShadowToast.shownToastCount() > shown);
		assertEquals("网络不给力，请检查网络连接", tip());
	}
}
