/*
 * Drives the chat screen through Robolectric against a chat server that StandIns can feed and
 * query, logged in as user 10001. Each test first reaches a chat, either through contacts() and
 * chatWith() or from a voice's detail, and then registers it through opened(). Registering puts it
 * in OPEN, which leaveChats() empties after every test by pressing back until each chat finishes.
 * The other helpers read the chat's rows, tap the emoticon panel, count rendered faces and hold
 * the talk button for a real span of time.
 */
package com.zallarix.weiyu.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.ImMessage;
import com.zallarix.lib.modal.UMessage;
import com.zallarix.network.HttpTool;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.ContactActivity;
import com.zallarix.weiyu.act.ImActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.detail.DetailBase;
import com.zallarix.weiyu.social.ChatTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The other version's chat (act.ImActivity), opened from the 联系人 tab's 私信 list and from
 * a voice's detail: history in pages of twenty, text with emoticons, hold-to-talk voice, and what
 * the other user sends over the chat socket.
 */
public class ImChatTest extends AppTest {
	/**
	 * Every chat reached through opened(), shared across helpers so that leaveChats() can close
	 * them; it is cleared after each test.
	 */
	static final List<ImActivity> OPEN = new ArrayList<ImActivity>();

	@Before
	public void loggedInEarlier() {
		// Written before each test so that screens opened afterwards find user 10001 signed in.
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
	}

	/** Chats still open at a test's end are left with back, so no socket outlives its test. */
	@After
	public void leaveChats() {
		// Back is repeated because one press may not finish the chat:
		// chatPagesReceivesAndSendsText needs two after it has opened the emoticon panel.
		for (ImActivity chat : OPEN)
			while (!chat.isFinishing())
				back(chat);
		OPEN.clear();
		// Finishing the activities is not enough: the test also waits until the server no longer
		// reports 10001 online, so the next test starts offline.
		waitUntil("the sockets closed", () -> !StandIns.imOnline(10001));
	}

	static void back(ImActivity chat) {
		// Only ACTION_DOWN is dispatched; the 200 ms advance lets the screen act on it.
		chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		advance(200);
	}

	/** The contacts tab of a logged-in session, its 私信 list loaded. */
	static ContactActivity contacts() throws Exception {
		TabHostActivity host = launch(TabHostActivity.class, OtherScreensTest.to(TabHostActivity.class));
		ContactActivity c = (ContactActivity) OtherScreensTest.tab(host, 1);
		final ListView lv = (ListView) c.findViewById(R.id.lv_tab_sixin);
		// Waits for more than two rows, not just an adapter, so the 私信 entries have arrived before
		// a row is tapped.
		waitUntil("the 私信 list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 2);
		return c;
	}

	/**
	 * Taps uid's row in the 私信 list and starts the chat its intent names; its history arrives
	 * before the chat is first drawn (a network that answers faster than the phone draws). Waits
	 * until the chat shows with its socket.
	 */
	static ImActivity chatWith(ContactActivity c, int uid) {
		ListView lv = (ListView) c.findViewById(R.id.lv_tab_sixin);
		// There is no break, so every row for uid is clicked; with no such row no intent is
		// recorded, and the check below fails on the null intent.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof UMessage && ((UMessage) lv.getItemAtPosition(i)).userid == uid)
				lv.performItemClick(null, i, i);
		Intent next = shadowOf(c).getNextStartedActivity();
		assertEquals(ImActivity.class.getName(), next.getComponent().getClassName());
		// Only create() runs here, and the history wait sits before start(), so the reply lands
		// before the chat is laid out.
		final ActivityController<ImActivity> chat = Robolectric.buildActivity(ImActivity.class, next).create();
		waitUntil("the history", () -> list(chat.get()).getAdapter() != null);
		return opened(chat.start().postCreate(null).resume().postResume().visible().get());
	}

	static ImActivity opened(final ImActivity chat) {
		OPEN.add(chat);
		// Both conditions are needed: rows can show while the socket is still connecting, and the
		// server's online flag is what leaveChats() later waits to clear.
		waitUntil("the chat and its socket", () -> list(chat).getAdapter() != null && StandIns.imOnline(10001));
		advance(200);
		return chat;
	}

	static ListView list(ImActivity chat) {
		return (ListView) chat.findViewById(R.id.lv_ims);
	}

	/** The contents of the chat's rows, oldest first. */
	static List<String> messages(ImActivity chat) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list(chat).getAdapter();
		// Rows whose item is not an ImMessage are skipped, and a missing adapter gives an empty
		// list instead of an error.
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof ImMessage)
				out.add(((ImMessage) a.getItem(i)).content);
		return out;
	}

	static String last(ImActivity chat) {
		List<String> m = messages(chat);
		// Returns the empty string when there are no messages, so waits that compare last() with a
		// text simply keep polling.
		return m.isEmpty() ? "" : m.get(m.size() - 1);
	}

	/** Opens the emoticon panel and taps its first face, as a finger does (down, up). */
	static void tapFirstFace(ImActivity chat) {
		click(chat, R.id.btn_emotion);
		advance(300);
		ViewPager pager = (ViewPager) chat.findViewById(R.id.view_pager);
		ViewGroup grid = null;
		// If no page sits at left 0, grid stays null and the touches below fail.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == 0) // the first page, the one shown
				grid = (ViewGroup) pager.getChildAt(i).findViewById(R.id.grid);
		ChatTest.touch(grid.getChildAt(0), MotionEvent.ACTION_DOWN);
		ChatTest.touch(grid.getChildAt(0), MotionEvent.ACTION_UP);
	}

	/** The emoticon images in the texts under v. */
	static int faces(View v) {
		int n = 0;
		if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned)
			n += ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), ImageSpan.class).length;
		// Recurses depth first into every child, so faces(list) counts the faces in all rows
		// currently laid out.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += faces(((ViewGroup) v).getChildAt(i));
		return n;
	}

	static void holdToTalk(ImActivity chat, long ms) throws InterruptedException {
		View speak = chat.findViewById(R.id.btn_speak);
		ChatTest.touch(speak, MotionEvent.ACTION_DOWN);
		// Real time passes between down and up because the recording length is measured by the
		// clock: 2300 ms shows as 2'' and 1000 ms is refused as too short.
		Thread.sleep(ms);
		ChatTest.touch(speak, MotionEvent.ACTION_UP);
	}

	@Test
	public void chatPagesReceivesAndSendsText() throws Exception {
		// With the two older messages that 10002 already has in this chat, these 18 make the
		// newest 20 a full first page.
		for (int i = 1; i <= 18; i++)
			StandIns.sendIm(10002, 10001, "<101>|第" + i + "条");
		ContactActivity c = contacts();
		final ImActivity chat = chatWith(c, 10002);
		assertEquals("阿杰", ((TextView) chat.findViewById(R.id.tv_header_title)).getText().toString());
		assertEquals(20, messages(chat).size());
		// The first page therefore starts at the two seeded messages before 第1条; the one message
		// older than them, 你好呀, is left for the next page.
		assertEquals(Arrays.asList("你好，谢谢你的花", "周末一起去爬山吗", "第1条"), messages(chat).subList(0, 3));
		assertEquals("第18条", last(chat));
		assertEquals(list(chat).getCount() - 1, list(chat).getLastVisiblePosition()); // it opens at the newest
		// Polls the server's unread check until its message is "1" after the chat has opened.
		waitUntil("阿杰's messages read", () -> new RetMsg(new HttpTool().HttpGet("cons.aspx?act=checkunread")).GetMsg().equals("1"));

		ListView lv = list(chat);
		// The list must show its first row before the drag, because the older page is asked for
		// from the top.
		lv.setSelection(0);
		advance(100);
		ChatTest.drag(lv, 100, 10, 400);
		// 20 + 1 = 21: a single older message exists, so the second page adds only 你好呀.
		waitUntil("the older page", () -> messages(chat).size() == 21);
		assertEquals("你好呀", messages(chat).get(0));

		StandIns.sendIm(10002, 10001, "<101>|晚上见");
		waitUntil("her message", () -> last(chat).equals("晚上见"));

		((EditText) chat.findViewById(R.id.txt_reply)).append("好的");
		tapFirstFace(chat);
		// The face enters the reply box as the text #1 after what was typed.
		assertEquals("好的#1", ((EditText) chat.findViewById(R.id.txt_reply)).getText().toString());
		click(chat, R.id.btn_send);
		assertEquals("好的#1", last(chat));
		back(chat);
		back(chat);
		waitUntil("the chat left", () -> !StandIns.imOnline(10001));

		final ImActivity again = chatWith(c, 10002); // the chat server stored both
		// The server now holds 23 messages; the newest 20 begin at 第1条, so indices 17 to 19 are
		// 第18条, 晚上见 and 好的#1.
		assertEquals(Arrays.asList("第18条", "晚上见", "好的#1"), messages(again).subList(17, 20));
		advance(200);
		// The stored text #1 is drawn as a single ImageSpan, not as the characters.
		assertEquals(1, faces(list(again))); // #1 shows as its face
	}

	/** Voices both ways, each shown at once below a screenful of history, and played. */
	@Test
	public void voicesGoBothWaysAndPlay() throws Exception {
		for (int i = 1; i <= 18; i++)
			StandIns.sendIm(10002, 10001, "<101>|第" + i + "条");
		final ImActivity chat = chatWith(contacts(), 10002);
		StandIns.sendIm(10002, 10001, "<102>|663499bc00400001"); // her voice, 4 s
		// The row shows when its content is the voice id and its length label reads 4''.
		waitUntil("her voice", () -> last(chat).equals("663499bc00400001") && texts(list(chat)).contains("4''"));

		// Switches the input to the talk button before it is held.
		click(chat, R.id.btn_change);
		holdToTalk(chat, 2300);
		// The sender's own voice appears locally with a [语音]| prefix and a length label of 2'' for
		// a 2300 ms hold.
		waitUntil("my voice", () -> last(chat).startsWith("[语音]|") && texts(list(chat)).contains("2''"));
		back(chat);
		// Reopening reloads the history from the server, so the last content is now the stored
		// voice id and not the local [语音]| text.
		ImActivity again = chatWith(contacts(), 10002);
		final String id = last(again);
		DetailBase.playable(id, 2);
		ListView lv = list(again);
		// The chat opens at its newest row, so the last laid-out child is the newest voice.
		View row = lv.getChildAt(lv.getChildCount() - 1);
		row.findViewById(R.id.im_content).performClick();
		final Button btn = (Button) row.findViewById(R.id.btn_im_play);
		// While it plays, the play button's background is swapped for an AnimationDrawable.
		waitUntil("my voice playing", () -> btn.getBackground() instanceof AnimationDrawable);
		assertEquals(2, VoiceDetailTest.heardSeconds(id));
	}

	@Test
	public void firstMessageToAVoicesOwner() throws Exception {
		VDetailActivity d = VoiceDetailTest.fromTingting("b000000000000003"); // 晴天's; no chat with her yet
		click(d, R.id.btn_vdetail_send);
		// opened() puts this chat into OPEN as well, so its socket is closed after the test.
		final ImActivity chat = opened(follow(d, ImActivity.class));
		assertEquals("晴天", ((TextView) chat.findViewById(R.id.tv_header_title)).getText().toString());
		// No chat with 晴天 exists yet, so the history is empty while the header already shows her
		// name.
		assertEquals(0, messages(chat).size());
		((EditText) chat.findViewById(R.id.txt_reply)).append("你好");
		click(chat, R.id.btn_send);
		waitUntil("the first message", () -> messages(chat).equals(Arrays.asList("你好")));
	}

	@Test
	public void blankOrTooLongTextAndTooShortVoiceAreNotSent() throws Exception {
		final ImActivity chat = chatWith(contacts(), 10002);
		EditText box = (EditText) chat.findViewById(R.id.txt_reply);
		box.append("   ");
		click(chat, R.id.btn_send);
		// Three is 10002's existing history, so a reply of only spaces added no row.
		assertEquals(3, messages(chat).size());
		box.setText("");
		StringBuilder s = new StringBuilder();
		// 141 characters, one over the 140 limit that the toast names.
		for (int i = 0; i < 141; i++)
			s.append('字');
		box.append(s);
		click(chat, R.id.btn_send);
		assertEquals("最多只能发送140个字", ShadowToast.getTextOfLatestToast());
		// The refused text stays in the box and is not cleared.
		assertEquals(141, box.getText().length());

		click(chat, R.id.btn_change);
		holdToTalk(chat, 1000);
		assertEquals("语音太短", ShadowToast.getTextOfLatestToast());
		// The extra second gives a late send time to appear before the count is checked again.
		advance(1000);
		assertEquals(3, messages(chat).size());
	}
}
