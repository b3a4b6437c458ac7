/*
 * Robolectric tests for the follow button on a user's space, the report dialogs, and the follow
 * and fan lists in AttentionActivity. Each test starts as a given user id (0 for logged out),
 * opens a space or list, and drives it through the helpers: header waits for the space's list, gz
 * reads the follow button from that list, and cell finds a user in a list's grid. Backend state is
 * checked by opening the same space or list again and reading the counts or cells it reloads. The
 * offline tests cut the network after a first load, so what shows afterwards comes from what that
 * load left behind.
 */
package com.zallarix.weiyu.social;

import static com.zallarix.weiyu.social.SpaceTest.openSpace;
import static com.zallarix.weiyu.social.SpaceTest.row;
import static com.zallarix.weiyu.social.SpaceTest.start;
import static com.zallarix.weiyu.social.SpaceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.AttentionActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Follow, unfollow and report a user; the follow and fan lists (AttentionActivity). */
@Config(qualifiers = "w360dp-h1000dp")
public class FollowTest extends AppTest {

	/** The grid cell (frame_item) of attention list whose texts contain name. */
	static View cell(ListView list, String name) {
		// Two levels are scanned: each list child that is a ViewGroup is a row, and its children
		// are the cells. Only children that are laid out are seen, so a cell scrolled out of view
		// is not found. Invisible cells are skipped, and null means no visible match; the tests
		// use that null to check that a user has gone.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) list.getChildAt(i)).getChildCount(); j++) {
					View c = ((ViewGroup) list.getChildAt(i)).getChildAt(j);
					if (c.getVisibility() == View.VISIBLE && texts(c).toString().contains(name))
						return c;
				}
		return null;
	}

	/** The space's list once its counts have come (the level shows with them) and it shows text. */
	static ListView header(USpaceActivity space, String text) {
		ListView voices = (ListView) space.findViewById(R.id.pv_vlist);
		// The text is checked only after "lv" is present, so a count such as "0\n粉丝" is matched
		// once the counts have come.
		waitFor(voices, "lv");
		waitFor(voices, text);
		return voices;
	}

	/** The follow button once checkcontact has answered: "取消关注", or "关注ta" with its + icon. */
	static Button gz(ListView v, boolean following) {
		// The button is looked up inside v, so v must be the list that header returned.
		Button b = (Button) v.findViewById(R.id.btn_add_gz);
		// In the not-following case the left drawable must also be there, so the wait ends only
		// once the button shows both its text and its icon.
		waitUntil("the follow state", () -> following ? b.getText().toString().equals("取消关注")
				: b.getText().toString().equals("关注ta") && b.getCompoundDrawables()[0] != null);
		return b;
	}

	@Test
	public void followAndUnfollowAUser() {
		MainActivity main = start(10001);
		// Each openSpace call here opens a fresh space, so the counts and follow state after it
		// come from the backend again.
		USpaceActivity space = openSpace(main, "今天的心情"); // 晴天
		ListView v = header(space, "0\n粉丝");
		// Following moves the fan count from 0 to 1; unfollowing on the reopened space moves it
		// back to 0, and the last line confirms that 0 was kept.
		gz(v, false).performClick();
		gz(v, true);
		assertTrue(texts(v).contains("1\n粉丝"));
		// the backend keeps it: the space opened again asks checkcontact and contactnum
		v = header(openSpace(main, "今天的心情"), "1\n粉丝");
		gz(v, true).performClick();
		gz(v, false);
		assertTrue(texts(v).contains("0\n粉丝"));
		gz(header(openSpace(main, "今天的心情"), "0\n粉丝"), false);
	}

	@Test
	public void reportAUser() {
		USpaceActivity space = openSpace(start(10001), "雨中的小巷"); // 老王
		header(space, "老王");
		click(space, R.id.image_view_head_right);
		// The "more" dialog is the latest one here; the next getLatestDialog call returns the
		// report dialog it opens, so the two calls must stay in this order.
		Dialog more = ShadowDialog.getLatestDialog();
		assertTrue(texts(more.getWindow().getDecorView()).contains("举报该用户"));
		more.findViewById(R.id.btn_operation).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		report.findViewById(R.id.btn_confirm).performClick();
		// The tip is read at once, without waiting, because confirming without a reason gets an
		// answer without a backend reply.
		assertEquals("请选择举报原因", tip());
		report.findViewById(R.id.tv_reason2).performClick();
		report.findViewById(R.id.btn_confirm).performClick();
		waitUntil("the report's answer", () -> tip().equals("举报成功，我们会尽快处理"));
		assertFalse(report.isShowing());
	}

	/** Another user's follow and fan lists from the space's counts; a cell opens that user. */
	@Test
	public void followAndFanListsOpenUsers() {
		MainActivity main = start(10001);
		USpaceActivity space = openSpace(main, "周末去哪儿"); // 阿杰
		ListView v = header(space, "1\n关注");
		row(v, "1\n关注").findViewById(R.id.tv_togz).performClick();
		AttentionActivity follows = follow(space, AttentionActivity.class);
		ListView grid = (ListView) follows.findViewById(R.id.list_view_attention);
		waitUntil("阿杰's follows", () -> cell(grid, "小雨") != null);
		String all = texts(follows.getWindow().getDecorView()).toString();
		// The first argument puts the whole screen text in the failure message. Another user's
		// list has the title "TA的关注" and no "编辑" button.
		assertTrue(all, all.contains("TA的关注") && !all.contains("编辑") && all.contains("女"));
		// page 2 is empty
		row(grid, "点击加载更多").performClick();
		waitFor(grid, "没有更多了");
		// The cell opens the space of uid 10001, which is the user logged in here.
		cell(grid, "小雨").findViewById(R.id.linear_item).performClick();
		Intent mine = shadowOf(follows).getNextStartedActivity();
		assertEquals(USpaceActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(10001, mine.getIntExtra(USpaceActivity.EXTRA_UID, 0));

		// v still belongs to the space behind the follow list, so its fan count can be clicked
		// without reopening the space.
		row(v, "1\n粉丝").findViewById(R.id.tv_tofensi).performClick();
		AttentionActivity fans = follow(space, AttentionActivity.class);
		ListView fgrid = (ListView) fans.findViewById(R.id.list_view_attention);
		waitUntil("阿杰's fans", () -> cell(fgrid, "小雨") != null);
		assertTrue(texts(fans.getWindow().getDecorView()).contains("TA的粉丝"));
	}

	/** On your own follow list, edit and unfollow. */
	@Test
	public void unfollowOnOwnList() {
		MainActivity main = start(10001);
		click(main, R.id.image_view_head_left);
		USpaceActivity mine = follow(main, USpaceActivity.class);
		ListView v = header(mine, "2\n关注");
		row(v, "2\n关注").findViewById(R.id.tv_togz).performClick();
		AttentionActivity follows = follow(mine, AttentionActivity.class);
		ListView grid = (ListView) follows.findViewById(R.id.list_view_attention);
		waitUntil("my follows", () -> cell(grid, "阿杰") != null && cell(grid, "老王") != null);
		assertTrue(texts(follows.getWindow().getDecorView()).contains("我的关注"));
		// The right header switches the grid into edit mode, which the "完成" text confirms; the
		// delete icon on a cell is clicked only after that.
		click(follows, R.id.text_view_head_right);
		assertTrue(texts(follows.getWindow().getDecorView()).contains("完成"));
		advance(100);
		cell(grid, "老王").findViewById(R.id.img_view_delete).performClick();
		// The condition advances the clock 100 ms on each check, so delayed work keeps running
		// while the test waits for the cell to go.
		waitUntil("老王 removed", () -> {
			advance(100);
			return cell(grid, "老王") == null;
		});
		assertTrue(cell(grid, "阿杰") != null);
		// the backend's list: opened again, it holds 阿杰 only
		row(v, "关注").findViewById(R.id.tv_togz).performClick();
		AttentionActivity again = follow(mine, AttentionActivity.class);
		ListView grid2 = (ListView) again.findViewById(R.id.list_view_attention);
		waitUntil("the list again", () -> {
			advance(100);
			return cell(grid2, "阿杰") != null && cell(grid2, "老王") == null;
		});
	}

	/** Logged out, following or reporting opens the login screen. */
	@Test
	public void followAndReportNeedLogin() {
		USpaceActivity space = openSpace(start(0), "周末去哪儿");
		gz(header(space, "阿杰"), false).performClick();
		// start(0) leaves no user logged in. Following starts LoginActivity for a result with the
		// contact request code, and reporting starts it with the report code.
		ShadowActivity.IntentForResult login = shadowOf(space).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(LoginActivity.REQ_CODE_CONCTACT, login.requestCode);
		click(space, R.id.image_view_head_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_operation).performClick();
		assertEquals(LoginActivity.REQ_REPORT, shadowOf(space).getNextStartedActivityForResult().requestCode);
	}

	/** Without network: following changes nothing; a report tells of the network. */
	@Test
	public void followAndReportOffline() {
		USpaceActivity space = openSpace(start(10001), "今天的心情");
		ListView v = header(space, "0\n粉丝");
		Button b = gz(v, false);
		SpaceTest.offline();
		// The toast count is read before the click, so the wait below ends on the failure's toast
		// and not on an earlier one.
		int shown = ShadowToast.shownToastCount();
		b.performClick();
		waitUntil("the failed answer", () -> ShadowToast.shownToastCount() > shown);
		// After the failed click the button still offers to follow and the fan count is still 0.
		assertTrue(b.getText().toString().equals("关注ta") && texts(v).contains("0\n粉丝"));
		click(space, R.id.image_view_head_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_operation).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		report.findViewById(R.id.tv_reason1).performClick();
		report.findViewById(R.id.btn_confirm).performClick();
		waitUntil("the network error", () -> tip().equals("网络不给力，请检查网络连接"));
	}

	/** Empty fan lists: your own leads to saying something; another user's has no button. */
	@Test
	public void emptyFanLists() {
		MainActivity main = start(10003);
		click(main, R.id.image_view_head_left);
		USpaceActivity mine = follow(main, USpaceActivity.class);
		ListView v = header(mine, "0\n粉丝");
		row(v, "0\n粉丝").findViewById(R.id.tv_tofensi).performClick();
		AttentionActivity fans = follow(mine, AttentionActivity.class);
		View stub = fans.findViewById(R.id.no_data);
		waitUntil("the empty list", stub::isShown);
		assertTrue(texts(stub).contains("你还没有粉丝，多说几句让大家认识你吧"));
		stub.findViewById(R.id.btn_nodata).performClick();
		assertEquals(MainActivity.TYPE_SAY, shadowOf(fans).getNextStartedActivity().getIntExtra("type", 0));

		// Switching the logged-in user to 10001 makes 10003's fan list someone else's list: its
		// text changes and its button is hidden.
		WyApplication.setUserId(10001);
		AttentionActivity hers = launch(AttentionActivity.class, lists(10003, AttentionActivity.TYPE_FENS));
		View stub2 = hers.findViewById(R.id.no_data);
		waitUntil("the empty list", stub2::isShown);
		assertTrue(texts(stub2).contains("TA还没有粉丝") && !stub2.findViewById(R.id.btn_nodata).isShown());
	}

	/** Without network the list shows its cached first page and tells of the network. */
	@Test
	public void listOfflineShowsCache() {
		savedLogin(10001);
		ListView grid = (ListView) launch(AttentionActivity.class, lists(10001, AttentionActivity.TYPE_FENS))
				.findViewById(R.id.list_view_attention);
		// The test waits for a cell so that the online load has finished before the network is
		// cut; the second launch then has that first page to show.
		waitUntil("my fans", () -> cell(grid, "晴天") != null);
		SpaceTest.offline();
		AttentionActivity again = launch(AttentionActivity.class, lists(10001, AttentionActivity.TYPE_FENS));
		ListView grid2 = (ListView) again.findViewById(R.id.list_view_attention);
		waitUntil("the network error", () -> tip().equals("网络不给力，请检查网络连接"));
		assertTrue(cell(grid2, "阿杰") != null && cell(grid2, "晴天") != null && cell(grid2, "老王") != null);
	}

	/** The intent ActivityUtil.toAttention builds. */
	static Intent lists(int uid, int type) {
		// The list type (follows or fans) and the user whose list it is travel as extras.
		return new Intent(RuntimeEnvironment.getApplication(), AttentionActivity.class)
				.putExtra(AttentionActivity.EXTRA_TYPE, type).putExtra(AttentionActivity.EXTRA_USER, uid);
	}
}
