package com.zallarix.weiyu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.zallarix.apn.ConfigManager;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.weiyu.utils.VoiceRecorder;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * Base of the tests: the app runs under Robolectric against the stand-in servers of stubs/server,
 * with its settings pointed at them, as the start command does. All tests share one sandbox
 * configuration, so the stand-ins (IM on the fixed port 1088) start once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/** Points the app at the stand-ins and gives it what a phone has: storage, permissions. */
	public static void prepare() {
		StandIns.reset();
		UrlString.setUrlBase(StandIns.baseUrl());
		ConfigManager.svr = StandIns.HOST;
		ConfigManager.port = StandIns.pushPort();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileManager.makeDirs();
		WyApplication.setUserId(0);
		VoicePlayer.stop(); // nothing plays as the app starts
		// Each test is a fresh install: no answers cached by an earlier test.
		DBHelper.getInstance().getWritableDatabase().delete("httpres_tbl", null, null);
		DBHelper.getInstance().getWritableDatabase().execSQL("DROP TABLE IF EXISTS DoDetail"); // the other version's marks
		// The phone's microphone: Robolectric's AudioRecord hands back silence at once, so the
		// recorder's loop would write gigabytes; a real one blocks until the audio asked for
		// (8000 Hz 16-bit mono: 16 bytes a millisecond) has been heard. This one does that, with silence.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
				LockSupport.parkNanos(size * 62500L);
				return size;
			}
		});
	}

	@Before
	public void setUpApp() {
		prepare();
	}

	/** Logs uid in the way a restart of the app does: the saved login of an earlier session. */
	protected static void savedLogin(int uid) {
		ReferStorage.writeLogin(uid);
	}

	/** Runs the main looper and waits (up to 15 s) for the app's threads until cond holds. */
	public static void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A tiny backend answering every request with body. */
	public static HttpServer answering(String body) throws IOException {
		return answering(body, new CountDownLatch(0));
	}

	/** A tiny backend answering every request with body once held is counted down (or 5 s have passed). */
	public static HttpServer answering(String body, CountDownLatch held) throws IOException {
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandIns.HOST), 0), 0);
		h.createContext("/", ex -> {
			try {
				held.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		h.start();
		UrlString.setUrlBase("http://" + StandIns.HOST + ":" + h.getAddress().getPort() + "/");
		return h;
	}

	/**
	 * Holds the app's four pool workers until the recorder next wakes the threads waiting on its
	 * lock, so that a task queued meanwhile starts only once the recording is written.
	 */
	protected static void poolBusyUntilRecorded() throws InterruptedException {
		final CountDownLatch waiting = new CountDownLatch(4);
		for (int i = 0; i < 4; i++)
			AsyncPool.getInstance().addTask(new ExecuteTask(null, 0) {
				@Override
				public void onDo() {
					synchronized (VoiceRecorder.lock) {
						waiting.countDown();
						try {
							VoiceRecorder.lock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			});
		if (!waiting.await(15, TimeUnit.SECONDS))
			fail("the pool's workers stayed busy");
		synchronized (VoiceRecorder.lock) { // all four are now in their wait
		}
	}

	/** Lets main-looper time pass (postDelayed work) by ms milliseconds. */
	protected static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts, as Android would, the activity that from last asked for (startActivity). */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !expected.getName().equals(next.getComponent().getClassName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null)
			fail("no view " + id);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stand-in for another app's content provider: only its queries (and types) answer. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The text of the app's latest tip (DialogUtil.showT shows a toast with its own view), "" before any. */
	public static String tip() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.tv_tip)).getText().toString();
	}

	/** Every visible text under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
