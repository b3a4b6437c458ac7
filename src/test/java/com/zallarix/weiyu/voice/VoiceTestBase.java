package com.zallarix.weiyu.voice;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.utils.DesUtil;
import com.zallarix.weiyu.utils.Speex;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;

import standins.StandIns;

/** Helpers of the listen / say / record / points / flowers tests. */
public abstract class VoiceTestBase extends AppTest {

	/** The answering backend a test started, stopped after it. */
	protected HttpServer server;

	/** A backend nobody listens on. */
	public static final String CLOSED = "http://" + StandIns.HOST + ":1/";

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Waits until the recorder's thread has saved the take begun after since (record.w is record.o with its header). */
	public static void awaitTake(long since) {
		File raw = new File(FileManager.getOrgRecordPath());
		File wav = new File(FileManager.getRecordPath());
		waitUntil("the saved take", () -> wav.lastModified() >= since && wav.length() == raw.length() + 44);
	}

	/** The launcher's start, as StartTest: SplashActivity opens MainActivity with its feed. */
	static MainActivity startMain() {
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		waitUntil("the listen feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		return main;
	}

	/** Scrolls list to position pos and returns that row's view. */
	static View row(ListView list, int pos) {
		list.setSelection(pos);
		advance(50);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The data rows of a list (without its pull header and footer). */
	static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A finger on v: the touch events actions, in turn. */
	static void touch(View v, int... actions) {
		long t = SystemClock.uptimeMillis();
		for (int a : actions)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 1, 1, 0));
		advance(10);
	}

	/** Another user's app uploading a one-second voice (upvoice with the app's own Speex file). */
	static String upvoiceAs(int uid, String title) throws Exception {
		UrlString u = as(uid, "voice.aspx", "upvoice");
		u.putParame("vlong", 1);
		u.putParame("vtype", 0);
		u.putParame("forid", 0);
		u.putParame("title", title);
		JSONObject r = new JSONObject(HttpUtil.uploadFile(u, speexFile()));
		assertEquals(1000, r.getInt("code"));
		return r.getString("msg");
	}

	/** A second of silence in the app's voice file format, made with its own encoder. */
	static String speexFile() throws Exception {
		byte[] pcm = new byte[16000], spx = new byte[3200];
		int n = new Speex().wavEnc(pcm, spx, pcm.length);
		File f = File.createTempFile("other", ".speex");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(spx, 0, n);
		}
		return f.getPath();
	}

	/** Another user's app sending a plain request. */
	static JSONObject requestAs(int uid, String page, String act, Object... kv) throws Exception {
		UrlString u = as(uid, page, act);
		for (int i = 0; i < kv.length; i += 2)
			u.putParame((String) kv[i], String.valueOf(kv[i + 1]));
		return new JSONObject(HttpUtil.httpGet(u));
	}

	static UrlString as(int uid, String page, String act) throws Exception {
		UrlString u = new UrlString(page);
		u.putParame("token", new DesUtil().encDotNet(String.valueOf(uid)));
		u.putParame("act", act);
		return u;
	}
}
