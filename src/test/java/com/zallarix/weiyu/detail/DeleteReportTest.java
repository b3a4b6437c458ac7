/*
 * Drives the voice detail's more menu end to end. Logged in as the voice's author, the menu offers
 * deletion; after a confirm, the voice is removed, the topic's other take takes its place, and the
 * deleted id's detail closes itself. The same menu then offers reporting for the take now shown,
 * and a report needs a reason before it goes out. A second test checks two cases: without a login
 * the menu leads to LoginActivity, and with the server unreachable the deletion ends in the
 * network tip and the shown take stays.
 */
package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.http.UrlString;

import org.junit.Test;

/** The detail's more menu deletes the user's own voice and reports someone else's. */
public class DeleteReportTest extends DetailBase {

	/**
	 * Returns the dialog the tap opened, so the menu must show synchronously on the click, because
	 * dialog() only reads the latest one.
	 */
	static Dialog more(VDetailActivity d) {
		click(d, R.id.image_view_head_right);
		return dialog();
	}

	@Test
	public void ownVoiceIsDeletedOthersIsReported() {
		savedLogin(10001);
		final VDetailActivity d = openDetail("b000000000000001", "今天的心情");
		Dialog menu = more(d);
		assertTrue(screen(menu).contains("删除该语音"));
		menu.findViewById(R.id.btn_operation).performClick();
		assertTrue(screen(dialog()).contains("确定删除这条语音吗？"));
		dialog().findViewById(R.id.btn_dlg_ok).performClick();
		waitUntil("the deletion", () -> string(R.string.delete_success).equals(tip()));
		// the topic's other take takes its place: 晴天's, to be reported
		waitUntil("the other take", () -> text(d, R.id.tv_tips).equals("0/3''") && text(d, R.id.tv_flower).equals("送花(0)"));
		// Opening the deleted id again confirms the server no longer has it: that detail finishes
		// itself.
		VDetailActivity gone = launch(VDetailActivity.class, new Intent().putExtra("vid", "b000000000000001"));
		waitUntil("the deleted voice closing", gone::isFinishing);

		menu = more(d);
		assertTrue(screen(menu).contains("举报该语音"));
		menu.findViewById(R.id.btn_operation).performClick();
		Dialog report = dialog();
		// Confirming before any reason is picked is refused with a tip and the dialog stays
		// usable.
		report.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择举报原因", tip());
		report.findViewById(R.id.tv_reason2).performClick();
		report.findViewById(R.id.btn_confirm).performClick();
		waitUntil("the report", () -> string(R.string.report_success).equals(tip()));
	}

	@Test
	public void deleteAndReportNeedALoginAndTheServer() {
		VDetailActivity d = openDetail("b000000000000003", "今天的心情");
		more(d).findViewById(R.id.btn_operation).performClick();
		follow(d, LoginActivity.class);

		savedLogin(10003);
		d = openDetail("b000000000000003", "今天的心情");
		// Points the app at a local port that does not answer, so the delete request fails.
		UrlString.setUrlBase("http://127.0.0.1:9/");
		more(d).findViewById(R.id.btn_operation).performClick();
		dialog().findViewById(R.id.btn_dlg_ok).performClick();
		waitUntil("the network error", () -> string(R.string.net_err).equals(tip()));
		assertEquals("0/3''", text(d, R.id.tv_tips));
	}
}
