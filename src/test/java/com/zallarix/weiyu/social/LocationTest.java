/*
 * Robolectric test of sending and opening a location in a chat between users 10002 and 10001. The
 * phone's position is set first; the chat starts the map picker, a tap moves the point, and the
 * map's result is passed back to the chat by hand. The sent message then has sysType 104 and
 * content of the form "lat-lon|address". An incoming 104 message opens the map in check mode,
 * carrying its point and address as extras.
 */
package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.MapView;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.BaiduMapActivity;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.model.ImMessage;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standins.StandIns;

/** Pick my location on the map and send it; open a received one (BaiduMapActivity types 0 and 1). */
public class LocationTest extends AppTest {

	/**
	 * Down and up come at the same point, the up 50 ms later in event time, so the view sees a
	 * short tap at (x, y) in its own coordinates.
	 */
	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The header's centre title tells the two map modes apart: "我的位置" when picking, "位置" when only
	 * looking.
	 */
	static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.text_view_head_center)).getText().toString();
	}

	@After
	public void closeChats() {
		ChatTest.closeChats();
	}

	@Test
	public void pickSendAndOpenLocations() {
		LocationClient.setLocation(31.2304, 121.4737); // where the phone is
		savedLogin(10002);
		ActivityController<ImDetailActivity> c = ChatTest.openChat(10001, "小雨", 0);
		final ImDetailActivity chat = c.get();
		// The same request intent is passed to receiveResult below, so the result matches the
		// request the chat made.
		Intent req = ChatTest.pick(chat, R.id.img_location);
		BaiduMapActivity map = Robolectric.buildActivity(BaiduMapActivity.class, req).setup().get();
		View done = map.findViewById(R.id.image_view_head_right);
		assertEquals("我的位置", title(map));
		assertTrue(done.isClickable()); // the phone's location and its address arrived
		MapView mv = (MapView) map.findViewById(R.id.map_view);
		// Screen y grows downward, so -30 moves the point up (north) and +40 moves it right
		// (east); the asserts below expect a larger latitude and a slightly larger longitude.
		tap(mv, mv.getWidth() / 2f + 40, mv.getHeight() / 2f - 30); // a bit north-east of me
		advance(100);
		done.performClick();
		assertTrue(map.isFinishing());
		// Robolectric does not pass results back between activities, so the map's result code and
		// intent are handed to the chat here.
		shadowOf(chat).receiveResult(req, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitUntil("the location delivered", () -> ChatTest.last(chat, 1).state == 1);

		ImMessage sent = ChatTest.last(chat, 1);
		assertEquals(104, sent.sysType);
		// The part before the first "|" is split on "-" into latitude and longitude.
		String[] p = sent.content.split("\\|")[0].split("-");
		double lat = Double.parseDouble(p[0]), lon = Double.parseDouble(p[1]);
		// The upper bound on longitude keeps the 40-pixel shift small.
		assertTrue(lat > 31.2304 && lon > 121.4737 && lon < 121.48);
		// Locale.US keeps "." as the decimal mark, so, for example, 31.2305 and 121.4741 give
		// "31.230500, 121.474100".
		String address = String.format(Locale.US, "%.6f, %.6f", lat, lon); // the geocoder's answer for it
		assertEquals(lat + "-" + lon + "|" + address, sent.content);
		assertTrue(texts(ChatTest.list(chat)).contains(address));

		// The incoming content uses the "<104>" prefix and then the same "lat-lon|address" layout
		// as the sent message.
		StandIns.sendIm(10001, 10002, "<104>|39.915-116.404|北京天安门");
		waitUntil("her location", () -> texts(ChatTest.list(chat)).contains("北京天安门"));
		// Only bubbles showing her address are clicked, so the map opens for her message and not
		// for the one sent above.
		for (View v : ChatTest.views(ChatTest.list(chat), R.id.linear_location))
			if (texts(v).contains("北京天安门"))
				v.performClick();
		BaiduMapActivity shown = follow(chat, BaiduMapActivity.class);
		Intent her = shown.getIntent();
		assertEquals(BaiduMapActivity.TYPE_CHECK_LOCATION, her.getIntExtra(BaiduMapActivity.TYPE, 0));
		// EXTRA_POINT_X carries the latitude and EXTRA_POINT_Y the longitude.
		assertEquals(39.915, her.getDoubleExtra(BaiduMapActivity.EXTRA_POINT_X, 0), 1e-9);
		assertEquals(116.404, her.getDoubleExtra(BaiduMapActivity.EXTRA_POINT_Y, 0), 1e-9);
		assertEquals("北京天安门", her.getStringExtra(BaiduMapActivity.EXTRA_ADDRESS));
		assertEquals("位置", title(shown)); // looking only: no done button
		assertEquals(View.GONE, shown.findViewById(R.id.image_view_head_right).getVisibility());
		assertEquals(1, ((MapView) shown.findViewById(R.id.map_view)).getOverlays().size()); // her marker
	}
}
