/*
 * The tests reach the settings tab through `EditProfileTest.sessionTab(3)`, tap its rows, and
 * follow each `InfoActivity` those rows start. They then check titles, lists filled from the
 * backend that `StandIns` serves, the length rule for feedback, the backgrounds of the switches,
 * the cache dialog and the cleared login. `settings` and `listed` are the shared steps: the first
 * returns the tab as a `SetsActivity`, and the second waits until the page's `ListView` has an
 * adapter before returning it.
 */
package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.EditProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallarix.lib.UtilTools;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.LoginActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.InfoActivity;
import com.zallarix.weiyu.act.SetsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The other version's settings tab (act.SetsActivity) and the pages it opens in act.InfoActivity:
 * help, about, update preview, feedback; its local switches, clearing the cache and quitting. The
 * update check, the account binding and the login screen that quitting starts need AppConfig's
 * hidden keys: they are not run.
 */
public class SettingsInfoTest extends AppTest {

	/**
	 * Runs before each test, so uid 10001 is saved before `settings` opens the session.
	 */
	@Before
	public void loggedInEarlier() {
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
	}

	static SetsActivity settings() throws Exception {
		// Index 3 is the settings tab, as in `OtherScreensTest`. The `instanceof` check turns a
		// wrong index into a plain assertion failure instead of a `ClassCastException`.
		Activity sets = EditProfileTest.sessionTab(3);
		assertTrue(sets instanceof SetsActivity);
		return (SetsActivity) sets;
	}

	/** The list InfoActivity fills from the backend's answer. */
	static ListAdapter listed(InfoActivity info) {
		final ListView lv = (ListView) info.findViewById(R.id.lv_preview);
		// The adapter is set only once the backend has answered. Waiting here means callers can
		// count rows at once, and a page that never gets an adapter stops the test at this wait.
		waitUntil("the page's list", () -> lv.getAdapter() != null);
		return lv.getAdapter();
	}

	@Test
	public void helpAndFeedbackFromTheSettingsTab() throws Exception {
		final SetsActivity sets = settings();
		// Waiting for the bound QQ nickname shows that the tab's own request has come back before
		// any row is tapped.
		waitUntil("my bound QQ", () -> text(sets, R.id.tv_qqnick).equals("QQ（小雨QQ）"));
		click(sets, R.id.rel_help);
		InfoActivity help = follow(sets, InfoActivity.class);
		assertEquals("用户帮助", text(help, R.id.tv_header_title));
		ListAdapter qa = listed(help);
		assertEquals(4, qa.getCount()); // question and answer pairs
		// Row 1 is built straight from the adapter with no parent view, and it must hold the
		// question followed by its answer, in that order.
		assertEquals(Arrays.asList("积分和微点有什么用？", "发布语音、评论、完成任务都能得到积分，积分决定等级；微点可以兑换鲜花送给喜欢的声音。"),
				texts(qa.getView(1, null, null)));

		click(sets, R.id.rel_feedback);
		final InfoActivity feed = follow(sets, InfoActivity.class);
		assertEquals("用户反馈", text(feed, R.id.tv_header_title));
		((EditText) feed.findViewById(R.id.edit_feed)).setText("希望能多一些歌曲");
		click(feed, R.id.btn_confirm_info);
		waitUntil("the feedback sent", () -> feed.isFinishing());
		assertEquals("提交反馈成功", ShadowToast.getTextOfLatestToast());
		// `StandIns.feedbacks` holds what the backend received. The singleton list shows that
		// exactly this one text was sent.
		assertEquals(Collections.singletonList("希望能多一些歌曲"), StandIns.feedbacks());
	}

	@Test
	public void aboutPagesAndTheUpdatePreview() throws Exception {
		SetsActivity sets = settings();
		click(sets, R.id.rel_aboutwy);
		InfoActivity about = follow(sets, InfoActivity.class);
		assertEquals("关于微雨", text(about, R.id.tv_header_title));
		// Both about pages open the same activity, but only the second one has `tv_aboutdy` in its
		// layout.
		assertNull(about.findViewById(R.id.tv_aboutdy));
		click(sets, R.id.rel_aboutdy);
		about = follow(sets, InfoActivity.class);
		assertEquals("关于多益", text(about, R.id.tv_header_title));
		assertNotNull(about.findViewById(R.id.tv_aboutdy));

		click(sets, R.id.rel_preview);
		InfoActivity preview = follow(sets, InfoActivity.class);
		assertEquals("更新预告", text(preview, R.id.tv_header_title));
		ListAdapter notes = listed(preview);
		assertEquals(4, notes.getCount());
		// For this page the adapter's items are the note strings themselves.
		assertEquals("语音详情页可以直接回复语音评论", notes.getItem(1));
		click(preview, R.id.btn_header_back);
		assertTrue(preview.isFinishing());
	}

	@Test
	public void feedbackNeedsFiveCharactersAndGoesOnce() throws Exception {
		SetsActivity sets = settings();
		click(sets, R.id.rel_feedback);
		final InfoActivity feed = follow(sets, InfoActivity.class);
		EditText text = (EditText) feed.findViewById(R.id.edit_feed);
		// Four characters are refused with a message and the page stays open; the five characters
		// below are accepted, so five is the lowest length that is sent.
		text.setText("四个字呢");
		click(feed, R.id.btn_confirm_info);
		assertEquals("反馈内容至少大于5个字符", ShadowToast.getTextOfLatestToast());
		assertFalse(feed.isFinishing());

		text.setText("五个字正好");
		text.onEditorAction(EditorInfo.IME_ACTION_SEND); // the keyboard's send
		feed.findViewById(R.id.btn_confirm_info).performClick(); // again before the answer: not sent
		waitUntil("the feedback sent", () -> feed.isFinishing());
		// The extra 500 gives any second request time to reach the backend, yet the list must
		// still hold one entry.
		advance(500);
		assertEquals(Collections.singletonList("五个字正好"), StandIns.feedbacks());
	}

	@Test
	public void switchesClearingTheCacheAndQuitting() throws Exception {
		SetsActivity sets = settings();
		click(sets, R.id.btn_sets_tip); // the switches stay on the phone
		// The first tap turns the tip switch off and leaves the other switch on; the next two taps
		// swap both switches.
		assertEquals(R.drawable.taboff, background(sets, R.id.btn_sets_tip));
		assertEquals(R.drawable.tabon, background(sets, R.id.btn_sets_pubstatus));
		click(sets, R.id.btn_sets_pubstatus);
		click(sets, R.id.btn_sets_tip);
		assertEquals(R.drawable.tabon, background(sets, R.id.btn_sets_tip));
		assertEquals(R.drawable.taboff, background(sets, R.id.btn_sets_pubstatus));

		// The file name is appended directly to `GetFolder`'s result, which puts an empty file in
		// the folder that is then cleared.
		File cached = new File(HttpTool.GetFolder() + "ident.jpg");
		new FileOutputStream(cached).close();
		click(sets, R.id.rel_clearcache);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定清楚缓存信息？", shadowOf(ask).getMessage().toString());
		// Choosing the negative button must keep the file; `advance(0)` runs whatever the click
		// posted before `exists` is read.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		advance(0);
		assertTrue(cached.exists());
		click(sets, R.id.rel_clearcache);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
		assertFalse(cached.exists());

		// Quitting is checked in three ways: it starts `LoginActivity`, it finishes the tab, and
		// it clears both the in-memory login and the saved uid.
		click(sets, R.id.btn_sets_quit);
		Intent login = shadowOf(sets).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(sets.isFinishing()); // on a phone its finish closes the tab host
		// `GetLogin` reads 0 after quitting, and the saved uid becomes an empty string rather than
		// going missing.
		assertEquals(0, HttpTool.GetLogin());
		assertEquals("", UtilTools.getPref("PREF_LOGIN_UID"));
	}

	/**
	 * This is the drawable resource that the view's background was created from, e.g. `taboff` or
	 * `tabon` for the switches.
	 */
	static int background(Activity a, int id) {
		View v = a.findViewById(id);
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}
}
