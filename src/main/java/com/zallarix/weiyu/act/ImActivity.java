/*
 * One-to-one chat with the user whose id comes in the IM_UID extra. History is fetched over HTTP
 * in pages of 20 before the timeLevel cutoff, inserted at the top of imsList, and shown through
 * ImDetailAdapter in a PullView; pulling down loads the next page. Live messages use a TCP socket:
 * onStart resolves the server address (fetching it first if it is empty), connects, writes an
 * 8-byte login and starts readRunnable. readRunnable forwards received text to asynHandler, and
 * onStop or backActivity clear isRuning and close the socket. Worker threads do only network I/O;
 * every list or view change goes through asynHandler on the UI thread.
 */
package com.zallarix.weiyu.act;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.ImDetailAdapter;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.ctrl.ReplyCtrl;
import com.zallarix.lib.modal.ImMessage;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.PullView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImActivity extends BaseActivity {

	/**
	 * Intent extra keys for the partner's user id and nickname.
	 */
	public static final String IM_UID = "IM_UID";
	public static final String IM_TONICK = "IM_TONICK";
	private PullView lv_ims;
	private List<ImMessage> imsList = new ArrayList<ImMessage>();
	private ImDetailAdapter adapter = null;
	/**
	 * Paging cutoff. The deprecated Date(1000,1,1) counts years from 1900 and months from zero, so
	 * the first request uses 1 February 2900; after each page it becomes the send time of that
	 * page's first item.
	 */
	private Date timeLevel;
	
	private int myid;
	private int herid;
	private String herNick;
	
	private ReplyCtrl ctr_reply;
	/**
	 * Duration of the last recorded voice clip, kept until the upload reply reaches
	 * upvoiceCallback.
	 */
	private int vlcomment = 3;
	/**
	 * Page 1 means the first load, which builds the adapter; each pull-down increments it before
	 * fetching.
	 */
	private int curpager = 1;
	
	private Drawable meDrawable;
	private Drawable herDrawable;
	/**
	 * True until the first history page arrives, which then scrolls to the last row once.
	 */
	private boolean isReadmsg = false;
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		myid = HttpTool.GetLogin();
		// herid falls back to 0 when the extra is missing.
		herid = this.getIntent().getIntExtra(IM_UID, 0);
		herNick = this.getIntent().getStringExtra(IM_TONICK);
		
		this.setContentView(R.layout.activity_im);
		setHead();
		lv_ims = (PullView) this.findViewById(R.id.lv_ims);
		timeLevel = new Date(1000,1,1);
		
		ctr_reply = (ReplyCtrl) this.findViewById(R.id.ctrl_reply);
		ctr_reply.setCallback(replyCallback);
		ctr_reply.setClickEvent(new ReplyCtrl.ClickEvent() {
			
			@Override
			public void clickTextReply() {
				lv_ims.setSelection(lv_ims.getBottom());
			}
			
			@Override
			public void clickEmotion() {
				lv_ims.setSelection(lv_ims.getBottom());
			}
		});
		
		// Avatars already on disk are loaded first, so immRunnable downloads only the missing
		// ones.
		this.getLocalIdent();
		new Thread(immRunnable).start();
		isReadmsg = true;
		
		lv_ims.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the list hides the keyboard and the emotion panel; returning false
				// lets the list still handle the touch.
				if( event.getAction() == MotionEvent.ACTION_DOWN && ctr_reply != null ){
					ViewUtil.hideSoftkey(ctr_reply);
					ctr_reply.hideEmotion();
				}
				return false;
			}
		});
		
		//下拉刷新
		lv_ims.headFooter(true, false, ipullcall);
	}
	
	private ReplyCtrl.IReplyCallback replyCallback=new ReplyCtrl.IReplyCallback() {
		
		@Override
		public void sendWords(String words) {

			// Messages addressed to oneself are dropped.
			if( myid == herid ) //同一用户不允许发送
				return ;
			
			// Until the first history page has created the adapter, typed text is neither sent nor
			// shown.
			if( adapter != null )
				addMsgBottom(words);
		}
		
		@Override
		public void sendVoice(String fPath, final int vlong) {	
			final File file = new File(fPath);
			// Kept in a field because the clip length is needed later, when the upload reply is
			// handled.
			vlcomment = vlong;
			
			final HashMap<String, String> params = new HashMap<String, String>();
			
			new Thread(new Runnable() {
				public void run() {
					String resp = HttpTool.uploadFile(file, params, 
							"sets.aspx?act=upload2&type=102&vlong=" + String.valueOf(vlong));
					Message msg = asynHandler.obtainMessage(MSG_UP_VOICE, resp);
					asynHandler.sendMessage(msg);
				}}).start();
		}
	};
	
	private Runnable immRunnable = new Runnable() {
		
		@Override
		public void run() {
			//1.获取自己和他人的头像
			 if(meDrawable==null)
			 {
				 meDrawable=GetHttp().LoadFromUrl(UtilTools.IdentPath(HttpTool.GetLogin()), false) ; 
			 }
			 
			 if(herDrawable == null)
			 	herDrawable=GetHttp().LoadFromUrl(UtilTools.IdentPath(herid), false) ; 
			 
			 //2.获取聊天记录
			pageImmsg();
			
			// After the history page request, the messages from herid are marked as read; the
			// response is ignored.
			String url="cons.aspx?act=readmsg&fromuid=" + String.valueOf(herid) + "&del=0";
			GetHttp().HttpGet(url);
			
		}
	};
	
	private PullView.PullViewCallback ipullcall=new PullView.PullViewCallback(){

		@Override
		public void refresh() {
			
			// Each pull fetches the page before the timeLevel left by the previous page.
			curpager++;
			new Thread(new Runnable(){

				@Override
				public void run() {	
					
					pageImmsg();
				}
				
			}).start();
		}

		@Override
		public void getPager() {
		}
		
	};
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean flag = true;
		
		// On a back key press, an open emotion panel is closed; otherwise the screen is left. The
		// event is consumed in both cases.
		if( event.getKeyCode() == KeyEvent.KEYCODE_BACK  && 
				event.getAction() == KeyEvent.ACTION_DOWN ){

	    	if( ctr_reply.isEmotion() ){
	    		ctr_reply.hideEmotion();
	    	}
	    	else{
	    		backActivity();
	    	}
			
		}
		else{
			flag = super.dispatchKeyEvent(event);
		}
		
		return flag;
	}
	
	void getLocalIdent(){
		String path = UtilTools.localPath(this.myid);
		File file = new File(path);
		if(file.exists()){
			meDrawable = new BitmapDrawable(path);
		}
		
		path = UtilTools.localPath(herid);
		file = new File(path);
		if(file.exists()){
			herDrawable = new BitmapDrawable(path);
		}
	}
	
	//分页获取消息记录
	void gotmsgsCallback(final String ret){
		
		lv_ims.setState(0);
		
		//暂时存放临时分页数据
		List<ImMessage> tmplist = new ArrayList<ImMessage>();
		
		// Ensures there is an adapter to attach below even when the response fails parseJson.
		if( adapter == null )
			adapter = new ImDetailAdapter(imsList, ImActivity.this);
		if(parseJson(ret)){
			try {
				JSONArray jsArray = new JSONArray(ret);
				//前面插入items
				for(int i=0;i<jsArray.length();++i){
					ImMessage imtmp = ImMessage.parse(jsArray.getJSONObject(i));
					tmplist.add(imtmp);
					// The first item's send time becomes the cutoff for the next pull.
					if( i == 0 )
						timeLevel = imtmp.sendDate;
				}
				// The whole page is inserted above the messages already shown, keeping the
				// server's order within the page.
				imsList.addAll(0, tmplist);
				
				// The first page goes through createAdapter so the adapter gets both avatars and
				// the root view.
				if(curpager == 1)
					createAdapter();
				else{
					adapter.notifyDataSetChanged();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if( curpager == 1)
			lv_ims.setAdapter(adapter);
			
		//刚进来时直接定位到最后
		if( isReadmsg ){
			isReadmsg = false;
			lv_ims.setSelection(lv_ims.getCount() - 1);
		}
		
	}
	
	//取消息记录(分页)
	void pageImmsg(){
		// The cutoff is formatted by Date2Str and URL-encoded with the one-argument encode.
		String tmp=URLEncoder.encode( UtilTools.Date2Str(timeLevel) );
		String url="cons.aspx?act=pageimmsg&starttime="+tmp+"&pagesize=20&touser="+String.valueOf(herid);
		String ret=GetHttp().HttpGet(url);
		// The response is handed to asynHandler so list changes happen on the UI thread.
		Message msg = asynHandler.obtainMessage(MSG_LOAD_SUC, ret);
		asynHandler.sendMessage(msg);
	}
	
	//初次进来创建适配器
	void createAdapter(){
		adapter = new ImDetailAdapter(imsList, ImActivity.this);
		adapter.setDraw(myid, herid, meDrawable, herDrawable);
		
		adapter.setRootview((View)lv_ims.getParent());
		
		lv_ims.setAdapter(adapter);
	}
	
	void setHead(){
		//setup header
		Button prev=(Button) this.findViewById(R.id.btn_header_back);
		Button next=(Button) this.findViewById(R.id.btn_header_next);
		TextView title=(TextView) this.findViewById(R.id.tv_header_title);

		next.setVisibility(View.GONE);
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backActivity();
			}
		});

		title.setText(herNick);
	}
	
	void backActivity(){
		try {
			// isRuning is cleared before the socket is closed, so the reader's error path does not
			// reconnect.
			isRuning = false;
			if( socket != null )
				socket.close();
		} catch (IOException e) {	
			e.printStackTrace();
		}
		this.finish();
	}
	
	/**
	 * Codes posted to asynHandler by the worker and socket threads.
	 */
	private static final int MSG_LOAD_SUC = 255; //聊天记录分页完成
	private static final int MSG_SOCKET_READ = 256; //socket读取出数据
	private static final int MSG_UP_VOICE = 257; //上传语音
	private static final int MSG_GOT_SVRIP = 258; //取得了服务器IP
	
	private Handler asynHandler=new Handler(){
		
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_LOAD_SUC:
				//分页取消息
				gotmsgsCallback(msg.obj.toString());
				Log.i("lwy.weiyu", "asyncHandler suc");
				break;
				
			case MSG_SOCKET_READ:
				{	
					// Each chunk read from the socket is parsed as one packet; chunks that give
					// null (wrong sender or too few fields) are ignored.
					ImMessage tmp = parsePacket(msg.obj.toString());
					if( tmp != null ){
						imsList.add(tmp);
						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case MSG_UP_VOICE:
				upvoiceCallback(msg.obj.toString());
				break;
				
			case MSG_GOT_SVRIP:
				{
					String ret = msg.obj.toString();
					if( parseJson(ret) ){
						try {
							JSONObject json = new JSONObject(ret);
							//sets.aspx?act=globalset
							HttpTool.SVR_IP = json.getString("imserver");
							runAsyncSocket();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
		}
	};
	
	void upvoiceCallback(String ret){
		//0|xxxasda
		RetMsg retMsg = new RetMsg(ret);
		if( retMsg.AllSuc() ){
			// On success GetMsg is used as the uploaded file name; for example, a.amr with
			// vlcomment 5 gives "[语音]|a.amr|5".
			String reply = String.format("[语音]|%s|%d", retMsg.GetMsg(), vlcomment);
			Log.i("lwy.weiyu", "ImActivity->upvoiceCallback:" +reply);
			addMsgBottom(reply);
		}
	}
	
	void addMsgBottom(String words){
		ImMessage im = new ImMessage();
		im.sendUser = this.myid;
		im.sendDate = new Date();
		im.content = words;
		
		// A voice entry must have exactly three parts, otherwise nothing is sent or shown. The
		// local ImMessage gets the file path and duration, while the socket gets "<102>|" plus the
		// file name.
		if( words.startsWith("[语音]") ){
			//[语音]|文件名|时长
			String[] arr = words.split("\\|");
			if( arr.length != 3 )
				return ;
			im.vpath = UtilTools.voicePath(arr[1], im.sendDate);
			im.vlong = Integer.parseInt(arr[2]);
			words = "<102>|" + arr[1];
		}
		
		// socketSend does nothing when there is no connection, but the message is still added to
		// the list below.
		socketSend(words);
		
		//添加到显示列表
		if( adapter != null && adapter.getCount() != 0 ){
			imsList.add(im);
			adapter.notifyDataSetChanged();	
			lv_ims.requestFocus();
		}
		else{
			//第一次创建adapter
			new Thread(immRunnable).start();
		}
		
	}
	
	/**
	 * initSocket blocks on DNS and connect, so it runs on its own thread. It is started from
	 * onStart, from the server-address reply, and from the reader's error path.
	 */
	void runAsyncSocket(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				initSocket();
			}
			
		}).start();
	}
	
	/**
	 * volatile because the UI thread clears it while the reader thread polls it.
	 */
	private volatile Boolean isRuning = false;
	private Socket socket = null;  
	private Thread th_read = null;
    private BufferedReader in = null;  
    private PrintWriter out = null; 
	
    private Runnable readRunnable = new Runnable() {
			
			@SuppressWarnings("static-access")
			@Override
			public void run() {
		  		// The socket is captured here so that, after an error, a reconnect happens only if
		  		// no newer socket has replaced this one.
		  		final Socket cur = socket;
		  		while( isRuning && socket != null){
		  			if( socket.isConnected() ){
		  				if (!socket.isInputShutdown()){ 
		  					// Each read of up to 1024 chars is posted as its own MSG_SOCKET_READ
		  					// message.
		  					char[] buff = new char[1024]; 
		  					try { 
		  						
		  						int len = in.read(buff);  
		  						//读到流末尾时为-1
		  						if( len == -1 )
		  							throw new IOException("closed by the server");
		  						
		  						String ret = new String(buff,0,len);  
		  						if( ret.length() > 0 ){
			  						Message msg = asynHandler.obtainMessage(MSG_SOCKET_READ, ret);
			  						asynHandler.sendMessage(msg);
		  						}
		  					}
		  					catch(IOException e) {  
		  						e.printStackTrace();
		  						try {
		  							Thread.sleep(1000);
		  						} catch (InterruptedException ie) {
		  							ie.printStackTrace();
		  						}
		  						if( isRuning && cur == socket )
		  							runAsyncSocket();
		  						break;
		  						}  
		  					}
		  			}
		  			Log.i("lwy.weiyu", "ImActivity 读取循环进入");
		  		}
		  }};
	
	void initSocket(){  
		
		// With no address yet, the globalset request is made; its MSG_GOT_SVRIP reply stores the
		// address and calls runAsyncSocket, which comes back here and connects.
		if( HttpTool.SVR_IP.length() == 0 ){
			new NetreqThread(asynHandler, MSG_GOT_SVRIP, 
					"sets.aspx?act=globalset", GetHttp()).start();
		}
		else{
		
	        try{  
	        	
	        	InetAddress address = InetAddress.getByName(HttpTool.SVR_IP);
	        	socket = new Socket(address,1088);  
	        	
	        	in = new BufferedReader(new InputStreamReader(socket.getInputStream()));  
	        	
	        	//logdatas = 95599 + uid
	        	OutputStream stream= socket.getOutputStream();
	        	// The login is 8 raw bytes: the first four from toBytes(95599), the next four from
	        	// toBytes(myid). They are written before the stream is wrapped in the PrintWriter.
	        	byte[] logdatas = new byte[8];
	        	System.arraycopy(UtilTools.toBytes(95599), 0, logdatas, 0, 4);
	        	System.arraycopy(UtilTools.toBytes(myid), 0, logdatas, 4, 4);
	        	stream.write(logdatas);
	        	
	            // The autoflushing PrintWriter on the same stream is what socketSend writes
	            // through.
	            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(stream)),true);  
	        } catch(UnknownHostException e) {  
	            e.printStackTrace();  
	            return;
	        } catch(IOException e) {  
	            e.printStackTrace();  
	            // A failed connect returns without starting a reader and does not retry here;
	            // onStart or the address reply has to call it again.
	            return;
	        }  
	        

			// The reader is started only after the connection and the login write have succeeded.
			isRuning=true;
			th_read = new Thread(readRunnable);
			th_read.start();  
		}
    }  
	
	void socketSend(String msg){
		if( socket != null && out != null && socket.isConnected() ){  
            if (!socket.isOutputShutdown()){  
            	//str 发送到服务器  
            	out.print(buildPacket(msg));
            	out.flush();  
            }  
        }  
	}
	
	//myid|herid|1001|0|em|内容
	static final int PROTOCAL_IMMSG = 1001; 
	String buildPacket(final String msg){
		// For example, myid 7, herid 9 and "hi" give "7|9|1001|0|em|hi".
		return String.format("%d|%d|%d|%d|%s|%s", 
				myid, herid, PROTOCAL_IMMSG, 0, "em", msg);
	}
	//frags[5] 形如 <nnn> 时为类型标识, 其后为内容
	ImMessage parsePacket(final String packet){
		//x|x|x|x|x|x
		String[] frags = packet.split("\\|");
		ImMessage message = null;
		// Accepted only when there are at least six fields and the first field equals herid.
		if( frags.length >= 6 && String.valueOf(herid).compareTo(frags[0]) == 0 ){
			message = new ImMessage();
			message.sendUser = herid;
			message.sendDate = new Date();
			if( frags.length == 6 )
				message.content = frags[5];
			else if( !frags[5].matches("<\\d{3}>") ){
				int ind = -1;
				for( int i = 0; i < 5; ++i )
					ind = packet.indexOf('|', ind + 1);
				message.content = packet.substring(ind + 1);
			}
			else{
				//取类型标识之后的全部内容
				String tmp = "|" + frags[5] + "|";
				int fiveInd = packet.indexOf(tmp);
				message.content = packet.substring(fiveInd+tmp.length());
				//标识type
				try{
					message.sysType = Integer.parseInt(frags[5].substring(1, 4));
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		else{
			Log.i("lwy.weiyu", "ImActivity socket get data format error:" + packet);
		}
		
		return message;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onStop(){
		
		// Leaving the foreground stops the reader loop and closes the socket; onStart opens a new
		// connection.
		isRuning = false;
		try {
			if( socket != null )
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onStop();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		runAsyncSocket();
	}
	
}
