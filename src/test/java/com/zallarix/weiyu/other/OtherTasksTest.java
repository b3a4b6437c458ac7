package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.OtherRegistrationTest.record;
import static com.zallarix.weiyu.other.OtherRegistrationTest.text;
import static com.zallarix.weiyu.other.OtherScreensTest.tab;
import static com.zallarix.weiyu.other.OtherScreensTest.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.SuibActivity;
import com.zallarix.weiyu.act.GuessTaskActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VoiceTaskActivity;
import com.zallarix.weiyu.detail.DetailBase;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.voice.VoiceTestBase;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * The task screens (act.GuessTaskActivity, act.VoiceTaskActivity) and
 * weiyu.SuibActivity's list. Nothing in the tree starts them; they open as Android starts them.
 * The task screens send their first request in onCreate, before lib.BaseActivity.onStart restores
 * the saved login, so the user's session (the tab host and its first tab) is open first.
 */
public class OtherTasksTest extends AppTest {

	/** A logged-in user of the other version opens the app: the tab host, whose first tab restores the login. */
	static void session(int uid) throws Exception {
		UtilTools.writePref("PREF_LOGIN_UID", String.valueOf(uid));
		tab(launch(TabHostActivity.class, to(TabHostActivity.class)), 0);
	}

	static String tipAfter(String what, String tip) {
		waitUntil(what, () -> tip.equals(ShadowToast.getTextOfLatestToast()));
		return tip;
	}

	static int backgroundRes(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** The guess task's voice plays; an empty answer is refused; a wrong answer scores nothing, a right one its points; the next task follows. */
	@Test
	public void guessTaskPlaysAndScoresAnswers() throws Exception {
		session(10002);
		GuessTaskActivity guess = launch(GuessTaskActivity.class, to(GuessTaskActivity.class));
		EditText answer = (EditText) guess.findViewById(R.id.txt_taskanswer);
		waitUntil("a task", () -> answer.getHint() != null);
		String first = answer.getHint().toString();
		boolean song = first.contains("唱的"); // task 101 on 老王's song b…04 (8 s), else 102 on 小雨's joke b…05 (5 s)
		DetailBase.playable(song ? "b000000000000004" : "b000000000000005", song ? 8 : 5);
		assertEquals(song ? "8''" : "5''", text(guess, R.id.tv_inc_time));
		click(guess, R.id.rel_ellipse_play);
		waitUntil("playing", () -> backgroundRes(guess.findViewById(R.id.btn_inc_play)) == R.anim.playing);

		click(guess, R.id.btn_header_next);
		assertEquals("请输入你的答案", ShadowToast.getTextOfLatestToast());
		answer.setText("不知道");
		click(guess, R.id.btn_header_next);
		tipAfter("the wrong answer", "哎呀，回答错误了");
		assertEquals(88, StandIns.user(10002).getInt("points"));
		waitUntil("the next task", () -> !first.equals(String.valueOf(answer.getHint())));
		answer.setText(song ? "猫" : "是雨中的小巷吧"); // the other task's answer
		click(guess, R.id.btn_header_next);
		tipAfter("the right answer", "恭喜你，回答正确\n积分+2 微点+1");
		JSONObject u = StandIns.user(10002);
		assertEquals(90, u.getInt("points"));
		assertEquals(4, u.getInt("golden"));
	}

	/** 说说观点: a too short answer is not sent; one the backend did not take can be recorded again; a recorded one is uploaded and scores; with no task left the screen closes. */
	@Test
	public void voiceTaskRecordsAnswersUntilNoneIsLeft() throws Exception {
		session(10001); // of the two 说说观点 tasks, one is on 小雨's own voice
		VoiceTaskActivity task = launch(VoiceTaskActivity.class, to(VoiceTaskActivity.class).putExtra(VoiceTaskActivity.EXTRA_TTYPE, 3));
		assertEquals("说说观点", text(task, R.id.tv_header_title));
		waitUntil("the task", () -> text(task, R.id.tv_recording_desc).equals("周末去哪儿玩最好？说说你的想法"));
		record(task, 1);
		assertEquals("语音录制时间太短", ShadowToast.getTextOfLatestToast());
		advance(3000); // the button takes a new recording 3 s later
		UrlString.setUrlBase(VoiceTestBase.CLOSED); // not taken: the task stays for another recording
		record(task, 3);
		tipAfter("the failed upload", "任务提交失败，请重试");
		assertEquals("周末去哪儿玩最好？说说你的想法", text(task, R.id.tv_recording_desc));
		UrlString.setUrlBase(StandIns.baseUrl());
		VoiceTestBase.awaitTake(record(task, 3));
		tipAfter("the upload", "任务提交成功，马上进入下一条");
		JSONObject u = StandIns.user(10001);
		assertEquals(38, u.getInt("points"));
		assertEquals(13, u.getInt("golden"));
		waitUntil("no task left: closed", task::isFinishing);
	}

	/**
	 * 随便听听 lists the public voices; play plays the tapped row's voice, its icon animated until
	 * the voice ends; the avatar opens the owner's space; without the network it closes. The screen
	 * opens before the backend answers.
	 */
	@Test
	public void suibListsPlaysAndOpensSpaces() throws Exception {
		CountDownLatch held = new CountDownLatch(1);
		HttpServer slow = answering("[]", held);
		try {
			ListView pending = (ListView) launch(SuibActivity.class, to(SuibActivity.class)).findViewById(R.id.list_suib);
			assertNull(pending.getAdapter());
			held.countDown();
			waitUntil("the empty list", () -> pending.getAdapter() != null && pending.getAdapter().isEmpty());
		} finally {
			slow.stop(0);
		}
		UrlString.setUrlBase(StandIns.baseUrl());
		SuibActivity suib = launch(SuibActivity.class, to(SuibActivity.class));
		ListView list = (ListView) suib.findViewById(R.id.list_suib);
		waitUntil("the list", () -> list.getAdapter() != null);
		assertEquals(7, list.getAdapter().getCount());
		advance(100);
		View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
		VoiceItem v0 = (VoiceItem) list.getAdapter().getItem(0);
		assertEquals(v0.VoiceTile, ((TextView) row0.findViewById(R.id.tv_item1_sign)).getText().toString());
		VoiceItem v1 = (VoiceItem) list.getAdapter().getItem(1);
		DetailBase.playable(v1.VoiceID + ".wav", v1.Vlong);
		row0.findViewById(R.id.inc_partplay).performClick();
		assertEquals(R.anim.playing, backgroundRes(row0.findViewById(R.id.btn_ctrl_play)));
		row1.findViewById(R.id.inc_partplay).performClick();
		assertEquals(R.drawable.play_icon, backgroundRes(row0.findViewById(R.id.btn_ctrl_play)));
		assertEquals(R.anim.playing, backgroundRes(row1.findViewById(R.id.btn_ctrl_play)));
		waitUntil("row 1's voice fetched", () -> VoiceDetailTest.heardSeconds(v1.VoiceID + ".wav") == v1.Vlong);
		advance(v1.Vlong * 1000 + 200);
		assertEquals(R.drawable.play_icon, backgroundRes(row1.findViewById(R.id.btn_ctrl_play)));
		row0.findViewById(R.id.img_item1_ident).performClick();
		Intent space = shadowOf(suib).getNextStartedActivity();
		assertEquals(USpaceActivity.class.getName(), space.getComponent().getClassName());
		assertEquals(v0.UserId, space.getIntExtra(USpaceActivity.EXTRA_UID, 0));
		assertTrue(v0.UserId > 0);

		UrlString.setUrlBase(VoiceTestBase.CLOSED);
		waitUntil("closed", launch(SuibActivity.class, to(SuibActivity.class))::isFinishing);
		assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
	}
}
