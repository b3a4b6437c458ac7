/*
 * Runs a one-to-one chat screen with the user whose id arrives in EXTRA_TO_UID. History is shown
 * from the local DB cache first, then fetched from the server page by page, and held oldest-first
 * in list with time-marker rows between messages. Outgoing text, voice, photo and location
 * messages are added to the list at once as pending rows tagged with a number from getFlag. The
 * server result comes back through handler, and sendCallBack uses that number to find the row and
 * mark it sent or failed. Packets received on the socket are appended through socketCallback, and
 * svr is only assigned in onResume.
 */
package com.zallarix.weiyu.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.adapter.ImDetailAdapter;
import com.zallarix.weiyu.model.ImMessage;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.SocketPack;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.server.WySocket;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.ChatContentListView;
import com.zallarix.weiyu.widget.ReplyCtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：聊天IM
 */
public class ImDetailActivity extends BaseActivity {
	
	private static final String LOG_TAG = "ImDetailActivity";
	
	/**
	 * Intent extra keys for the peer; a missing or zero user id makes onCreate call finish.
	 */
	public static final String EXTRA_TO_UID = "EXTRA_TO_UID";
	public static final String EXTRA_TO_NICK = "EXTRA_TO_NICK";
	public static final String EXTRA_TO_SEX = "EXTRA_TO_SEX";

	/**
	 * Request codes passed to the picker, camera and map screens and matched again in
	 * onActivityResult.
	 */
	public static final int DATA_FOR_PHOTO = 221;
	public static final int DATA_FOR_ASK_PHOTO=222;
	public static final int DATA_FOR_CAMERA=223;
	public static final int DATA_FOR_LOCATION=224;
	/**
	 * Keys read from the map screen's result to build a location message.
	 */
	public static final String EXTRA_POINT_X = "EXTRA_POINT_X";
	public static final String EXTRA_POINT_Y = "EXTRA_POINT_Y";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	
	/**
	 * Message.what codes that handler uses to route each asynchronous result to its callback.
	 */
	public static final int MSG_GET_CHAT = 255;

	
	public static final int MSG_USER_SEX=256;
	public static final int SEND_VOICE=257;
	public static final int SEND_PHOTO=258;
	public static final int SEND_TEXT=259;
	public static final int SET_READ_MSG=225;
	
	/**
	 * A hersex below zero or an empty hernick makes onCreate request the peer's profile through
	 * MSG_USER_SEX.
	 */
	String hernick = "";	
	int herid, hersex;

	WySocket svr;
	public static Object lock = new Object();
	/**
	 * Static, so the counter keeps rising across every chat screen in the process; getFlag
	 * pre-increments, so the first value handed out is 18.
	 */
	private static int flag = 17;
	
	public int getFlag() {
		return ++flag;
	}
	
	private ChatContentListView listView;
	private ImDetailAdapter adapter;
	/**
	 * Shared with the adapter, which renders it directly. Rows with sysType -1 are time markers
	 * that carry only a date.
	 */
	private List<ImMessage> list;
	private ReplyCtrl replyCtrl;
	
	/** 两条消息间隔超过该时长(毫秒)时插入时间标记 */
	private long time = 1800000L;
	/**
	 * Number of messages requested per page from the server.
	 */
	private int pageSize = 10;
	/**
	 * Paging cursor. Empty means the newest page is wanted; after each network page it holds the
	 * date of the oldest loaded message.
	 */
	private String lastTime = "";
	
	
	/**
	 * Reads the send result. The RetMessage text is parsed as the flag of the pending row. On
	 * success the row gets state 1, and voice (102) and photo (105, 106) rows get the returned
	 * "id" as content. Otherwise the row gets state 2. If no row has that flag, nothing changes.
	 */
	private void sendCallBack(Object obj) throws JSONException{
		String ret =(String) obj;
		
		if (ret != null && ret.trim().length() > 0) {
			RetMessage retMsg = new RetMessage(ret);
			// This local flag hides the static counter of the same name.
			int flag = Integer.parseInt(retMsg.GetMsg());
			ImMessage im = getImByFlag(flag);
			if(im!=null){
			if (retMsg.AllSuc()) {
				
				im.state = 1;
				
				JSONObject jobj = new JSONObject(ret);
				if(im.sysType == 102 ){
					im.content = jobj.optString("id");
				}
				
				if(im.sysType == 105 ||im.sysType == 106){
					im.content = jobj.optString("id");
				}
	

			} else {
				im.state = 2;
			}
			
				adapter.notifyDataSetChanged();
			}

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.activity_im_detail);
		
		// 获取传递过来的数据
		herid = getIntent().getIntExtra(EXTRA_TO_UID, 0);
		hernick = getIntent().getStringExtra(EXTRA_TO_NICK);
		hersex = getIntent().getIntExtra(EXTRA_TO_SEX, -1);
		if(herid==0){
			finish();
		}
		
		if (hernick==null) {
			hernick = "";
		}
		
		// The profile is fetched when either the sex or the nickname is unknown; the result
		// updates the header title in handler.
		if (hersex<0 || TextUtils.isEmpty(hernick)) {
			WyApi.getInstance().getUserInfo(handler,MSG_USER_SEX,herid);			
		}
		
		if (DeviceUtil.isNetworkConnected(getBaseContext())) {
			// 获取头像
			
			if(hersex>=0){
				// 获取对方的头像
				WyApi.getInstance().getHttpImage(UrlString.getUrlBase()+WyApi.getIdent(this.herid), true, hersex);				
			}
			// The own avatar is fetched only when login details exist, because its sex comes from
			// them.
			if (WyApplication.getLoginDetail()!=null) {
				WyApi.getInstance().getHttpImage(UrlString.getUrlBase()+
						WyApi.getIdent(WyApplication.getUserId()), true,WyApplication.getLoginDetail().sex);
			}
		}
		

		
		// Must run before loadFromDb, because getChatCallBack and add use listView.
		setViews();
		
		// 加载聊天记录
		list = new ArrayList<ImMessage>();
		// Cached rows are passed with type 0, so lastTime stays empty and the request below still
		// asks for the newest page.
		loadFromDb();
		
		WyApi.getInstance().getChatMsg(handler, MSG_GET_CHAT, lastTime, pageSize, herid);
		
		// Also sent again in onPause, so messages that arrive while the screen is open are marked
		// read too.
		wyApi.setReadMsg(handler, SET_READ_MSG, herid);
		
		
	}
	
	/**
	 * Shows the server message only when marking as read fails; success is silent.
	 */
	protected void setReadMsgCallBack(Object obj) throws JSONException {
		String ret = (String) obj;
		if (ret != null && ret.trim().length() > 0) {
			RetMessage retMsg = new	RetMessage(ret);
			if (!retMsg.AllSuc()) {
				DialogUtil.showT(retMsg.GetMsg());
			}
		}
	}
	
	/**
	 * The marker row shows the date of the message that follows it.
	 */
	private ImMessage createTimeIm(Date sendTime){
		ImMessage im = new ImMessage();
		im.sendDate = sendTime;
		im.sysType = -1;
		
		return im;
	}
	
	/**
	 * 获取聊天信息后的回调
	 * @param obj 返回的数据
	 * @param type 1为网络数据，0为本地缓存
	 */
	private void getChatCallBack(Object obj,int type) {
		
		// Turns a JSON array of messages into rows and prepends them. A marker goes before a
		// message that comes more than time ms after the previous row. For example, messages at
		// 10:00, 10:20 and 11:00 become [marker 10:00, 10:00, 10:20, marker 11:00, 11:00].
		String ret = (String)obj;
		

		// On error the pull-to-refresh header is told the load failed and the list stays as it is.
		if (parseJson(ret)==false) {
			listView.setRefreshResult(false);
			return;
		}
		listView.setRefreshResult(true);
		if (TextUtils.isEmpty(lastTime)) {
			// Only the newest page from the network is cached, and it replaces whatever the DB
			// cache showed; older pages are never stored.
			if (type==1) {
				DBHelper.getInstance().insertHttpResult(FieldBuilder.imDetail(this.herid), ret);
				list.clear();
			}
		}
		
		List<ImMessage> tmpList = new ArrayList<ImMessage>();
		try {
			JSONArray jsArray = new JSONArray(ret);
			ImMessage imtmp = null;
			for (int i=0; i<jsArray.length(); i++) {
				imtmp = ImMessage.parse(jsArray.getJSONObject(i));
				// Own messages take the login user's sex and the peer's take hersex; the adapter
				// gets sex per row.
				if (imtmp.sendUser == WyApplication.getUserId()) {
					imtmp.sex = WyApplication.getLoginDetail().sex;
				} else {
					imtmp.sex = hersex;
				}
				
				if (i > 0) {
					if ( (imtmp.sendDate.getTime() - tmpList.get(tmpList.size()-1).sendDate.getTime())>time) {
						tmpList.add(createTimeIm(imtmp.sendDate));
					}
					tmpList.add(imtmp);
				}  else {
					tmpList.add(imtmp);
				}
				
				
				
			}
			
			if (tmpList.size()>0) {
				// Each batch starts with a marker dated as its oldest message.
				tmpList.add(0, createTimeIm(tmpList.get(0).sendDate));
				
				//新数据的最后一条与现有列表开头的时间标记相隔不超过time时，去掉该时间标记
				if (list.size()>0 && (list.get(0).sendDate.getTime() - imtmp.sendDate.getTime())<=time) {
					// The existing list starts with its own marker. For example, if the new batch
					// ends at 10:50 and that marker is 11:10, the 20-minute gap is within time and
					// the marker is dropped.
					list.remove(0);
				}
				
			}
			
			addAndShow(tmpList);
			
			if (type==1 && tmpList.size()>0 ) {
				// Index 0 is the leading marker, whose date equals the oldest message, so the next
				// refresh passes that date as the cursor.
				lastTime = TimeUtil.Date2Str(tmpList.get(0).sendDate);
			}
		
		}  catch (Exception e) {
			// Any parse error is reported to the crash handler and the batch is dropped.
			WyApplication.getCrashHandler().handleException(e);
			return;
		}

		
	}
	
	private void addAndShow(List<ImMessage> tmpList) {
		// 加载成功,更新页面数据
		list.addAll(0, tmpList);
		if (adapter == null) {
			adapter = new ImDetailAdapter(list, ImDetailActivity.this);
			listView.setAdapter(adapter);

			// On the first load the scroll to the bottom is posted 100 ms later through handler
			// instead of running at once.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listView.setSelection(listView.getBottom());	
				}
				
			}, 100);
			
		} else {
			
			// The adapter is told how many rows were prepended, less one.
			adapter.addCurrPlayPos(tmpList.size()-1);
			
			adapter.notifyDataSetChanged();
			
			// After n rows are prepended, index n is the row that used to be first, so the view
			// stays where the user was reading.
			listView.setSelection(tmpList.size());
		}
	}
	
	private Boolean parseJson(String ret) {
	// Rejects empty text, the literal "network_unvailable" and anything under 5 characters.
	if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
		return false;
	} else if (ret.length()<5) {
		
		return false;
	}
	
	// A top-level array is taken as message data without further checks.
	if (ret.substring(0, 1).equals("[")) {			
		return true;
	}
	
	try {
		JSONObject jsonObj = new JSONObject(ret);
		int retcode = jsonObj.optInt("code", 0);
		// A "code" of 1000, or 0 or a missing code (optInt default 0), is success. Above 1000 its
		// "msg" is toasted and the result is false, for example {"code":1002,"msg":"x"}. Any other
		// code falls through to true.
		if (retcode == 1000) {
			
			return true;
		} else if (retcode>1000){
			DialogUtil.showT(jsonObj.getString("msg")); 
			return false;
			
		} else if (retcode==0) {
			return true;
		}
	} catch (JSONException e) {
 		WyApplication.getCrashHandler().handleException(e);
		return false;
	}
	
	return true;
}
	
	
	@Override
	protected void setViews() {

		// Back icon on the left and user icon on the right, both handled by clickListener.
		setHead(true, R.drawable.top_back, 
				true, R.drawable.top_user, hernick,
				clickListener);
		
		listView = (ChatContentListView) findViewById(R.id.list_view_chat);
		
		replyCtrl = (ReplyCtrl) findViewById(R.id.reply_ctrl);
	
		listView.setPullListViewListener(new ChatContentListView.PullListViewListener() {
			@Override
			public void refresh() {
				// Pulling down loads the page before lastTime; getChatCallBack moves lastTime
				// further back after each page.
				WyApi.getInstance().getChatMsg(handler, MSG_GET_CHAT, lastTime, pageSize, herid);
				
			}
		});
		
		// Touching or scrolling the message list collapses the input, emotion and attachment
		// panels.
		listView.setTouchListener(new ChatContentListView.TouchListener() {
			@Override
			public void onUp() {
				replyCtrl.hideAdd();
				replyCtrl.hideEmotion();
				replyCtrl.hideInput();
			}
			
			@Override
			public void onMove() {
				replyCtrl.hideAdd();
				replyCtrl.hideEmotion();
				replyCtrl.hideInput();
			}

			@Override
			public void onDown() {
			}
		});


		// Each send takes a new flag, shows the pending row locally and then sends through svr
		// with the same flag, so the result can find the row.
		replyCtrl.setOnReplyListener(new ReplyCtrl.OnReplyListener() {
			@Override
			public void sendVoice(int vlong) {
				
				int flag = getFlag();
				addMsgBottom(102,vlong+"",flag);
			
				WyApi.getInstance().sendVoice(svr, socketCallback, handler, SEND_VOICE, vlong, herid, flag);
			}
			
			@Override
			public void sendText(String content) {
				
				int flag = getFlag();
				addMsgBottom(101,content,flag);
			
				WyApi.getInstance().sendText(svr, socketCallback, handler, 
						SEND_TEXT, content, herid,flag,101);
				
			}
			
			@Override
			public void beforeShowInput() {
				listView.setSelection(listView.getBottom());
				
			}

			@Override
			public void beforeShowEmotion() {
				listView.setSelection(listView.getBottom());
				
			}

			@Override
			public void beforeShowAdd() {
				listView.setSelection(listView.getBottom());
				
			}

			@Override
			public void sendCameraPhoto() {
				
				// The camera writes to the temporary image file, which the DATA_FOR_CAMERA branch
				// of onActivityResult later sends.
				ActivityUtil.toTakeCamera(ImDetailActivity.this, DATA_FOR_CAMERA, FileManager.getTmpImageName());
			}

			@Override
			public void sendPhoto() {
				
				ActivityUtil.toTakeAlbums(ImDetailActivity.this, DATA_FOR_PHOTO);
			}

			@Override
			public void sendAskPhoto() {
				ActivityUtil.toTakeAlbums(ImDetailActivity.this, DATA_FOR_ASK_PHOTO);
			}

			@Override
			public void sendLocation() {
				Intent intent = new Intent(ImDetailActivity.this,BaiduMapActivity.class);
				intent.putExtra("SEND_TO_USER", hernick);
				startActivityForResult(intent, DATA_FOR_LOCATION);
			}

			@Override
			public void sendGifEmotion(String res) {
				int flag = getFlag();
				// GIF emotions are sent as text messages of type 101, with the resource string as
				// content.
				addMsgBottom(101,res,flag);
			
				WyApi.getInstance().sendText(svr, socketCallback, handler, 
						SEND_TEXT, res, herid,flag,101);
				
				
			}
			
		
		 });
	}
	 
	/**
	 * Builds an outgoing row in state 0 (pending). For voice (102) args is the duration as text,
	 * for example "5", and is also parsed into vlong. Photo rows start with null content until
	 * sendCallBack fills in the server id.
	 */
	void addMsgBottom(int type,String args,int flag){
		ImMessage im = new ImMessage();
		im.sendUser = WyApplication.getUserId();
		im.sex = WyApplication.getLoginDetail().sex;
		im.sendDate = new Date();
		
		im.state = 0;
		im.sysType = type;
		
		im.content = args;
		im.flag = flag;
		if(im.sysType == 102){
			im.vlong = Integer.parseInt(args);
		}
		
		
		
		
		add(im);
	
	}
	
	/**
	 * Only receiveCallback does anything. It appends each incoming packet as a new row.
	 */
	WySocket.ISocketCallback socketCallback = new WySocket.ISocketCallback() {

		@Override
		public void sendCallback(boolean reslut) {
		}

		@Override
		public void receiveCallback(SocketPack packet) {
			addMsgBottom(packet);
			
			Log.i(LOG_TAG, "socket receive msg==" + packet.toString());
		}
	};
	
	ImMessage getImByFlag(int f){
		ImMessage m = null;
		// Searches from the end, where pending rows sit, and returns the newest row with that
		// flag, or null.
		for(int i=list.size()-1;i>=0;i--){
			if(list.get(i).flag == f){
				m = list.get(i);
				break;
			}		
		}
		return m;	
	}
	
	/**
	 * Incoming rows are already delivered (state 1) and take the peer's sex; they get no flag.
	 */
	void addMsgBottom(SocketPack packet){
		ImMessage im = new ImMessage();
		im.sendUser = packet.sendUser;
		im.sex = hersex;
		im.sendDate = packet.sendDate;
		
		im.state = 1;
		im.sysType = packet.sysType;
		
		im.content = packet.content;

		add(im);
	}
	
	void add(ImMessage m){

		// Appends at the bottom and adds a marker for the first row or after a gap longer than
		// time. For example, a last row at 09:00 followed by a message at 09:45 gets a marker,
		// because 45 minutes is more than 30.
		if (list.size()<=0) {
			list.add(createTimeIm(m.sendDate));
		} else {
			if ((m.sendDate.getTime() - list.get(list.size()-1).sendDate.getTime())>time) {
				list.add(createTimeIm(m.sendDate));
			}
		}
		
		list.add(m);
		// The adapter is created here when nothing was loaded from the cache or the server before
		// the first send or receive.
		if (adapter == null) {
			adapter = new ImDetailAdapter(list, ImDetailActivity.this);
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		
		listView.setSelection(listView.getBottom());
	}
	
	void loadFromDb() {
		// The key is per peer, so each conversation has its own cached first page.
		String ret = DBHelper.getInstance().getHttpResult(FieldBuilder.imDetail(herid));
		if (!TextUtils.isEmpty(ret)) {
			this.getChatCallBack(ret, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		
		
		
	
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			
			String path =  "";
			// A gallery URI is accepted as a content: URI resolved to a path, or as a file: URI
			// that points to an image. Anything else is toasted and nothing is sent.
			if (requestCode == DATA_FOR_PHOTO){
				Uri uri = intent.getData(); 
				 
				if (uri.toString().startsWith("content:")) {
					path = WyApi.getPath(this, uri);
				} else if (uri.toString().startsWith("file:") &&
						ImageUtil.isImage(uri.getPath())) {
					
					path = uri.getPath();
				} else {
					Log.i(LOG_TAG, "不支持选择的文件类型");
					DialogUtil.showT("不支持选择的文件类型");
					return;
				}
				
				int flag = getFlag();
				addMsgBottom(105,null,flag);
			
				WyApi.getInstance().sendPhoto(svr, socketCallback, handler, 
						SEND_PHOTO, path, herid,false,flag);
				
				
			}else if(requestCode == DATA_FOR_ASK_PHOTO){
				 
				Uri uri = intent.getData(); 
				
				if (uri.toString().startsWith("content:")) {
					path = WyApi.getPath(this, uri);
				} else if (uri.toString().startsWith("file:") &&
						ImageUtil.isImage(uri.getPath())) {
					
					path = uri.getPath();
				} else {
					Log.i(LOG_TAG, "不支持选择的文件类型");
					DialogUtil.showT("不支持选择的文件类型");
					return;
				}
				int flag = getFlag();
				// An ask photo uses type 106 and passes true to sendPhoto; the ordinary photo
				// branches pass false.
				addMsgBottom(106,null,flag);
			
				WyApi.getInstance().sendPhoto(svr, socketCallback, handler, 
						SEND_PHOTO, path, herid,true,flag);
				
			}
			else if(requestCode == DATA_FOR_CAMERA){
				int flag = getFlag();
				addMsgBottom(105,null,flag);
			
				// Sends the temporary image file that sendCameraPhoto told the camera to write.
				WyApi.getInstance().sendPhoto(svr, socketCallback, handler, 
						SEND_PHOTO, FileManager.getTmpImagePath(), herid,false,flag);
							
			}else if(requestCode == DATA_FOR_LOCATION){
				String address = intent.getStringExtra(EXTRA_ADDRESS);
				double x = intent.getDoubleExtra(EXTRA_POINT_X, 0);
				double y = intent.getDoubleExtra(EXTRA_POINT_Y, 0);
				if(address ==null)
					address = "未知";
				int flag = getFlag();
				// Location content is "x-y|address". For example, x 120.5, y 30.2 and no address
				// give "120.5-30.2|未知", sent as type 104.
				addMsgBottom(104,x+"-"+y+"|"+address,flag);
				String sendMsg = x+"-"+y+"|"+address;
				WyApi.getInstance().sendText(svr, socketCallback, handler, 
						SEND_TEXT, sendMsg, herid,flag,104);
				
			}
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.image_view_head_right:
				// Opening the peer's space also closes this chat.
				ActivityUtil.toUSpace(ImDetailActivity.this, herid);
				finish();
				
				break;
			}
		}
	};
	
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {			
	}
	
	 public String getHernick() {
		return hernick;
	}

	
	//关闭websocket
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The socket is closed through a static call, not through svr.
		WySocket.closeSocket();
	}
	
	
		
	
	@Override
	public void onResume() {
		

		super.onResume();
		// Re-registers socketCallback on every resume, so incoming packets reach this screen;
		// sends before the first onResume would find svr null.
		svr = WySocket.getInstance();
		svr.setCallback(socketCallback);
		NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under the peer's user id.
		notifyManager.cancel(herid);
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		wyApi.setReadMsg(handler, SET_READ_MSG, herid);
		// Stops any voice message that is playing and hides the keyboard when the screen leaves
		// the foreground.
		SimplePlayer.getInstance().stop();
		if (replyCtrl!=null) {
			replyCtrl.hideInput();
		}
		
	}
	
	
	
	
	/**
	 * Runs on the thread that created the activity, so each callback below may touch views and
	 * list directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MSG_USER_SEX:
				String res = (String) msg.obj;
				if(res==null)return ;
				try {
					JSONObject jObj = new JSONObject(res);
					UserDetail user = UserDetail.parse(jObj);
					hersex = user.sex;
					hernick = user.nickname;
					((TextView) findViewById(R.id.text_view_head_center))
					.setText(hernick);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				
				
				break;
				
			case MSG_GET_CHAT:
                   
				// Type 1 marks the data as coming from the network, so the first page is cached
				// and lastTime moves.
				getChatCallBack(msg.obj, 1);
				break;
				
			case SEND_VOICE:
			case SEND_TEXT:
			case SEND_PHOTO:
				try {
					sendCallBack(msg.obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
				
			case SET_READ_MSG:
				try {
					setReadMsgCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
				
			default:
				break;
			}
		};
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes the screen directly; other keys get the default handling.
		boolean ret = true;
				
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;

		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}

		return ret;
	}
}
