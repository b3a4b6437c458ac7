package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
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

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import standins.StandIns;

/** Push (com.zallarix.apn): NotifyService, its frames, a notification that opens the chat. */
public class PushTest extends AppTest {
	int start, end;

	@Before
	public void phone() {
		start = ConfigManager.startHour;
		end = ConfigManager.endHour;
		ConfigManager.startHour = 0; // push works at any hour of the test
		ConfigManager.endHour = 23;
		// The phone's device id: 16 characters, so DeviceUtil's token and the push client's id
		// (ApnUtil) are both this id as it is. It is also what DeviceUtil pads a missing id to, so a
		// token DeviceUtil kept (static) from an earlier test on an id-less phone agrees.
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("1234567812345678");
	}

	@After
	public void hours() {
		ConfigManager.startHour = start;
		ConfigManager.endHour = end;
		ChatTest.closeChats();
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
		ActivityController<ImDetailActivity> c = Robolectric.buildActivity(ImDetailActivity.class, tap).setup();
		ChatTest.OPEN.add(c); // closed after the test
		ImDetailActivity chat = c.get();
		waitUntil("the chat", () -> ChatTest.messages(chat).contains("在吗")
				&& "阿杰".equals(((TextView) chat.findViewById(R.id.text_view_head_center)).getText().toString()));
		assertNull(notifications().getNotification(10002)); // opening the chat clears it
	}

	/** One 48-byte frame as the push server reads it: code, appid, encrypt flag, device id, length. */
	static void frame(DataInputStream in) throws IOException {
		byte[] f = new byte[48];
		in.readFully(f);
		ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(10000, b.getInt());
		assertEquals(1001, b.getInt());
		assertEquals(0, b.getInt());
		assertEquals(DeviceUtil.getDeviceToken(), new String(f, 12, 16, StandardCharsets.US_ASCII));
		assertEquals(0, b.getInt(44));
	}

	@Test
	public void logsInThenBeatsEveryMinute() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(StandIns.HOST))) {
			server.setSoTimeout(10000);
			ConfigManager.port = server.getLocalPort();
			Robolectric.buildService(NotifyService.class, new Intent(NotifyService.SVRINTENT)).create();
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				frame(in); // login
				// A minute passes: the keep-alive thread's 60 s sleep ends (cut short here; BeatTask
				// goes on the same way when its sleep is interrupted).
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().equals("zallarix.apn--keepalive thread"))
						t.interrupt();
				frame(in); // heartbeat
			}
		}
	}

	@Test
	public void outsideItsHoursItDoesNotConnect() throws Exception {
		int hour = new Date().getHours();
		ConfigManager.startHour = hour + 1; // (until 23)
		ConfigManager.endHour = 23;
		if (hour == 23) {
			ConfigManager.startHour = 0;
			ConfigManager.endHour = 22;
		}
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(StandIns.HOST))) {
			server.setSoTimeout(3000);
			ConfigManager.port = server.getLocalPort();
			Robolectric.buildService(NotifyService.class, new Intent(NotifyService.SVRINTENT)).create();
			try (Socket s = server.accept()) {
				fail("connected outside its hours");
			} catch (SocketTimeoutException expected) {
				// no connection
			}
		}
	}
}
