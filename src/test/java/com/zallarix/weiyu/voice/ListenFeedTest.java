/*
 * Exercises MainActivity's listen feed through VoiceTestBase's helpers, adding voices through the
 * server before the feed loads. Going by the counts asserted here, the seeded feed has 7 voice
 * rows and a first page holds 15. Row 0 sits above the newest voice, and the last item is the
 * footer that loads the next page. The tests cover refresh, paging, play and stop with their
 * icons, opening a voice or its author's space, and feeds where the server answers with an error
 * or the network fails.
 */
package com.zallarix.weiyu.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standins.StandIns;

/** The listen feed (听听) of MainActivity. */
public class ListenFeedTest extends VoiceTestBase {

	/** The drawable resource of the play button's icon in row pos. */
	static int icon(ListView list, int pos) {
		// The icon is the item_image_listen view inside the item_play button.
		View v = row(list, pos).findViewById(R.id.item_play).findViewById(R.id.item_image_listen);
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void refreshLoadMorePlayAndOpen() throws Exception {
		// Seven seeded voices plus these ten make 17, more than a first page of 15 can show.
		for (int i = 1; i <= 10; i++)
			upvoiceAs(10002, "早安" + i);
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		assertEquals(15, rows(list));

		String vid = upvoiceAs(10004, "新的一条");
		click(main, R.id.frame_listen);
		// After the refresh the new voice is at row 1, its title shown with the [话题] prefix, while
		// the page still holds 15 rows.
		waitUntil("the refreshed feed", () -> texts(row(list, 1)).contains("[话题]新的一条"));
		assertEquals(15, rows(list));

		row(list, list.getCount() - 1).performClick();
		// The footer loads the rest: 17 + 1 new voice = 18 rows.
		waitUntil("the next page", () -> rows(list) == 18);
		assertEquals("[话题]欢迎来到这里", texts(row(list, 18)).get(0));

		String cache = FileManager.getVlocalPath(vid);
		// Registered before the touch, so the shadow player takes the cached file as a 1000 ms
		// clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache), new ShadowMediaPlayer.MediaInfo(1000, 0));
		touch(row(list, 1).findViewById(R.id.item_play), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		waitUntil("playing", () -> SimplePlayer.getInstance().isPlaying());
		// Confirms the voice was downloaded to its cache path and that the file begins with a RIFF
		// header.
		assertEquals("RIFF", new String(Files.readAllBytes(new File(cache).toPath()), 0, 4, "US-ASCII"));
		assertEquals(R.drawable.item_image_listen_male_, icon(list, 1));

		list.performItemClick(row(list, 1), 1, 1);
		VDetailActivity detail = follow(main, VDetailActivity.class);
		waitUntil("the voice's detail", () -> texts(detail.getWindow().getDecorView()).contains("新的一条"));

		row(list, 1).findViewById(R.id.item_image_head).performClick();
		USpaceActivity space = follow(main, USpaceActivity.class);
		// Tapping row 1's avatar opens the space of the new voice's author, 10004.
		assertEquals(10004, space.getIntent().getIntExtra(USpaceActivity.EXTRA_UID, 0));
		waitUntil("the author's space", () -> texts(space.getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("老王")));
	}

	/** Load more past the oldest voice, an error answer to either request, a network error. */
	@Test
	public void refreshAndLoadMoreFailures() throws Exception {
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		assertEquals(7, rows(list));
		// From here requests get an error answer, code 1002, so the footer's page load fails and
		// offers a retry.
		server = answering("{\"code\":1002,\"msg\":\"服务器忙\"}");
		View foot = row(list, list.getCount() - 1);
		foot.performClick();
		waitUntil("the failed page", () -> texts(foot).contains("加载失败，点击重试"));
		UrlString.setUrlBase(StandIns.baseUrl());
		foot.performClick();
		waitUntil("the end of the feed", () -> texts(foot).contains("没有更多了"));
		assertEquals(7, rows(list));

		server = answering("{\"code\":1002,\"msg\":\"服务器忙\"}");
		click(main, R.id.frame_listen);
		waitUntil("the failed refresh", () -> texts(row(list, 0)).contains("刷新失败"));
		// A base URL where requests fail at the network level, which shows the network tip rather
		// than 刷新失败.
		UrlString.setUrlBase(CLOSED);
		click(main, R.id.frame_listen);
		waitUntil("the network tip", () -> "网络不给力，请检查网络连接".equals(tip()));
		assertEquals(7, rows(list));
	}

	/** A voice deleted since the feed loaded can't play; tapping the playing row again stops it. */
	@Test
	public void playRemovedAndStop() throws Exception {
		String gone = upvoiceAs(10002, "马上删除");
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		// The voice is deleted after the feed loaded, so row 1 still shows it when it is tapped.
		requestAs(10002, "voice.aspx", "opevoice", "vid", gone, "opetype", 5);
		touch(row(list, 1).findViewById(R.id.item_play), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		waitUntil("the removed tip", () -> "该声音已被删除".equals(tip()));
		// The player never leaves idle, and the icon stays the idle drawable.
		assertEquals(SimplePlayer.MEDIA_IDLE, SimplePlayer.getInstance().getState());
		assertEquals(R.drawable.item_image_listen_male, icon(list, 1));

		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileManager.getVlocalPath("b000000000000006")),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		touch(row(list, 2).findViewById(R.id.item_play), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		waitUntil("playing", () -> SimplePlayer.getInstance().isPlaying());
		// A second touch on the playing row stops playback at once, so the player is idle without
		// any wait.
		touch(row(list, 2).findViewById(R.id.item_play), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(SimplePlayer.MEDIA_IDLE, SimplePlayer.getInstance().getState());
		assertEquals(R.drawable.item_image_listen_male, icon(list, 2));
	}
}
