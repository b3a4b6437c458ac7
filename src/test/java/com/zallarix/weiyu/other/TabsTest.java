/*
 * The tests drive the list tabs of `RecActivity` and `ContactActivity` with taps and pulls, and
 * compare the rows shown with the data `StandIns` serves and with the screens each tap starts.
 * `main` opens the host with a saved login, and `tab` picks the list screen. `col` and `row` read
 * only the row views that are laid out as children, so the tall screen qualifier on the class
 * keeps every row of these short lists laid out. `tap` and `pull` drain the main looper after
 * their events, so results that the list posts are in place when the next line runs. `started`
 * pops the next started intent and checks its class.
 */
package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.OtherScreensTest.opens;
import static com.zallarix.weiyu.other.OtherScreensTest.tab;
import static com.zallarix.weiyu.other.OtherScreensTest.to;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.ContactActivity;
import com.zallarix.weiyu.act.ImActivity;
import com.zallarix.weiyu.act.RecActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.detail.DetailBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The main tabs of act.TabHostActivity for 小雨 (10001), logged in
 * earlier: recommended users, 神曲 and 听听 (act.RecActivity); 私信, 关注 and 粉丝 with their
 * counts (act.ContactActivity).
 */
@Config(qualifiers = "w360dp-h2000dp")
public class TabsTest extends AppTest {

	/** 小雨 opens the app: the tab host her login screen hands her to, with her saved login. */
	static TabHostActivity main() {
		// The uid is written before the host opens, so its tabs start for 10001.
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
		return opens(TabHostActivity.class, to(TabHostActivity.class));
	}

	/** The texts of view id in the list's rows, top down. */
	static List<String> col(ListView lv, int id) {
		// Rows without the id are skipped, and rows that are not laid out are never seen. Sizes
		// counted with this helper are therefore sizes of the visible list.
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i).findViewById(id);
			if (v != null)
				l.add(((TextView) v).getText().toString());
		}
		return l;
	}

	/**
	 * Returns the first row whose texts contain the given text. If no row does, it fails and shows
	 * the texts of the whole list.
	 */
	static View row(ListView lv, String text) {
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text))
				return lv.getChildAt(i);
		throw new AssertionError("no row with " + text + " in " + texts(lv));
	}

	/** A tap on the row showing text, as the list reports it. */
	static void tap(ListView lv, String text) {
		// The position comes from `getPositionForView`, so the item click listener receives the
		// adapter position of the row that shows the text. The id is passed as 0.
		View r = row(lv, text);
		lv.performItemClick(r, lv.getPositionForView(r), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pulls the list by dy pixels (down: refresh, up: more) and lets go. */
	static void pull(ListView lv, int dy) {
		// All the events share down time `t`, so the list treats them as one gesture that starts
		// at its centre.
		long t = SystemClock.uptimeMillis();
		float x = lv.getWidth() / 2f, y = lv.getHeight() / 2f;
		touch(lv, t, MotionEvent.ACTION_DOWN, x, y);
		// There are ten equal moves. For example, `dy` 300 gives 30, 60 and so on up to 300 pixels
		// below the start, and `dy` -150 goes up in steps of 15.
		for (int i = 1; i <= 10; i++)
			touch(lv, t, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f);
		touch(lv, t, MotionEvent.ACTION_UP, x, y + dy);
	}

	private static void touch(View v, long down, int action, float x, float y) {
		// Meta state is 0. The event is recycled after dispatch, and the looper is drained after
		// every step so the list handles each move before the next one arrives.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that from started: its class and intent. */
	static Intent started(Activity from, Class<?> cls) {
		// `getNextStartedActivity` takes the intent off Robolectric's queue, so consecutive calls
		// check consecutive starts.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedListsOpenUsersAndPlayVoices() throws Exception {
		RecActivity rec = (RecActivity) tab(main(), 0);
		final ListView tingting = (ListView) rec.findViewById(R.id.lv_tab_tingting);
		// 听听 holds seven voices before anything is added, and the play button of its top row reads
		// 4 seconds.
		waitUntil("听听", () -> col(tingting, R.id.tv_item1_name).size() == 7);
		assertEquals(Arrays.asList("周末去哪儿", "会说话的猫", "雨中的小巷", "今天的心情", "会说话的猫", "今天的心情", "欢迎来到这里"),
				col(tingting, R.id.tv_item1_sign));
		assertEquals("4''", col(tingting, R.id.tv_playctrl_vlong).get(0));
		row(tingting, "周末去哪儿").findViewById(R.id.inc_partplay).performClick();
		Intent play = started(rec, VDetailActivity.class);
		assertEquals("b000000000000006", play.getStringExtra(VDetailActivity.EXTRA_VID_KEY));
		// Play buttons open the voice's detail screen with `EXTRA_AUTO` 1; tapping the row itself
		// opens the owner's space instead.
		assertEquals(1, play.getIntExtra(VDetailActivity.EXTRA_AUTO, 0));
		tap(tingting, "雨中的小巷");
		assertEquals(10004, started(rec, USpaceActivity.class).getIntExtra(USpaceActivity.EXTRA_UID, 0));
		row(tingting, "周末去哪儿").findViewById(R.id.img_item1_ident).performClick();
		final USpaceActivity space = follow(rec, USpaceActivity.class);
		waitUntil("阿杰's space", () -> "阿杰".equals(text(space, R.id.tv_uitem1_name)));

		click(rec, R.id.btn_tab_rec); // everyone but her, most points first
		final ListView users = (ListView) rec.findViewById(R.id.lv_tab_recuser);
		waitUntil("推荐", () -> col(users, R.id.tv_uitem1_name).size() == 3);
		assertEquals(Arrays.asList("老王", "阿杰", "晴天"), col(users, R.id.tv_uitem1_name));
		// Switching to the 推荐 tab hides the 听听 list.
		assertEquals(View.GONE, tingting.getVisibility());
		// The voice is made playable before the tap, so the detail screen can start playing it and
		// its play button gets the animation.
		DetailBase.playable("b000000000000003", 3);
		row(users, "晴天").findViewById(R.id.imgbtn_uitem1_play).performClick(); // her newest voice, played at once
		final VDetailActivity detail = follow(rec, VDetailActivity.class);
		assertEquals("b000000000000003", detail.getIntent().getStringExtra(VDetailActivity.EXTRA_VID_KEY));
		waitUntil("her voice playing", () -> detail.findViewById(R.id.btn_inc_play) != null
				&& detail.findViewById(R.id.btn_inc_play).getBackground() instanceof AnimationDrawable);
		tap(users, "老王");
		assertEquals(10004, started(rec, USpaceActivity.class).getIntExtra(USpaceActivity.EXTRA_UID, 0));

		click(rec, R.id.btn_tab_shengqu); // songs only
		final ListView songs = (ListView) rec.findViewById(R.id.lv_tab_shenqu);
		waitUntil("神曲", () -> col(songs, R.id.tv_item1_sign).size() == 1);
		assertEquals("雨中的小巷", col(songs, R.id.tv_item1_sign).get(0));
	}

	/** A pull down reloads page 1, a pull up adds the next page until none is left; the other tabs still load. */
	@Test
	public void pullRefreshesAndPagesTheVoiceLists() throws Exception {
		RecActivity rec = (RecActivity) tab(main(), 0);
		final ListView tingting = (ListView) rec.findViewById(R.id.lv_tab_tingting);
		waitUntil("听听", () -> col(tingting, R.id.tv_item1_name).size() == 7);
		// Adding four voices gives 7 + 4 = 11. After a pull down, page 1 shows ten of them with
		// the newest on top and 今天的心情 last.
		for (int i = 1; i <= 4; i++)
			StandIns.addVoice(10003, "新的声音" + i, 3);
		pull(tingting, 300);
		waitUntil("page 1 again", () -> col(tingting, R.id.tv_item1_sign).size() == 10
				&& col(tingting, R.id.tv_item1_sign).get(0).equals("新的声音4"));
		assertEquals("今天的心情", col(tingting, R.id.tv_item1_sign).get(9));
		// A pull up fetches page 2, which adds the one voice left, giving 11 rows. The next pull
		// up finds nothing more and only shows the toast, leaving the count at 11.
		pull(tingting, -150);
		waitUntil("page 2", () -> col(tingting, R.id.tv_item1_sign).size() == 11);
		assertEquals("欢迎来到这里", col(tingting, R.id.tv_item1_sign).get(10));
		pull(tingting, -150);
		waitUntil("the end", () -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, col(tingting, R.id.tv_item1_sign).size());

		click(rec, R.id.btn_tab_rec);
		final ListView users = (ListView) rec.findViewById(R.id.lv_tab_recuser);
		// The 推荐 list loads only on its first visit, after the paging above.
		waitUntil("推荐 on its first visit", () -> col(users, R.id.tv_uitem1_name).size() == 3);
	}

	/** Chats with their unread marks, follows and fans with the counts; a fan followed back joins the follows. */
	@Test
	public void contactListsWithCountsOpenChatsUsersAndFollowBack() throws Exception {
		final ContactActivity contact = (ContactActivity) tab(main(), 1);
		final ListView chats = (ListView) contact.findViewById(R.id.lv_tab_sixin);
		// The fan count and the chat list come back separately, so both are awaited before the
		// follow count is read.
		waitUntil("私信 and the counts", () -> col(chats, R.id.tv_uitem1_name).size() == 3
				&& text(contact, R.id.btn_tab_fensi).equals("粉丝(3)"));
		assertEquals("关注(2)", text(contact, R.id.btn_tab_guanzhu));
		assertEquals(Arrays.asList("阿杰", "老王", "小雨小助手"), col(chats, R.id.tv_uitem1_name));
		assertEquals(Arrays.asList("周末一起去爬山吗", "你的歌唱得真好", "欢迎来到这里，有问题随时找我"), col(chats, R.id.tv_umail_msg));
		// A chat with unread mail shows its mark, and one without it keeps the mark invisible
		// rather than gone.
		assertEquals(View.VISIBLE, row(chats, "阿杰").findViewById(R.id.tv_unread).getVisibility());
		assertEquals(View.INVISIBLE, row(chats, "小雨小助手").findViewById(R.id.tv_unread).getVisibility());
		tap(chats, "阿杰");
		Intent chat = started(contact, ImActivity.class);
		assertEquals(10002, chat.getIntExtra("IM_UID", 0));
		assertEquals("阿杰", chat.getStringExtra("IM_TONICK"));
		row(chats, "老王").findViewById(R.id.imgbtn_uitem1_play).performClick();
		assertEquals("b000000000000004", started(contact, VDetailActivity.class).getStringExtra(VDetailActivity.EXTRA_VID_KEY));
		// The new mail from 晴天 shows only the text after the bar, and after a pull down her chat
		// is the new top row, making four.
		StandIns.sendIm(10003, 10001, "<101>|在吗");
		pull(chats, 300);
		waitUntil("her message on top", () -> col(chats, R.id.tv_uitem1_name).size() == 4
				&& col(chats, R.id.tv_uitem1_name).get(0).equals("晴天"));
		assertEquals("在吗", col(chats, R.id.tv_umail_msg).get(0));

		click(contact, R.id.btn_tab_fensi); // newest fan first; 晴天 is not followed back
		final ListView fans = (ListView) contact.findViewById(R.id.lv_tab_fensi);
		waitUntil("粉丝", () -> col(fans, R.id.tv_uitem1_name).size() == 3);
		assertEquals(Arrays.asList("老王", "晴天", "阿杰"), col(fans, R.id.tv_uitem1_name));
		tap(fans, "老王");
		assertEquals(10004, started(contact, USpaceActivity.class).getIntExtra(USpaceActivity.EXTRA_UID, 0));
		// Following back from the fan row is checked on the backend that `StandIns` serves.
		row(fans, "晴天").findViewById(R.id.btn_contact_between).performClick();
		waitUntil("followed back", () -> StandIns.follows(10001, 10003));

		click(contact, R.id.btn_tab_guanzhu);
		final ListView follows = (ListView) contact.findViewById(R.id.lv_tab_guanzhu);
		waitUntil("关注", () -> col(follows, R.id.tv_uitem1_name).size() == 3);
		// The newly followed user comes first, and the follow count goes from 2 to 3.
		assertEquals(Arrays.asList("晴天", "老王", "阿杰"), col(follows, R.id.tv_uitem1_name));
		assertEquals("关注(3)", text(contact, R.id.btn_tab_guanzhu));
	}
}
