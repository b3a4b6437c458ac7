/*
 * Walks a logged-in user through the more-settings screen: clearing the image cache, checking for
 * an update, the two about pages, sending feedback and logging out. moreSets reaches the screen
 * through My space and the settings screen; answer and positive wrap the update check and a
 * dialog's confirm button. The androidedition value set through StandIns.set decides whether the
 * check answers with a toast, an optional dialog or a forced one, and a closed port makes the
 * check fail. Cancelled actions are checked to leave the cache file and the feedback list
 * untouched.
 */
package com.zallarix.weiyu.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.share.sdk.model.AccessToken;
import com.share.sdk.platform.Platform.PlatformName;
import com.share.sdk.utils.AccessTokenKeeper;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.FragActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.MoreSetsActivity;
import com.zallarix.weiyu.activity.SetsActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** More settings (MoreSetsActivity, FragActivity) of a logged-in user. */
public class MoreSetsTest extends AppTest {

	/** My space's settings button, then the settings' "more" button. */
	static MoreSetsActivity moreSets(int uid) {
		USpaceActivity space = ProfileTest.mySpace(uid).get();
		click(space, R.id.image_view_head_right);
		SetsActivity sets = follow(space, SetsActivity.class);
		click(sets, R.id.image_view_head_right);
		return follow(sets, MoreSetsActivity.class);
	}

	static AlertDialog answer(final MoreSetsActivity more) {
		// Both are reset first, so a dialog or toast from an earlier step can neither end the wait
		// nor be returned.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		click(more, R.id.rel_version);
		waitUntil("the answer to the update check",
				() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
		// null when the answer was only a toast, as for an app that is already up to date.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void positive(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short advance lets the click's handler run.
		advance(10);
	}

	@Test
	public void moreSettings() throws Exception {
		MoreSetsActivity more = moreSets(10001);

		// An empty file placed in the image directory must be gone after the clear.
		File cached = new File(FileManager.getImagePath("cached.png")); // clear the cache
		new FileOutputStream(cached).close();
		click(more, R.id.rel_clearcache);
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(cached.exists());
		// Clearing removes the files but keeps the app folder.
		assertTrue(new File(FileManager.getAppDir()).isDirectory());
		// Time passes before the success tip is read.
		advance(3000);
		assertEquals("缓存清除成功", AvatarTest.tip());

		// Edition 99 with noforce is newer than the app, so the dialog offers an optional update.
		StandIns.set("androidedition", "99,noforce"); // check for an update
		AlertDialog update = answer(more);
		assertEquals("有最新版本，是否需要更新？", shadowOf(update).getMessage().toString());
		positive(update);
		Intent download = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// Confirming opens the APK at the backend's res/weiyu.apk through a view intent.
		assertEquals(UrlString.urlBase + "res/weiyu.apk", download.getDataString());

		click(more, R.id.rel_aboutwy); // the two about pages
		FragActivity about = follow(more, FragActivity.class);
		assertTrue(texts(about.getWindow().getDecorView()).contains("关于微雨"));
		click(more, R.id.rel_aboutdy);
		about = follow(more, FragActivity.class);
		assertTrue(texts(about.getWindow().getDecorView()).contains("关于多益"));

		click(more, R.id.rel_feed); // feedback
		Dialog feed = ShadowDialog.getLatestDialog();
		((EditText) feed.findViewById(R.id.edit_content)).setText("希望能加夜间模式");
		ProfileTest.clickIn(feed, R.id.btn_dlg_ok);
		waitUntil("the feedback sent", () -> StandIns.feedbacks().contains("希望能加夜间模式"));
		advance(1000);
		assertEquals("您的反馈已提交，谢谢", AvatarTest.tip());

		// log out: what the sign-in left behind goes, and Main opens for a guest
		AccessToken qq = new AccessToken();
		// A QQ token valid for 3600 seconds and a cookie are put in place, so logging out has
		// something to remove.
		qq.setAccessToken("qq-token");
		qq.setExpiresIn("3600");
		AccessTokenKeeper.keepAccessToken(more, qq, PlatformName.QQ);
		CookieManager.getInstance().setCookie(UrlString.urlBase, "sid=1");
		assertTrue(CookieManager.getInstance().hasCookies());
		assertTrue(AccessTokenKeeper.readAccessToken(more, PlatformName.QQ).isValid());
		// Quitting clears memory and storage alike: user id 0, stored login 0, no valid QQ token
		// and no cookies.
		click(more, R.id.btn_quit);
		assertTrue(more.isFinishing());
		assertEquals(0, WyApplication.getUserId());
		assertEquals(0, ReferStorage.readLogin());
		assertFalse(AccessTokenKeeper.readAccessToken(more, PlatformName.QQ).isValid());
		assertFalse(CookieManager.getInstance().hasCookies());
		MainActivity main = follow(more, MainActivity.class);
		click(main, R.id.image_view_head_left);
		follow(main, LoginActivity.class);
	}

	@Test
	public void updateCheckAnswers() throws Exception {
		MoreSetsActivity more = moreSets(10002);
		// The answer is a toast, so no dialog comes back.
		assertNull(answer(more)); // the seed's edition is the app's own
		assertEquals("当前已经是最新版", AvatarTest.tip());

		// forceupdate gives a dialog with no negative button that cannot be cancelled, so the user
		// can only confirm.
		StandIns.set("androidedition", "99,forceupdate");
		AlertDialog forced = answer(more);
		assertEquals("微雨有重要更新，请下载后使用", shadowOf(forced).getMessage().toString());
		assertFalse(forced.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		assertFalse(shadowOf(forced).isCancelable());
		positive(forced);

		// Binding port 0 and closing the socket at once leaves a port where nothing listens.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName(StandIns.HOST));
		s.close();
		UrlString.setUrlBase("http://" + StandIns.HOST + ":" + s.getLocalPort() + "/"); // no server there
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		click(more, R.id.rel_version);
		// A wait cannot end on something that must not appear, so 1.5 s of real time pass in 50 ms
		// steps while the failed request reports.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end)
			advance(50);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("检查更新失败，请稍后重试", AvatarTest.tip());
	}

	@Test
	public void cancelledClearAndFeedbackKeepAll() throws Exception {
		MoreSetsActivity more = moreSets(10002);
		File cached = new File(FileManager.getImagePath("cached.png"));
		new FileOutputStream(cached).close();
		click(more, R.id.rel_clearcache);
		// Declining the confirmation keeps the file even after the delay the clear would take.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		advance(3000);
		assertTrue(cached.exists());

		click(more, R.id.rel_feed);
		Dialog feed = ShadowDialog.getLatestDialog();
		ProfileTest.clickIn(feed, R.id.btn_dlg_ok); // nothing typed: the dialog stays
		assertTrue(feed.isShowing());
		((EditText) feed.findViewById(R.id.edit_content)).setText("算了");
		ProfileTest.clickIn(feed, R.id.btn_dlg_cancel);
		// Cancel closes the dialog without sending, and a second later the feedback list is still
		// empty.
		assertFalse(feed.isShowing());
		advance(1000);
		assertTrue(StandIns.feedbacks().isEmpty());
	}
}
