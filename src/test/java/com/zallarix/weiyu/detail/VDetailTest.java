/*
 * Opens the voice detail the way a user does, from the splash through the main feed, and checks
 * four things. The voice plays to its end, the topic's next take plays on, prev returns to the
 * earlier take with comments shown, and the author's avatar opens their space. A second test
 * checks that the detail closes with a tip when the voice is gone or the server cannot be reached.
 */
package com.zallarix.weiyu.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.http.UrlString;

import org.junit.Test;

/** The voice detail plays, steps through the takes of the topic, plays them on, opens the author. */
public class VDetailTest extends DetailBase {

	@Test
	public void detailPlaysTheTakesOfItsTopicAndOpensTheAuthor() {
		savedLogin(10001);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// Lets the splash's delay pass so it moves on to MainActivity.
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class);
		final ListView feed = (ListView) main.findViewById(R.id.list_view_listen);
		// More than five rows means the header and the voices have all arrived, so position 4 is
		// safe to click.
		waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 5);
		feed.performItemClick(null, 4, 0); // 晴天's 今天的心情 (newest first, after the pull header)
		final VDetailActivity d = shows(follow(main, VDetailActivity.class), "今天的心情");
		assertTrue(screen(d).contains("按住评论"));

		// Registers durations of 3 s and 4 s for the two takes' downloaded files, which the tips
		// show as /3'' and /4''.
		playable("b000000000000003", 3);
		playable("b000000000000001", 4);
		click(d, R.id.image_view_play);
		waitUntil("the voice to play to its end", () -> text(d, R.id.tv_tips).equals("3/3''"));
		advance(3000); // the player reaches the end: the next take of the topic plays on
		// The poll may first see either second 1 or second 2 of the 4-second take, so both are
		// accepted.
		waitUntil("the next take playing", () -> text(d, R.id.tv_tips).startsWith("1/4''") || text(d, R.id.tv_tips).startsWith("2/4''"));
		assertEquals("送花(3)", text(d, R.id.tv_flower)); // 小雨's own take of the topic
		assertEquals(View.GONE, d.findViewById(R.id.linear_comment).getVisibility());

		click(d, R.id.image_view_prev);
		advance(1000);
		// Prev lands on the 3-second take, with no flowers and the comment bar back in view.
		waitUntil("the previous take, playing on", () -> text(d, R.id.tv_flower).equals("送花(0)") && text(d, R.id.tv_tips).endsWith("/3''")
				&& d.findViewById(R.id.linear_comment).getVisibility() == View.VISIBLE);

		click(d, R.id.img2);
		final USpaceActivity space = follow(d, USpaceActivity.class);
		// The avatar opens the voice author's uid, 10003.
		assertEquals(10003, space.getIntent().getIntExtra(USpaceActivity.EXTRA_UID, 0));
		waitUntil("the author's space", () -> screen(space).stream().anyMatch(s -> s.startsWith("晴天，")));
	}

	@Test
	public void detailThatCannotLoadCloses() {
		savedLogin(10001);
		// An id the backend does not know: the detail finishes with the removed tip.
		VDetailActivity gone = launch(VDetailActivity.class, new Intent().putExtra("vid", "b0000000000000ff"));
		waitUntil("the removed voice to close", gone::isFinishing);
		assertEquals(string(R.string.voice_removed), tip());

		UrlString.setUrlBase("http://127.0.0.1:9/");
		// With the server unreachable, the same detail closes with the network tip instead.
		VDetailActivity off = launch(VDetailActivity.class, new Intent().putExtra("vid", "b000000000000003"));
		waitUntil("the unreachable voice to close", off::isFinishing);
		assertEquals(string(R.string.net_err), tip());
	}
}
