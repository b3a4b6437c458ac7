/*
 * Background loop that asks its ConnectManager to send a heartbeat once a minute, during
 * configured hours, for as long as the connection reports allRight.
 */
package com.zallarix.apn;

public class BeatTask implements Runnable{
	static final int waitMillSeconds=1000*60;
	ConnectManager conn;
	public BeatTask(ConnectManager mana){
		conn=mana;
	}
	public void run() {
		// Checked only after each sleep, so the loop can run up to one more minute after the
		// connection state is cleared.
		while(conn.allRight()){
		try {
			Thread.sleep(waitMillSeconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (ConfigManager.IsRightTime()) {
			conn.checkAlive();
		}
		}
	}
}
