/*
 * A one-shot thread that runs a blocking HttpTool.HttpGet and sends the reply string as msg.obj
 * with the given what code, so the handler receives it on its own thread.
 */
package com.zallarix.network;

import android.os.Handler;

/**
 * 在线程中GET一个地址，把返回的字符串（网络错误为""）作为msg.obj交给handler。
 */
public class NetreqThread extends Thread {
	private Handler handler;
	private int what;
	private String url;
	private HttpTool tool;

	public NetreqThread(Handler handler, int what, String url, HttpTool tool) {
		this.handler = handler;
		this.what = what;
		this.url = url;
		this.tool = tool;
	}

	@Override
	public void run() {
		handler.sendMessage(handler.obtainMessage(what, tool.HttpGet(url)));
	}
}
