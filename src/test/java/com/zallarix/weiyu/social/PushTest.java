package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.zallarix.apn.ConfigManager;
import com.zallarix.apn.NotifyService;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.utils.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standins.StandIns;

/** Job 9: push (com.zallarix.apn): NotifyService, its frames, a notification that opens the chat. */
public class PushTest extends AppTest {
	int start, end;

	@Before
	public void phone() {
		start = ConfigManager.startHour;
		end = ConfigManager.endHour;
		ConfigManager.startHour = 0; // push works at any hour of the test
		ConfigManager.endHour = 23;
		// The phone's id (16 digits, which DeviceUtil and the push client both take whole; it is
		// also what DeviceUtil pads a missing id to, so a token read by an earlier test agrees).
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("1234567812345678");
	}

	@After
	public void hours() {
		ConfigManager.startHour = start;
		ConfigManager.endHour = end;
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void pushedMessageNotifiesAndOpensTheChat() throws Exception {
		savedLogin(10003);
		StandIns.bindDevice(DeviceUtil.getDeviceToken(), 10003); // bound (setone) when she signed in on this phone
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		Application app = RuntimeEnvironment.getApplication();
		waitUntil("the push service started", () -> shadowOf(app).peekNextStartedService() != null);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotifyService.SVRINTENT, service.getAction());
		Robolectric.buildService(NotifyService.class, service).create(); // Android's part of startService
		advance(2000);
		follow(splash, MainActivity.class); // the app runs; she is not in a chat
		waitUntil("the device logged in to push", () -> StandIns.pushOnline(10003));

		StandIns.sendIm(10002, 10003, "<101>|在吗");
		waitUntil("the notification", () -> notifications().getNotification(10002) != null);
		Notification n = notifications().getNotification(10002);
		assertEquals("阿杰：在吗", String.valueOf(n.tickerText));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ImDetailActivity chat = Robolectric.buildActivity(ImDetailActivity.class, tap).setup().get();
		waitUntil("the chat", () -> ChatTest.messages(chat).contains("在吗")
				&& "阿杰".equals(((TextView) chat.findViewById(R.id.text_view_head_center)).getText().toString()));
		assertNull(notifications().getNotification(10002)); // opening the chat clears it
	}
}
