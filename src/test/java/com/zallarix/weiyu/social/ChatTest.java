package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.model.ImMessage;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import standins.StandIns;

/**
 * The chat (ImDetailActivity over WySocket and the backend), opened with the intent
 * ActivityUtil.toImdetail builds; its helpers serve the location, photo and push tests too.
 */
public class ChatTest extends AppTest {
	static final List<ActivityController<ImDetailActivity>> OPEN = new ArrayList<ActivityController<ImDetailActivity>>();

	/** Opens the chat with herid as a session row or a user's space does (ActivityUtil.toImdetail's intent). */
	static ActivityController<ImDetailActivity> openChat(int herid, String nick, int sex) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ImDetailActivity.class)
				.putExtra(ImDetailActivity.EXTRA_TO_UID, herid).putExtra(ImDetailActivity.EXTRA_TO_NICK, nick)
				.putExtra(ImDetailActivity.EXTRA_TO_SEX, sex);
		ActivityController<ImDetailActivity> c = Robolectric.buildActivity(ImDetailActivity.class, in).setup();
		OPEN.add(c);
		final ImDetailActivity chat = c.get();
		waitUntil("the chat and its socket", () -> list(chat).getAdapter() != null && WyApplication.getLoginDetail() != null
				&& StandIns.imOnline(WyApplication.getUserId()));
		return c;
	}

	/** Back pressed: the chat finishes and Android pauses and destroys it (its socket closes). */
	static void back(ActivityController<ImDetailActivity> c) {
		c.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		OPEN.remove(c);
		waitUntil("the socket closed", () -> !StandIns.imOnline(WyApplication.getUserId()));
	}

	/** Chats still open at a test's end are closed, so no socket of this test outlives it. */
	static void closeChats() {
		while (!OPEN.isEmpty())
			back(OPEN.get(0));
	}

	@After
	public void closeOpenChats() {
		closeChats();
	}

	static ListView list(ImDetailActivity chat) {
		return (ListView) chat.findViewById(R.id.list_view_chat);
	}

	/** The contents of the chat's rows (time markers left out), oldest first. */
	static List<String> messages(ImDetailActivity chat) {
		List<String> out = new ArrayList<String>();
		ListAdapter a = list(chat).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof ImMessage && ((ImMessage) a.getItem(i)).sysType != -1)
				out.add(((ImMessage) a.getItem(i)).content);
		return out;
	}

	/** The n-th message from the end (1 = the newest). */
	static ImMessage last(ImDetailActivity chat, int n) {
		ListAdapter a = list(chat).getAdapter();
		for (int i = a.getCount() - 1; i >= 0; i--)
			if (a.getItem(i) instanceof ImMessage && ((ImMessage) a.getItem(i)).sysType != -1 && --n == 0)
				return (ImMessage) a.getItem(i);
		return null;
	}

	/** True when the newest n messages all went through (state 1). */
	static boolean sent(ImDetailActivity chat, int n) {
		for (int i = 1; i <= n; i++)
			if (last(chat, i) == null || last(chat, i).state != 1)
				return false;
		return true;
	}

	/** The views with id under v. */
	static List<View> views(View v, int id) {
		List<View> out = new ArrayList<View>();
		if (v.getId() == id)
			out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(views(((ViewGroup) v).getChildAt(i), id));
		return out;
	}

	/** The chat's photo views on screen that show a downloaded picture (not "loading", not "no photo"). */
	static List<ImageView> photos(View v) {
		List<ImageView> out = new ArrayList<ImageView>();
		Drawable d = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		if ((v.getId() == R.id.img_photo_right || v.getId() == R.id.img_photo_left) && d instanceof BitmapDrawable
				&& ((BitmapDrawable) d).getBitmap() != null && shadowOf(d).getCreatedFromResId() <= 0)
			out.add((ImageView) v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(photos(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static int mailIcon(MainActivity main) {
		return shadowOf(main.findViewById(R.id.image_view_head_right).getBackground()).getCreatedFromResId();
	}

	static void type(ImDetailActivity chat, String text) {
		((EditText) chat.findViewById(R.id.txt_reply)).append(text);
	}

	/** A finger drag on v from (x, y0) to (x, y1). */
	public static void drag(View v, float x, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y1, 0));
	}

	/** A touch on v at its centre, in screen coordinates as Android reports them. */
	public static void touch(View v, int action) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0));
	}

	/** Opens the emotion panel on tab tabId and taps its first cell. */
	static void tapEmotion(ImDetailActivity chat, int tabId) {
		if (!chat.findViewById(R.id.linear_emotion).isShown()) {
			click(chat, R.id.img_emotion);
			advance(400);
		}
		click(chat, tabId);
		advance(100);
		ViewPager pager = (ViewPager) chat.findViewById(R.id.view_pager_emotion);
		GridView grid = (GridView) pager.getChildAt(0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		advance(100);
	}

	/** Free space on the phone's storage (StatFs reports none until told). */
	static void storageSpace() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
	}

	/** A real picture file, as the gallery or the camera leaves it. */
	public static File picture(String path, int w, int h) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Taps id in the add panel and answers the picker it starts with data. */
	static Intent pick(ImDetailActivity chat, int id) {
		if (!chat.findViewById(R.id.linear_add).isShown()) {
			click(chat, R.id.img_add);
			advance(400);
		}
		click(chat, id);
		return shadowOf(chat).getNextStartedActivityForResult().intent;
	}

	/**
	 * The phone's media store (Android's "media" provider, which the host lacks): it scans a file
	 * into a content Uri (Intent hands the camera's EXTRA_OUTPUT file to it) and answers the _data
	 * query for such a Uri.
	 */
	public static class MediaStoreStandIn extends Provider {
		final List<String> paths = new ArrayList<String>();

		public Uri add(String path) {
			paths.add(path);
			return Uri.parse("content://media/external/images/media/" + paths.size());
		}

		public String path(Uri uri) {
			return paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg)); // scan_file
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path(uri) });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/*";
		}
	}

	/** Sends a photo from the gallery (its content Uri), an ask-photo (a file Uri) and a camera shot. */
	static void sendPhotos(ImDetailActivity chat) throws IOException {
		storageSpace();
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		String dcim = Environment.getExternalStorageDirectory() + "/DCIM/";
		Intent req = pick(chat, R.id.img_photo);
		assertEquals(Intent.ACTION_GET_CONTENT, req.getAction());
		shadowOf(chat).receiveResult(req, Activity.RESULT_OK,
				new Intent().setData(media.add(picture(dcim + "a.jpg", 300, 200).getPath())));
		req = pick(chat, R.id.img_ask_photo);
		shadowOf(chat).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(dcim + "b.png", 90, 160))));
		req = pick(chat, R.id.img_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.getAction());
		picture(media.path((Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 160, 240); // the camera writes its shot
		shadowOf(chat).receiveResult(req, Activity.RESULT_OK, null);
	}

	@Test
	public void chatSendsReceivesPagesAndReads() {
		savedLogin(10002);
		for (int i = 1; i <= 9; i++)
			StandIns.sendIm(10001, 10002, "<101>|第" + i + "条");
		ActivityController<ImDetailActivity> c = openChat(10001, "小雨", 0);
		final ImDetailActivity chat = c.get();
		final ListView lv = list(chat);
		assertEquals(10, messages(chat).size()); // one page
		advance(200); // the list lays out, then scrolls to the newest
		assertTrue(texts(lv).contains("第9条"));

		lv.setSelection(0); // scrolled back to the top, then pulled down
		advance(100);
		drag(lv, 100, 10, 400);
		waitUntil("older messages", () -> messages(chat).size() == 12);
		assertEquals("你好呀", messages(chat).get(0));

		StandIns.sendIm(10001, 10002, "<101>|晚上见");
		waitUntil("the other user's message", () -> texts(lv).contains("晚上见"));

		type(chat, "好的");
		tapEmotion(chat, R.id.btn_default); // a face goes into the text
		click(chat, R.id.btn_send);
		tapEmotion(chat, R.id.btn_ling); // a GIF is sent at once
		waitUntil("both sent", () -> sent(chat, 2));
		assertEquals(Arrays.asList("好的#1", "[ling_01]"), messages(chat).subList(13, 15));
		assertTrue(texts(lv).contains("好的#1"));
		back(c);

		c = openChat(10001, "小雨", 0);
		final ImDetailActivity again = c.get(); // the backend kept them (its page follows the cached one)
		waitUntil("the stored chat", () -> messages(again).size() == 10
				&& Arrays.asList("晚上见", "好的#1", "[ling_01]").equals(messages(again).subList(7, 10)));
		back(c);
		final MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		waitUntil("no unread mail", () -> mailIcon(main) == R.drawable.top_mail);
	}

	@Test
	public void holdToTalkSendsAVoice() throws InterruptedException {
		savedLogin(10002);
		ActivityController<ImDetailActivity> c = openChat(10001, "小雨", 0);
		final ImDetailActivity chat = c.get();
		click(chat, R.id.img_change); // voice input
		View speak = chat.findViewById(R.id.btn_speak);
		touch(speak, MotionEvent.ACTION_DOWN);
		Thread.sleep(2300);
		touch(speak, MotionEvent.ACTION_UP);
		waitUntil("the voice delivered", () -> last(chat, 1).state == 1);
		final String id = last(chat, 1).content; // the upload's id carries the length
		assertEquals(102, last(chat, 1).sysType);
		assertEquals(2, Integer.parseInt(id.substring(8, 11), 16));
		assertTrue(texts(list(chat)).contains("2''"));
		back(c);
		final ImDetailActivity again = openChat(10001, "小雨", 0).get();
		waitUntil("the stored voice", () -> id.equals(last(again, 1).content));
		assertTrue(texts(list(again)).contains("2''"));
	}

	@Test
	public void aVoiceWrittenBeforeItsSendStartsIsSent() throws InterruptedException {
		savedLogin(10002);
		final ImDetailActivity chat = openChat(10001, "小雨", 0).get();
		click(chat, R.id.img_change);
		View speak = chat.findViewById(R.id.btn_speak);
		poolBusyUntilRecorded();
		touch(speak, MotionEvent.ACTION_DOWN);
		Thread.sleep(2300);
		touch(speak, MotionEvent.ACTION_UP);
		waitUntil("the voice delivered", () -> last(chat, 1).state == 1);
		assertEquals(102, last(chat, 1).sysType);
	}

	@Test
	public void photosFromGalleryAndCameraAndAskPhoto() throws IOException {
		savedLogin(10002);
		ActivityController<ImDetailActivity> c = openChat(10001, "小雨", 0);
		final ImDetailActivity chat = c.get();
		sendPhotos(chat);
		waitUntil("the photos sent and shown", () -> sent(chat, 3) && photos(list(chat)).size() == 2);
		assertEquals(Arrays.asList(105, 106, 105), Arrays.asList(last(chat, 3).sysType, last(chat, 2).sysType, last(chat, 1).sysType));
		assertTrue(texts(list(chat)).contains("[文艺照片]"));
		List<String> sent = messages(chat).subList(3, 6);
		assertEquals(300 * 120 / 300, Integer.parseInt(sent.get(0).substring(8, 12), 16)); // the id carries the size
		back(c);
		final ImDetailActivity again = openChat(10001, "小雨", 0).get(); // the three, sent side by side, in any order
		waitUntil("the stored photos", () -> messages(again).size() == 6
				&& new HashSet<String>(sent).equals(new HashSet<String>(messages(again).subList(3, 6))));
	}

	@Test
	public void networkErrorMarksTheSendFailedAndKeepsTheList() throws IOException {
		storageSpace();
		savedLogin(10002);
		final ImDetailActivity chat = openChat(10001, "小雨", 0).get();
		final ListView lv = list(chat);
		UrlString.setUrlBase("http://" + StandIns.HOST + ":1/"); // the backend unreachable
		lv.setSelection(0);
		advance(100);
		drag(lv, 100, 10, 400);
		waitUntil("the failed refresh", () -> texts(lv).contains("刷新失败"));
		advance(1000);
		assertFalse(texts(lv).contains("刷新失败"));
		assertEquals(3, messages(chat).size());

		Intent req = pick(chat, R.id.img_photo);
		File png = picture(Environment.getExternalStorageDirectory() + "/DCIM/a.png", 60, 40);
		shadowOf(chat).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		waitUntil("the failed photo", () -> last(chat, 1).state == 2);
		assertEquals(View.VISIBLE, views(lv, R.id.img_wrong).get(views(lv, R.id.img_wrong).size() - 1).getVisibility());
		List<View> rows = views(lv, R.id.linear_photo);
		while (shadowOf(chat).getNextStartedActivity() != null)
			; // the pickers started before
		rows.get(rows.size() - 1).performClick();
		assertNull(shadowOf(chat).getNextStartedActivity()); // no photo to show
	}

	@Test
	public void blankTextShortVoiceAndOtherFilesAreNotSent() throws InterruptedException {
		savedLogin(10002);
		final ImDetailActivity chat = openChat(10001, "小雨", 0).get();
		EditText box = (EditText) chat.findViewById(R.id.txt_reply);
		type(chat, "   ");
		click(chat, R.id.btn_send);
		assertEquals("", box.getText().toString());

		Intent req = pick(chat, R.id.img_photo);
		shadowOf(chat).receiveResult(req, Activity.RESULT_CANCELED, null);
		req = pick(chat, R.id.img_photo);
		shadowOf(chat).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/notes.txt")));
		assertEquals("不支持选择的文件类型", tip());

		click(chat, R.id.img_change);
		View speak = chat.findViewById(R.id.btn_speak);
		touch(speak, MotionEvent.ACTION_DOWN);
		Thread.sleep(1000);
		touch(speak, MotionEvent.ACTION_UP);
		assertEquals(chat.getString(R.string.record_time_short), tip());
		Thread.sleep(1500); // the recorder lets go of the microphone
		touch(speak, MotionEvent.ACTION_DOWN);
		Thread.sleep(2300);
		long t = SystemClock.uptimeMillis();
		speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0)); // slid off the button
		advance(1000);
		assertEquals(3, messages(chat).size());
		Thread.sleep(1500);
		touch(speak, MotionEvent.ACTION_DOWN);
		Thread.sleep(2300);
		touch(speak, MotionEvent.ACTION_CANCEL); // the system took the gesture: nothing goes at the time limit
		advance(125_000);
		assertEquals(3, messages(chat).size());
	}
}
