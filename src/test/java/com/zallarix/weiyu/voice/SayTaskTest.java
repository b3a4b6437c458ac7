package com.zallarix.weiyu.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

/** The say tasks (说说) of MainActivity, answered in the record dialog. */
public class SayTaskTest extends VoiceTestBase {

	/** Taps the 说说 tab (switching to it, or refreshing it) and waits for its list. */
	static ListView sayTab(MainActivity main) {
		click(main, R.id.frame_say);
		advance(300);
		ListView say = (ListView) main.findViewById(R.id.list_view_say);
		waitUntil("the say tasks", () -> say.getVisibility() == View.VISIBLE && texts(row(say, 0)).contains("下拉刷新"));
		return say;
	}

	/** Opens the record dialog of the task in row pos. */
	static Dialog openTask(ListView say, int pos) {
		say.performItemClick(row(say, pos), pos, pos);
		return ShadowDialog.getLatestDialog();
	}

	/** Presses the dialog's record button, holds it for seconds, releases it; returns the press time. */
	static long hold(Dialog dlg, int seconds) {
		long t0 = System.currentTimeMillis();
		View button = dlg.findViewById(R.id.tv_record);
		touch(button, MotionEvent.ACTION_DOWN);
		TextView time = (TextView) dlg.findViewById(R.id.tv_time);
		waitUntil(seconds + " s of speech", () -> time.getText().toString().equals(seconds + "''"));
		touch(button, MotionEvent.ACTION_UP);
		return t0;
	}

	@Test
	public void recordAndUploadReply() {
		savedLogin(10001);
		MainActivity main = startMain();
		advance(1000); // the points bar shows a second after the start
		ListView say = sayTab(main);
		assertEquals("说说你最喜欢的季节", texts(row(say, 2)).get(0));
		int tasks = say.getCount();

		Dialog rec = openTask(say, 2);
		assertTrue(texts(rec.getWindow().getDecorView()).contains("说说你最喜欢的季节"));
		long t0 = hold(rec, 3);
		Dialog done = ShadowDialog.getLatestDialog();
		assertFalse(rec.isShowing());
		awaitTake(t0);
		done.findViewById(R.id.tv_complete).performClick();
		waitUntil("the task to leave the list", () -> say.getCount() == tasks - 1);
		advance(400); // the row slides out
		assertEquals("模仿一种动物的叫声", texts(row(say, 2)).get(0));
		// the tip rises and hides with its animation; the text it showed stays
		TextView tip = (TextView) main.findViewById(R.id.tv_tip);
		assertEquals("积分+1", tip.getText().toString());

		assertEquals("上传成功", tip());

		sayTab(main);
		assertEquals(tasks - 1, say.getCount());
		assertFalse(texts(say).contains("说说你最喜欢的季节"));
	}

	/** The reply of tid sent from the user's other phone. */
	static void doneElsewhere(int uid, String tid) throws Exception {
		UrlString u = as(uid, "cons.aspx", "dotask");
		u.putParame("tid", tid);
		u.putParame("reply", "");
		u.putParame("tasktype", 3);
		u.putParame("vlong", 1);
		assertEquals(1000, new JSONObject(HttpUtil.uploadFile(u, speexFile())).getInt("code"));
	}

	/** A task asks a user who is not logged in to log in first. */
	@Test
	public void loginFirst() {
		MainActivity main = startMain();
		ListView say = sayTab(main);
		say.performItemClick(row(say, 2), 2, 2);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(LoginActivity.REQ_ROCORD, login.requestCode);
	}

	/** With every task done, the tab says nobody has spoken yet. */
	@Test
	public void noTasksLeft() throws Exception {
		for (String tid : new String[] { "t2", "t3", "t4", "t5" })
			doneElsewhere(10001, tid);
		savedLogin(10001);
		MainActivity main = startMain();
		ListView say = sayTab(main);
		assertEquals(1, rows(say)); // the record entries only
		assertEquals(View.VISIBLE, main.findViewById(R.id.frame_no_data).getVisibility());
		assertTrue(texts(main.findViewById(R.id.frame_no_data)).contains("还没有人说话，快来说两句吧"));
	}

	/** Under 3 s is refused; 重录 opens a new record dialog; a failed upload keeps the task. */
	@Test
	public void shortTakeRecordAgainAndFailures() throws Exception {
		savedLogin(10001);
		MainActivity main = startMain();
		ListView say = sayTab(main);
		int tasks = say.getCount();
		Dialog rec = openTask(say, 2);
		touch(rec.findViewById(R.id.tv_record), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("录音时间不能少于3秒", tip());
		assertTrue(rec.isShowing());
		assertEquals(rec, ShadowDialog.getLatestDialog());
		Thread.sleep(500); // the user tries again a moment later

		awaitTake(hold(rec, 3));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again.isShowing() && again.findViewById(R.id.tv_record) != null);
		assertTrue(texts(again.getWindow().getDecorView()).contains("说说你最喜欢的季节"));

		awaitTake(hold(again, 3));
		UrlString.setUrlBase(CLOSED);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		waitUntil("the network tip", () -> "网络不给力，请检查网络连接".equals(tip()));

		UrlString.setUrlBase(StandIns.baseUrl());
		doneElsewhere(10001, "t2");
		awaitTake(hold(openTask(say, 2), 3));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		waitUntil("the failure tip", () -> "上传失败，请稍后再试".equals(tip()));
		assertEquals(tasks, say.getCount());
		assertEquals("说说你最喜欢的季节", texts(row(say, 2)).get(0));
	}
}
