/*
 * Keeps one instant-message socket per process. Construction fetches the server config over HTTP;
 * the reply reaches sockHandler, and svrConfigCallback stores the imserver address and calls
 * initSocket, which connects on a worker thread and starts a reader thread. The reader posts each
 * chunk to sockHandler, and readCallback turns it into a SocketPack for the registered
 * ISocketCallback, while send writes on the caller's thread. socket, in, out and isRuning are
 * shared across these threads.
 */
package com.zallarix.weiyu.server;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.SocketPack;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WySocket
{
	static final int LOG_CODE=95599;
    public final static int MSG_GET_SVR = 256;
    public final static int MSG_SOCKET_READ = 257;
    private int port = 1088;
    private String svrIp="";
    private Socket socket;
    private final AtomicBoolean connecting = new AtomicBoolean(false);
    PrintWriter out;
    BufferedReader in;
    private static WySocket instance = null;
    private static String TAG="wysocket-->";
	private WySocket()
	{
		UrlString pam=new UrlString("sets.aspx");
		pam.putParame("act", "globalset");
		WyApi.getInstance().httpGet(sockHandler,MSG_GET_SVR,pam);
	}
    public static WySocket getInstance()
    {
    	if(instance==null)
    	{
    		instance=new WySocket();
    		// A do-nothing callback means send and readCallback can call iCallback before
    		// setCallback is used.
    		instance.iCallback=new ISocketCallback()
			{
				@Override
				public void sendCallback(boolean sendSuc)
				{
				}
				@Override
				public void receiveCallback(SocketPack packet)
				{
				}
			};
    	}
    	else
    	{
    		// Each later call reconnects when the socket is missing or closed, so getInstance also
    		// serves to revive the link.
    		instance.checkAlive();
    	}
    	return instance;
    }
    void checkAlive()
    {
    	if(socket==null||socket.isClosed())
    	{
    		initSocket();
    	}
    }
    void connectRun()
    {
    	// Without a server address or a logged-in user (id above 1), the instance is discarded so
    	// the next getInstance rebuilds it and asks for the config again.
    	if(svrIp.isEmpty())
    	{
    		socket=null;
			instance = null;
    		return;
    	}
			try
			{
				int myid = WyApplication.getUserId();
				if(myid<=1)
				{
					instance = null;
					socket=null;
					return;
				}
				InetAddress address = InetAddress.getByName(svrIp);
				socket = new Socket(address, port);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				OutputStream stream = socket.getOutputStream();
				// The 8-byte login frame is LOG_CODE then the user id, each little-endian via
				// toBytes; it is written raw before the PrintWriter wraps the same stream.
				byte[] logdatas = new byte[8];
				System.arraycopy(toBytes(LOG_CODE), 0, logdatas, 0, 4);
				System.arraycopy(toBytes(myid), 0, logdatas, 4, 4);
				stream.write(logdatas);
				out = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(stream)), true);
			} catch (UnknownHostException e)
			{
				e.printStackTrace();
				isRuning=false;
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
				isRuning=false;
				closeCurrent();
				return;
			}
			// A reader thread that is still alive is left running instead of starting a second
			// one.
			if(readThread==null||!readThread.isAlive())
			{
				isRuning=true;
			readThread =new Thread(readRunnable);
			readThread.start();
			}
    	    Log.i(TAG,"initSocket()");
    }
    void initSocket()
    {
    	// compareAndSet lets just one connect attempt run at a time, so concurrent calls return at
    	// once; the finally block reopens the gate even if connectRun throws.
    	if(!connecting.compareAndSet(false, true))
    		return;
    	new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					connectRun();
				} finally
				{
					connecting.set(false);
				}
			}
		}).start();
    }
    /**
     * 发送消息给指定用户
     */
    public synchronized void send(int touser, String msg)
	{
    	// Packet layout is sender|receiver|1001|0|em|text, e.g. user 12 sending hi to 34 gives
    	// 12|34|1001|0|em|hi.
    	String packstr = String.format("%d|%d|%d|%d|%s|%s", WyApplication.getUserId(),touser, 1001,0, "em", msg);
		// A dead socket starts a background reconnect, but this message is not queued; the
		// callback reports failure.
		if (socket == null||!socket.isConnected()||socket.isClosed())
		{
			initSocket();
			iCallback.sendCallback(false);
			return;
		}
		if(socket.isOutputShutdown())
		{
			iCallback.sendCallback(false);
			return;
		}
		out.print(packstr);
		out.flush();
		// PrintWriter swallows IO errors, so checkError is the only sign that the write failed.
		if(out.checkError())
		{
			iCallback.sendCallback(false);
			return;
		}
		iCallback.sendCallback(true);
    	Log.i(TAG,String.format("senduser=%d,touser=%d,msg=%s,packstr=%s", WyApplication.getUserId(),touser,msg,packstr));
	}
    public interface ISocketCallback
    {
    	public void receiveCallback(SocketPack packet);
    	public void sendCallback(boolean sendSuc);
    }
    public void setCallback(ISocketCallback isocket)
    {
    	iCallback=isocket;
    } 
    ISocketCallback iCallback;
    Thread readThread;
    volatile boolean isRuning=true;
    private Runnable readRunnable = new Runnable()
	{
		public void run()
		{
			// Each pass reads up to 1024 chars. End of stream or an IO error closes the socket and
			// ends the thread; a socket that is not yet connected is polled once a second.
			while(isRuning)
			{
				if(socket==null)
				{
					isRuning=false;
				}
				else if (socket.isConnected()&&!socket.isInputShutdown())
				{
					char[] buff = new char[1024];
					try
					{
						int len = in.read(buff);
						if (len == -1)
						{
							try
							{
							     Thread.sleep(1000);
							} catch (InterruptedException e)
							{
									e.printStackTrace();
							}
							closeCurrent();
							break;
						}
						else
						{
							String ret = new String(buff, 0, len);
							if (ret.length() > 0)
							{
								// The chunk goes through sockHandler so parsing and callbacks run
								// on the handler's looper thread, not on this reader.
								Message msg = sockHandler.obtainMessage(MSG_SOCKET_READ,ret);
								sockHandler.sendMessage(msg);
							}
						}
					} catch (IOException e)
					{
							e.printStackTrace();
							closeCurrent();
							break;
					}
				}
				else
				{
				try
				{
				     Thread.sleep(1000);
				} catch (InterruptedException e)
				{
						e.printStackTrace();
				}
				}
				Log.i("com.zallarix.weiyu2",TAG+"读取循环进入");
			}
		}
	};
	private Handler sockHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_GET_SVR:// 取得IM服务器的IP
				svrConfigCallback(msg.obj.toString());
				break;
			case MSG_SOCKET_READ:// socket读取信息
				readCallback(msg.obj.toString());
				break;
			}
		}
	};
    void readCallback(String readmsg)
    {
    	SocketPack tmp=parsePacket(readmsg);
    	if(tmp!=null)
    	{
        	iCallback.receiveCallback(tmp);
    	}
	    Log.i(TAG, "readmsg=="+readmsg);
    }
    SocketPack parsePacket(String packet)
    {
    	SocketPack pack=null;
    	// Needs at least six |-separated fields with a numeric sender in field 0, else returns
    	// null. With exactly six, field 5 is the content. With more, the content is everything
    	// after the first |field5|, and sysType comes from chars 1 to 3 of field 5, e.g.
    	// 12|34|1001|0|em|x123|a|b gives content a|b and sysType 123.
    	String[] frags=packet.split("\\|");
    	if(frags.length>=6)
    	{
			int herid;
			try
			{
				herid=Integer.parseInt(frags[0]);
			} catch (NumberFormatException e)
			{
				return null;
			}
			pack=new SocketPack();
			pack.sendUser=herid;
			pack.sendDate=new Date();
			if(frags.length==6) {
				pack.content=frags[5];
			}
			else 
			{
				String tmp="|"+frags[5]+"|";
				int fiveInd=packet.indexOf(tmp);
				pack.content=packet.substring(fiveInd+tmp.length());
				try 
				{
					pack.sysType=Integer.parseInt(frags[5].substring(1,4));
				}
				catch (Exception e) 
				{e.printStackTrace();}
			}
    	}
        return pack;
    }
    void svrConfigCallback(String ret)
    {
		try
		{
			svrIp=new JSONObject(ret).getString("imserver");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		// An address of one character or less, including the empty default left after a parse
		// failure, does not start a connection.
		if(svrIp.length()>1)
			initSocket();
    }
    public static byte[] toBytes(int i) 
    { 
     // Little-endian order: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
     byte[] buff = new byte[4]; 

     buff[3] = (byte) ((i >> 24) & 0xFF); 
     buff[2] = (byte) ((i >> 16) & 0xFF); 
     buff[1] = (byte) ((i >> 8) & 0xFF); 
     buff[0] = (byte) (i & 0xFF); 
     return buff;
     }
	public static void closeSocket() {
		if(instance!=null)
			instance.close();
	}
	/**
	 * Closes only the socket; unlike close, it leaves the running flag and the reader thread
	 * reference untouched.
	 */
	private void closeCurrent()
	{
		try
		{
			if(socket!=null)
				socket.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	void close()
	{
		// Clearing the flag makes the reader loop exit once its current read returns, and closing
		// the socket makes a blocked read throw.
		isRuning=false;
    	readThread=null;
    	try
		{
			if(socket!=null) 
				socket.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
        Log.i(TAG,"closeSocket()");
	}
}
