/*
 * Robolectric tests that reach the points screen and the two flower lists through the logged-in
 * user's space. They check the balances, the points-to-flowers exchange dialog and the flower
 * lists against the answering backend. mySpace, open and follow chain the screens: tap a header
 * view, then take the activity it started. loaded is the wait condition before any space header is
 * tapped. Server state that the screens must show is set up first with requestAs and upvoiceAs
 * acting as other users, and only then is the app started.
 */
package com.zallarix.weiyu.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.FlowerActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.activity.WeidianActivity;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Points and flower balance (WeidianActivity), flowers received and sent (FlowerActivity). */
public class PointsFlowersTest extends VoiceTestBase {

	/** The logged-in user's own space, from the main screen's header. */
	static USpaceActivity mySpace(MainActivity main) {
		click(main, R.id.image_view_head_left);
		USpaceActivity space = follow(main, USpaceActivity.class);
		waitUntil("the space", () -> loaded(space));
		return space;
	}

	/** The space's header shows the user (its links work once the user's details came). */
	static boolean loaded(USpaceActivity space) {
		// The header link only gets its click listener once the user's details have arrived, so a
		// missing view or a view without a listener means the space is still loading.
		View v = space.findViewById(R.id.tv_toreceive_flower);
		return v != null && v.hasOnClickListeners();
	}

	/** Taps the view id in the space's header and starts the screen it opens. */
	static <T extends Activity> T open(USpaceActivity space, int id, Class<T> cls) {
		// Assumes the id exists in the space's layout; a missing view fails here with a
		// NullPointerException.
		space.findViewById(id).performClick();
		return follow(space, cls);
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
	 * if root lacks it.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void balanceEarnAndExchange() {
		savedLogin(10001);
		MainActivity main = startMain();
		WeidianActivity weidian = open(mySpace(main), R.id.btn_weidian, WeidianActivity.class);
		// Kept after the dialog opens, so the later asserts read the activity's own labels as the
		// exchange updates them in place.
		View root = weidian.getWindow().getDecorView();
		assertEquals("我的微点:12", text(root, R.id.tv_weidian_num));
		assertEquals("我的鲜花:3", text(root, R.id.tv_flower_num));

		click(weidian, R.id.rel_exchange);
		// The dialog that rel_exchange just opened is the latest one Robolectric recorded.
		View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("剩余微点：12", text(dlg, R.id.tv_remain_weidian));
		// Each add raises the exchange by 5 flowers and costs 1 point: two taps give 10 flowers
		// and leave 12 - 2 = 10 points.
		dlg.findViewById(R.id.add).performClick();
		dlg.findViewById(R.id.add).performClick();
		assertEquals("10", text(dlg, R.id.tv_exchange_num));
		assertEquals("剩余微点：10", text(dlg, R.id.tv_remain_weidian));
		// On success the screen's figures become 12 - 2 = 10 points and 3 + 10 = 13 flowers.
		dlg.findViewById(R.id.btn_exchange).performClick();
		assertEquals("我的微点:10", text(root, R.id.tv_weidian_num));
		assertEquals("我的鲜花:13", text(root, R.id.tv_flower_num));

		click(weidian, R.id.rel_earn);
		// Earning closes the points screen and brings the main screen up on its say tab.
		assertTrue(weidian.isFinishing());
		MainActivity say = follow(weidian, MainActivity.class);
		assertEquals("说说", text(say.getWindow().getDecorView(), R.id.text_view_head_center));
		assertEquals(View.VISIBLE, say.findViewById(R.id.list_view_say).getVisibility());

		USpaceActivity space = mySpace(say);
		// A freshly loaded space reads its figure from the server, so this shows the exchange was
		// stored there and not only on screen.
		waitUntil("the balance the server holds", () -> "微点：10".equals(text(space.getWindow().getDecorView(), R.id.btn_weidian)));
	}

	/** The exchange dialog keeps 0..5 x balance in steps of 5; cancel and 0 change nothing; the server may refuse. */
	@Test
	public void exchangeLimitsAndRefusal() throws Exception {
		savedLogin(10001);
		MainActivity main = startMain();
		WeidianActivity weidian = open(mySpace(main), R.id.btn_weidian, WeidianActivity.class);
		View root = weidian.getWindow().getDecorView();
		click(weidian, R.id.rel_exchange);
		Dialog dlg = ShadowDialog.getLatestDialog();
		View d = dlg.getWindow().getDecorView();
		// Subtracting at 0 stays at 0 and leaves the full 12 points.
		d.findViewById(R.id.subtract).performClick();
		assertEquals("0", text(d, R.id.tv_exchange_num));
		assertEquals("剩余微点：12", text(d, R.id.tv_remain_weidian));
		// Fourteen taps would reach 70 flowers, but the count stops at 12 × 5 = 60, which leaves 0
		// points.
		for (int i = 0; i < 14; i++)
			d.findViewById(R.id.add).performClick();
		assertEquals("60", text(d, R.id.tv_exchange_num));
		assertEquals("剩余微点：0", text(d, R.id.tv_remain_weidian));
		// One step back from the cap gives 55 flowers and frees 1 point.
		d.findViewById(R.id.subtract).performClick();
		assertEquals("55", text(d, R.id.tv_exchange_num));
		assertEquals("剩余微点：1", text(d, R.id.tv_remain_weidian));
		// Cancel closes the dialog and leaves the screen's balance at 12.
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dlg.isShowing());
		assertEquals("我的微点:12", text(root, R.id.tv_weidian_num));

		click(weidian, R.id.rel_exchange);
		dlg = ShadowDialog.getLatestDialog();
		// Exchanging 0 flowers closes the dialog without changing the flower count.
		dlg.findViewById(R.id.btn_exchange).performClick();
		assertFalse(dlg.isShowing());
		assertEquals("我的鲜花:3", text(root, R.id.tv_flower_num));

		// This spends the user's points on the server while the open screen still shows 12, so the
		// next exchange of 5 flowers for 1 point is refused there.
		requestAs(10001, "api/1/flowers.aspx", "charge", "rates", 5, "flowernum", 60); // spent on the user's other phone
		click(weidian, R.id.rel_exchange);
		dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.add).performClick();
		dlg.findViewById(R.id.btn_exchange).performClick();
		waitUntil("the refusal", () -> "微点不足".equals(tip()));
	}

	/** 17 flowers in 16 rows (one per voice and sender) on two pages; the user's 2 sent. */
	@Test
	public void receivedAndSentFlowers() throws Exception {
		String[] mine = new String[8];
		for (int i = 0; i < mine.length; i++)
			mine[i] = upvoiceAs(10001, "花" + i);
		// User 10002 first buys flowers so that it has some to send.
		requestAs(10002, "api/1/flowers.aspx", "charge", "rates", 5, "flowernum", 5);
		for (int i = 0; i < mine.length; i++)
			requestAs(10004, "voice.aspx", "opevoice", "vid", mine[i], "opetype", 6);
		requestAs(10004, "voice.aspx", "opevoice", "vid", "b000000000000005", "opetype", 6);
		for (int i = 0; i < 5; i++)
			requestAs(10002, "voice.aspx", "opevoice", "vid", mine[i], "opetype", 6);
		savedLogin(10001);
		MainActivity main = startMain();

		FlowerActivity got = open(mySpace(main), R.id.tv_toreceive_flower, FlowerActivity.class);
		ListView list = (ListView) got.findViewById(R.id.list_view_flower);
		// Data rows exclude the pull header and the footer; the first page holds 15 of the 16
		// rows.
		waitUntil("the flowers received", () -> rows(list) == 15);
		assertEquals("收到的花", text(got.getWindow().getDecorView(), R.id.text_view_head_center));
		// The header counts flowers, not rows, so the last row, which holds 2 flowers, adds 2 to
		// the total.
		assertEquals("17朵", text(got.getWindow().getDecorView(), R.id.tv_num));
		// Position 0 is the pull header, so data rows start at position 1.
		assertEquals(Arrays.asList("花4", "x1 来自阿杰"), texts(row(list, 1)));
		// The last position is the footer; tapping it loads the next page.
		row(list, list.getCount() - 1).performClick();
		waitUntil("the next page", () -> rows(list) == 16);
		View last = row(list, 16);
		assertEquals(Arrays.asList("今天的心情", "x2 来自阿杰"), texts(last));
		// Tapping a row opens that voice's detail, keyed by its vid extra.
		list.performItemClick(last, 16, 16);
		VDetailActivity detail = follow(got, VDetailActivity.class);
		assertEquals("b000000000000001", detail.getIntent().getStringExtra("vid"));
		waitUntil("the voice's detail", () -> texts(detail.getWindow().getDecorView()).contains("今天的心情"));

		FlowerActivity sent = open(mySpace(main), R.id.tv_tosend_flower, FlowerActivity.class);
		ListView list2 = (ListView) sent.findViewById(R.id.list_view_flower);
		waitUntil("the flowers sent", () -> rows(list2) == 2);
		assertEquals("送出的花", text(sent.getWindow().getDecorView(), R.id.text_view_head_center));
		assertEquals("2朵", text(sent.getWindow().getDecorView(), R.id.tv_num));
		assertEquals(Arrays.asList("雨中的小巷", "x1 送给老王"), texts(row(list2, 1)));
		assertEquals(Arrays.asList("会说话的猫", "x1 送给阿杰"), texts(row(list2, 2)));
	}

	/** No flowers: the user's own lists offer a way to get some. */
	@Test
	public void ownEmptyLists() {
		// User 10003 has neither received nor sent flowers, so both lists show the empty frame.
		savedLogin(10003);
		MainActivity main = startMain();
		FlowerActivity got = open(mySpace(main), R.id.tv_toreceive_flower, FlowerActivity.class);
		waitUntil("the empty list", () -> got.findViewById(R.id.frame_no_data).getVisibility() == View.VISIBLE);
		View nodata = got.findViewById(R.id.frame_no_data);
		assertEquals("你还没有收到过花，多说几句让大家听到你吧", text(nodata, R.id.tv_nodata_title));
		assertEquals("去说两句", text(nodata, R.id.btn_nodata));
		nodata.findViewById(R.id.btn_nodata).performClick();
		// On the user's own list the empty frame's button leads to the main screen's say tab.
		assertEquals(MainActivity.TYPE_SAY, follow(got, MainActivity.class).getIntent().getIntExtra("type", 0));

		FlowerActivity sent = open(mySpace(main), R.id.tv_tosend_flower, FlowerActivity.class);
		waitUntil("the empty list", () -> sent.findViewById(R.id.frame_no_data).getVisibility() == View.VISIBLE);
		assertEquals("你还没有送出过花，去听听大家的声音吧", text(sent.findViewById(R.id.frame_no_data), R.id.tv_nodata_title));
		sent.findViewById(R.id.btn_nodata).performClick();
		// With TYPE_LISTEN as the default, this holds when the intent carries TYPE_LISTEN or no
		// type at all.
		assertEquals(MainActivity.TYPE_LISTEN, follow(sent, MainActivity.class).getIntent().getIntExtra("type", MainActivity.TYPE_LISTEN));
	}

	/** Someone else's empty list just says so; a network error is told. */
	@Test
	public void othersEmptyListAndNetworkError() {
		savedLogin(10001);
		MainActivity main = startMain();
		ListView feed = (ListView) main.findViewById(R.id.list_view_listen);
		// Row 4 of the listen feed belongs to user 10003, as the EXTRA_USER check below confirms;
		// tapping its avatar opens that user's space.
		row(feed, 4).findViewById(R.id.item_image_head).performClick();
		USpaceActivity hers = follow(main, USpaceActivity.class);
		waitUntil("her space", () -> loaded(hers));
		FlowerActivity got = open(hers, R.id.tv_toreceive_flower, FlowerActivity.class);
		waitUntil("the empty list", () -> got.findViewById(R.id.frame_no_data).getVisibility() == View.VISIBLE);
		assertEquals(10003, got.getIntent().getIntExtra(FlowerActivity.EXTRA_USER, 0));
		assertEquals("TA还没有收到过花", text(got.findViewById(R.id.frame_no_data), R.id.tv_nodata_title));
		// On another user's list the empty frame hides its button.
		assertEquals(View.GONE, got.findViewById(R.id.btn_nodata).getVisibility());

		// With the base URL pointing at a port nobody listens on, the sent list's request fails
		// and the network tip is shown.
		UrlString.setUrlBase(CLOSED);
		open(hers, R.id.tv_tosend_flower, FlowerActivity.class);
		waitUntil("the network tip", () -> "网络不给力，请检查网络连接".equals(tip()));
	}
}
