/*
 * Owns the push socket and wires the packet reader, packet writer and heartbeat thread to it.
 * connect starts init on a new thread when there is no open socket. init connects, opens the
 * streams, creates PacketReader and PacketWriter, queues a login, and starts the heartbeat and the
 * read loop. The rightNetwork flag is shared with those threads through allRight, and disconnect
 * clears it to end their loops. Valid incoming packets become a permission-protected broadcast
 * through invokeNotify.
 */
package com.zallarix.apn;

import android.content.Intent;
import android.util.Log;

import com.zallarix.weiyu.WyApplication;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;

public class ConnectManager {
	static final String Tag = "dyapn_ConnectManager-->";
	private boolean rightNetwork = true; // 是否有网络
	private boolean rightTime = true; // 是否在设定的时间段内
	/**
	 * Starts true and is cleared only after the socket connects, so any failure leaves it set and
	 * skips the stream and thread setup.
	 */
	private boolean causeError = true; // 是否发生错误
	private Socket socket;
	private String deviceId = "";
	Reader reader; // 字符输入流
	InputStream readerStream; // 字节输入流
	Writer writer;
	private PacketReader packReader;
	private PacketWriter packWriter;

	public ConnectManager(String dev) {
		super();
		this.deviceId = dev;
	}

	public void init() {
		if (ConfigManager.IsRightTime()) {
			causeError = true;
			try {
				socket = new Socket(ConfigManager.getSvr(), ConfigManager.port);
				socket.setKeepAlive(true);
				causeError = false;
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
				Log.e(Tag, "socket host unknow");
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(Tag, "connect socket error");
			}
			if (!causeError) {
				try {
					// ISO-8859-1 maps each char 0 to 255 to one byte, which keeps the header that
					// toChars builds byte-exact.
					this.writer = new BufferedWriter(new OutputStreamWriter(
							socket.getOutputStream(), "ISO-8859-1"));
					this.readerStream = socket.getInputStream();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The streams must be assigned first, because PacketReader and PacketWriter copy
				// them in their constructors.
				packReader = new PacketReader(this);
				packWriter = new PacketWriter(this);
				// The login is queued before the read loop starts, and the writer thread sends it
				// within about a second.
				packWriter.sendLogin();
				startBeat();
				packReader.startUp();
			}
		}
	}

	private void startBeat() {
		Thread keepAliveThread = new Thread(new BeatTask(this));
		keepAliveThread.setName("zallarix.apn--keepalive thread");
		keepAliveThread.setDaemon(true);
		keepAliveThread.start();
	}

	public boolean allRight() {
		// Both flags must be true; the heartbeat, read and writer loops test this state.
		return rightTime & rightNetwork;
	}

	public void setNetwork(boolean state) {
		this.rightNetwork = state;
	}

	public void checkAlive() {
		if (packWriter != null) {
			packWriter.sendBeat();
		}
	}

	public void connect() {
		Log.i(Tag, "connect called");
		rightNetwork = true;
		// Leaves an open socket alone, so repeated connect or restart calls do not open a second
		// connection.
		if (socket == null || socket.isClosed()) {
			// init does blocking socket I/O, which Android does not allow on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					init();
				}
			}).start();
		}
	}

	public void disconnect() {
		Log.i(Tag, "disconnect called");
		// Clearing the flag ends the heartbeat loop and blocks new heartbeats; closing the socket
		// makes a blocked read throw, which ends the read loop.
		rightNetwork = false;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Reader getReader() {
		return reader;
	}

	public InputStream getReaderStream() {
		return readerStream;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public Writer getWriter() {
		return writer;
	}

	public void invokeNotify(ApnPacket packet) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.zallarix.GOT_PUSHNOTIFY");
		notificationIntent.putExtra("NOTIFICATION_API_KEY", packet.appid);
		// The app id fills both the id and the API key extras, and PushReceiver reads them back
		// under these keys.
		notificationIntent.putExtra("NOTIFICATION_ID", packet.appid);

		notificationIntent.putExtra("NOTIFICATION_TITLE", getAppName(packet.appid));
		notificationIntent.putExtra("NOTIFICATION_CONTENT", packet.content);
		notificationIntent.putExtra("NOTIFICATION_URI", "025.com");
		// Only receivers that hold this permission get the broadcast; NotifyService registers
		// PushReceiver with the same permission.
		WyApplication.getInstance().sendBroadcast(notificationIntent, "com.zallarix.weiyu.permission.PUSH");
	}

	/**
	 * Maps an app id to the notification title; ids other than 1001 fall back to the default name.
	 */
	public String getAppName(int id) {
		String ret = "示例程序";
		switch (id) {
		case 1001:
			ret = "微雨";
			break;
		default:
			break;
		}
		return ret;
	}
	/**
	 * Same as connect, so it reconnects only when the socket is missing or closed.
	 */
	public void restart() {
		connect();
	}
}
