package com.zallarix.weiyu.social;

import static com.zallarix.weiyu.social.SpaceTest.openSpace;
import static com.zallarix.weiyu.social.SpaceTest.row;
import static com.zallarix.weiyu.social.SpaceTest.start;
import static com.zallarix.weiyu.social.SpaceTest.toast;
import static com.zallarix.weiyu.social.SpaceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.AttentionActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: follow, unfollow and report a user; the follow and fan lists (AttentionActivity). */
@Config(qualifiers = "w360dp-h1000dp")
public class FollowTest extends AppTest {

	/** The grid cell (frame_item) of attention list whose texts contain name. */
	static View cell(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) list.getChildAt(i)).getChildCount(); j++) {
					View c = ((ViewGroup) list.getChildAt(i)).getChildAt(j);
					if (c.getVisibility() == View.VISIBLE && texts(c).toString().contains(name))
						return c;
				}
		return null;
	}

	static ListView header(USpaceActivity space, String text) {
		ListView voices = (ListView) space.findViewById(R.id.pv_vlist);
		waitFor(voices, text);
		return voices;
	}

	@Test
	public void followAndUnfollowAUser() {
		MainActivity main = start(10001);
		USpaceActivity space = openSpace(main, "今天的心情"); // 晴天
		ListView v = header(space, "关注ta");
		waitFor(v, "0\n粉丝");
		v.findViewById(R.id.btn_add_gz).performClick();
		waitFor(v, "取消关注");
		assertTrue(texts(v).contains("1\n粉丝"));
		// the backend keeps it: the space opened again asks checkcontact and contactnum
		v = header(openSpace(main, "今天的心情"), "取消关注");
		waitFor(v, "1\n粉丝");
		v.findViewById(R.id.btn_add_gz).performClick();
		waitFor(v, "关注ta");
		assertTrue(texts(v).contains("0\n粉丝"));
		waitFor(header(openSpace(main, "今天的心情"), "0\n粉丝"), "关注ta");
	}

	@Test
	public void reportAUser() {
		USpaceActivity space = openSpace(start(10001), "雨中的小巷"); // 老王
		header(space, "老王");
		click(space, R.id.image_view_head_right);
		Dialog more = ShadowDialog.getLatestDialog();
		assertTrue(texts(more.getWindow().getDecorView()).contains("举报该用户"));
		more.findViewById(R.id.btn_operation).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		report.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择举报原因", toast());
		report.findViewById(R.id.tv_reason2).performClick();
		report.findViewById(R.id.btn_confirm).performClick();
		waitUntil("the report's answer", () -> toast().equals("举报成功，我们会尽快处理"));
		assertFalse(report.isShowing());
	}

	/** Job 3: another user's follow and fan lists from the space's counts; a cell opens that user. */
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
		assertTrue(all, all.contains("TA的关注") && !all.contains("编辑") && all.contains("女"));
		// page 2 is empty
		row(grid, "点击加载更多").performClick();
		waitFor(grid, "没有更多了");
		cell(grid, "小雨").findViewById(R.id.linear_item).performClick();
		Intent mine = shadowOf(follows).getNextStartedActivity();
		assertEquals(USpaceActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(10001, mine.getIntExtra(USpaceActivity.EXTRA_UID, 0));

		row(v, "1\n粉丝").findViewById(R.id.tv_tofensi).performClick();
		AttentionActivity fans = follow(space, AttentionActivity.class);
		ListView fgrid = (ListView) fans.findViewById(R.id.list_view_attention);
		waitUntil("阿杰's fans", () -> cell(fgrid, "小雨") != null);
		assertTrue(texts(fans.getWindow().getDecorView()).contains("TA的粉丝"));
	}

	/** Job 3: on your own follow list, edit and unfollow. */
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
		click(follows, R.id.text_view_head_right);
		assertTrue(texts(follows.getWindow().getDecorView()).contains("完成"));
		advance(100);
		cell(grid, "老王").findViewById(R.id.img_view_delete).performClick();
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
}
