/*
 * Tests 小雨's own page as the host's third tab, together with the screens it leads to, on a tall
 * screen. me() waits until her card and voice rows have loaded. The tests tap and long-press rows
 * through the TabsTest helpers and follow each started activity. menu() drives the long-press
 * dialog used to hide, publish and delete voices. The voice tests reopen lists after changing them
 * to check what the backend stored.
 */
package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.OtherScreensTest.tab;
import static com.zallarix.weiyu.other.TabsTest.col;
import static com.zallarix.weiyu.other.TabsTest.main;
import static com.zallarix.weiyu.other.TabsTest.pull;
import static com.zallarix.weiyu.other.TabsTest.row;
import static com.zallarix.weiyu.other.TabsTest.started;
import static com.zallarix.weiyu.other.TabsTest.tap;
import static com.zallarix.weiyu.other.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.IdentPhotoActivity;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.EditSpaceActivity;
import com.zallarix.weiyu.act.MeActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.act.VListActivity;
import com.zallarix.weiyu.act.VMeListActivity;
import com.zallarix.weiyu.ui.DataHolder;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * 小雨's own page (act.MeActivity): her card, latest voices and the
 * ways on; her voices public and hidden (act.VMeListActivity); a paged voice list
 * (act.VListActivity).
 */
@Config(qualifiers = "w360dp-h2000dp")
public class MyPageTest extends AppTest {

	/** Her page, the host's third tab, once her profile and voices are in. */
	static MeActivity me() throws Exception {
		// Index 2 is the third tab; its profile and voices load asynchronously, hence the wait.
		final MeActivity me = (MeActivity) tab(main(), 2);
		final ListView voices = (ListView) me.findViewById(R.id.lv_voices);
		waitUntil("her page", () -> "小雨".equals(text(me, R.id.tv_uitem1_name)) && voices.getChildCount() > 0);
		return me;
	}

	/** Long-presses the row showing text and picks item in the menu that opens. */
	static void menu(ListView lv, String text, String item) {
		row(lv, text).performLongClick();
		// Idling the main looper lets the long-click handler build and show its dialog before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// Items are matched on their text and not on their position, so a menu that gains or
		// reorders entries still works.
		for (int i = 0; i < items.getCount(); i++)
			if (item.equals(items.getItemAtPosition(i).toString())) {
				// The loop returns after the first match; when no item matches, the AssertionError
				// below names the missing one.
				items.performItemClick(items.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no " + item + " in the menu");
	}

	@Test
	public void myPageShowsHerCardVoicesAndWaysOn() throws Exception {
		MeActivity me = me();
		// getYear() counts from 1900, so subtracting 92 gives the years since a 1992 birth year,
		// one less while today is before day 14 of month index 2 (Date counts months from 0); a
		// getYear() of 130 gives 38, or 37 before that day.
		assertEquals(String.valueOf(new Date().getYear() - 92 - (new Date().before(new Date(new Date().getYear(), 2, 14)) ? 1 : 0)), text(me, R.id.tv_uitem1_age));
		assertEquals("单身,双鱼座,广东", text(me, R.id.tv_uitem1_label1));
		assertEquals("lv4", text(me, R.id.tv_uitem1_level));
		assertEquals("微点：12", text(me, R.id.tv_uitem1_gold));
		assertEquals("积分：35", text(me, R.id.tv_uitem1_points));
		ListView voices = (ListView) me.findViewById(R.id.lv_voices);
		assertEquals(Arrays.asList("会说话的猫", "今天的心情"), col(voices, R.id.tv_voicetitle));
		// Rows run newest first, and each shows its length in seconds.
		assertEquals(Arrays.asList("5''", "4''"), col(voices, R.id.tv_playctrl_vlong));
		tap(voices, "今天的心情");
		assertEquals("b000000000000001", started(me, VDetailActivity.class).getStringExtra(VDetailActivity.EXTRA_VID_KEY));

		click(me, R.id.rel_record);
		follow(me, PreRecordActivity.class);
		click(me, R.id.rel_edit);
		// The profile is placed in DataHolder before the edit screen is followed, so that screen
		// reads it from there.
		assertEquals("小雨", DataHolder.udetail.nickname);
		follow(me, EditSpaceActivity.class);
		click(me, R.id.img_uitem1_ident);
		assertEquals(1, started(me, IdentPhotoActivity.class).getIntExtra(IdentPhotoActivity.EXTR_EDIT_IDENT, 0));
		click(me, R.id.rel_viewspace);
		final USpaceActivity mine = follow(me, USpaceActivity.class);
		waitUntil("her own space", () -> "小雨".equals(text(mine, R.id.tv_header_title)));
		// Her own space hides the menu that other users' spaces show.
		assertEquals(View.INVISIBLE, mine.findViewById(R.id.rel_menu).getVisibility()); // no follow, hi or report
		click(me, R.id.tv_morevoice);
		follow(me, VMeListActivity.class);
	}

	/** Her voices: hidden ones move to 未公开 and back, a deleted one is gone, and the backend keeps it so. */
	@Test
	public void myVoicesHidePublishAndDelete() throws Exception {
		MeActivity me = me();
		click(me, R.id.tv_morevoice);
		VMeListActivity mine = follow(me, VMeListActivity.class);
		final ListView pub = (ListView) mine.findViewById(R.id.pv_voices);
		final ListView priv = (ListView) mine.findViewById(R.id.priv_voices);
		// Exactly her two seeded voices are public at the start.
		waitUntil("已公开", () -> col(pub, R.id.tv_voicetitle).size() == 2);
		menu(pub, "会说话的猫", "不公开");
		waitUntil("hidden", () -> col(pub, R.id.tv_voicetitle).equals(Arrays.asList("今天的心情")));
		click(mine, R.id.btn_private_voice);
		waitUntil("未公开", () -> col(priv, R.id.tv_voicetitle).equals(Arrays.asList("会说话的猫")));
		// The 已公开 list is hidden while the 未公开 tab shows.
		assertEquals(View.GONE, pub.getVisibility());

		menu(priv, "会说话的猫", "公开");
		waitUntil("published", () -> col(priv, R.id.tv_voicetitle).isEmpty());
		click(mine, R.id.btn_public_voice);
		waitUntil("back in 已公开", () -> col(pub, R.id.tv_voicetitle).equals(Arrays.asList("今天的心情", "会说话的猫")));
		menu(pub, "今天的心情", "删除");
		waitUntil("deleted", () -> col(pub, R.id.tv_voicetitle).equals(Arrays.asList("会说话的猫")));

		// A fresh VMeListActivity reloads from the backend, so what it shows is what the server
		// kept.
		click(me, R.id.tv_morevoice); // opened again: as the backend keeps them
		VMeListActivity again = follow(me, VMeListActivity.class);
		final ListView pub2 = (ListView) again.findViewById(R.id.pv_voices);
		waitUntil("已公开", () -> col(pub2, R.id.tv_voicetitle).equals(Arrays.asList("会说话的猫")));
		click(again, R.id.btn_private_voice);
		// An empty 未公开 list is shown by the toast and not by empty rows.
		waitUntil("none hidden", () -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Her whole voice list from her space, 15 a page: a pull up adds the next page until none is
	 * left. Her own list pages alike, and 未公开's first load starts at its first page.
	 */
	@Test
	public void voiceListPages() throws Exception {
		// 16 new voices plus her two existing ones make 18, which is one full page of 15 and a
		// second page of 3.
		for (int i = 1; i <= 16; i++)
			StandIns.addVoice(10001, "第" + i + "段", 2);
		MeActivity me = me();
		click(me, R.id.rel_viewspace);
		final USpaceActivity mine = follow(me, USpaceActivity.class);
		waitUntil("the more link", () -> mine.findViewById(R.id.tv_morevoice).getVisibility() == View.VISIBLE);
		click(mine, R.id.tv_morevoice);
		VListActivity all = follow(mine, VListActivity.class);
		final ListView list = (ListView) all.findViewById(R.id.pv_voices);
		waitUntil("page 1", () -> col(list, R.id.tv_voicetitle).size() == 15);
		// The newest voice comes first, so the last one added heads page 1.
		assertEquals("第16段", col(list, R.id.tv_voicetitle).get(0));
		pull(list, -150);
		waitUntil("page 2", () -> col(list, R.id.tv_voicetitle).size() == 18);
		// Page 2 holds 第1段 and then her two older voices, in that order.
		assertEquals(Arrays.asList("第1段", "会说话的猫", "今天的心情"), col(list, R.id.tv_voicetitle).subList(15, 18));
		pull(list, -150);
		// A pull with no page left only raises the toast; the count stays at 18.
		waitUntil("the end", () -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(18, col(list, R.id.tv_voicetitle).size());
		tap(list, "会说话的猫");
		assertEquals("b000000000000005", started(all, VDetailActivity.class).getStringExtra(VDetailActivity.EXTRA_VID_KEY));

		click(me, R.id.tv_morevoice);
		VMeListActivity mine2 = follow(me, VMeListActivity.class);
		final ListView pub = (ListView) mine2.findViewById(R.id.pv_voices);
		final ListView priv = (ListView) mine2.findViewById(R.id.priv_voices);
		waitUntil("已公开 page 1", () -> col(pub, R.id.tv_voicetitle).size() == 15);
		pull(pub, -150);
		waitUntil("已公开 page 2", () -> col(pub, R.id.tv_voicetitle).size() == 18);
		menu(pub, "会说话的猫", "不公开");
		// 18 - 1 = 17 once 会说话的猫 is hidden.
		waitUntil("hidden", () -> col(pub, R.id.tv_voicetitle).size() == 17);
		click(mine2, R.id.btn_private_voice);
		waitUntil("未公开", () -> col(priv, R.id.tv_voicetitle).equals(Arrays.asList("会说话的猫")));
	}
}
