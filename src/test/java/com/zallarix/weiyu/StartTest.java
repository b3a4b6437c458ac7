/*
 * Starts the app from its launcher intent and checks that, after the splash screen, the main
 * screen's listen list fills with more than two items that show text.
 */
package com.zallarix.weiyu;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;

import org.junit.Test;

/** The start: the launcher's SplashActivity opens MainActivity, which lists the listen feed. */
public class StartTest extends AppTest {

	@Test
	public void launcherOpensMainWithFeed() {
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		advance(2000);
		final MainActivity main = follow(splash, MainActivity.class);
		final ListView list = (ListView) main.findViewById(R.id.list_view_listen);
		// The adapter is read again on each check, so the wait ends once the feed has arrived.
		waitUntil("the listen feed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertTrue(texts(list).size() > 0);
	}
}
