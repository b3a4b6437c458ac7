/*
 * Shares a voice from the detail to WeChat chat and Moments, QQ and Qzone, and the two Weibos.
 * Each client is installed in the shadowed package manager and its answer is played back into the
 * app. WeChat answers through an intent to WXEntryActivity built by wechatAnswers. QQ answers with
 * an activity result on the request the detail started. Sina Weibo answers with its sign-in
 * result, and Tencent Weibo through its sign-in page redirecting. The tests check that the share
 * counter rises only for shares the platform reports done, that the two Weibo posts carry the same
 * text and picture, and that cancelled, failed or impossible shares leave it at 0, also after
 * reopening.
 */
package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.model.Info;
import com.zallarix.weiyu.wxapi.WXEntryActivity;
import com.share.sdk.constant.Constant;
import com.share.sdk.widget.AuthDialog;
import com.sina.sso.RemoteSSO;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standins.Platforms;
import standins.StandIns;

/** Sharing a voice from the detail through the share dialog; a share the platform reports done is counted. */
public class ShareTest extends DetailBase {
	static final int WX_SDK = 0x21030001; // the WeChat SDK level the client reports

	/** The WeChat client's provider, which tells its SDK level to the apps that share through it. */
	public static class WeChatProvider extends Provider {
		/**
		 * Answers only the SDK-level key: one row of four values whose last is WX_SDK as text; any
		 * other key gets an empty cursor with the asked columns.
		 */
		@Override
		public Cursor query(Uri uri, String[] columns, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			if ("_build_info_sdk_int_".equals(args[0]))
				c.addRow(new Object[] { 1, args[0], 1, String.valueOf(WX_SDK) });
			return c;
		}
	}

	/**
	 * All installs go through the application's shadowed package manager, which is where the app's
	 * lookups for clients land.
	 */
	static ShadowPackageManager packages() {
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
	}

	/**
	 * Registers only a package name and version, with no activities or signatures.
	 */
	static void install(String pkg, String version) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = version;
		packages().installPackage(p);
	}

	static void installWeChat() {
		install("com.tencent.mm", "5.0");
		// The provider is created under the authority from which the client's SDK level is read.
		Robolectric.buildContentProvider(WeChatProvider.class).create("com.tencent.mm.sdk.plugin.provider");
	}

	static void installQQ() throws Exception {
		install("com.tencent.mobileqq", "4.6");
		// QQ's share request is a VIEW intent with an mqqapi URI, so the agent activity gets a
		// filter for that scheme and the intent resolves to it.
		ComponentName agent = new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataScheme("mqqapi");
		packages().addActivityIfNotPresent(agent);
		packages().addIntentFilterForActivity(agent, f);
	}

	/** Opens the share dialog and picks a platform. */
	static void share(VDetailActivity d, int platform) {
		click(d, R.id.image_view_share);
		// Reads the latest dialog, so the share dialog must open synchronously on the click.
		Dialog dlg = dialog();
		assertTrue(screen(dlg).contains("分享到"));
		dlg.findViewById(platform).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog closes at once, as on a phone
	}

	/** WeChat took the message: what it was asked to send. */
	static Intent wechatGot(final Activity a) {
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
		// takes it.
		waitUntil("WeChat opened", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		return sent;
	}

	/** WeChat answers the app, as it does, by opening the app's WXEntryActivity with its response. */
	static void wechatAnswers(int errcode) throws Exception {
		// The response names the same SDK level and package that the installed client reports.
		int ver = WX_SDK;
		String pkg = "com.tencent.mm";
		// The checksum is an MD5 of characters 1 to 8 of the level, package and a fixed suffix
		// joined as text. WX_SDK is 553844737 in decimal, so those characters are 53844737.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("" + ver + pkg + "mMcShCsTr").substring(1, 9).getBytes());
		StringBuilder hex = new StringBuilder();
		// Each byte is masked to 0-255 and written as two lowercase hex digits, giving 32
		// characters for the 16-byte digest.
		for (byte b : md5)
			hex.append(String.format("%02x", b & 0xff));
		// The reply targets the app's own WXEntryActivity by class name, the way a client reply
		// reaches it.
		Intent r = new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName());
		r.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		r.putExtra("_mmessage_sdkVersion", ver);
		r.putExtra("_mmessage_appPackage", pkg);
		r.putExtra("_mmessage_checksum", hex.toString().getBytes());
		r.putExtra("_wxapi_command_type", 2);
		// errcode is the field the tests vary: 0 for done, and -2 or -3 for cancelled or failed.
		r.putExtra("_wxapi_baseresp_errcode", errcode);
		launch(WXEntryActivity.class, r);
	}

	/** The client app the detail started for a result (plain starts before it are passed over). */
	static ShadowActivity.IntentForResult startedForResult(final VDetailActivity d) {
		// A one-element array lets the lambda keep the found request across polls, since a lambda
		// may only capture effectively final locals.
		final ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
		waitUntil("a client app opened", () -> {
			// Drains started intents until one has a real request code. Plain starts come back
			// with -1 and are skipped, and the loop stops at the first request for a result, so
			// later ones stay queued.
			for (ShadowActivity.IntentForResult i; got[0] == null && (i = shadowOf(d).getNextStartedActivityForResult()) != null;)
				got[0] = i.requestCode == -1 ? null : i;
			return got[0] != null;
		});
		return got[0];
	}

	/** QQ took the share: its request. */
	static ShadowActivity.IntentForResult qqGot(VDetailActivity d) {
		ShadowActivity.IntentForResult sent = startedForResult(d);
		// Checks the exact request code and that the URI opens QQ's share-to-friend path.
		assertEquals(65536, sent.requestCode);
		assertTrue(sent.intent.getDataString().startsWith("mqqapi://share/to_fri?"));
		return sent;
	}

	@Test
	public void sharesTheClientsReportDoneAreCounted() throws Exception {
		installWeChat();
		installQQ();
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		assertEquals("分享(0)", text(d, R.id.tv_share));

		share(d, R.id.weixin);
		// Scene 0 is the chat share; the default of -1 makes a missing extra fail the check.
		assertEquals(0, wechatGot(d).getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		wechatAnswers(0);
		waitUntil("the chat share counted", () -> text(d, R.id.tv_share).equals("分享(1)"));

		share(d, R.id.friend_circle);
		// Scene 1 is the Moments share.
		assertEquals(1, wechatGot(d).getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		wechatAnswers(0);
		waitUntil("the Moments share counted", () -> text(d, R.id.tv_share).equals("分享(2)"));
		// The success tip is checked here once, after a share the client reported done.
		assertEquals(string(R.string.share_success), tip());

		share(d, R.id.qq);
		ShadowActivity.IntentForResult qq = qqGot(d);
		// A bare RESULT_OK with no data counts as a finished QQ share.
		shadowOf(d).receiveResult(qq.intent, Activity.RESULT_OK, null);
		waitUntil("the QQ share counted", () -> text(d, R.id.tv_share).equals("分享(3)"));

		share(d, R.id.qq_zone);
		qq = qqGot(d);
		// Qzone goes through the same QQ entry and is told apart by a cflag parameter in the URI.
		assertTrue(qq.intent.getDataString().contains("&cflag="));
		// This time the result carries error code 0, which is also counted as done.
		shadowOf(d).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", 0));
		waitUntil("the Qzone share counted", () -> text(d, R.id.tv_share).equals("分享(4)"));

		// A fresh detail reads the count back from the server, so all four shares were recorded
		// there.
		assertEquals("分享(4)", text(openDetail("b000000000000003", "今天的心情"), R.id.tv_share));
	}

	/** The Sina Weibo client: its sign-in service and activity, signed with Sina's certificate. */
	static void installSinaWeibo() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.sina.weibo";
		p.versionName = "4.0";
		// The package is signed with Constant.SINA_SIGNATURE, the certificate the share SDK
		// compares the client against.
		p.signatures = new Signature[] { new Signature(Constant.SINA_SIGNATURE) };
		packages().installPackage(p);
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
		ComponentName sso = new ComponentName("com.sina.weibo", "com.sina.weibo.SSOActivity");
		packages().addActivityIfNotPresent(sso);
		// Binding the remote SSO action yields a stub that names the client's sign-in activity,
		// which the SDK then starts for a result.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.sina.weibo.remotessoservice").setPackage("com.sina.weibo"),
				new ComponentName("com.sina.weibo", "com.sina.weibo.business.RemoteSSOService"), new RemoteSSO.Stub() {
					@Override
					public String getPackageName() {
						return "com.sina.weibo";
					}

					@Override
					public String getActivityName() {
						return "com.sina.weibo.SSOActivity";
					}
				});
	}

	/** Picks a Weibo in the share dialog and sends desc from its description page. */
	static void shareToWeibo(VDetailActivity d, int platform, String desc) {
		share(d, platform);
		// The Weibo choices open a description page as a dialog first; its header's right button
		// sends the text typed into it.
		Dialog page = dialog();
		((EditText) page.findViewById(R.id.et_desc)).setText(desc);
		page.findViewById(R.id.image_view_head_right).performClick();
	}

	@Test
	public void weiboSharesReachThePlatformAndAreCounted() throws Exception {
		// the app as installed on a phone: signed, with the manifest's INTERNET permission
		packages().getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
				new Signature[] { new Signature("308201a53082010ea003020102") };
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		installSinaWeibo();
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");

		shareToWeibo(d, R.id.xinlang_weibo, "好听");
		// The SDK starts the client's SSOActivity for a result, and its answer carries the token.
		ShadowActivity.IntentForResult signIn = startedForResult(d); // the Weibo client's sign-in
		assertEquals("com.sina.weibo.SSOActivity", signIn.intent.getComponent().getClassName());
		// The token is issued by StandIns.signIn for Sina uid 2002 and is returned with that uid
		// and an expiry of 3600 seconds.
		shadowOf(d).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("expires_in", "3600")
				.putExtra("access_token", StandIns.signIn(Platforms.SINA, "2002", "小雨的微博", 2, null)).putExtra("uid", "2002"));
		waitUntil("the Weibo share counted", () -> text(d, R.id.tv_share).equals("分享(1)"));

		shareToWeibo(d, R.id.tenxun_weibo, "好听");
		// No Tencent Weibo client is installed, so sign-in runs in a web page inside an
		// AuthDialog.
		waitUntil("the sign-in page", () -> dialog() instanceof AuthDialog);
		WebView page = find(dialog().getWindow().getDecorView(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://open.t.qq.com/cgi-bin/oauth2/authorize?"));
		String token = StandIns.signIn(Platforms.TENCENT_WEIBO, "OPENID", "小雨", 2, null);
		// Firing onPageStarted with the redirect URL plays the page reaching it. The token, expiry
		// and openid ride in the fragment, as an OAuth2 implicit grant returns them.
		shadowOf(page).getWebViewClient().onPageStarted(page,
				Info.TENCENT_WEIBO_REDIRECT_URL + "#access_token=" + token + "&expires_in=3600&openid=OPENID", null);
		waitUntil("the Tencent Weibo share counted", () -> text(d, R.id.tv_share).equals("分享(2)"));

		// Posts are listed in send order: Sina first, Tencent second.
		List<JSONObject> posts = StandIns.platformPosts();
		assertEquals(2, posts.size());
		// The shared link is the backend's page for this voice id.
		String link = StandIns.baseUrl() + "index.html?vid=b000000000000003";
		assertEquals("api.weibo.com/2/statuses/upload_url_text.json", posts.get(0).getString("path"));
		// The Sina status starts with the typed text, then //, then the title, and contains the
		// link.
		assertTrue(posts.get(0).getString("status").startsWith("好听//今天的心情") && posts.get(0).getString("status").contains(link));
		assertEquals("open.t.qq.com/api/t/add_pic_url", posts.get(1).getString("path"));
		// Tencent gets the same text as content and the same picture URL as pic_url.
		assertEquals(posts.get(0).getString("status"), posts.get(1).getString("content"));
		assertEquals(posts.get(0).getString("url"), posts.get(1).getString("pic_url"));
	}

	@Test
	public void sharesNotDoneAreNotCounted() throws Exception {
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		share(d, R.id.weixin);
		// Without WeChat installed the share stops at the install tip and nothing is sent.
		waitUntil("the missing WeChat", () -> "请安装微信客户端".equals(tip()));

		installWeChat();
		share(d, R.id.weixin);
		wechatGot(d);
		wechatAnswers(-2); // the user cancelled in WeChat
		share(d, R.id.friend_circle);
		wechatGot(d);
		wechatAnswers(-3); // WeChat could not send it
		waitUntil("the failed share", () -> string(R.string.share_fail).equals(tip()));

		installQQ();
		// Clears toasts so the QQ failure tip is not mistaken for the earlier WeChat one, which
		// has the same text.
		ShadowToast.reset();
		share(d, R.id.qq);
		shadowOf(d).receiveResult(qqGot(d).intent, Activity.RESULT_CANCELED, null); // the user went back from QQ
		share(d, R.id.qq);
		shadowOf(d).receiveResult(qqGot(d).intent, Activity.RESULT_OK,
				new Intent().putExtra("key_error_code", -6).putExtra("key_error_detail", "share failed"));
		waitUntil("the failed QQ share", () -> string(R.string.share_fail).equals(tip()));

		// Real time lets any late counting finish before the counts are read.
		hold(500);
		assertEquals("分享(0)", text(d, R.id.tv_share));
		assertEquals("分享(0)", text(openDetail("b000000000000003", "今天的心情"), R.id.tv_share));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}
}
