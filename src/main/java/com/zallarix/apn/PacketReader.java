package com.zallarix.apn;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class PacketReader {
	static final String Tag = "dyapn.PacketReader-->";
	ConnectManager connection;
	boolean allright = true;
	InputStream readerStream;
	Thread readThread;


	public PacketReader(ConnectManager mana) {
		super();

		this.connection = mana;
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
		allright = connection.allRight();
		while (allright) {
			try {
				int len = readerStream.read(buffer);// len in bytes unit.
				if (len < 0) {
					Log.i(Tag, "connection closed by server");
					allright = false;
				} else if (len >= 48) {
					processPacket(ApnPacket.parse(buffer,len));
					Thread.sleep(1000);
				} else {
					Thread.sleep(3000);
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
		if (packet.isFill()) {
			connection.invokeNotify(packet);
		} else {
			Log.i(Tag, "got wrong packet");
		}
	}
}
