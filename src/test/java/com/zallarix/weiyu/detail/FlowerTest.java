/*
 * Exercises the detail's flower button against accounts with different balances. A user with one
 * flower sends it. With none left, that user buys one with a point in the exchange dialog and
 * sends it, and the counts persist on reopening and on WeidianActivity. A user with neither
 * flowers nor points is offered a way to earn them, which opens MainActivity on its say tab. The
 * last test shows three things: sending needs a login, does nothing on one's own voice, and leaves
 * the count unchanged when the server fails.
 */
package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.activity.WeidianActivity;
import com.zallarix.weiyu.utils.http.UrlString;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sending a flower; with none left, exchanging points for flowers, or the way to earn points. */
public class FlowerTest extends DetailBase {

	@Test
	public void flowerRaisesTheCountAndExchangeRefills() {
		savedLogin(10002); // 阿杰: 1 flower, 3 points
		final VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		click(d, R.id.image_view_flower);
		// The shown count rises only after the server accepts the flower, hence the wait.
		waitUntil("the flower counted", () -> text(d, R.id.tv_flower).equals("送花(1)"));

		click(d, R.id.image_view_flower); // none left: the exchange dialog
		Dialog exchange = dialog();
		assertTrue(screen(exchange).contains("剩余微点：3"));
		// Each press of add takes one point off the shown balance: 3 becomes 2.
		exchange.findViewById(R.id.add).performClick();
		assertTrue(screen(exchange).contains("剩余微点：2"));
		exchange.findViewById(R.id.btn_exchange).performClick();
		// Real time must pass so the exchange request completes before the next tap sends the
		// bought flower.
		hold(1000);
		click(d, R.id.image_view_flower);
		waitUntil("the exchanged flower counted", () -> text(d, R.id.tv_flower).equals("送花(2)"));

		assertEquals("送花(2)", text(openDetail("b000000000000003", "今天的心情"), R.id.tv_flower));
		WeidianActivity points = launch(WeidianActivity.class, new Intent());
		assertTrue(screen(points).contains("我的鲜花:4"));
		// The one point spent on the exchange leaves 3 - 1 = 2.
		assertTrue(screen(points).contains("我的微点:2"));
	}

	@Test
	public void withoutFlowersOrPointsTheUserIsSentToEarn() {
		savedLogin(10003); // 晴天: no flowers, no points
		VDetailActivity d = openDetail("b000000000000001", "今天的心情");
		click(d, R.id.image_view_flower);
		Dialog tip = dialog();
		assertTrue(screen(tip).contains("微点不足，无法兑换鲜花"));
		assertTrue(screen(tip).contains("赚取微点"));
		tip.findViewById(R.id.btn_dlg_ok).performClick();
		// The earn button starts the next activity from the detail itself, so it is read from the
		// detail's shadow.
		Intent earn = org.robolectric.Shadows.shadowOf(d).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), earn.getComponent().getClassName());
		assertEquals(MainActivity.TYPE_SAY, earn.getIntExtra("type", 0));
	}

	@Test
	public void flowerNeedsAnotherOnesVoiceALoginAndTheServer() {
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		click(d, R.id.image_view_flower);
		follow(d, LoginActivity.class);

		savedLogin(10003);
		d = openDetail("b000000000000003", "今天的心情");
		// Clearing the recorded dialogs lets assertNull below prove that no dialog opened for the
		// user's own voice.
		ShadowDialog.reset();
		click(d, R.id.image_view_flower); // own voice: nothing happens
		hold(500);
		assertNull(dialog());
		assertEquals("送花(0)", text(d, R.id.tv_flower));

		WyApplication.setUserId(0); // another account signs in
		savedLogin(10004);
		d = openDetail("b000000000000003", "今天的心情");
		// Requests to this local port fail, so the flower is not counted and the network tip
		// shows.
		UrlString.setUrlBase("http://127.0.0.1:9/");
		click(d, R.id.image_view_flower);
		waitUntil("the network error", () -> string(R.string.net_err).equals(tip()));
		assertEquals("送花(0)", text(d, R.id.tv_flower));
	}
}
