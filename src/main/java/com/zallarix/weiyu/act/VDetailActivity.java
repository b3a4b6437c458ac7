/*
 * Shows one voice post's details with its paged comment list, and lets the user reply with text or
 * a recorded voice clip. The voice id comes from the launching intent; onStart fetches the detail,
 * and the like/dislike data from the local database when cached or else from the server, while
 * comRunnable loads comment pages on a background thread. Every network result comes back through
 * comHandler, which applies it on the UI thread to the shared adapter. Back either opens the tab
 * host or returns the voice's counts to the caller.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.VDetailAdatper;
import com.zallarix.lib.ctrl.ReplyCtrl;
import com.zallarix.lib.modal.CommItem;
import com.zallarix.lib.modal.DoDetail;
import com.zallarix.lib.modal.VoiceDetail;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.AfterRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.ItemScrollPullView;
import com.zallarix.weiyu.ui.PullView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VDetailActivity extends BaseActivity{
	public static final String EXTRA_VID_KEY="EXTRA_VID_KEY";//传递语音id的key值
	public static final String EXTRA_TO_REC="EXTRA_TO_REC";
	public static final int MSG_GOT=16;
	public static final int MSG_GOT_VOICEOPE=MSG_GOT+1;
	public static final int MSG_GOT_DETAIL=MSG_GOT+2;
	public static final int MSG_POST_PLAY=MSG_GOT+3;
	public static final int MSG_COMM_WORDS=MSG_GOT+4;
	public static final int MSG_COMM_VOICE=MSG_GOT+5;
	public static final int MSG_DO_DETAILS=MSG_GOT+6;
	/**
	 * Result code handed to setResult in backActivity, so callers receive 1.
	 */
	public static final int RESULT_OK=1;
	public static final String EXTRA_AUTO="EXTRA_AUTOPLAY";//是否自动播放
	private boolean autoPlay;
	private ItemScrollPullView lv_comms;
	private TextView tvHead;
	private String voiceid;
	private VoiceDetail voiceDetail;
	private String mynick="我";
	private DoDetail doDetail;
	/**
	 * 1-based comment page; reset to 1 to reload and replace the list, raised by getPager, and
	 * lowered again when a load-more fails.
	 */
	private int curpage=1;
	/**
	 * False when the last fetched page came back empty; updateLv uses it to show the no-more-data
	 * notice during a load-more.
	 */
	private boolean gotdata=true;
 	private List<CommItem> list=new ArrayList<CommItem>();
 	private VDetailAdatper adapter;
 	/**
 	 * Lets updateLv install the paging footer only once.
 	 */
 	private boolean isFirst=true;
 	private boolean isLoadMore=false;
 	/**
 	 * 1 when the caller sets EXTRA_TO_REC to 1; back then opens TabHostActivity instead of
 	 * returning a result.
 	 */
 	int fromModal=0;
 	private ReplyCtrl ctrlReply; 
 	/**
	 * 向后传送的数据
	 */
	public static final String EXTRA_CAI="EXTRA_CAI";
	public static final String EXTRA_SHENQU="EXTRA_SHENQU";
	public static final String EXTRA_ZAN="EXTRA_ZAN";
 	
 	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.setContentView(R.layout.old_activity_vdetail); 
        // getExtras() must not be null, so the intent has to carry at least the voice id.
        voiceid=this.getIntent().getExtras().getString(EXTRA_VID_KEY);
        fromModal=this.getIntent().getExtras().getInt(EXTRA_TO_REC, 0);
        // Callers put it as a boolean (RecActivity.goVoiceDetail) or as the int 1.
        autoPlay=String.valueOf(this.getIntent().getExtras().get(EXTRA_AUTO)).matches("true|1");
        setHead(true,false,"语音详情","",clickedListener);
        this.setViews(); 
    	lv_comms=(ItemScrollPullView) this.findViewById(R.id.lv_vdetail_comments);
    	// voiceDetail and doDetail are still null here; they reach the adapter later through
    	// setVoiceDetail and setDoDetail.
    	adapter=new VDetailAdatper(this, list, lv_comms,voiceDetail,doDetail,comHandler);
	 	this.lv_comms.setAdapter(adapter); 
	 	// A touch-down on the list closes the soft keyboard and the emoji panel.
	 	lv_comms.setOnDown(new ItemScrollPullView.OnDown() {
			@Override
			public void down() {
				if(ctrlReply!=null){
					ViewUtil.hideSoftkey(ctrlReply) ;
					ctrlReply.hideEmotion();
				}
			}
		});
	 	// First comment page; the result arrives as MSG_GOT.
	 	new Thread(comRunnable).start();
 	}
 	@Override
	protected void onStart() {
	 	super.onStart();
	 	Log.i("lwy.weiyu", "vdetailactivity--> onstart called");
	 	// onStart also runs when the screen returns to the foreground, so the detail is fetched
	 	// again each time.
	 	String url="voice.aspx?act=voicedetail&vid="+voiceid;
	 	new NetreqThread(comHandler, MSG_GOT_DETAIL, url, GetHttp()).start();
	 	//赞踩数据的本地缓存
	 	DoDetail doDetailLocal=new DoDetail(HttpTool.GetLogin(),voiceid);
	 	// The cache is keyed by logged-in user and voice id; only on a miss is the server asked,
	 	// and didDetailsCallback then stores the reply.
	 	if(doDetailLocal.loadFromDB()){//本地存在数据
	 		doDetail=doDetailLocal;
	 		adapter.setDoDetail(doDetail);
	 		adapter.notifyDataSetChanged();
	 	}else{
	 		url="voice.aspx?act=dodetail&vid="+voiceid;
		 	new NetreqThread(comHandler, MSG_DO_DETAILS, url, GetHttp()).start();
	 	}
 	}
 	
 	//初始化视图控件
 	void setViews(){
 		ctrlReply=(ReplyCtrl) this.findViewById(R.id.ctrl_reply);
 		ctrlReply.setCallback(this.ireply);
 		
 	}
 	////////////回复的回调--------------------------
 	private ReplyCtrl.IReplyCallback ireply=new ReplyCtrl.IReplyCallback(){
 		// Adds the comment at the top of the list at once, with mynick as author; the request's
 		// reply only reaches the hideLoading step in comHandler.
 		public void sendWords(String txt){
 			String reqstr="voice.aspx?act=comment&vid="+voiceid+"&vlong=1&content="
 					+UtilTools.urlEncode(txt);
 			new NetreqThread(comHandler, MSG_COMM_WORDS, reqstr, GetHttp()).start();
 			CommItem ci=new CommItem();
 			ci.ComName=mynick;
 			ci.Content=txt;
 			ci.PostTime= new Date();
 			list.add(0, ci);
 			adapter.notifyDataSetChanged();
 		}
 		// Uploads the clip together with these form fields, then reloads page 1 on the same worker
 		// thread so the new comment comes from the server; the loading dialog closes when that
 		// MSG_GOT is handled.
 		public void sendVoice(String fPath,int vlong){
 			final File file=new File(fPath);
 			// A missing file logs and returns before any dialog is shown.
 			if(!file.exists()){
 				Log.e("lwy.weiyu","Vdetailactivity sendvoice called but file not exists： "+fPath);
 				return;
 			}
 			final Map<String, String> maps=new HashMap<String, String>();
 		 	maps.put("token", HttpTool.GetToken());
 		 	maps.put("act", "comment");
 		 	maps.put("vid", voiceid);
 		 	maps.put("content","[语音]");
 		 	maps.put("vlong", String.valueOf(vlong));
 		 	dlgLoading=ViewUtil.showLoading(VDetailActivity.this, "提交中...");
 			new Thread(new Runnable(){
 				@Override
 				public void run() {
 					HttpTool.uploadFile(file, maps, "voice.aspx");
 					curpage=1;
 					comRunnable.run();
 				}
 			}).start(); 
 		} 
 	}; 
 	
 	
 	//处理评论列表
 	void updateLv(List<CommItem> moreList){
 		// Null means the fetch or JSON parse failed; a failed load-more undoes its page increment,
 		// so the next pull asks for the same page again.
 		if(moreList==null){
 			if(isLoadMore){
 				isLoadMore=false;
 				curpage--;
 			}
 			lv_comms.setState(0);
 			UtilTools.showT(this, "网络错误");
 			return;
 		}
 		// Page 1 replaces the list, on the first load or after a voice comment; later pages
 		// append.
 		if(curpage==1){
 			list.clear();
 		}
 		list.addAll(moreList);
 		// The footer is added only when the first page holds at least 10 comments, so a shorter
 		// thread never offers load-more; the adapter is set again after headFooter.
 		if(isFirst&&curpage==1&&list.size()>=10){
 			isFirst=false;
 			lv_comms.headFooter(false, true, new PullView.PullViewCallback() {
				@Override
				public void refresh() {
				}
				@Override
				public void getPager() {
					curpage++;
					isLoadMore=true;
					new Thread(comRunnable).start();
				}
			});
 			lv_comms.setAdapter(adapter);
 		}
 		lv_comms.setState(0);
 		// During a load-more, gotdata false means the page was empty.
 		if(isLoadMore&&!gotdata){
 			UtilTools.showT(this, "没有更多数据");
 		}
 		adapter.notifyDataSetChanged();
 		if(isLoadMore){
 			isLoadMore=false;
 			// Keeps the view at the old end: if the adapter reports 31 rows after 10 new comments,
 			// selection goes to row 20.
 			lv_comms.setSelection(adapter.getCount()-1-moreList.size());
 		}
 		
 	}

	
	/**
	 * Handles every network reply on the UI thread; each message, whatever its code, ends by
	 * hiding the loading dialog.
	 */
	private Handler comHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_GOT:
				 	updateLv((List<CommItem>) msg.obj);
				 	break;
				case MSG_GOT_DETAIL:
					SetVoiceDetail(msg.obj.toString());
					break;
				case MSG_DO_DETAILS:
					didDetailsCallback(msg.obj.toString()); 
					break;
			}
			hideLoading();
		}
	};
	/**
	 * Also refreshes mynick from the login details. On failure or a JSON error doDetail keeps its
	 * earlier value, possibly null, and that value still goes to the adapter.
	 */
	void didDetailsCallback(String res){
		this.mynick=GetHttp().getLoginDetail().nickname;
		RetMsg ret=new RetMsg(res);
		if(ret.AllSuc()){ 
			try{
			JSONObject jsobj=new JSONObject(ret.GetMsg());
			doDetail=DoDetail.ParseJson(jsobj);
			// User and voice id are set before saving so that loadFromDB in onStart can find the
			// row.
			doDetail.userid=HttpTool.GetLogin();
			doDetail.vid=voiceid;
			doDetail.saveToDB();
			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.setDoDetail(doDetail);
 		adapter.notifyDataSetChanged();
	}
	/**
	 * Runs off the UI thread, from a new Thread or from the upload thread in sendVoice, and
	 * fetches page curpage.
	 */
	private Runnable comRunnable=new Runnable(){
		@Override
		public void run() {
			List<CommItem> tmp = getVoiceComments(voiceid, curpage);
			// An empty page marks the end of paging; null means the load failed.
			if (tmp!=null&&tmp.size()==0) {
				gotdata = false;
			}else gotdata = true;
			Message msg = comHandler.obtainMessage(MSG_GOT,tmp);
			comHandler.sendMessage(msg);
		}
	};
	/**
	 * Blocking GET; the reply must be a JSON array of comment objects, and any JSON error,
	 * including a reply that is not an array, gives null instead of a partial list.
	 */
	List<CommItem> getVoiceComments(String vid,int page){
		String url=String.format("voice.aspx?act=getcomment&pageindex=%d&vid=%s",page,vid);
		String resp=GetHttp().HttpGet(url);
		List<CommItem> comms=new ArrayList<CommItem>();
		try {
			JSONArray jsarr=new JSONArray(resp);
			for (int i = 0; i < jsarr.length(); i++) {
				comms.add(CommItem.Parse(jsarr.getJSONObject(i)));
			} 
		} catch (JSONException e) { 
			e.printStackTrace();
			return null;
		}
		return comms;
	}
	/**
	 * 初始化语音的详细信息。
	 * 当前用户为语音创建者时，显示编辑按钮
	 */
	void SetVoiceDetail(String ret){ 
		// Replies under 10 characters are treated as a network failure and close the screen.
		if(ret.length()<10){
			Toast.makeText(this, "网络错误", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		voiceDetail=VoiceDetail.Parse(ret);
		voiceDetail.vid=voiceid;
		// A failed parse also closes the screen, without a message.
		if(!voiceDetail.IsSuc){
			finish();
			return;
		}
		// Only the poster gets the edit button, which clickedListener routes to
		// AfterRecordActivity.
		if(voiceDetail.PostUser==HttpTool.GetLogin()){ 
			Button nextButton=(Button)findViewById(R.id.btn_header_next);
        	nextButton.setText("编辑");
        	nextButton.setVisibility(View.VISIBLE);
    		nextButton.setOnClickListener(clickedListener);
		}
		tvHead=(TextView) this.findViewById(R.id.tv_header_title);
		tvHead.setText(voiceDetail.voiceTile); 
		adapter.setVoiceDetail(voiceDetail); 
		adapter.notifyDataSetChanged();
		// Once, after the first detail: the header's play area, bound by the layout that follows.
		if(autoPlay){
			autoPlay=false;
			lv_comms.post(new Runnable(){
				@Override
				public void run() {
					lv_comms.findViewById(R.id.rel_ellipse_play).performClick();
				}
			});
		}
	}
 	private View.OnClickListener clickedListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_header_back:
				VDetailActivity.this.backActivity();
				break;
			case R.id.btn_header_next://编辑模式
				Intent intent=new Intent(VDetailActivity.this,AfterRecordActivity.class);
				intent.putExtra("vid", voiceDetail.vid);
				MacroDef.EDIT_MODAL =2;
				startActivity(intent);
				break;
			}
		}
		
	};
	/**
	 * 返回上一界面，并回传赞踩数据
	 */
	void backActivity(){

		// With fromModal 1 the tab host is started with no result set and this screen is not
		// finished.
		if(fromModal==1){
			Intent tabIntent=new Intent(this,TabHostActivity.class);
			this.startActivity(tabIntent);
		}else{
			Intent intent = new Intent();
			// If the detail never loaded, the intent has no counts and the caller keeps its own
			// defaults.
			if(voiceDetail!=null){
				intent.putExtra(EXTRA_CAI, voiceDetail.CaiNum);
				intent.putExtra(EXTRA_SHENQU, voiceDetail.ShenqNum);
				intent.putExtra(EXTRA_ZAN, voiceDetail.ZanNum);
			}
			this.setResult(RESULT_OK,intent);
			this.finish();
		} 
	}
	/**
	 * (非 Javadoc) 过程说明：监听返回键（判断当表情在ReplyCtrl显示的情况）
	 * @see com.zallarix.lib.BaseActivity#dispatchKeyEvent(android.view.KeyEvent) 
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) { 
        	// Back first closes an open emoji panel, and only a second press leaves; only the
        	// key-down is consumed here, the key-up goes to super.
        	if(ctrlReply.isEmotion()){
        		ctrlReply.hideEmotion();
        	}else{
        		backActivity();
        	} 
            handled = true;
        }else
		  handled = super.dispatchKeyEvent(event);
        return handled;
	}
	@Override
	public void onDestroy(){
		ctrlReply.clear();
		super.onDestroy();
	}
	public String getVoiceId(){return voiceid;}
	@Override
	protected void onPause() {
		if(VoicePlayer.getInstance().isPlaying()){
			VoicePlayer.getInstance().initView(); 
		}
		super.onPause();
	}
}
