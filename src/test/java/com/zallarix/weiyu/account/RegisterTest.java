/*
 * Tests registration after a first platform login and how its form is checked. A test logs in
 * through the QQ client or the Sina sign-in page with a profile made by StandIns.signIn, then
 * waits until the registration screen shows that profile's nickname. It fills birthday, region and
 * one label with helpers that drive the real dialogs and pickAvatar's gallery path. confirm then
 * hands the results back through login to Main by hand. Finally the backend user record, the saved
 * login and the own space are checked.
 */
package com.zallarix.weiyu.account;

import static com.zallarix.weiyu.account.LoginTest.installQqClient;
import static com.zallarix.weiyu.account.LoginTest.noSinaClient;
import static com.zallarix.weiyu.account.LoginTest.openLogin;
import static com.zallarix.weiyu.account.LoginTest.phone;
import static com.zallarix.weiyu.account.LoginTest.qqClientAnswers;
import static com.zallarix.weiyu.account.LoginTest.shows;
import static com.zallarix.weiyu.account.LoginTest.signInPageLoads;
import static com.zallarix.weiyu.account.LoginTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.CompleteInfoActivity;
import com.zallarix.weiyu.activity.IdentActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.ExternalStorageInfo;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standins.Platforms;
import standins.StandIns;

/**
 * Registration after the first login (CompleteInfoActivity in registration mode): the
 * platform's profile (the stand-in's, for the account the run signed in) gives nickname, sex and
 * avatar; birthday, region and labels are added, and confirming sends reg, then the avatar
 * (setident2) and the labels (setlabels): the new user is logged in. The views are driven with
 * performClick.
 */
public class RegisterTest extends AppTest {

	/**
	 * Builds a 120×120 image of a single color, compressed as JPEG at quality 90, to serve as the
	 * platform profile's avatar.
	 */
	static byte[] jpeg(int color) {
		Bitmap bmp = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A new QQ account (signed in at the platform with this profile) logs in: registration opens with the profile. */
	static CompleteInfoActivity registration(LoginActivity login, String openid, String nick, byte[] avatar) {
		click(login, R.id.img_loginqq);
		// The profile given to the QQ client's answer is registered under openid, with sex code 2
		// and the optional avatar bytes.
		qqClientAnswers(login, openid, StandIns.signIn(Platforms.QQ, openid, nick, 2, avatar));
		return profileArrives(login, nick);
	}

	static CompleteInfoActivity profileArrives(LoginActivity login, String nick) {
		// Registration is started only after the platform's answer has been handled, so the test
		// waits until an activity is queued.
		waitUntil("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		CompleteInfoActivity reg = follow(login, CompleteInfoActivity.class);
		waitUntil("platform profile", () -> text(reg, R.id.txt_nickname).equals(nick));
		return reg;
	}

	/** Confirms, and hands the finished registration back to the login screen, and that to Main. */
	static int confirm(MainActivity main, Intent toLogin, LoginActivity login, CompleteInfoActivity reg) {
		// Toasts are cleared first, so the empty tip proves that no check rejected the form.
		ShadowToast.reset();
		click(reg, R.id.image_view_head_right);
		assertEquals("", tip());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dlg_ok).performClick();
		// RESULT_OK is only set once registration and the avatar upload have finished, so the test
		// waits for it.
		waitUntil("registered, avatar sent", () -> shadowOf(reg).getResultCode() == Activity.RESULT_OK);
		advance(100);
		assertTrue(reg.isFinishing());
		// The finished registration is delivered with no data; login then finishes within the
		// following 1000 ms.
		shadowOf(login).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
		advance(1000);
		assertTrue(login.isFinishing());
		// toLogin is the intent Main started, peeked before it was followed, so Main's
		// onActivityResult can match it.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		return WyApplication.getUserId();
	}

	/** Main's 我的空间 shows the logged-in user. */
	static void mainShows(MainActivity main, String part) {
		click(main, R.id.image_view_head_left);
		USpaceActivity space = follow(main, USpaceActivity.class);
		waitUntil("own space", () -> shows(space, part));
	}

	/** The avatar: IdentActivity, a photo from the gallery app, the default filter, done. */
	static IdentActivity pickAvatar(CompleteInfoActivity reg) throws Exception {
		ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Picker");
		IntentFilter f = new IntentFilter(Intent.ACTION_GET_CONTENT);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		shadowOf(reg.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(reg.getPackageManager()).addIntentFilterForActivity(gallery, f);
		// StatFs values for the external storage directory make the app see free space.
		ShadowStatFs.registerStats(ExternalStorageInfo.getDirectory(), 100000, 50000, 50000); // free space
		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "me.jpg");
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 120, 60));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(reg, R.id.rel_ident);
		// The intent is peeked before follow takes it off the queue, because it is needed again to
		// return the avatar result.
		Intent toIdent = shadowOf(reg).peekNextStartedActivity();
		IdentActivity ident = follow(reg, IdentActivity.class);
		click(ident, R.id.image_ident);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
		Intent pick = shadowOf(ident).getNextStartedActivity();
		// The gallery's answer is simulated by returning the written photo's file Uri as the
		// picked image.
		shadowOf(ident).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		File mask = new File(FileManager.getImagePath(FileManager.getMaskIndentName()));
		// The avatar is ready once the filtered mask file exists and the filter strip is shown.
		waitUntil("filtered avatar", () -> mask.exists() && ident.findViewById(R.id.linear_filter).isShown());
		click(ident, R.id.image_view_head_right);
		assertTrue(ident.isFinishing());
		shadowOf(reg).receiveResult(toIdent, shadowOf(ident).getResultCode(), shadowOf(ident).getResultIntent());
		return ident;
	}

	static void birthday(CompleteInfoActivity reg, int y, int m, int d) {
		birthday(reg, R.id.rel_age, y, m, d);
	}

	/** A tap on view tap opens a date picker: the date is set and confirmed. */
	public static void birthday(Activity a, int tap, int y, int m, int d) {
		click(a, tap);
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// advance(0) runs the tasks the picker's button posted without moving the clock.
		advance(0);
	}

	/** DialogUtil's region dialog: province list, city list, OK. */
	static void region(CompleteInfoActivity reg, int prov, int city) {
		click(reg, R.id.rel_prov);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.rel_prov).performClick();
		// The list is looked up again each time because getLatestDialog returns the newest list
		// dialog, which differs for provinces and cities.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cityprov);
		list.performItemClick(null, prov, prov);
		dlg.findViewById(R.id.rel_city).performClick();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cityprov);
		list.performItemClick(null, city, city);
		dlg.findViewById(R.id.btn_region_ok).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int sexTab(Activity a) {
		// Which tab drawable the sex button was given shows which sex the form holds.
		return shadowOf(a.findViewById(R.id.btn_sex).getBackground()).getCreatedFromResId();
	}

	@Test
	public void firstQqLoginRegistersWithTheProfileAndLogsIn() throws Exception {
		phone();
		installQqClient();
		ShadowStatFs.registerStats(ExternalStorageInfo.getDirectory(), 100000, 50000, 50000); // free space
		MainActivity main = startMain();
		// My space needs a login, so the header click opens LoginActivity; its intent is kept for
		// confirm.
		click(main, R.id.image_view_head_left); // 我的空间 needs login
		Intent toLogin = shadowOf(main).peekNextStartedActivity();
		LoginActivity login = follow(main, LoginActivity.class);
		CompleteInfoActivity reg = registration(login, "qq-20002", "雨后", jpeg(Color.rgb(200, 120, 60)));
		assertEquals(R.drawable.tabwoman, sexTab(reg));
		// This profile has an avatar, so it is filtered into the mask file without going through
		// IdentActivity.
		File mask = new File(FileManager.getImagePath(FileManager.getMaskIndentName()));
		waitUntil("the profile's avatar, filtered", () -> mask.exists());
		// The month is zero-based: (1995, 5, 20) is shown as "1995年06月20日" and saved as
		// "1995-06-20".
		birthday(reg, 1995, 5, 20);
		assertEquals("1995年06月20日", text(reg, R.id.tv_birthday));
		region(reg, 1, 0);
		assertEquals("北京东城区", text(reg, R.id.tv_provcity));
		click(reg, R.id.rel_xingge);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_lbl1).performClick();
		assertEquals("天上掉钱会捡", text(reg, R.id.tv_xingge));
		int uid = confirm(main, toLogin, login, reg);
		// The avatar and labels are sent after the result is set, so the record is polled until
		// both appear.
		waitUntil("avatar and labels on the backend", () -> StandIns.user(uid).optBoolean("ident") && StandIns.user(uid).optJSONObject("labels").has("1"));
		JSONObject u = StandIns.user(uid);
		assertEquals("雨后", u.getString("nickname"));
		assertEquals(0, u.getInt("sex"));
		assertEquals("1995-06-20", u.getString("birthday"));
		assertEquals("[\"天上掉钱会捡\"]", u.getJSONObject("labels").getJSONArray("1").toString());
		// The QQ login is kept under key "2" as [openid, nickname]; a Sina login goes under "1",
		// as the next test shows.
		assertEquals("[\"qq-20002\",\"雨后\"]", u.getJSONObject("logins").getJSONArray("2").toString());
		assertEquals(uid, ReferStorage.readLogin());
		// The own space shows the nickname followed by a full-width comma.
		mainShows(main, "雨后，");
	}

	@Test
	public void firstSinaLoginOnTheSignInPageRegistersWithAChosenAvatar() throws Exception {
		phone();
		noSinaClient();
		MainActivity main = startMain();
		click(main, R.id.image_view_head_left);
		Intent toLogin = shadowOf(main).peekNextStartedActivity();
		LoginActivity login = follow(main, LoginActivity.class);
		// With no Sina client, the web sign-in page is used; loading the redirect URL with the
		// token in its fragment completes the login.
		click(login, R.id.img_loginwb);
		String token = StandIns.signIn(Platforms.SINA, "3003", "阿雨", 1, null);
		signInPageLoads("https://api.weibo.com/oauth2/default.html#access_token=" + token + "&expires_in=7776000&uid=3003");
		CompleteInfoActivity reg = profileArrives(login, "阿雨");
		assertEquals(R.drawable.tabman, sexTab(reg));
		click(reg, R.id.image_view_head_right);
		// The avatar is checked first, so this profile without one is stopped at once.
		assertEquals("请先设置头像", tip()); // the profile has none
		pickAvatar(reg);
		birthday(reg, 1990, 0, 1);
		region(reg, 0, 0);
		click(reg, R.id.rel_zhiye);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_lbl1).performClick();
		int uid = confirm(main, toLogin, login, reg);
		waitUntil("avatar and labels on the backend", () -> StandIns.user(uid).optBoolean("ident") && StandIns.user(uid).optJSONObject("labels").has("2"));
		JSONObject u = StandIns.user(uid);
		assertEquals(1, u.getInt("sex"));
		assertEquals("[\"3003\",\"阿雨\"]", u.getJSONObject("logins").getJSONArray("1").toString());
		mainShows(main, "阿雨，");
	}

	@Test
	public void doneChecksAvatarNicknameBirthdayAndRegionInTurn() throws Exception {
		phone();
		installQqClient();
		CompleteInfoActivity reg = registration(openLogin(), "qq-20003", "晴天", null);
		click(reg, R.id.image_view_head_right);
		assertEquals("请先设置头像", tip());
		pickAvatar(reg);
		EditText nick = (EditText) reg.findViewById(R.id.txt_nickname);
		nick.setText("");
		click(reg, R.id.image_view_head_right);
		assertEquals("请填写昵称", tip());
		// Eight characters get the 7-character tip; the seven that follow pass the nickname check.
		nick.setText("一二三四五六七八");
		click(reg, R.id.image_view_head_right);
		assertEquals("昵称最多7个字符", tip());
		nick.setText("一二三四五六七");
		click(reg, R.id.image_view_head_right);
		assertEquals("请填写出生日期", tip());
		birthday(reg, 2000, 0, 1);
		click(reg, R.id.image_view_head_right);
		assertEquals("请选择所在地区", tip());
	}
}
