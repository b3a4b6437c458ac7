package com.zallarix.weiyu.account;

import static com.zallarix.weiyu.account.LoginTest.logged;
import static com.zallarix.weiyu.account.LoginTest.noSinaClient;
import static com.zallarix.weiyu.account.LoginTest.phone;
import static com.zallarix.weiyu.account.LoginTest.signInPageLoads;
import static com.zallarix.weiyu.account.LoginTest.startMain;
import static com.zallarix.weiyu.account.RegisterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.share.sdk.platform.Platform;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SetsActivity;
import com.zallarix.weiyu.activity.USpaceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Job 5: the settings screen (from my space's header): the four notification switches persist, the
 * bound accounts are listed (getlogins), and binding one authorizes, then needs the platform's
 * profile, which is out of reach here (api.weibo.com / graph.qq.com).
 */
public class SettingsBindTest extends AppTest {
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
		return shadowOf(sets.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.taboff;
	}

	@Test
	public void switchesPersistAndBoundAccountsAreListed() {
		SetsActivity sets = openSettings(10001);
		waitUntil("bound accounts", () -> text(sets, R.id.tv_band_qq).equals("QQ（小雨QQ）"));
		assertEquals("新浪微博", text(sets, R.id.tv_band_weibo));
		assertEquals(View.GONE, sets.findViewById(R.id.btn_qq).getVisibility());
		for (int id : SWITCHES) {
			assertFalse(off(sets, id));
			click(sets, id);
			assertTrue(off(sets, id));
		}
		click(sets, R.id.btn_songhua); // on again
		click(sets, R.id.image_view_head_left);
		assertTrue(sets.isFinishing());
		SetsActivity again = Robolectric.buildActivity(SetsActivity.class, new Intent(sets, SetsActivity.class)).setup().get();
		assertTrue(off(again, R.id.btn_shengying) && off(again, R.id.btn_huihua) && off(again, R.id.btn_fenxiang));
		assertFalse(off(again, R.id.btn_songhua));
	}

	@Test
	public void bindingAuthorizesThenStopsWithoutThePlatformProfile() {
		phone();
		noSinaClient();
		SetsActivity sets = openSettings(10001);
		waitUntil("bound accounts", () -> sets.findViewById(R.id.rel_weibo).hasOnClickListeners());
		assertFalse(sets.findViewById(R.id.rel_qq).hasOnClickListeners()); // bound already
		click(sets, R.id.rel_weibo);
		signInPageLoads("https://api.weibo.com/oauth2/default.html#access_token=tok-b&expires_in=157679999&uid=wb-30001");
		assertEquals("wb-30001", Platform.getToken(sets, Platform.PlatformName.SINA_WEIBO).getUid());
		waitUntil("profile request fails", () -> logged("HttpUtil", "api.weibo.com"));
		advance(100);
		assertEquals("新浪微博", text(sets, R.id.tv_band_weibo));
		SetsActivity again = Robolectric.buildActivity(SetsActivity.class, new Intent(sets, SetsActivity.class)).setup().get();
		waitUntil("bound accounts", () -> again.findViewById(R.id.rel_weibo).hasOnClickListeners());
		assertEquals("新浪微博", text(again, R.id.tv_band_weibo)); // getlogins: still QQ only
	}
}
