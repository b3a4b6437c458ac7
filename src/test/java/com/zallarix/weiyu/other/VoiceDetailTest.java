/*
 * Opens the voice detail the way a logged-in session does and checks playback, the like and vote
 * counts, comments, reporting and the owner's edit screen against the StandIns backend.
 * fromTingting() and shown() are the shared entry: they launch the tab host, find the voice's row
 * in the 听听 list, make it playable, tap its play area and wait until the detail shows the owner's
 * nick. Counts and comments are checked twice, once on the open screen and once on a fresh launch
 * with the same intent, so that what the backend stored is proven and not just the local view. The
 * @Before login preference has to be written before any screen is launched.
 */
package com.zallarix.weiyu.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.AfterRecordActivity;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.act.MeActivity;
import com.zallarix.weiyu.act.RecActivity;
import com.zallarix.weiyu.act.ReportActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.detail.DetailBase;
import com.zallarix.weiyu.social.ChatTest;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The other version's voice detail (act.VDetailActivity), reached as a logged-in user's
 * session reaches it: from the 推荐 tab's 听听 list, or for one's own voice from the 我 tab. It plays
 * the voice, counts 赞/神曲/分 once each, takes comments by text and by hold-to-talk voice in pages
 * of ten, reports the voice, and lets its owner hide or publish it.
 */
public class VoiceDetailTest extends AppTest {
	static final String RAIN = "b000000000000004"; // 老王's 雨中的小巷, 8 s, with 小雨's voice comment of 4 s

	@Before
	public void loggedInEarlier() {
		// The saved login uid is what makes each launched screen act as user 10001 without a login
		// step.
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
	}

	/** The detail of vid, opened as the 推荐 tab's 听听 list opens it (the play area of its row). */
	static VDetailActivity fromTingting(String vid) throws Exception {
		TabHostActivity host = launch(TabHostActivity.class, OtherScreensTest.to(TabHostActivity.class));
		RecActivity rec = (RecActivity) OtherScreensTest.tab(host, 0);
		final ListView lv = (ListView) rec.findViewById(R.id.lv_tab_tingting);
		// Waits for more than three rows so that the row for vid has most likely been bound before
		// the visible children are scanned.
		waitUntil("the 听听 list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 3);
		// A short advance lets the list lay out its children; getChildCount() counts only those
		// laid out.
		advance(100);
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Children are indexed from the first visible position, so the adapter position is
			// that offset plus i.
			Object item = lv.getItemAtPosition(lv.getFirstVisiblePosition() + i);
			if (item instanceof VoiceItem && ((VoiceItem) item).VoiceID.equals(vid)) {
				DetailBase.playable(vid, ((VoiceItem) item).Vlong); // it plays as it opens
				lv.getChildAt(i).findViewById(R.id.inc_partplay).performClick();
			}
		}
		// follow() takes the detail activity the tap started, and shown() blocks until it has
		// loaded.
		return shown(follow(rec, VDetailActivity.class));
	}

	/** Waits until the detail shows its voice. */
	static VDetailActivity shown(final VDetailActivity d) {
		// The nick view may not exist yet while the layout is still being set, hence the null
		// check before reading its text.
		waitUntil("the detail", () -> d.findViewById(R.id.tv_vdetail_nick) != null && text(d, R.id.tv_vdetail_nick).length() > 0);
		advance(100);
		return d;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> counts(Activity d) {
		return Arrays.asList(text(d, R.id.tv_zannum), text(d, R.id.tv_godnum), text(d, R.id.tv_fennum));
	}

	static int image(Activity a, int id) {
		// The drawable's resource id identifies which on or off icon is showing, such as zan_on
		// versus the plain icon.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void type(Activity a, String text) {
		((EditText) a.findViewById(R.id.txt_reply)).setText(text);
	}

	/** Whole seconds of the voice the player downloaded (the backend's WAV: 8000 Hz, 16-bit, 44-byte header). */
	static long heardSeconds(String name) {
		// At 8000 samples of 2 bytes each, one second is 16000 bytes. For example, a 2-second file
		// of 32044 bytes gives (32044 - 44) / 16000 = 2. A partial second is dropped by the
		// integer division.
		return (new File(FileManager.getVlocalPath(name)).length() - 44) / 16000;
	}

	/** The comments the backend holds for vid, on page 1 (the app's own request). */
	static JSONArray storedComments(String vid) throws Exception {
		// The backend's first page lists the newest comment first, which
		// textCommentsShowAtOnceAndPageByTen relies on.
		return new JSONArray(new HttpTool().HttpGet("voice.aspx?act=getcomment&pageindex=1&vid=" + vid));
	}

	@Test
	public void detailPlaysAndCountsEachOnce() throws Exception {
		WyApplication.setUserId(10001); // 小雨 liked it in an earlier session, on another phone
		new HttpTool().HttpGet("voice.aspx?act=opevoice&opetype=3&vid=" + RAIN);
		// The user id is reset so the detail opens with the same state as any other test.
		WyApplication.setUserId(0);
		VDetailActivity d = fromTingting(RAIN); // opened from the list's play button: it plays by itself
		assertEquals("雨中的小巷", text(d, R.id.tv_header_title));
		assertTrue(texts(d.getWindow().getDecorView()).containsAll(Arrays.asList("老王", "下雨天在巷子口唱的", "8''", "小雨:", "4''")));

		final Button play = (Button) d.findViewById(R.id.btn_inc_play);
		waitUntil("the voice playing", () -> play.getBackground() instanceof AnimationDrawable);
		// The bar's maximum of 80 for this 8-second voice lets advancing 8000 ms play it to the
		// end and restore the play icon.
		assertEquals(80, ((ProgressBar) d.findViewById(R.id.prog_playprogress)).getMax());
		advance(8000);
		assertEquals(R.drawable.play_icon, shadowOf(play.getBackground()).getCreatedFromResId());

		// The like counts 1 from the earlier request; the fen count of 1 comes from the backend's
		// data. Tapping zan while it is already on changes nothing, and god and fen each go up
		// once, so 1,0,1 becomes 1,1,2.
		assertEquals(Arrays.asList("1", "0", "1"), counts(d));
		assertEquals(R.drawable.zan_on, image(d, R.id.img_zan));
		click(d, R.id.img_zan);
		click(d, R.id.img_god);
		click(d, R.id.img_fen);
		click(d, R.id.img_zan);
		assertEquals(Arrays.asList("1", "1", "2"), counts(d));
		// Back finishes the detail with RESULT_OK and the three counts as extras, so the list that
		// opened it can update its row.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the caller gets the counts
		assertTrue(d.isFinishing());
		assertEquals(VDetailActivity.RESULT_OK, shadowOf(d).getResultCode());
		Intent back = shadowOf(d).getResultIntent();
		assertEquals(Arrays.asList(1, 1, 2), Arrays.asList(back.getIntExtra(VDetailActivity.EXTRA_ZAN, 0),
				back.getIntExtra(VDetailActivity.EXTRA_SHENQU, 0), back.getIntExtra(VDetailActivity.EXTRA_CAI, 0)));

		final VDetailActivity again = launch(VDetailActivity.class, d.getIntent()); // the backend counted each once
		waitUntil("the counts", () -> again.findViewById(R.id.tv_zannum) != null && counts(again).equals(Arrays.asList("1", "1", "2")));
		assertEquals(R.drawable.god_on, image(again, R.id.img_god));
		// On a fresh launch god is already on from the first visit, so a second tap keeps the
		// count at 1.
		click(again, R.id.img_god);
		assertEquals(Arrays.asList("1", "1", "2"), counts(again));
	}

	@Test
	public void textCommentsShowAtOnceAndPageByTen() throws Exception {
		VDetailActivity d = fromTingting(RAIN);
		for (int i = 1; i <= 10; i++) {
			type(d, "第" + i + "条");
			// Each send clears the box, so the next type() starts empty and the last send leaves
			// it empty.
			click(d, R.id.btn_send);
		}
		assertEquals("", text(d, R.id.txt_reply));
		assertTrue(texts(d.findViewById(R.id.lv_vdetail_comments)).contains("第10条"));
		waitUntil("the comments stored", () -> {
			try {
				JSONArray a = storedComments(RAIN);
				// Exactly ten stored, newest first, confirms every send reached the backend in
				// order.
				return a.length() == 10 && a.getJSONObject(0).getString("content").equals("第10条");
			} catch (Exception e) {
				return false;
			}
		});

		// A fresh launch with the same intent loads the comments from the backend rather than from
		// the first screen.
		final VDetailActivity again = shown(launch(VDetailActivity.class, d.getIntent()));
		final ListView lv = (ListView) again.findViewById(R.id.lv_vdetail_comments);
		waitUntil("the first page", () -> texts(lv).contains("第10条"));
		click(again, R.id.btn_emotion);
		advance(300);
		assertEquals(View.VISIBLE, again.findViewById(R.id.emoticon_layout).getVisibility());
		// The list is scrolled to its end and then dragged upward (y 400 to 10), which asks for
		// the next page of ten.
		lv.setSelection(lv.getCount() - 1);
		advance(100);
		ChatTest.drag(lv, 100, 400, 10); // a finger on the list puts the emoticons away
		// The second page brings the older 4-second voice comment, which sat below the ten new
		// ones.
		waitUntil("the second page", () -> texts(lv).contains("4''"));
		advance(200);
		assertEquals(View.GONE, again.findViewById(R.id.emoticon_layout).getVisibility());
		lv.setSelection(lv.getCount() - 1);
		advance(100);
		ChatTest.drag(lv, 100, 400, 10);
		// A third page has nothing more, and the screen says so in a toast.
		waitUntil("the end", () -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voiceCommentByHoldToTalkIsListedAndPlays() throws Exception {
		VDetailActivity d = fromTingting(RAIN);
		// btn_change switches the input from text to hold-to-talk.
		click(d, R.id.btn_change);
		View speak = d.findViewById(R.id.btn_speak);
		ChatTest.touch(speak, MotionEvent.ACTION_DOWN);
		// A real 2.3-second hold, not a simulated clock, because the recorder runs on its own
		// thread; it yields a 2'' comment once cut to whole seconds.
		Thread.sleep(2300);
		ChatTest.touch(speak, MotionEvent.ACTION_UP);
		final ListView lv = (ListView) d.findViewById(R.id.lv_vdetail_comments);
		waitUntil("the voice comment", () -> lv.getAdapter().getCount() == 3 && texts(lv).contains("2''"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "提交中..." closes with the reloaded list
		Button btn = (Button) lv.getChildAt(1).findViewById(R.id.btn_comsimple_play);
		// The play button's tag holds the comment's voice id after its first four characters.
		String guid = btn.getTag().toString().substring(4);
		DetailBase.playable(guid, 2);
		lv.getChildAt(1).findViewById(R.id.rel_playctrl_comsimple).performClick();
		waitUntil("the comment playing", () -> btn.getBackground() instanceof AnimationDrawable);
		// The downloaded file's length shows the comment went through recording, upload and
		// download and still lasts 2 whole seconds.
		assertEquals(2, heardSeconds(guid)); // recorded, encoded and uploaded, then downloaded
	}

	@Test
	public void reportNeedsACategory() throws Exception {
		VDetailActivity d = fromTingting(RAIN);
		click(d, R.id.tv_report);
		ReportActivity r = follow(d, ReportActivity.class);
		click(r, R.id.btn_header_next);
		assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast());
		click(r, R.id.radio_r3);
		((EditText) r.findViewById(R.id.txt_report)).setText("唱得太吵");
		click(r, R.id.btn_header_next);
		waitUntil("the report taken", () -> StandIns.reports().size() == 1 && "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		advance(2000);
		assertTrue(r.isFinishing());
		JSONObject rep = StandIns.reports().get(0); // a voice's report: its id and owner, the category chosen
		// A voice's report uses rtype 2 and names the voice's owner as beuser; radio_r3 again
		// arrives as catalog 2.
		assertEquals(Arrays.asList("2", RAIN, "10004", "2", "唱得太吵"), Arrays.asList(rep.getString("rtype"),
				rep.getString("forguid"), rep.getString("beuser"), rep.getString("catalog"), rep.getString("reason")));
	}

	@Test
	public void ownerCannotCountItAndHidesIt() throws Exception {
		TabHostActivity host = launch(TabHostActivity.class, OtherScreensTest.to(TabHostActivity.class));
		// Tab index 2 is the 我 tab, whose list holds the logged-in user's own two voices.
		MeActivity me = (MeActivity) OtherScreensTest.tab(host, 2);
		final ListView lv = (ListView) me.findViewById(R.id.lv_voices);
		waitUntil("my voices", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		lv.performItemClick(null, 0, 0);
		VDetailActivity d = shown(follow(me, VDetailActivity.class));
		assertEquals("编辑", text(d, R.id.btn_header_next));
		// For the owner, report is hidden, the send area is gone and the header button reads 编辑.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_report).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btn_vdetail_send).getVisibility());
		click(d, R.id.img_zan);
		// The owner's own tap on zan is not counted.
		assertEquals("0", text(d, R.id.tv_zannum));

		click(d, R.id.btn_header_next);
		final AfterRecordActivity edit = follow(d, AfterRecordActivity.class);
		waitUntil("the voice's title", () -> text(edit, R.id.edit_after_title).equals("会说话的猫"));
		// The title is shown but cannot be edited; only visibility can change here.
		assertFalse(edit.findViewById(R.id.edit_after_title).isEnabled());
		assertEquals("不公开", text(edit, R.id.btn_header_next));
		click(edit, R.id.btn_header_next);
		// The button switches to 公开 once the voice is hidden, and the relaunch below shows the
		// backend kept that state.
		waitUntil("the voice hidden", () -> text(edit, R.id.btn_header_next).equals("公开"));
		final AfterRecordActivity again = launch(AfterRecordActivity.class, edit.getIntent()); // as the backend holds it now
		waitUntil("the hidden voice", () -> text(again, R.id.btn_header_next).equals("公开"));
		click(again, R.id.btn_header_next);
		waitUntil("the voice public again", () -> text(again, R.id.btn_header_next).equals("不公开"));
	}
}
