/*
 * Sends queued packets on a daemon thread. sendLogin and sendBeat put packets into a fair bounded
 * queue of 10. The thread wakes each second, blocks on take, writes packet.toChars() through the
 * connection's writer and flushes. On a write error it stops its loop and asks the connection to
 * restart.
 */
package com.zallarix.apn;

import android.util.Log;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PacketWriter {
	static String Tag = "dyapn_PacketWriter-->";
	ConnectManager connection;
	volatile boolean allright = true;
	Writer writer;
	Thread writeThread;
	BlockingQueue<ApnPacket> queue;// 线程安全的
	public PacketWriter(ConnectManager mana) {
		super();
		this.connection = mana;
		this.allright = true;
		// put blocks when the queue is full, so a caller of sendBeat, such as the heartbeat
		// thread, waits for the writer.
		this.queue = new ArrayBlockingQueue<ApnPacket>(10, true);
		// Copies the writer now, so ConnectManager must open its streams before constructing this
		// object.
		this.writer = connection.getWriter();
		init();
	}

	public void setAllright(boolean state) {
		
	}

	void init() {
		writeThread = new Thread() {
			public void run() {

				while (allright) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					writePacket(this);
				}

			}
		};
		writeThread.setName("PackWriter thread");
		writeThread.setDaemon(true);
		// The thread starts here, so startUp finds its state past NEW and does nothing.
		writeThread.start();
	}

	protected void writePacket(Thread tt) {
		if (allright) {
			ApnPacket packet =null;
			try {
				// Blocks until a packet is queued; an interrupt leaves packet null and skips the
				// write.
				packet = queue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (packet!=null) {
				try {
					char[] strSend=packet.toChars();
					writer.write(strSend, 0, strSend.length);
					this.writer.flush();
					
					Log.i(Tag, "writePacket len:" + strSend.length);
				} catch (IOException e) {
					Log.e(Tag, "socket write error");
					e.printStackTrace();
					// Ends this writer's loop; the restart reconnects only if the socket is closed
					// or missing.
					allright = false;
					connection.restart();
				}
			}
		}
	}

	public void startUp() {
		if (writeThread.getState() == Thread.State.NEW) {
			writeThread.start();
		}
	}

	public void stopWrite() {
		allright = false;
		writeThread.interrupt();
	}

	public void sendBeat() {
		// Heartbeats are queued only while the connection's network and time flags are both true.
		if (connection.allRight()) {
			try {
				queue.put(new ApnPacket(Constants.CODE_BEAT, connection.getDeviceId()));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queued without the allRight check, so the first packet after connecting is always put in the
	 * queue.
	 */
	public void sendLogin() {
		try {
			queue.put(new ApnPacket(Constants.CODE_BEAT, connection.getDeviceId()));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
