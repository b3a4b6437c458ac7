package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.server.WyApi;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** A voice comment, held at least 2 s on the comment button; sliding off cancels it. */
public class CommentTest extends DetailBase {

	/** What the backend answers to a request the app makes, handed to the handler it is given. */
	static String answer(Consumer<Handler> request) {
		final String[] body = new String[1];
		request.accept(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				body[0] = (String) msg.obj;
			}
		});
		waitUntil("the answer", () -> body[0] != null);
		return body[0];
	}

	/** The chat of the logged-in user with peer, as the app pages it. */
	static JSONArray chatWith(int peer) throws JSONException {
		return new JSONArray(answer(h -> WyApi.getInstance().getChatMsg(h, 1, "", 20, peer)));
	}

	/** A user's points as the backend has them. */
	static int points(int uid) throws JSONException {
		return new JSONObject(answer(h -> WyApi.getInstance().getUserInfo(h, 1, uid))).getInt("points");
	}

	@Test
	public void heldCommentGoesToTheAuthor() throws JSONException {
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		View comment = d.findViewById(R.id.image_view_comment);
		touch(d, comment, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals("手指上滑，取消发送", text(d, R.id.tv_tips));
		hold(2300);
		touch(d, comment, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(string(R.string.voice_upload), tip());
		waitUntil("the points tip for the comment", () -> "积分+1".equals(text(d, R.id.tv_tip)));
		JSONArray chat = chatWith(10003);
		for (long end = System.currentTimeMillis() + 10000; chat.length() == 0 && System.currentTimeMillis() < end; chat = chatWith(10003))
			hold(200); // the notice follows the upload after 2 s
		hold(500); // and the comment itself after the notice
		String notice = chat.getJSONObject(chat.length() - 1).getString("message");
		assertEquals(107, chat.getJSONObject(chat.length() - 1).getInt("systype"));
		assertTrue(notice, notice.matches("\\[小雨\\]评论了语音\\[今天的心情\\]\\|b000000000000003\\|\\w{16}\\|2"));
		assertEquals(36, points(10001)); // the comment itself (voice.aspx comment) earned the point
	}

	@Test
	public void commentWrittenBeforeItsUploadStartsIsSent() throws Exception {
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		View comment = d.findViewById(R.id.image_view_comment);
		poolBusyUntilRecorded();
		touch(d, comment, MotionEvent.ACTION_DOWN, 0, 0);
		hold(2300);
		touch(d, comment, MotionEvent.ACTION_UP, 0, 0);
		for (long end = System.currentTimeMillis() + 15000; points(10001) == 35 && System.currentTimeMillis() < end; )
			hold(200);
		assertEquals(36, points(10001)); // the comment was uploaded and registered
	}

	@Test
	public void slidOffOrShortCommentIsNotSent() throws JSONException {
		savedLogin(10001);
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		View comment = d.findViewById(R.id.image_view_comment);
		touch(d, comment, MotionEvent.ACTION_DOWN, 0, 0);
		hold(2300);
		touch(d, comment, MotionEvent.ACTION_MOVE, 0, -200);
		assertEquals("松开手指，取消发送", text(d, R.id.tv_tips));
		touch(d, comment, MotionEvent.ACTION_UP, 0, -200);
		assertEquals("0/3''", text(d, R.id.tv_tips));

		hold(1500);
		touch(d, comment, MotionEvent.ACTION_DOWN, 0, 0);
		hold(1000);
		touch(d, comment, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(string(R.string.record_time_short), tip());
		hold(3000);
		assertEquals(0, chatWith(10003).length());
		assertEquals(35, points(10001));
		assertEquals("", text(d, R.id.tv_tip));
	}

	@Test
	public void commentAsksGuestToLogIn() {
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		View comment = d.findViewById(R.id.image_view_comment);
		touch(d, comment, MotionEvent.ACTION_DOWN, 0, 0);
		touch(d, comment, MotionEvent.ACTION_UP, 0, 0);
		follow(d, LoginActivity.class);
	}
}
