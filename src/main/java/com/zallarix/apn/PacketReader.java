/*
 * Reads framed packets from the socket on a daemon thread and passes each valid one to
 * ConnectManager.invokeNotify. Each frame has a 48-byte header, and the content length is read
 * from header offset 44. The content follows, and the frame is parsed by ApnPacket.parse.
 */
package com.zallarix.apn;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class PacketReader {
	static final String Tag = "dyapn.PacketReader-->";
	ConnectManager connection;
	boolean allright = true;
	InputStream readerStream;
	Thread readThread;


	public PacketReader(ConnectManager mana) {
		super();

		this.connection = mana;
		// Copies the stream at construction, so ConnectManager must open it before creating the
		// reader.
		this.readerStream = connection.getReaderStream();
		init();
	}

	void init() {
		readThread = new Thread() {
			public void run() {
				receiveData(this);
			}
		};
		readThread.setName("socket read thread");
		readThread.setDaemon(true);
	}

	public void startUp(){
		if (!readThread.isAlive()&&!readThread.isAlive()) {
			readThread.start();
		}
	}

	public void closeUp() {

	}

	void receiveData(Thread thisThread) {
		byte[] buffer = new byte[1024];
		DataInputStream in = new DataInputStream(readerStream);
		// Read once at start; after that the loop ends only at end of stream or an IOException,
		// not when the connection state changes.
		allright = connection.allRight();
		while (allright) {
			try {
				// read may return fewer than 48 bytes, so the readFully call after it completes
				// the header.
				int len = in.read(buffer, 0, 48);// len in bytes unit.
				if (len < 0) {
					Log.i(Tag, "connection closed by server");
					allright = false;
				} else {
					in.readFully(buffer, len, 48 - len); // 整个包头，再读其中长度的内容
					// Total frame length: for a content length of 100, len is 148 and fits the
					// 1024-byte buffer, while 2000 gives 2048 and the buffer is grown to fit.
					len = 48 + ApnPacket.byteArrayToInt(buffer, 44);
					if (len > buffer.length) {
						buffer = Arrays.copyOf(buffer, len);
					}
					in.readFully(buffer, 48, len - 48);
					processPacket(ApnPacket.parse(buffer,len));
					// Waits one second after each packet before reading the next one.
					Thread.sleep(1000);
				}
			} catch (IOException e) {
				e.printStackTrace();
				allright = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	void processPacket(ApnPacket packet) {
		// fill is set by parse only when the packet's id matches the device token.
		if (packet.isFill()) {
			connection.invokeNotify(packet);
		} else {
			Log.i(Tag, "got wrong packet");
		}
	}
}
