/*
 * Exercises LoginActivity's sign-in with QQ and Sina Weibo by playing each outside party by hand.
 * The test supplies the installed client's SSO result, the sign-in page's redirect URL, or a
 * backend that fails or refuses. Static helpers set up the phone and its clients, start screens,
 * feed those answers, and inspect views, logs and ports; AutoLoginTest reuses several of them.
 * Each test calls phone first and then installs or blocks a client, because the path LoginActivity
 * takes depends on what the package manager and service binding report. Results are read from the
 * activity's result code, WyApplication's user id, the platform token and ReferStorage.
 */
package com.zallarix.weiyu.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.share.sdk.platform.Platform;
import com.sina.sso.RemoteSSO;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.CompleteInfoActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standins.Platforms;
import standins.StandIns;

/**
 * Log in with QQ (its client's SSO answer) or Sina Weibo (the sign-in page's redirect) from
 * Main's header; an existing account is logged in, a new one goes to registration.
 */
public class LoginTest extends AppTest {
	/**
	 * The Sina client's package and SSO activity; sinaClientDenialCancelsAndItsTokenLogsIn checks
	 * that the app starts exactly this component.
	 */
	static final String WB_PKG = "com.sina.weibo", WB_SSO = "com.sina.weibo.SSOActivity";
	/** The Sina client's signing certificate, as SinaPlatform checks it. */
	static final String WB_CERT = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";
	/**
	 * The QQ client's package and agent activity; installQqClient declares it, and qqClientAnswers
	 * expects the SSO intent to name it.
	 */
	static final String QQ_PKG = "com.tencent.mobileqq", QQ_AGENT = "com.tencent.open.agent.AgentActivity";

	/** Android's side: only installed apps start, INTERNET is granted, the app is signed. */
	static void phone() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, starting an activity that no package declares throws
		// ActivityNotFoundException, so client sign-in works only after a client is installed.
		shadowOf(app).checkActivities(true);
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// Gives the app's own package a signature, so code that reads it gets a value.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082010a0282010100c3") };
	}

	/** Without the Sina client its SSO service can't be bound (Robolectric binds any by default). */
	static void noSinaClient() {
		// bindService for this action then returns false; the app sees no Sina client and opens
		// the web sign-in, as the web tests rely on.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.sina.weibo.remotessoservice");
	}

	/** The Sina client: its signed package, its SSO activity and its bound RemoteSSO service. */
	static void installSinaClient() {
		Application app = RuntimeEnvironment.getApplication();
		// Declares the SSO activity so that, under phone's checkActivities, the app may start it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(WB_PKG, WB_SSO));
		// Attaches WB_CERT to the client's package info, where the check reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(WB_PKG).signatures = new Signature[] { new Signature(WB_CERT) };
		// Unbinding then does not call onServiceDisconnected, matching Android, so the app's
		// disconnect callback runs only for a real disconnect.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
		// Binding the remote SSO intent for this package yields this Binder; its two answers tell
		// the app which activity to start.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.sina.weibo.remotessoservice").setPackage(WB_PKG), new ComponentName(WB_PKG, WB_PKG + ".RemoteSSOService"),
				new RemoteSSO.Stub() {
					public String getPackageName() {
						return WB_PKG;
					}

					public String getActivityName() {
						return WB_SSO;
					}
				});
	}

	static void installQqClient() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addActivityIfNotPresent(new ComponentName(QQ_PKG, QQ_AGENT));
	}

	static MainActivity startMain() {
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		advance(2000);
		return follow(splash, MainActivity.class);
	}

	/** The QQ client's answer to its SSO request: the token as the client returns it. */
	static void qqClientAnswers(Activity from, String openid) {
		// Default token: openid qq-10003 gives access_token tok-qq-10003.
		qqClientAnswers(from, openid, "tok-" + openid);
	}

	/** The same with the token that the platform issued (StandIns.signIn). */
	static void qqClientAnswers(Activity from, String openid, String token) {
		// Consumes the SSO intent that the click started and checks it went to the QQ agent;
		// without installQqClient the click would not have reached it.
		Intent sso = shadowOf(from).getNextStartedActivity();
		assertEquals(new ComponentName(QQ_PKG, QQ_AGENT), sso.getComponent());
		// The client's reply sits in key_response as JSON; expires_in 7776000 seconds is 90 days.
		shadowOf(from).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("key_response",
				"{\"access_token\":\"" + token + "\",\"expires_in\":\"7776000\",\"openid\":\"" + openid + "\"}"));
		// The condition is always true; only the waiting step itself is wanted, so the answer's
		// follow-up work can run.
		waitUntil("idle", () -> true);
	}

	/** The sign-in page in AuthDialog's WebView loads the platform's redirect URL. */
	static void signInPageLoads(String url) {
		// The latest dialog is the one the web sign-in opened; its first WebView holds the sign-in
		// page.
		Dialog d = ShadowDialog.getLatestDialog();
		WebView wv = find(d.getWindow().getDecorView(), WebView.class);
		// Calls the WebView client's onPageStarted with the redirect URL, where the app reads the
		// token or the code from the fragment.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
		waitUntil("idle", () -> true);
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first: the view itself first, then each child in order; the first match wins, and
		// null means none in the tree.
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	static boolean shows(Activity a, String part) {
		// Substring match on every text under the decor view, so a fragment of a longer text is
		// enough.
		for (String t : texts(a.getWindow().getDecorView()))
			if (t.contains(part))
				return true;
		return false;
	}

	static boolean logged(String tag, String text) {
		// Only messages logged under exactly this tag count; the text is matched as a substring.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(tag))
			if (l.msg.contains(text))
				return true;
		return false;
	}

	/** A backend address where nothing listens (a network failure). */
	static String closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(StandIns.HOST))) {
			return "http://" + StandIns.HOST + ":" + s.getLocalPort() + "/";
		}
	}

	static LoginActivity openLogin() {
		// Opened directly, without Main, for tests that need only the login screen and its result.
		return launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	@Test
	public void qqClientLogsInExistingAccountFromMainHeader() {
		phone();
		installQqClient();
		MainActivity main = startMain();
		click(main, R.id.image_view_head_left); // 我的空间 needs login
		// peek leaves the intent queued for follow and keeps it, so Main can later be given the
		// login's result for that intent.
		Intent toLogin = shadowOf(main).peekNextStartedActivity();
		LoginActivity login = follow(main, LoginActivity.class);
		click(login, R.id.img_loginqq);
		qqClientAnswers(login, "qq-10001");
		waitUntil("login result", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		// The login screen finishes some time after it sets its result, so time is advanced before
		// isFinishing is read.
		advance(1000);
		assertTrue(login.isFinishing());
		assertEquals("qq-10001", Platform.getToken(login, Platform.PlatformName.QQ).getUid());
		// The login is also saved for the next start, which AutoLoginTest relies on.
		assertEquals(10001, ReferStorage.readLogin());
		// Robolectric passes no result between activities, so Main gets the login's RESULT_OK by
		// hand.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, null);
		click(main, R.id.image_view_head_left);
		USpaceActivity space = follow(main, USpaceActivity.class);
		waitUntil("own space", () -> shows(space, "小雨，"));
		assertTrue(shows(space, "个人中心"));
	}

	@Test
	public void webSignInOfNewAccountOpensRegistrationAndCancelClearsToken() {
		phone();
		noSinaClient();
		MainActivity main = startMain();
		click(main, R.id.image_view_head_left);
		LoginActivity login = follow(main, LoginActivity.class);
		click(login, R.id.img_loginwb);
		// A new account: access_token tok-w for uid wb-20001, with expires_in 157679999 seconds,
		// about five years.
		signInPageLoads("https://api.weibo.com/oauth2/default.html#access_token=tok-w&remind_in=100&expires_in=157679999&uid=wb-20001");
		assertTrue(Platform.getToken(login, Platform.PlatformName.SINA_WEIBO).isValid());
		// The registration intent appears only after the account check, so the test waits for it
		// rather than reading it at once.
		waitUntil("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent toReg = shadowOf(login).peekNextStartedActivity();
		// Registration is asked for with ttype 1 for this sign-in.
		assertEquals(1, toReg.getIntExtra("ttype", 0));
		CompleteInfoActivity reg = follow(login, CompleteInfoActivity.class);
		// The only sign of the failed profile request is this log line, so the test waits for it.
		waitUntil("platform profile fails", () -> logged("CompleteInfoActivity", "获取用户信息失败"));
		View sex = reg.findViewById(R.id.btn_sex); // without the profile the form still takes touches
		// Two taps at the button's centre, in window coordinates, are sent through the activity as
		// DOWN/UP pairs so the form's own touch handling gets them.
		int[] at = new int[2];
		sex.getLocationInWindow(at);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			reg.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + sex.getWidth() / 2f, at[1] + sex.getHeight() / 2f, 0));
		// Runs the queued click handling before the background is read.
		advance(0);
		assertEquals(R.drawable.tabwoman, shadowOf(sex.getBackground()).getCreatedFromResId()); // tapped to 男, then 女
		reg.onBackPressed();
		// Registration's result code, here from back, is handed to the login screen by hand.
		shadowOf(login).receiveResult(toReg, shadowOf(reg).getResultCode(), null);
		// A cancelled registration drops the new token and leaves nobody logged in, and the login
		// screen stays open.
		assertFalse(Platform.getToken(login, Platform.PlatformName.SINA_WEIBO).isValid());
		assertEquals(0, WyApplication.getUserId());
		assertFalse(login.isFinishing());
	}

	/** The sign-in page may redirect with a code: the app exchanges it and logs in, with no failure reported first. */
	@Test
	public void webSignInByCodeLogsIn() {
		phone();
		noSinaClient();
		LoginActivity login = openLogin();
		click(login, R.id.img_loginwb);
		// The code is one the backend issued for a sign-in of wb-10002, so exchanging it succeeds.
		signInPageLoads("https://api.weibo.com/oauth2/default.html#code=" + StandIns.code(StandIns.signIn(Platforms.SINA, "wb-10002", "阿杰的微博", 1, null)));
		waitUntil("login", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		assertEquals(10002, WyApplication.getUserId());
		assertFalse(logged("LoginActivity", "授权失败"));
	}

	@Test
	public void failedCheckKeepsTokenAndRetryNeedsNoClient() throws IOException {
		phone();
		installQqClient();
		LoginActivity login = openLogin();
		// The base URL is set after the screen opens but before the click, so the QQ token is
		// obtained but the account check cannot connect.
		UrlString.setUrlBase(closedPort());
		click(login, R.id.img_loginqq);
		qqClientAnswers(login, "qq-10001");
		waitUntil("network error", () -> ShadowToast.shownToastCount() > 0);
		assertEquals(login.getString(R.string.net_err), tip());
		assertEquals(0, WyApplication.getUserId());
		// answering gives a server that replies with this JSON, code 1005 and its msg, which the
		// app shows as the tip.
		HttpServer h = answering("{\"code\":1005,\"msg\":\"帐号已冻结\"}");
		try {
			click(login, R.id.img_loginqq); // the kept token: no client this time
			assertNull(shadowOf(login).getNextStartedActivity());
			waitUntil("server message", () -> tip().equals("帐号已冻结"));
		} finally {
			// Stopped in finally, so the port is freed even when a wait fails.
			h.stop(0);
		}
		// Back on the normal backend, the third click logs in 10001 with the same kept token.
		UrlString.setUrlBase(StandIns.baseUrl());
		click(login, R.id.img_loginqq);
		waitUntil("login", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		assertEquals(10001, WyApplication.getUserId());
	}

	@Test
	public void noNetworkOrCancelledClientLogsNothingInAndClientErrorFallsBackToWebPage() {
		phone();
		installQqClient();
		LoginActivity login = openLogin();
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline case.
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, the click reports net_err before starting any client.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(login, R.id.img_loginqq);
		assertEquals(login.getString(R.string.net_err), tip());
		assertNull(shadowOf(login).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(net);

		click(login, R.id.img_loginqq);
		Intent sso = shadowOf(login).getNextStartedActivity();
		// A cancelled client leaves no dialog and no valid token.
		shadowOf(login).receiveResult(sso, Activity.RESULT_CANCELED, null);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(Platform.getToken(login, Platform.PlatformName.QQ).isValid());

		click(login, R.id.img_loginqq);
		sso = shadowOf(login).getNextStartedActivity();
		// An error code from the client, here -6, leads to the web sign-in dialog, which the next
		// line answers.
		shadowOf(login).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -6));
		signInPageLoads("auth://tauth.qq.com/#access_token=tok-q&expires_in=7776000&openid=qq-10003");
		waitUntil("login", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		assertEquals(10003, WyApplication.getUserId());
		assertEquals("qq-10003", Platform.getToken(login, Platform.PlatformName.QQ).getUid());
	}

	@Test
	public void sinaClientDenialCancelsAndItsTokenLogsIn() {
		phone();
		installSinaClient();
		LoginActivity login = openLogin();
		click(login, R.id.img_loginwb);
		Intent sso = shadowOf(login).getNextStartedActivity();
		assertEquals(new ComponentName(WB_PKG, WB_SSO), sso.getComponent());
		// The client reports a denial as an error extra on RESULT_OK; the app logs a cancel and
		// opens no web dialog.
		shadowOf(login).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		assertTrue(logged("LoginActivity", "授权取消"));
		assertNull(ShadowDialog.getLatestDialog());
		click(login, R.id.img_loginwb);
		sso = shadowOf(login).getNextStartedActivity();
		// A success carries access_token, expires_in and uid as separate extras, unlike the JSON
		// that the QQ client returns.
		shadowOf(login).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-wb")
				.putExtra("expires_in", "157679999").putExtra("uid", "wb-10002"));
		waitUntil("login", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		assertEquals(10002, WyApplication.getUserId());
	}
}
