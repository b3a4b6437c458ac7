package com.zallarix.weiyu.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.JokeRecordActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.MusicRecordActivity;
import com.zallarix.weiyu.activity.SuiyiRecordActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Record and publish a free voice, a joke, a song (the say tab's three entries). */
public class RecordPublishTest extends VoiceTestBase {

	/** Opens the say tab's record entry id (a logged-in user's main screen). */
	static <T extends Activity> T entry(MainActivity main, int id, Class<T> cls) {
		ListView say = SayTaskTest.sayTab(main);
		row(say, 1).findViewById(id).performClick();
		return follow(main, cls);
	}

	/** Taps the recorder, lets seconds of speech pass, taps it again; returns the start time. */
	static long take(Activity a, int seconds) {
		long t0 = System.currentTimeMillis();
		click(a, R.id.rel_recorder);
		TextView vlong = (TextView) a.findViewById(R.id.tv_record_vlong);
		waitUntil(seconds + " s of speech", () -> vlong.getText().toString().equals(seconds + "  ''"));
		click(a, R.id.rel_recorder);
		return t0;
	}

	/** Records a take and taps the header's done button; returns the voice detail that opens. */
	static VDetailActivity publish(Activity a) {
		awaitTake(take(a, 3));
		int tips = ShadowToast.shownToastCount();
		click(a, R.id.image_view_head_right);
		waitUntil("the upload", () -> ShadowToast.shownToastCount() > tips && "上传成功，马上跳转".equals(tip()));
		advance(500);
		assertTrue(a.isFinishing());
		VDetailActivity detail = follow(a, VDetailActivity.class);
		waitUntil("the new voice's detail", () -> text(detail, R.id.tv_vtitle).length() > 0);
		return detail;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recordAndPublishVoiceJokeSong() {
		savedLogin(10001);
		MainActivity main = startMain();

		SuiyiRecordActivity suiyi = entry(main, R.id.item_image_view_record, SuiyiRecordActivity.class);
		((EditText) suiyi.findViewById(R.id.edit_desc)).setText("咖啡&茶");
		assertEquals("咖啡&茶", text(publish(suiyi), R.id.tv_vtitle));

		JokeRecordActivity joke = entry(main, R.id.item_image_view_joke, JokeRecordActivity.class);
		waitUntil("a joke", () -> text(joke, R.id.tv_recording_desc).length() > 0);
		String first = text(joke, R.id.tv_title).trim();
		click(joke, R.id.img_nextjoke);
		waitUntil("the next joke", () -> text(joke, R.id.tv_title).trim().length() > 0);
		String second = text(joke, R.id.tv_title).trim();
		assertNotEquals(first, second);
		assertEquals(second, text(publish(joke), R.id.tv_vtitle));

		MusicRecordActivity song = entry(main, R.id.item_image_view_song, MusicRecordActivity.class);
		waitUntil("a song", () -> text(song, R.id.tv_title).length() > 0);
		String firstSong = text(song, R.id.tv_title);
		click(song, R.id.img_nextmusic);
		waitUntil("the next song", () -> !text(song, R.id.tv_title).equals(firstSong) && text(song, R.id.tv_recording_desc).length() > 1);
		String title = text(song, R.id.tv_title);
		assertTrue(text(song, R.id.tv_recording_desc).contains(title));
		assertEquals(title, text(publish(song), R.id.tv_vtitle));
	}

	/** The title check of 随意录: none is refused; tabs and line breaks are taken out. A take under 3 s is dropped. */
	@Test
	public void suiyiTitleAndShortTake() throws Exception {
		savedLogin(10001);
		MainActivity main = startMain();
		SuiyiRecordActivity suiyi = entry(main, R.id.item_image_view_record, SuiyiRecordActivity.class);
		click(suiyi, R.id.rel_recorder);
		click(suiyi, R.id.rel_recorder);
		assertEquals("录音时间不能少于3秒", tip());
		assertEquals("开始录制", text(suiyi, R.id.tv_record_start));
		Thread.sleep(500); // the user starts again a moment later

		awaitTake(take(suiyi, 3));
		EditText title = (EditText) suiyi.findViewById(R.id.edit_desc);
		title.setText("   ");
		click(suiyi, R.id.image_view_head_right);
		assertEquals("请先输入标题", tip());
		assertFalse(suiyi.isFinishing());
		title.setText("雨\t后");
		click(suiyi, R.id.image_view_head_right);
		waitUntil("the upload", () -> "上传成功，马上跳转".equals(tip()));
		advance(500);
		VDetailActivity detail = follow(suiyi, VDetailActivity.class);
		waitUntil("the new voice's detail", () -> "雨后".equals(text(detail, R.id.tv_vtitle)));
	}

	/** Leaving a screen that holds a take asks first (header back on 随意录, the back key on the others). */
	@Test
	public void backWithATakeAsksToConfirm() {
		savedLogin(10001);
		MainActivity main = startMain();
		SuiyiRecordActivity suiyi = entry(main, R.id.item_image_view_record, SuiyiRecordActivity.class);
		click(suiyi, R.id.image_view_head_left);
		advance(500);
		assertTrue(suiyi.isFinishing());

		suiyi = entry(main, R.id.item_image_view_record, SuiyiRecordActivity.class);
		awaitTake(take(suiyi, 3));
		click(suiyi, R.id.image_view_head_left);
		confirm(suiyi, false);
		click(suiyi, R.id.image_view_head_left);
		confirm(suiyi, true);

		for (Class<? extends Activity> cls : Arrays.asList(JokeRecordActivity.class, MusicRecordActivity.class)) {
			Activity a = entry(main, cls == JokeRecordActivity.class ? R.id.item_image_view_joke : R.id.item_image_view_song, cls);
			awaitTake(take(a, 3));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			confirm(a, true);
		}
	}

	/** Answers the "you'll lose the take" question; the screen closes only when the user agrees. */
	static void confirm(Activity a, boolean leave) {
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("现在返回将丢失您未发布的语音", ((TextView) ask.findViewById(R.id.tv_dialog_tip)).getText().toString());
		ask.findViewById(leave ? R.id.btn_dlg_ok : R.id.btn_dlg_cancel).performClick();
		assertEquals(leave, a.isFinishing());
	}

	/** A joke that can't load; an upload that fails on the network or is refused keeps the take for another try. */
	@Test
	public void failedLoadsAndUploads() throws Exception {
		savedLogin(10001);
		MainActivity main = startMain();
		UrlString.setUrlBase(CLOSED);
		entry(main, R.id.item_image_view_joke, JokeRecordActivity.class);
		waitUntil("the joke tip", () -> "获取笑话失败".equals(tip()));

		UrlString.setUrlBase(StandIns.baseUrl());
		MusicRecordActivity song = entry(main, R.id.item_image_view_song, MusicRecordActivity.class);
		awaitTake(take(song, 3));
		UrlString.setUrlBase(CLOSED);
		click(song, R.id.image_view_head_right);
		waitUntil("the network tip", () -> "网络不给力，请检查网络连接".equals(tip()));
		server = answering("{\"code\":1002,\"msg\":\"录音文件为空\"}");
		click(song, R.id.image_view_head_right);
		waitUntil("the refusal", () -> "录音文件为空".equals(tip()));
		assertFalse(song.isFinishing());
		UrlString.setUrlBase(StandIns.baseUrl());
		click(song, R.id.image_view_head_right);
		waitUntil("the upload", () -> "上传成功，马上跳转".equals(tip()));
	}

	/** The take holds just the audio each read of the microphone gave, also when a read gives less than asked. */
	@Test
	public void takeHoldsWhatTheMicrophoneGave() {
		AtomicLong given = new AtomicLong();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				int n = size / 2 & ~1;
				LockSupport.parkNanos(n * 62500L);
				given.addAndGet(n);
				return n;
			}
		});
		savedLogin(10001);
		MainActivity main = startMain();
		SuiyiRecordActivity suiyi = entry(main, R.id.item_image_view_record, SuiyiRecordActivity.class);
		awaitTake(take(suiyi, 3));
		assertTrue(given.get() > 16000 * 2);
		assertEquals(given.get(), new File(FileManager.getOrgRecordPath()).length());
		assertEquals(given.get() + 44, new File(FileManager.getRecordPath()).length());
	}

	/** Recording works on a phone that started offline, before the user's figures (and the points bar) loaded. */
	@Test
	public void recordBeforeTheUsersFiguresLoad() {
		savedLogin(10001);
		UrlString.setUrlBase(CLOSED);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class);
		waitUntil("the network tip", () -> "网络不给力，请检查网络连接".equals(tip()));
		UrlString.setUrlBase(StandIns.baseUrl());
		click(main, R.id.frame_say);
		advance(300);
		row((ListView) main.findViewById(R.id.list_view_say), 1).findViewById(R.id.item_image_view_record).performClick();
		SuiyiRecordActivity suiyi = follow(main, SuiyiRecordActivity.class);
		awaitTake(take(suiyi, 3));
		assertEquals("重新录制", text(suiyi, R.id.tv_record_start));
	}
}
