/*
 * Drives the recommended-users list through to a user's space and checks what that screen shows
 * and starts, using the shared tab and list helpers. space() is the common entry: it opens the
 * first tab of the main screen, taps a name and waits for the space's header before any test reads
 * it. The first test checks the profile card, labels, voices and the intents for a voice, say hi
 * and report. The other two change state on the backend (follows, reports) and read it back
 * through StandIns to prove each action reached it.
 */
package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.OtherScreensTest.tab;
import static com.zallarix.weiyu.other.TabsTest.col;
import static com.zallarix.weiyu.other.TabsTest.main;
import static com.zallarix.weiyu.other.TabsTest.started;
import static com.zallarix.weiyu.other.TabsTest.tap;
import static com.zallarix.weiyu.other.TabsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.ImActivity;
import com.zallarix.weiyu.act.RecActivity;
import com.zallarix.weiyu.act.ReportActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.voice.VoiceTestBase;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * A user's space (act.USpaceActivity) as 小雨 opens it from the
 * recommended users: card, labels, about me, voices, follow, say hi, report (act.ReportActivity).
 */
@Config(qualifiers = "w360dp-h2000dp")
public class USpaceTest extends AppTest {

	/** 小雨 taps name among the recommended users: the space once its profile is in. */
	static USpaceActivity space(String name) throws Exception {
		RecActivity rec = (RecActivity) tab(main(), 0);
		click(rec, R.id.btn_tab_rec);
		final ListView users = (ListView) rec.findViewById(R.id.lv_tab_recuser);
		// The list fills asynchronously, so the tap waits until the name column actually holds the
		// user; tapping earlier would find no row.
		waitUntil("推荐", () -> col(users, R.id.tv_uitem1_name).contains(name));
		tap(users, name);
		final USpaceActivity space = follow(rec, USpaceActivity.class);
		// The header title changes only once the profile has loaded, so callers get a space whose
		// fields are already filled in.
		waitUntil(name + "'s space", () -> name.equals(text(space, R.id.tv_header_title)));
		return space;
	}

	static boolean shown(USpaceActivity a, int id) {
		// Reads only the view's own flag: a view marked VISIBLE inside a hidden parent still
		// counts as shown.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void spaceShowsCardLabelsAboutMeVoicesAndWaysOn() throws Exception {
		final USpaceActivity space = space("阿杰");
		assertEquals("阿杰", text(space, R.id.tv_uitem1_name));
		// Date.getYear counts from 1900, so subtracting 89 gives the full years since the birth
		// year. One more year comes off while today is before day 2 of month index 10 (months
		// count from 0) this year, that is, before this year's birthday. For example, with
		// getYear() at 124 and today before that day, 124 - 89 - 1 = 35.
		assertEquals(String.valueOf(new Date().getYear() - 89 - (new Date().before(new Date(new Date().getYear(), 10, 2)) ? 1 : 0)), text(space, R.id.tv_uitem1_age));
		assertEquals("天蝎座,求交往,北京", text(space, R.id.tv_uitem1_label1));
		assertEquals("微点：3", text(space, R.id.tv_uitem1_gold));
		assertEquals("积分：88", text(space, R.id.tv_uitem1_points));
		// The label rows are filled after the profile arrives, so the first row is awaited before
		// both rows are read.
		waitUntil("labels", () -> texts(space.findViewById(R.id.line_lbl1)).size() == 1);
		assertEquals(Arrays.asList("幽默"), texts(space.findViewById(R.id.line_lbl1)));
		assertEquals(Arrays.asList("程序员"), texts(space.findViewById(R.id.line_lbl2)));
		View label = ((ViewGroup) space.findViewById(R.id.line_lbl2)).getChildAt(0); // its group sits 8dp in, below another
		assertEquals(Arrays.asList(2, 2), Arrays.asList(label.getLeft(), label.getTop()));
		assertEquals(Arrays.asList("工程师", "早睡早起"), Arrays.asList(text(space, R.id.tv_job), text(space, R.id.tv_signature)));
		assertEquals(Arrays.asList("篮球", "北京大学", "某科技公司", "北京"), Arrays.asList(text(space, R.id.tv_hobby),
				text(space, R.id.tv_school), text(space, R.id.tv_company), text(space, R.id.tv_place)));
		assertTrue(shown(space, R.id.line_above_school) && shown(space, R.id.line_above_place));
		assertFalse(shown(space, R.id.rel_introduce)); // none written
		final ListView voices = (ListView) space.findViewById(R.id.lv_voices);
		waitUntil("her voices", () -> col(voices, R.id.tv_voicetitle).size() == 2);
		assertEquals(Arrays.asList("周末去哪儿", "会说话的猫"), col(voices, R.id.tv_voicetitle));
		// The more-voices link stays hidden here because only two voices come back.
		assertFalse(shown(space, R.id.tv_morevoice)); // fewer than 5
		// The follow state arrives separately, so the test waits for the followed button to
		// replace the follow button.
		waitUntil("she follows him", () -> shown(space, R.id.btn_added) && !shown(space, R.id.btn_add));

		tap(voices, "会说话的猫");
		// The voice row's id travels to the detail screen as its EXTRA_VID_KEY extra.
		assertEquals("b000000000000002", started(space, VDetailActivity.class).getStringExtra(VDetailActivity.EXTRA_VID_KEY));
		click(space, R.id.btn_sayhi);
		Intent hi = started(space, ImActivity.class);
		assertEquals(10002, hi.getIntExtra("IM_UID", 0));
		assertEquals("阿杰", hi.getStringExtra("IM_TONICK"));
		click(space, R.id.btn_report);
		Intent report = started(space, ReportActivity.class);
		// Report type 1 marks a report on a user; a report on a voice sends 2.
		assertEquals(1, report.getIntExtra(ReportActivity.EXTRA_RTYPE, 0));
		assertEquals(10002, report.getIntExtra(ReportActivity.EXTRA_UID, 0));
	}

	/** Unfollow after a confirmation, follow at once; the backend keeps each. */
	@Test
	public void unfollowAndFollow() throws Exception {
		final USpaceActivity space = space("阿杰");
		waitUntil("she follows him", () -> shown(space, R.id.btn_added));
		click(space, R.id.btn_added);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定要取消关注?"));
		// The negative button must leave both the button and the backend's follow untouched, which
		// the next assertion checks together.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// advance(100) gives any wrongly started unfollow time to change the screen before the
		// check.
		advance(100);
		assertTrue(shown(space, R.id.btn_added) && StandIns.follows(10001, 10002));
		click(space, R.id.btn_added);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Unfollowing needs the positive answer. The buttons swap only after the backend replies,
		// so the check waits rather than asserting at once.
		waitUntil("unfollowed", () -> shown(space, R.id.btn_add) && !shown(space, R.id.btn_added));
		assertFalse(StandIns.follows(10001, 10002));
		// Following asks no confirmation, unlike unfollowing.
		click(space, R.id.btn_add);
		waitUntil("followed", () -> shown(space, R.id.btn_added) && !shown(space, R.id.btn_add));
		assertTrue(StandIns.follows(10001, 10002));
	}

	/** A report needs a reason chosen (one of the two groups); then it goes to the backend, and the screen closes once the backend took it. */
	@Test
	public void reportNeedsAReason() throws Exception {
		USpaceActivity space = space("阿杰");
		click(space, R.id.btn_report);
		ReportActivity report = follow(space, ReportActivity.class);
		click(report, R.id.btn_header_next);
		assertEquals("请选择举报类型", ShadowToast.getTextOfLatestToast());
		// radio_r1 and radio_r3 sit in different groups, yet checking r3 must clear r1, so only
		// one reason is ever chosen.
		click(report, R.id.radio_r1);
		click(report, R.id.radio_r3);
		assertFalse(((RadioButton) report.findViewById(R.id.radio_r1)).isChecked());
		((EditText) report.findViewById(R.id.txt_report)).setText("半夜骚扰");
		UrlString.setUrlBase(VoiceTestBase.CLOSED); // not sent: the screen stays to send it again
		click(report, R.id.btn_header_next);
		waitUntil("the failure tip", () -> "举报失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed send the screen stays open and the reason box stays editable, so the same
		// report can be sent again.
		assertFalse(report.isFinishing());
		assertTrue(report.findViewById(R.id.txt_report).isEnabled());
		UrlString.setUrlBase(StandIns.baseUrl());
		click(report, R.id.btn_header_next);
		waitUntil("the report", () -> StandIns.reports().size() == 1 && "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject r = StandIns.reports().get(0);
		// radio_r3 arrives as catalog 2, the reported user as beuser and the logged-in user 10001
		// as fromuid.
		assertEquals("10002 1 2 半夜骚扰 10001", r.getString("beuser") + " " + r.getString("rtype") + " " + r.getString("catalog")
				+ " " + r.getString("reason") + " " + r.get("fromuid"));
		// The screen closes only after a delay following the success tip, so the time is advanced
		// before checking.
		advance(2000);
		assertTrue(report.isFinishing());
	}
}
