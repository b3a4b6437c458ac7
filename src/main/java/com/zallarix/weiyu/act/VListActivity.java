/*
 * Lists one user's voice posts in pages and opens a post's detail when it is tapped. A background
 * runnable fetches page curpage through WyInterface and posts it to asyncHandler, which on the UI
 * thread builds the adapter on the first reply, replaces or extends vlist, and ends the pull
 * state. Counts returned by VDetailActivity are written back into the tapped item.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.network.HttpTool;
import com.zallarix.network.WyInterface;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.PullView;
import com.zallarix.weiyu.ui.VoiceLineAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @类功能说明:语音列表类
 */
public class VListActivity extends BaseActivity{
	/**
	 * 传递用户id的使用键名
	 */
	public static final String EXTRA_UID="EXTRA_UID";
	private PullView pv_voices; 
	private int curpage=1;
	private int pagesize=15;
	private int uid=0;
	/**
	 * 1 by default and -1 for the logged-in user's own list; passed as-is to GetVoiceList.
	 */
	private int pub=1;
	private VoiceLineAdapter adapter;
	private List<VoiceItem> vlist=new ArrayList<VoiceItem>();
	private boolean isFirst=true; 
	private int currPos=-1;//当前语音列表Postion
 	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        this.setContentView(R.layout.activity_vlist);
        uid=this.getIntent().getIntExtra(EXTRA_UID, 0);
        if(uid==HttpTool.GetLogin()) pub=-1;
        setHead(true,false,"语音列表","",listener);
        //初始化main视图
        this.pv_voices=(PullView)this.findViewById(R.id.pv_voices);
        this.pv_voices.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull view has a header row at position 0, so the vlist index is position-1,
				// while the adapter lookup below uses the raw position.
				currPos=position-1;
				ListView lv=(ListView) parent;
				VoiceItem vi=(VoiceItem) lv.getAdapter().getItem(position);
				Intent intent=new Intent(VListActivity.this,VDetailActivity.class); 
				// Autoplay is sent as the int 1, which VDetailActivity's pattern accepts.
				intent.putExtra(VDetailActivity.EXTRA_AUTO,1);
				intent.putExtra(VDetailActivity.EXTRA_VID_KEY, vi.VoiceID);
				// Request code 1 is the one onActivityResult checks.
				VListActivity.this.startActivityForResult(intent,1);
			} 
        }); 
        new Thread(runnable).start();
	}
	@Override 
	protected void onResume(){
		super.onResume();
		// The adapter is null until the first page arrives; onResume runs after onActivityResult,
		// so this redraw shows the counts written there.
		if(adapter!=null){ 
			adapter.update();
		}
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// An index no longer in the list is ignored; missing extras keep the old values, with ZAN
		// going to LoveNum, SHENQU to PlayNum and CAI to PointNum.
		if(currPos<0||currPos>vlist.size()-1)return;
		if(requestCode==1&&data!=null){
			vlist.get(currPos).LoveNum=data.getIntExtra(VDetailActivity.EXTRA_ZAN, vlist.get(currPos).LoveNum);
			vlist.get(currPos).PlayNum=data.getIntExtra(VDetailActivity.EXTRA_SHENQU, vlist.get(currPos).PlayNum);
			vlist.get(currPos).PointNum=data.getIntExtra(VDetailActivity.EXTRA_CAI, vlist.get(currPos).PointNum);
		}
	} 
 	private static int MSG_GOCHA=16;
	private static int MSG_NODATA=17;
	private PullView.PullViewCallback icallback=new PullView.PullViewCallback() {
		@Override
		public void refresh() {
			curpage=1;
			new Thread(runnable).start(); 
		}
		
		@Override
		public void getPager() {
			curpage++;
			new Thread(runnable).start();
		}
	};
	private Runnable runnable=new Runnable(){
		@Override
		public void run() {
			List<VoiceItem> tmpItems=WyInterface.GetVoiceList(curpage, pagesize,uid,pub);
			// An empty page is sent as MSG_NODATA, which shows the no-more-data notice.
			if(tmpItems.size()==0){
				asyncHandler.sendEmptyMessage(MSG_NODATA);
			}else{
				Message msg=Message.obtain();
				msg.what=MSG_GOCHA;
				msg.obj=tmpItems;
				asyncHandler.sendMessage(msg);
			}	
		}
	};
	private Handler asyncHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_GOCHA){
				//获取语音列表，并展示到listview中
				List<VoiceItem> tmpItems=(List<VoiceItem>)msg.obj;
				// The first page decides the footer: with fewer than pagesize items, say 9 of 15,
				// no load-more footer is added.
				if(isFirst){
					isFirst=false;
					adapter=new VoiceLineAdapter(VListActivity.this,vlist);
					if(tmpItems.size()<pagesize){
						pv_voices.headFooter(true,false,icallback);
					}else{
						pv_voices.headFooter(true, true,icallback);
					}
					pv_voices.setAdapter(adapter);
				}
				// refresh resets curpage to 1, so the list is replaced instead of extended.
				if(curpage==1){
					vlist.clear(); 
				}
				vlist.addAll(tmpItems); 
				updatePullview(true);
			}else if(msg.what==MSG_NODATA){
				updatePullview(false);
			}
		}
	};
	void updatePullview(boolean gotdata){
		pv_voices.setState(0); 
		if(!gotdata){
			UtilTools.showT(this, "没有更多数据");
		}else{
			adapter.update(); 
		}
	}
	
	/**
 	 * 按钮点击事件监听
 	 */
	private View.OnClickListener listener=new View.OnClickListener(){
		@Override
		public void onClick(View v){ 
			switch(v.getId()){
			case R.id.btn_header_back:
				VListActivity.this.finish(); 
				break; 
			}
		}
		
	};
}
