/*
 * Builds one screen whose content depends on an integer type passed in the launching intent:
 * static about pages, a help list and an update-preview list loaded from the server, a feedback
 * form, or a voice-sharing form that posts to QQ and Weibo. onCreate reads the type, switchView
 * fills the layout and sets the header text, and only then is the header drawn. Network work runs
 * on background threads that post results to asyncHandler, which routes each message code to one
 * callback on the UI thread. The shared isbusy flag blocks a second feedback or share submission
 * until its callback clears it.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.LoginParcel;
import com.zallarix.lib.modal.TencentInfo;
import com.zallarix.lib.tool.ThirdTool;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.LoginActivity;
import com.zallarix.weiyu.R;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoActivity extends BaseActivity {

	/**
	 * Whether QQ and Weibo are selected for the next share; set from the server's bound-login
	 * list, toggled by the platform buttons, and set again after a successful bind.
	 */
	private boolean qqon;
	private boolean weiboon;
	private RelativeLayout.LayoutParams lParams;
	private RelativeLayout parentView;
	private String title;
	private String next;
	private int infoType;
	private EditText txtFeed;
	/**
	 * Bound-account data per platform; when one is present, toggling that platform back on needs
	 * no new authorization.
	 */
	private LoginParcel qqParcel;
	private LoginParcel wbParcel;

	// 跳转
	public static String EXTRA_TYPE = "EXTRA_TYPE";
	public static String EXTRA_SHARE_VID = "EXTRA_SHARE_VID";
	public static String EXTRA_VOICE_TITLE = "EXTRA_VOICE_TITLE";
	public static String EXTRA_VOICE_DESC = "EXTRA_VOICE_DESC";
	
	private String voiceTitle = "";
	private String voiceDesc = "";

	// 类型
	public final static int INFO_HELP = 16;
	public final static int INFO_WEIYU = 17;
	public final static int INFO_ZALLARIX = 18;
	@SuppressWarnings("unused")
	public final static int INFO_DAFEN = 19;
	public final static int INFO_CHECK = 20;
	public final static int INFO_PREVIEW = 21;
	public final static int INFO_FEEDBACK = 22;
	public final static int INFO_CACHE = 23;
	public final static int INFO_SHARE = 24;

	private boolean needNext = false;
	
	/**
	 * Message codes for asyncHandler, chosen so they do not clash with the ThirdTool authorization
	 * codes handled in the same switch.
	 */
	private final static int MSG_SHARE_SUC = 256;
	private final static int MSG_CAN_SHARE = 255;
	private final static int MSG_FEED_SUC  = 257;
	private final static int MSG_HELP_SUC = 258;
	private final static int MSG_PREVIEW_SUC = 259;
	private final static int MSG_BAND_SUC = 260;
	private final static int MSG_SHARE_DONE = 261;

	@SuppressWarnings("unchecked")
	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {

			String ret = msg.obj.toString();
			switch (msg.what) {
			case MSG_HELP_SUC:
				qaCallback(ret);
				break;
			case MSG_FEED_SUC:
				feedCallback(ret);
				break;
			case MSG_PREVIEW_SUC:
				previewCallback(ret);
				break;
			case MSG_CAN_SHARE:				
				canshareCallback(ret);
				break;
			case ThirdTool.MSG_QQAUTHOR_SUC: // QQ授权完成
				qqCallback();
				break;
			case ThirdTool.MSG_WBAUTHOR_SUC: // 微博授权完成
				wbCallbck(ret);
				break;
			case MSG_BAND_SUC:
				bandCallback(ret);
				break;
			case MSG_SHARE_DONE:
				sharedCallback(ret);
				break;
			}
		}
	};
	
	/**
	 * Called once per platform post. An empty response (also sent when no stored token exists)
	 * shows an unsupported notice; any other text counts as success, and the screen closes 2
	 * seconds later.
	 */
	void sharedCallback(String ret)
	{
		isbusy = false;
		if (ret.length()==0)
			UtilTools.showT(this, "对比起，您的手机版本暂不支持此分享");
		else
		{
			UtilTools.showT(this, "分享成功");
			asyncHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					finish();
				}
			}, 2000);
		}		
	}
	
	private String shareVid = "";

	@Override
	public void onCreate(Bundle savedInstance) {

		// Set before super.onCreate so the value is already in place when the base onCreate runs.
		needlogin = false;

		super.onCreate(savedInstance);

		FullScreem();

		// With no extra the type is 0, which matches no case in switchView, so the screen is left
		// empty with no title.
		infoType = getIntent().getIntExtra(EXTRA_TYPE, 0);

		setContentView(R.layout.activity_info);

		lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		parentView = (RelativeLayout) findViewById(R.id.rel_forinfo);

		// Must run before setHead, because it fills title, next and needNext, which setHead reads.
		switchView();

		setHead(true, needNext, title, next, clickListener);

	}

	/**
	 * Adds the content for infoType and sets the header text; help and preview only start a
	 * request here, and their lists are filled later by qaCallback and previewCallback.
	 */
	void switchView() {

		String urlString = null;
		switch (infoType) {
		case INFO_HELP: // 用户帮助
			urlString = "sets.aspx?act=sfile&fname=qa";
			// 异步请求获取文件列表
			(new NetreqThread(this.asyncHandler, MSG_HELP_SUC, urlString,
					GetHttp())).start();
			title = "用户帮助";
			break;
		case INFO_WEIYU: // 关于微雨
			aboutWy();
			title = "关于微雨";
			break;
		case INFO_ZALLARIX: // 关于多益
			aboutDy();
			title = "关于多益";
			break;
		case INFO_FEEDBACK: // 意见反馈
			feedBack();
			title = "用户反馈";
			next = "提交";
			needNext = false;
			break;
		case INFO_PREVIEW:
			title = "更新预告";
			urlString = "sets.aspx?act=sfile&fname=preupdate";
			// 异步请求获取文件列表
			(new NetreqThread(this.asyncHandler, MSG_PREVIEW_SUC, urlString,
					GetHttp())).start();
			break;
		case INFO_SHARE:
			share();
			title = "语音分享";
			needNext = true;
			next = "分享";			
			break;
		}
	}

	void aboutWy() {
		View v = getLayoutInflater().inflate(R.layout.info_aboutwy, null);
		parentView.addView(v);
	}

	void aboutDy() {
		View v = getLayoutInflater().inflate(R.layout.info_aboutdy, null);
		TextView view = (TextView) v.findViewById(R.id.tv_aboutdy);
		parentView.addView(v);
	}

	Button btn_qq;
	Button btn_wb;
	
	/**
	 * Reads the voice id, title and description from the intent, shows the share form and asks the
	 * server which platforms are already bound, which canshareCallback applies.
	 */
	void share()
	{
		shareVid = getIntent().getStringExtra(EXTRA_SHARE_VID);
		voiceTitle = getIntent().getStringExtra(EXTRA_VOICE_TITLE);
		voiceDesc = getIntent().getStringExtra(EXTRA_VOICE_DESC);
		
		View v = getLayoutInflater().inflate(R.layout.info_share, null);
		Button tmpbtn = (Button) v.findViewById(R.id.btn_qq);
		tmpbtn.setOnClickListener(clickListener);
		tmpbtn = (Button) v.findViewById(R.id.btn_wb);
		tmpbtn.setOnClickListener(clickListener);
		tmpbtn = (Button)v.findViewById(R.id.btn_confirm_share);
		// The form's own confirm button is hidden; the header's next button, set up below, and the
		// keyboard send action both call shareConfirm.
		tmpbtn.setVisibility(View.INVISIBLE);
		EditText edit = (EditText) v.findViewById(R.id.edit_share);
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					shareConfirm();
				}
				return false;
			}
		});
		
		Button btnNext = (Button)findViewById(R.id.btn_header_next);
		btnNext.setText("分享");
		btnNext.setVisibility(View.VISIBLE);
		btnNext.setOnClickListener(clickListener);
		
		parentView.addView(v);
		
		String urlString = "sets.aspx?act=getlogins";
		// 异步请求获取已绑定的分享平台
		(new NetreqThread(this.asyncHandler, MSG_CAN_SHARE, urlString,
				GetHttp())).start();		
	}
	
	/**
	 * Needs at least one platform selected. An empty description is replaced by a random entry
	 * from sharewords: the generator is seeded with the current second (0 to 59), so a given
	 * second always picks the same entry. While isbusy is set, further taps do nothing.
	 */
	void shareConfirm()
	{
		if (!(qqon || weiboon)) //一个都木有
		{
			UtilTools.showT(this, "请选择分享平台");
			return;
		}
		EditText edit = (EditText)findViewById(R.id.edit_share);
		String desc = edit.getText().toString();		
		if (desc.length()==0)
		{
			Random r = new Random(new Date().getSeconds());
			int rd = r.nextInt(sharewords.length);
			desc = sharewords[rd];
		}
		String sharePath = "http://share.voiceapp.example/index.html?vid="+shareVid;
		if (!isbusy)
		{
			isbusy = true;
			// Each selected platform posts its own MSG_SHARE_DONE, and the share is also recorded
			// on the app server.
			if (qqon)
				postQQshare(desc,sharePath);
			if (weiboon)
				postWbshare(desc,sharePath);			
			
			String url = "voice.aspx?act=sharevoice&vid="+shareVid+"&desc="+UtilTools.urlEncode(desc);
			new NetreqThread(asyncHandler,MSG_SHARE_SUC,url,GetHttp()).start();
		}
	}
	
	/**
	 * Posts to the QQ share endpoint with the stored token and open id; the link is URL-encoded
	 * while the title, comment and summary go into the map unchanged.
	 */
	void postQQshare(String desc,String vurl)
	{
		TencentInfo tencent = UtilTools.readQQ();
		// With no stored QQ token nothing is sent, and an empty MSG_SHARE_DONE is posted for this
		// platform.
		if (tencent==null)
			asyncHandler.sendMessage(asyncHandler.obtainMessage(MSG_SHARE_DONE, ""));
		if (tencent!=null)
		{
			final HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("access_token", tencent.accessToken);
			maps.put("oauth_consumer_key", LoginActivity.qqAppid);
			maps.put("openid", tencent.openId);  
			maps.put("title", voiceTitle);
			maps.put("url", UtilTools.urlEncode(vurl));
			maps.put("format", "json");
			maps.put("site", "微雨");
			maps.put("comment", desc);
			maps.put("summary", voiceDesc);
			
			maps.put("fromurl", "http://www.voiceapp.example");
			
			new Thread(new Runnable() {				
				@Override
				public void run() {

					String fullurl = "https://graph.qq.com/share/add_share";
					String retString = HttpTool.postRequest(fullurl, maps);			
					Message msg = asyncHandler.obtainMessage(MSG_SHARE_DONE,retString);
					asyncHandler.sendMessage(msg);
				}
			}).start();
		}		
	}
	
	/**
	 * The Weibo status is the description, a space and the link, URL-encoded as UTF-8, sent with
	 * the stored access token.
	 */
	void postWbshare(String desc,String path)
	{
		Oauth2AccessToken token = UtilTools.readAccessToken(this);
		if (token==null)
			asyncHandler.sendMessage(asyncHandler.obtainMessage(MSG_SHARE_DONE, ""));
		if (token!=null)
		{
			final HashMap<String, String> maps = new HashMap<String, String>();
			String s = desc + " " + path;
			
			maps.put("access_token", token.getToken());
			try {
				maps.put("status", URLEncoder.encode(s,"UTF-8"));
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}		
			
			new Thread(new Runnable() {				
				@Override
				public void run() {

					String fullurl = "https://api.weibo.com/2/statuses/update.json";
					String ret = HttpTool.postRequest(fullurl, maps);
					Message msg = asyncHandler.obtainMessage(MSG_SHARE_DONE,ret);
					asyncHandler.sendMessage(msg);
				}
			}).start();
		}		
	}
	
	/**
	 * Default share texts; one phrase appears twice, so it is picked with probability 2/6 rather
	 * than 1/6.
	 */
	private String[] sharewords = new String[]{
			"这段语音蛮有意思的，来听听吧！",
			"哎呀，这语音也太有意思了吧!",
			"这条语音真的很不错!你们都来听听吧!",
			"这条语音真的很不错!你们都来听听吧!",
			"发现了一段蛮有意思的语音!",
			"挺不错的，感兴趣的可以听听!"
	};
	
	/**
	 * Expects a JSON array of objects; ttype 1 marks Weibo and 2 marks QQ, and each one found is
	 * switched on, lit, and stored as a parcel. The button fields assigned here are the ones the
	 * click handlers and bandCallback use.
	 */
	void canshareCallback(String ret)
	{
		btn_qq = (Button)findViewById(R.id.btn_qq);
		btn_wb = (Button)findViewById(R.id.btn_wb);		
		
		try {
			JSONArray jsonArray = new JSONArray(ret);
			for (int i=0;i<jsonArray.length();i++)
			{
				JSONObject jsobj = jsonArray.getJSONObject(i);
				int ttype = jsobj.optInt("ttype",0);
				if (ttype==1)
				{
					weiboon = true;
					wbParcel = new LoginParcel();
					wbParcel.ttype = 1;
					wbParcel.expire_in = jsobj.getString("expire");
					wbParcel.tpassport = jsobj.getString("tpassport");
					btn_wb.setBackgroundResource(R.drawable.weibo);
				}
				else if (ttype==2)
				{
					qqon = true;
					qqParcel = new LoginParcel();
					qqParcel.ttype = 2;
					qqParcel.expire_in = jsobj.getString("expire");
					qqParcel.tpassport = jsobj.getString("tpassport");
					btn_qq.setBackgroundResource(R.drawable.qq);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Three states: on turns off; off with a stored parcel turns back on; with no parcel, QQ
	 * authorization starts, ttype is set to 2 so bandCallback lights the right button, and the
	 * Tencent instance is kept for onActivityResult.
	 */
	void shareQqClick()
	{
		if (qqon)
		{
			qqon = false;			
			btn_qq.setBackgroundResource(R.drawable.qq_off);
		}
		else if (qqParcel!=null)
		{
			qqon = true;
			btn_qq.setBackgroundResource(R.drawable.qq);
		}
		else
		{
			ttype = 2;
			ttool = new ThirdTool(this,asyncHandler);
			mTencent = Tencent.createInstance(ThirdTool.qqAppid, getApplicationContext());
			if (ttool.authorQQ(mTencent, this))		
			{
				qqon = true;
				btn_qq.setBackgroundResource(R.drawable.qq);
			}			
		}			
	}
	
	/**
	 * Runs after QQ authorization succeeds; takes the new account data from ttool and binds it on
	 * the server.
	 */
	void qqCallback()
	{
		qqParcel = ttool.getQQ();
		postBand(qqParcel);
	}
	
	void shareWbClick()
	{
		if (weiboon)
		{
			weiboon = false;
			btn_wb.setBackgroundResource(R.drawable.wb_off);
		}
		else if (wbParcel!=null)
		{
			weiboon = true;
			btn_wb.setBackgroundResource(R.drawable.weibo);
		}
		else
		{
			ttype = 1;
			ttool = new ThirdTool(this,asyncHandler);
			if (ttool.authorWb())
			{
				weiboon = true;
				btn_wb.setBackgroundResource(R.drawable.weibo);
			}
		}
	}
	
	/**
	 * Uses the name field of the Weibo reply as the nickname, falling back to the preset text when
	 * it cannot be parsed.
	 */
	void wbCallbck(String ret)
	{
		wbParcel = ttool.getWb();
		tnick = "已绑定";
		ttype = 1;
		try
		{
			JSONObject jsobj = new JSONObject(ret);
			tnick = jsobj.getString("name");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		wbParcel.tnick = tnick;
		
		postBand(wbParcel);
	}
	
	/**
	 * Binds the account on the server: the nickname and expiry are URL-encoded, and the id and
	 * passport are put into the query unchanged.
	 */
	void postBand(LoginParcel parcel)
	{
		// 绑定第三方账号
		String encnick = UtilTools.urlEncode(parcel.tnick);		
		String urlString = String.format("sets.aspx?act=bandlogin&ttype=%d&tid=%s&tdesc=%s&expire=%s&tpassport=%s",
				parcel.ttype,parcel.tid,encnick,
				UtilTools.urlEncode(parcel.expire_in),
				parcel.tpassport);			
		(new NetreqThread(this.asyncHandler, MSG_BAND_SUC, urlString, GetHttp())).start();
	}
	
	/**
	 * On success lights the platform given by ttype (1 is Weibo, any other value QQ); on failure
	 * it revokes the cookie and shows the server's message.
	 */
	void bandCallback(String ret)
	{
		RetMsg response = new RetMsg(ret);
		
		if (response.AllSuc()) // logined
		{
			if (ttype==1)
			{
				weiboon = true;
				btn_wb.setBackgroundResource(R.drawable.weibo);
			}
			else
			{
				qqon = true;
				btn_qq.setBackgroundResource(R.drawable.qq);
			}
		}
		else{
			UtilTools.revokeCookie();
			UtilTools.showT(this,response.GetMsg());
		}	
	}
	
	/**
	 * Last platform being authorized; it starts at 1 and is overwritten by each authorization
	 * path.
	 */
	private int ttype = 1;
	private String tid = "";
	private String tnick = "";
	private ThirdTool ttool = null;
	private Tencent mTencent;	
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Hands the authorization result to the Tencent SDK; mTencent is assigned only in
		// shareQqClick's authorization branch.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	void feedBack() {

		// The feedback field and confirm button are looked up in the activity's own layout and
		// made visible; the inflated view is never added.
		View v = getLayoutInflater().inflate(R.layout.info_aboutdy, null);
		txtFeed = (EditText) findViewById(R.id.edit_feed);
		txtFeed.setVisibility(View.VISIBLE);

		Button btnConfirm = (Button)findViewById(R.id.btn_confirm_info);
		btnConfirm.setVisibility(View.VISIBLE);
		btnConfirm.setOnClickListener(clickListener);
		
		txtFeed.setOnEditorActionListener(editorListener);
	}

	// ////Help///////
	void qaCallback(String ret) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		try {
			JSONArray jsarr = new JSONArray(ret);

			// The array holds alternating question and answer strings, for example
			// ["Q1","A1","Q2","A2"] gives two rows. With an odd length the last getString throws,
			// and the rows built before it are still shown.
			for (int i = 0; i < jsarr.length(); i = i + 2) {

				HashMap<String, String> hmap = new HashMap<String, String>();
				hmap.put("ques", jsarr.getString(i));
				hmap.put("answer", jsarr.getString(i + 1));
				list.add(hmap);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		ListView lv = (ListView) findViewById(R.id.lv_preview);
		lv.setVisibility(View.VISIBLE);

		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.item_help,
				new String[] { "ques", "answer" }, new int[] { R.id.tv_question,
						R.id.tv_answer });
		lv.setAdapter(adapter);
	}

	/**
	 * Each array element becomes one text row; if parsing fails, the rows read so far are kept.
	 */
	void previewCallback(String ret) {

		ArrayList<String> updates = new ArrayList<String>();

		try {
			JSONArray jsarray = new JSONArray(ret);

			for (int i = 0; i < jsarray.length(); i++) {
				updates.add(jsarray.getString(i));
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}

		ListView lv = (ListView) findViewById(R.id.lv_preview);
		lv.setVisibility(View.VISIBLE);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_text_sp15, updates);
		lv.setAdapter(adapter);

	}

	// ////FeedBack///////
	void postFeed(TextView v) {
		if (!isbusy) {
			String feedstr = v.getText().toString();
			// Text shorter than 5 characters is rejected without setting isbusy, so the user can
			// edit and retry.
			if (feedstr.length() < 5) {
				UtilTools.showT(this, "反馈内容至少大于5个字符");
			}else{
				isbusy = true;
				try {
					feedstr = URLEncoder.encode(feedstr, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String requrl = "sets.aspx?act=feedback&feed=" + feedstr;
				(new NetreqThread(this.asyncHandler, MSG_FEED_SUC, requrl, GetHttp()))
						.start();
			}
		}
	}

	/**
	 * Closes the screen whatever the response says, after clearing isbusy.
	 */
	void feedCallback(String ret) {
		UtilTools.showT(this,"提交反馈成功");
		isbusy = false;
		finish();
	}
	

	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Returns false in every case, so the keyboard's default handling still runs after a
			// feedback post.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				switch (v.getId()) {
				case R.id.edit_feed:
					postFeed(v);
					break;
				}
			}
			return false;
		}
	};

	/**
	 * One listener for the header back and next buttons, the feedback confirm button and both
	 * platform buttons; the view id selects the action.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_confirm_info:
				postFeed(txtFeed);
				break;
			case R.id.btn_qq:
				shareQqClick();
				break;
			case R.id.btn_wb:
				shareWbClick();
				break;
			case R.id.btn_header_next:
				shareConfirm();
				break;
			}
		}
	};

	class QAItem {
		public String ques;
		public String answer;
	}
}
