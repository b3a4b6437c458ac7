/*
 * Shows one user's profile space. The id from EXTRA_UID drives a profile request, and only a
 * successful profile reply goes on to fetch the follow state, the voice list and the follow
 * counts. Every server call replies through asyncHandle, keyed by the MSG_ codes, and each
 * callback updates the shared list, maps and ctype before refreshing the adapter. Profile, counts
 * and the first voice page are cached in DBHelper and read back when a reply is empty or reports
 * no network. Viewing one's own id changes the header, the empty view and the original-avatar
 * handling.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.adapter.UinfoVoiceAdapter;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.SimpleVoice;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.NodataCtrl;
import com.zallarix.weiyu.widget.PullListView;
import com.zallarix.weiyu.widget.ShareDialog;
import com.share.sdk.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USpaceActivity extends BaseActivity{
	public static final String EXTRA_UID = "EXTRA_UID";
	
	private static final String LOG_TAG = "USpaceActivity";
	UinfoVoiceAdapter adapter;
	PullListView pvVoices;
	NodataCtrl stub;
	int herid = 0;//正在查看的用户
	static final String TAG_GZ = "TAG_GZ";
	UserDetail uDetail;
	/**
	 * 1-based page of the voice list: page 1 replaces the list, and higher pages append to it.
	 */
	int curpage = 1;
	List<SimpleVoice> list = new ArrayList<SimpleVoice>();
	/**
	 * Cache name under which the original avatar image is saved and later looked up in
	 * GET_ORG_INDENT.
	 */
	String orginName = FileManager.getTmpImageName();
	
	static final String CLASS_NAME = "uspaceactivity-->";
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_uspace);
		herid= getIntent().getIntExtra(EXTRA_UID, 0);
		// Ids up to 1 are rejected. finish() only schedules closing, so the else chain keeps
		// setViews from running on a closing screen.
		if (herid <= 1) {
			Log.e("com.zallarix.weiyu2", "uspace not pass a valid uid");
			DialogUtil.showT("用户不存在");
			finish();
		}
		else if(herid==1000000)
		{
			Intent intent = new Intent(this,SecretActivity.class);
			startActivity(intent);
			finish();
		}else
			setViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each resume restarts from page 1. The voice list itself is fetched only after the
		// profile reply arrives in udetailCallback.
		curpage = 1;
		wyApi.getUserInfo(asyncHandle, MSG_USER_DETAIL, herid);
		// For one's own space, download the original avatar again. GET_ORG_INDENT then falls back
		// to the current avatar if the server had none.
		if(herid == WyApplication.getUserId()){//是本人，刷新原图
			wyApi.getHttpImage(asyncHandle, GET_ORG_INDENT, UrlString.urlBase+WyApi.getIdent(WyApplication.getUserId(), "_ori"), false,orginName);
		}
	}
	
	void getVlist(){
		wyApi.getOneUserVList(asyncHandle, MSG_VLIST_SUC, herid,curpage);
	}
	
	@Override
	protected void setViews() {
		if(herid == WyApplication.getUserId()) 
			setHead(true, R.drawable.top_back, true, R.drawable.top_sets, "个人中心",clickListener);
		else
			setHead(true, R.drawable.top_back, true, R.drawable.top_more, "个人空间",clickListener);

		pvVoices = (PullListView)findViewById(R.id.pv_vlist);
		pvVoices.setPullListViewListener(pvListener);
		pvVoices.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// A per-user listen counter gates playback. Starting from 0, clicks one to three
				// open the voice and store 1, 2 and 3. The fourth click sees 3 and offers sharing
				// instead, without counting. A successful share stores 4, so later clicks open
				// details again.
				int count = ReferStorage.readListenCount(herid);
				if(count == 3)
				{
					toShare(pos);
					DialogUtil.showT(R.string.force_to_share);
				}
				else
				{
					gotoVdetail(pos);
					ReferStorage.writeListenCount(herid, count+1);
				}
			}
		});
		adapter = new UinfoVoiceAdapter(this,list);
		pvVoices.setAdapter(adapter);
	}
	private void toShare(int pos)
	{
		// Stops any playing voice before the share flow starts.
		SimplePlayer.getInstance().stop();
		// List positions run one ahead of list indexes, so position 1 is list.get(0).
		SimpleVoice voice = list.get(pos - 1);
		ShareDialog dialog = new ShareDialog(this,voice.voiceId,voice.vTitle,voice.vTime,herid,uDetail.nickname);
		dialog.setOnShareListener(new ShareDialog.OnShareListener()
		{
			public void onSucceed(final String feedUrl) 
			{
				// Reports the share to the server. Its reply, handled as SHARE_VOICE, lifts the
				// forced share.
				WyApi.getInstance().shareVoice(asyncHandle, SHARE_VOICE, feedUrl,"");
			}
			public void onSelect(Platform pf)
			{
				// Kept so onActivityResult can forward results to the chosen platform.
				USpaceActivity.this.pf  = pf;
			}
			@Override
			public void onError(String msg) {}

			@Override
			public void onCancel() {
			}
		});
	}
	
	void gotoVdetail(int position) {
		// Same pos - 1 offset as in toShare.
		SimpleVoice v = list.get(position - 1);
		
		Intent intent = new Intent(getBaseContext(), VDetailActivity.class);
		intent.putExtra("vid", v.voiceId);
		startActivity(intent);
	}
	
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		
	}

	void udetailCallback(String ret) {
		JSONObject json = null;
		try {
			// An empty or network_unvailable reply shows the network error and falls back to the
			// cached profile. With no cache, json stays null and the screen closes below.
			if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
				DialogUtil.showNetErr();
				ret = DBHelper.getInstance().getHttpResult(FieldBuilder.uspaceDetail + herid);
				if (!TextUtils.isEmpty(ret)) {
					json = new JSONObject(ret);
				}
			} else {
				json = new JSONObject(ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure while online means the user does not exist. Offline, json stays null
			// and the screen simply closes.
			if(DeviceUtil.isNetworkConnected(getBaseContext()))
			{
				DialogUtil.showT("用户不存在");
				finish();
				return ;
			}
		}
		
		if (json == null) {
			finish();
		} else {
			uDetail = UserDetail.parse(json);
			// A profile the server refused shows its errMsg, and the screen closes after a
			// two-second delay so the message can be read.
			if (!uDetail.isfill) {
				DialogUtil.showT(uDetail.errMsg);
				//then finish();
				asyncHandle.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			} else {
				// uid is set before checkContact, which sends uDetail.uid as guestid. Only
				// successful profiles are cached.
				uDetail.uid=herid;
				adapter.setUdetail(uDetail);
				BaseInfoActivity.setDetail(uDetail);
				checkContact();
				getVlist();
				getNums();
				DBHelper.getInstance().insertHttpResult(FieldBuilder.uspaceDetail + herid, ret);
			}
		}
	}
	
	/**
	 * Reply codes dispatched by asyncHandle, so they must stay distinct. Code 0 has no case, so
	 * its replies are dropped.
	 */
	static final int
		MSG_VLIST_SUC = 170,
		MSG_USER_DETAIL = 171,
		MSG_OTHER_NUMS = 172,
		MSG_CHECK_CONTACT = 173,
		MSG_DO_CONTACT = 174,
		MSG_REPORT_USER = 175,
		GET_ORG_INDENT = 176,
		SHARE_VOICE = 177;
	
	/**
	 * Created on the main thread, so its callbacks can touch views and the shared fields directly.
	 */
	private Handler asyncHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VLIST_SUC:
				getVlistCallback(msg.obj.toString());
				break;
			case MSG_USER_DETAIL:
				udetailCallback(msg.obj.toString());
				break;
			case MSG_OTHER_NUMS:
				numsCallback(msg.obj.toString());
				break;
			case MSG_CHECK_CONTACT:
				contactCallback(msg.obj.toString());
				break;
			case MSG_DO_CONTACT:
				doCantactCallback(msg.obj.toString());
				break;
			case MSG_REPORT_USER:
				reportCallback(msg.obj.toString());
				break;
			case GET_ORG_INDENT:
				// The original-image download has finished. A missing cache entry means the server
				// had no original.
				if(ImageCacheApi.getBitmapFromCache(orginName) == null){
					Log.e(LOG_TAG,"服务器没有原图,把用户当前图片作为原图");
					String imgUrl = WyApplication.getLoginDetail().identPath();
					// Saved under orginName; its reply is ignored.
					wyApi.getHttpImage(asyncHandle, 0, imgUrl, false, orginName);
				}else
				{
					Log.i(LOG_TAG,"服务器有原图");
				}
				break;
			case SHARE_VOICE:
				// Stores 4, past the forced-share value of 3, so onItemClick opens voices again.
				ReferStorage.writeListenCount(herid, 4);
				break;
			}
		}
	};
	
	PullListView.PullListViewListener pvListener = new PullListView.PullListViewListener() {
		public void refresh() {
			// Pull-to-refresh reloads page 1. loadMore advances the page, and getVlistCallback
			// rolls it back if parsing fails.
			curpage = 1;
			getVlist();
		}
		
		public void loadMore() {
			curpage++;
			getVlist();
		}
	};
	
	UinfoVoiceAdapter.IContactClick icontact = new UinfoVoiceAdapter.IContactClick() {
		public void click() {
			contactClick();
		}
	};
	
	void checkContact() {
		UrlString pam = new UrlString("user.aspx");
		pam.putParame("act", "checkcontact");
		pam.putParame("guestid", uDetail.uid);
		wyApi.httpGet(asyncHandle, MSG_CHECK_CONTACT, pam);
	}
	
	void contactClick() {
		Log.i("com.zallarix.weiyu2", CLASS_NAME+"contactClick called");
		// Guests are sent to login with the contact request code first.
		if(!WyApplication.isLogin()){
			ActivityUtil.toLogin(USpaceActivity.this, LoginActivity.REQ_CODE_CONCTACT);
		}else{
			UrlString pam = new UrlString("user.aspx");
			pam.putParame("act", "addcontact");
			// A ctype of 0 sends ctype 1, and any other value sends 10. On success,
			// doCantactCallback flips ctype between 0 and 1.
			if (ctype == 0) 
				pam.putParame("ctype", 1);
			else 
				pam.putParame("ctype", 10);
			pam.putParame("guestid", uDetail.uid);
			wyApi.httpGet(asyncHandle, MSG_DO_CONTACT, pam);
		}
	}
	
	void contactCallback(String res) {
		RetMessage ret = new RetMessage(res);
		if (ret.AllSuc()) {
			// The server returns the follow state as a number in its message. It is kept in ctype
			// and passed to the adapter along with the click callback.
			ctype = Integer.parseInt(ret.GetMsg());
			adapter.setContact(ctype, icontact);
		}
	}
	
	void doCantactCallback(String res) {
		RetMessage ret = new RetMessage(res);
		if (!ret.AllSuc()) {
			DialogUtil.showT(ret.GetMsg());
		} else {
			//auto update
			if (ctype == 0) {
				ctype = 1;
				if (maps != null) {//关注++
					maps.put("fsnum", maps.get("fsnum") + 1);
				}
			}
			else {
				ctype = 0;
				if (maps != null) {//关注--
					maps.put("fsnum", maps.get("fsnum") - 1);
				}
			}
			adapter.setContact(ctype, icontact);
		}
	}
	/**
	 * Follow and fan counts under gznum and fsnum, created by the first successful numsCallback.
	 */
	HashMap<String, Integer> maps;
	/**
	 * Follow state from checkcontact. A value of 0 selects the add request and the fsnum
	 * increment.
	 */
	int ctype = 0;
	void getNums() {
		UrlString pams = new UrlString("user.aspx");
		pams.putParame("uid", herid);
		pams.putParame("act", "contactnum");
		wyApi.httpGet(asyncHandle, MSG_OTHER_NUMS, pams);
	}
	
	void numsCallback(String response) {
		JSONObject json = null;
		try {
			// Unlike the profile request, a failed count request falls back to the cache without
			// showing an error.
			if (TextUtils.isEmpty(response) || response.equals("network_unvailable")) {
				response = DBHelper.getInstance().getHttpResult(FieldBuilder.uspaceNum + herid);
				if(!TextUtils.isEmpty(response)){
					json = new JSONObject(response);
				}
			} else {
				json = new JSONObject(response);
			}
			// Code 1000 marks success. friendnum and fansnum default to 0 when absent, and only
			// successful replies are cached.
			if (json != null && json.optInt("code") == 1000) {
				if (maps == null) {
					maps = new HashMap<String, Integer>();
				}
				JSONObject jsonnum = json.getJSONObject("msg");				
				maps.put("gznum", jsonnum.optInt("friendnum",0));
				maps.put("fsnum", jsonnum.optInt("fansnum",0));
				adapter.setNums(maps);
				DBHelper.getInstance().insertHttpResult(FieldBuilder.uspaceNum + herid, response);
			} else {
				Log.e("com.zallarix.weiyu2", "USpaceActivity-->numscallback :" + response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	void getVlistCallback(String ret) {
		// have is the result sent to the pull list: 3 when the page parsed but held no items, 1
		// when at least one item arrived, 2 when the JSON failed to parse.
		int have = 3;
		// Only page 1 falls back to the cached list. A failed later page keeps its empty reply,
		// which then fails to parse.
		if (curpage == 1 && (TextUtils.isEmpty(ret) || ret.equals("network_unvailable") )) {
			ret = DBHelper.getInstance().getHttpResult(FieldBuilder.uspaceVlist + herid);
		}
		try {
			JSONArray jsarr = new JSONArray(ret);
			// Clearing happens only after a successful parse, so a failed page 1 keeps the old
			// list.
			if(curpage==1){
				list.clear();
			}
			for (int i = 0; i < jsarr.length(); i++) {
				JSONObject json = jsarr.getJSONObject(i);
				list.add(SimpleVoice.parse(json));
				have = 1;
			}
		} catch (JSONException e) {
			have =2;
			e.printStackTrace();
		}
		if (WyApplication.getUserId() == herid) {
			setNodata();
		} else {			
			nodataView();
		}
		
		// For example, loadMore moves curpage from 2 to 3. A bad reply sets have to 2 and curpage
		// returns to 2, so the next loadMore asks for page 3 again.
		if (curpage > 1) {
			pvVoices.setLoadResult(have);
			if (have == 2) {
				curpage--;
			}
		}
		adapter.notifyDataSetChanged();
		// Only a non-empty first page replaces the cache.
		if(curpage == 1 && have == 1)
		{
			DBHelper.getInstance().insertHttpResult(FieldBuilder.uspaceVlist + herid, ret);
		}
	}

	/**
	 * Empty view for one's own space. stub is configured on first use only, and since herid is set
	 * once in onCreate, only this method or nodataView ever configures it.
	 */
	void setNodata() {
		if (list != null && list.size() > 0) {
			findViewById(R.id.frame_stub_null).setVisibility(View.GONE);
		} else {//无数据
			if (stub == null) {
				stub = (NodataCtrl) findViewById(R.id.stub_null);
				stub.setTitle(getResources().getString(R.string.myspace_nodata_title));
				stub.setBottom(getResources().getString(R.string.myspace_nodata_bottom));
				stub.setImage(R.raw.no_uspace_me);
				stub.setNodataListener(new NodataCtrl.NodataListener() {
					
					@Override
					public void onClick() {
						Intent intent = new Intent(USpaceActivity.this,MainActivity.class);
						intent.putExtra("type", MainActivity.TYPE_SAY);
						startActivity(intent);
						finish();
					}
				});
			}
			findViewById(R.id.frame_stub_null).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty view for another user's space, whose action opens a chat with that user.
	 */
	void nodataView() {
		if (list != null && list.size() > 0) {
			findViewById(R.id.frame_stub_null).setVisibility(View.GONE);
		} else {//无数据
			if (stub == null) {
				stub = (NodataCtrl) findViewById(R.id.stub_null);
				stub.setTitle(getResources().getString(R.string.uspace_nodata_title));
				stub.setBottom(getResources().getString(R.string.uspace_nodata_bottom));
				stub.setImage(R.raw.no_uspace_other);
				stub.setNodataListener(new NodataCtrl.NodataListener() {
					
					@Override
					public void onClick() {
						//即时聊天
						ActivityUtil.toImdetail(USpaceActivity.this, herid, uDetail.nickname, uDetail.sex);
					}
				});
			}
			findViewById(R.id.frame_stub_null).setVisibility(View.VISIBLE);
		}
	}
	
	
	
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) { 
			switch (v.getId()) {
			case R.id.image_view_head_right:
				if (WyApplication.getUserId() == herid) {
					Intent intent = new Intent(USpaceActivity.this, SetsActivity.class);
					startActivity(intent);
				}
				else showMoreDlg();
				break;
			case R.id.image_view_head_left:
				finish();
				break;
			}
		}

	};
	

	
	/**
	 * The operation entry reports the user, which needs a login. onBack leaves for the main
	 * screen.
	 */
	void showMoreDlg()
	{
		DialogUtil.showMoreDialog(USpaceActivity.this,"举报该用户","返回首页","取消",new DialogUtil.IMoreDialogClick() {
			public void onOperation() {
				if (WyApplication.getUserId() <= 0) {
					ActivityUtil.toLogin(USpaceActivity.this, LoginActivity.REQ_REPORT);
				}
				else {
					DialogUtil.showReportDialog(USpaceActivity.this, new DialogUtil.IDialogClick() {
						public void onSure(String res) {
							showReport(res);
						}
						@Override
						public void onCancel() {
						}
					});
				}
			}
			
			@Override
			public void onCancel() {
			}

			@Override
			public void onBack() {
				finish();
				Intent intent = new Intent(USpaceActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});
	}
	void showReport(String res) {
		// The reason is trimmed before sending, and the reply is handled in reportCallback.
		wyApi.reportUser(asyncHandle, MSG_REPORT_USER, herid,res.trim());
	}
	public Platform pf;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity result is forwarded to the share platform when one was selected.
		if(pf!=null)
		pf.callBack(requestCode, resultCode, data);
		if(resultCode== RESULT_OK)
		{
			switch (requestCode) {
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	protected void reportCallback(String resStr) {
		if(TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable"))
		{
			DialogUtil.showNetErr();
		}
		else{
			JSONObject jObj = null;
			try {
				jObj = new JSONObject(resStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Unparseable replies and codes other than 1000 both show the failure message.
			if(jObj!= null && jObj.optInt("code") == 1000){
				DialogUtil.showT(R.string.report_success);
			}else{
				DialogUtil.showT(R.string.report_faile);
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Playback from the list or the empty view stops when the screen leaves the foreground.
		SimplePlayer.getInstance().stop();
		if(stub != null)
			stub.stopPlay();
	}
}
