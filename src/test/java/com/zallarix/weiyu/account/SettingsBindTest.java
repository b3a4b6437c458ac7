/*
 * Tests the settings screen reached from my space's header. openSettings saves a login and walks
 * from Main through the space to SetsActivity. One test turns each notification switch off and one
 * back on, then opens a fresh settings screen to see the states kept. The other binds a missing
 * platform account through the normal sign-in flow and checks the label, the backend's logins
 * entry and a new screen.
 */
package com.zallarix.weiyu.account;

import static com.zallarix.weiyu.account.LoginTest.installQqClient;
import static com.zallarix.weiyu.account.LoginTest.noSinaClient;
import static com.zallarix.weiyu.account.LoginTest.phone;
import static com.zallarix.weiyu.account.LoginTest.qqClientAnswers;
import static com.zallarix.weiyu.account.LoginTest.signInPageLoads;
import static com.zallarix.weiyu.account.LoginTest.startMain;
import static com.zallarix.weiyu.account.RegisterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SetsActivity;
import com.zallarix.weiyu.activity.USpaceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import standins.Platforms;
import standins.StandIns;

/**
 * The settings screen (from my space's header): the four notification switches persist, the
 * bound accounts are listed (getlogins), and binding one signs in on the platform and sends its
 * uid with the profile's nickname (bandlogin).
 */
public class SettingsBindTest extends AppTest {
	/**
	 * These are the four notification switches, in the order the test flips them.
	 */
	static final int[] SWITCHES = { R.id.btn_shengying, R.id.btn_songhua, R.id.btn_huihua, R.id.btn_fenxiang };

	/** The logged-in user opens 我的空间 from Main's header, then its settings button. */
	static SetsActivity openSettings(int uid) {
		savedLogin(uid);
		MainActivity main = startMain();
		click(main, R.id.image_view_head_left);
		USpaceActivity space = follow(main, USpaceActivity.class);
		click(space, R.id.image_view_head_right);
		return follow(space, SetsActivity.class);
	}

	static boolean off(SetsActivity sets, int id) {
		// A switch counts as off when its background was created from R.drawable.taboff.
		return shadowOf(sets.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.taboff;
	}

	@Test
	public void switchesPersistAndBoundAccountsAreListed() {
		SetsActivity sets = openSettings(10001);
		waitUntil("bound accounts", () -> text(sets, R.id.tv_band_qq).equals("QQ（小雨QQ）"));
		assertEquals("新浪微博", text(sets, R.id.tv_band_weibo));
		// With the QQ account already bound, its bind button is hidden and the label shows the
		// bound nickname.
		assertEquals(View.GONE, sets.findViewById(R.id.btn_qq).getVisibility());
		for (int id : SWITCHES) {
			assertFalse(off(sets, id));
			click(sets, id);
			assertTrue(off(sets, id));
		}
		click(sets, R.id.btn_songhua); // on again
		click(sets, R.id.image_view_head_left);
		assertTrue(sets.isFinishing());
		// A new screen is built from scratch, so the switch states it shows must come from what
		// was stored.
		SetsActivity again = Robolectric.buildActivity(SetsActivity.class, new Intent(sets, SetsActivity.class)).setup().get();
		assertTrue(off(again, R.id.btn_shengying) && off(again, R.id.btn_huihua) && off(again, R.id.btn_fenxiang));
		assertFalse(off(again, R.id.btn_songhua));
	}

	@Test
	public void bindingSendsThePlatformUidAndListsTheAccount() throws Exception {
		phone();
		noSinaClient();
		SetsActivity sets = openSettings(10001); // QQ bound already
		waitUntil("bound accounts", () -> sets.findViewById(R.id.rel_weibo).hasOnClickListeners());
		// Only unbound platforms get a click listener, so a bound row cannot start another
		// binding.
		assertFalse(sets.findViewById(R.id.rel_qq).hasOnClickListeners());
		click(sets, R.id.rel_weibo);
		String token = StandIns.signIn(Platforms.SINA, "30001", "小雨的微博", 2, null);
		signInPageLoads("https://api.weibo.com/oauth2/default.html#access_token=" + token + "&expires_in=7776000&uid=30001");
		waitUntil("bound", () -> text(sets, R.id.tv_band_weibo).equals("新浪微博（小雨的微博）"));
		assertEquals("[\"30001\",\"小雨的微博\"]", StandIns.user(10001).getJSONObject("logins").getJSONArray("1").toString());
		SetsActivity again = Robolectric.buildActivity(SetsActivity.class, new Intent(sets, SetsActivity.class)).setup().get();
		waitUntil("bound accounts", () -> text(again, R.id.tv_band_weibo).equals("新浪微博（小雨的微博）"));
		assertFalse(again.findViewById(R.id.rel_weibo).hasOnClickListeners());

		installQqClient();
		// Resetting the user id stands for a fresh phone before the second user's saved login.
		WyApplication.setUserId(0); // another user's phone
		SetsActivity other = openSettings(10002); // Sina bound already
		waitUntil("bound accounts", () -> other.findViewById(R.id.rel_qq).hasOnClickListeners());
		click(other, R.id.rel_qq);
		qqClientAnswers(other, "qq-10002", StandIns.signIn(Platforms.QQ, "qq-10002", "阿杰QQ", 1, null));
		waitUntil("bound", () -> text(other, R.id.tv_band_qq).equals("QQ（阿杰QQ）"));
		// After binding, the QQ account is stored under logins key "2" as [openid, nickname].
		assertEquals("[\"qq-10002\",\"阿杰QQ\"]", StandIns.user(10002).getJSONObject("logins").getJSONArray("2").toString());
	}
}
