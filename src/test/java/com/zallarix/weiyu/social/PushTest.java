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
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.utils.DeviceUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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

	/** A push server on this machine (accepts time out after timeout ms), and NotifyService started to connect to it. */
	static ServerSocket pushServer(int timeout) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(StandIns.HOST));
		server.setSoTimeout(timeout);
		ConfigManager.port = server.getLocalPort();
		Robolectric.buildService(NotifyService.class, new Intent(NotifyService.SVRINTENT)).create();
		return server;
	}

	@Test
	public void logsInThenBeatsEveryMinute() throws Exception {
		try (ServerSocket server = pushServer(10000)) {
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

	/** A push to 10003 as the server writes it: the 48-byte frame, then its content, the JSON. */
	static byte[] push(int hostid, String msg) {
		byte[] content = ("{\"code\":1000,\"guestid\":10003,\"hostid\":" + hostid + ",\"msg\":\"" + msg + "\"}")
				.getBytes(StandardCharsets.UTF_8);
		byte[] id = Arrays.copyOf(DeviceUtil.getDeviceToken().getBytes(StandardCharsets.US_ASCII), 32);
		return ByteBuffer.allocate(48 + content.length).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(10000).putInt(1001).putInt(0).put(id).putInt(content.length).put(content).array();
	}

	@Test
	public void pushesSplitOrJoinedInTheStreamEachNotify() throws Exception {
		WyApplication.setUserId(10003);
		try (ServerSocket server = pushServer(10000)) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				frame(new DataInputStream(s.getInputStream())); // login
				OutputStream out = s.getOutputStream();
				byte[] p = push(10001, "在吗");
				out.write(p, 0, 48); // the frame, and a moment later its content
				out.flush();
				Thread.sleep(500);
				out.write(p, 48, p.length - 48);
				out.flush();
				waitUntil("the split push's notification", () -> notifications().getNotification(10001) != null);
				assertEquals("在吗", String.valueOf(notifications().getNotification(10001).tickerText));

				String longer = new String(new char[400]).replace("\0", "晚安"); // more than 1024 bytes
				ByteArrayOutputStream two = new ByteArrayOutputStream();
				two.write(push(10002, "你好"));
				two.write(push(10004, longer));
				out.write(two.toByteArray()); // two pushes in one write
				out.flush();
				waitUntil("both pushes' notifications",
						() -> notifications().getNotification(10002) != null && notifications().getNotification(10004) != null);
				assertEquals(longer, String.valueOf(notifications().getNotification(10004).tickerText));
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
		try (ServerSocket server = pushServer(3000)) {
			try (Socket s = server.accept()) {
				fail("connected outside its hours");
			} catch (SocketTimeoutException expected) {
				// no connection
			}
		}
	}
}
