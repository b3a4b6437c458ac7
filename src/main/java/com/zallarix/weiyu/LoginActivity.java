/*
 * Shows a login screen with Weibo and QQ buttons and two info links, and on create sends an open
 * log and asks the server for the version setting. A newer version shows an update dialog, and
 * when that update is forced both login buttons only reopen the dialog. Weibo login reuses a saved
 * token and uid or runs the Weibo authorize dialog, then fetches the user name. QQ login reuses
 * saved Tencent info or runs Tencent login and a user info request. Both paths fill the shared
 * fields tid, ttype, tnick, expire and tpassport, then end in LoginSuccess, whose checkuser reply
 * picks the next screen.
 */
package com.zallarix.weiyu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.modal.TencentInfo;
import com.zallarix.lib.tool.AppConfig;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.act.InfoActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	/**
	 * Ids handled by onCreateDialog.
	 */
	private static final int DIALOG_LOADING_ID = 255;
	private static final int DIALOG_AUTHING_ID = 256;
	/**
	 * Request codes that NetreqThread posts back to asyncHandler as msg.what; MSG_POST_LOG has no
	 * case there, so its reply is dropped.
	 */
	private static final int MSG_WB_INFO = 16;
	private static final int MSG_CHECK_USER = 17;
	private static final int MSG_CHECK_VERSION = 18;
	private static final int MSG_POST_LOG = 19;
	
	public static String WBAPI = "https://api.weibo.com/2/users/show.json?";
	public static String WB_APPKEY = AppConfig.getWbappKey();
	/**
	 * Static; set from the stored token in wbClicked or built fresh in
	 * AuthDialogListener.onComplete.
	 */
	public static Oauth2AccessToken weiboToken = null;
	
	private Weibo mWeibo; // 微博接口对象
	
	public static final String qqAppid= AppConfig.getQQappId();
	private static final String qqScope = "get_simple_userinfo,add_share";
	private Tencent mTencent;
	private JSONObject qqlogret;
	
	/**
	 * Login source: 1 for Weibo, 2 for QQ; sent in checkuser and passed on as EXTRA_TTYPE.
	 */
	private int ttype = 0;
	private String tid = "", tnick = "",expire, tpassport;
	/**
	 * Once set by versionCallback it stays true, so every later login click reopens the update
	 * dialog.
	 */
	private boolean forceupdate = false;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needlogin = false;
		Log.i("dev.weiyu", " 160dpi 为1，120为 0.75，我的是:" + String.valueOf(getResources().getDisplayMetrics().density));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		
		View btn_weibo = findViewById(R.id.rel_forweibo);
		btn_weibo.setOnClickListener(clickedListener);
		
		View btn_qq = findViewById(R.id.rel_forqq);
		btn_qq.setOnClickListener(clickedListener);
		
		View tmpView = findViewById(R.id.tv_aboutdy);
		tmpView.setOnClickListener(clickedListener);
		
		tmpView = findViewById(R.id.tv_aboutwy);
		tmpView.setOnClickListener(clickedListener);
		
		addOpenLog();
		checkUpdate();
	}
	
	/**
	 * If reading the device id throws, the fixed default devid is kept; a null id is concatenated
	 * as the text null.
	 */
	void addOpenLog(){
		String devid = "10010";
		try{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			devid = tm.getDeviceId();
		}catch(Exception e){
			
		}
		String url = "sets.aspx?act=postlog&ptype=10000&pval=0&pstr=" + devid;		
		new NetreqThread(asyncHandler,MSG_POST_LOG,url,GetHttp()).start();
	}
	
	void checkUpdate(){
		String url = "sets.aspx?act=globalset&setkeys=androidedition";
		new NetreqThread(asyncHandler,MSG_CHECK_VERSION,url,GetHttp()).start();
	}
	
	/**
	 * An empty reply is taken as a network failure. The setting must be "edition,flag": with
	 * "12,forceupdate" and CUR_EDITON 11, forceupdate becomes true and the dialog shows; a
	 * different part count, a bad number or bad JSON is silently ignored.
	 */
	void versionCallback(String versionString){
		if(versionString.length() < 1){
			UtilTools.showT(this, "网络连接失败");
			return;
		}
		try {
			JSONObject json = new JSONObject(versionString);
			String[] arr = json.optString(AppConfig.VERSION_KEY).split(",");
			if(arr.length == 2){
				int lastediton = Integer.parseInt(arr[0]);
				if(lastediton > AppConfig.CUR_EDITON){
					if(arr[1].compareTo("forceupdate") == 0){
						forceupdate = true;
					}
					showUpdateDlg();
				}				
			}
			
		} catch (Exception e) {
		} 
	}
	
	/**
	 * Not cancelable, and in forced mode only the OK button exists, so the only exit is opening
	 * the download link.
	 */
	void showUpdateDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("微雨提示");
		String msgString = "有最新版本，是否需要更新？";
		if(forceupdate){
			msgString = "微雨有重要更新，请下载后使用";
		}
		builder.setMessage(msgString);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				String downurl = "https://download.example/res/weiyu.apk";
				Uri uri = Uri.parse(downurl);
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(downloadIntent);
				dialog.dismiss();				
			}
		});
		
		if(!forceupdate){
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}		
		builder.create().show();
	}
	
	/**
	 * If name is missing, tnick keeps its previous value and login still goes on to checkuser.
	 */
	void parseWbUser(String jsvalues){
		Log.i("dev.weiyu","微博用户信息返回:" + jsvalues);
		try {
			JSONObject jo = new JSONObject(jsvalues);
			tnick = jo.getString("name");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LoginSuccess();
	}
	
	private View.OnClickListener clickedListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.rel_forweibo:
					          wbClicked();
					          break;
				case R.id.rel_forqq:
					          ttype = 2;
					          qqClicked();
					          break;
				case R.id.tv_aboutdy:
						      toInfoActivity(InfoActivity.INFO_ZALLARIX);
						      break;
				case R.id.tv_aboutwy:
					          toInfoActivity(InfoActivity.INFO_WEIYU);
					          break;
			}
		}
	};
	
	/**
	 * With a stored token the saved uid is used and no authorize dialog runs; expire and tpassport
	 * keep whatever they already held.
	 */
	void wbClicked(){
		if(forceupdate){
			showUpdateDlg();
			return;
		}
		ttype = 1;
		weiboToken = UtilTools.readAccessToken(getApplication());
		if(null == weiboToken){
			mWeibo = Weibo.getInstance(WB_APPKEY,"https://api.weibo.com/oauth2/default.html");
			//微博授权， 使用它的sdk
			mWeibo.authorize(this, new AuthDialogListener());
		}else{
			dlgLoading = ViewUtil.showLoading(this, "授权成功...");
			ttype = 1;
			//先获取保存的UID
			tid = UtilTools.getPref("PREF_WB_TID");
			// An empty saved uid clears the saved login and stops, so the next click goes through
			// authorization.
			if(tid.length() ==  0){
				//如果没有配置好信息，再次进入登录界面
				UtilTools.clearLogin(this);
				hideLoading();
				return;
			}
			Log.i("dev.weiyu","weibo 登录缓存读取成功");
			hideLoading();
			LoginSuccess();
		}			
	}
	
	void toInfoActivity(int infotype){
		Intent intent = new Intent(this,InfoActivity.class);
		intent.putExtra(InfoActivity.EXTRA_TYPE, infotype);		
		startActivity(intent);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * A successful reply holds "uid|flag". "123|1" sets login user 123 and opens TabHostActivity;
	 * "0|0" sets no user and opens BasInfoActivity with the collected third party fields. On
	 * failure, codes above 1000 show the server message and others a generic network text.
	 */
	void parseCheckUser(String retString){
		RetMsg retMsg = new RetMsg(retString);
		if(retMsg.AllSuc()){
			String[] arr = retMsg.GetMsg().split("\\|");
			if(arr.length != 2){
				Log.i("dev.weiyu","Loginactivity something wrong");
			}else{
				Log.i("dev.weiyu"," arr[1] 内容" + arr[1]);
				if(arr[1].compareTo("1") == 0){
					HttpTool.SetLoginUser(Integer.parseInt(arr[0]));
					//已经设置过基本资料了
					Intent intent = new Intent(this,TabHostActivity.class);
					startActivity(intent);
					finish(); 
				}else{
					//第一次登录
					if(arr[0].compareTo("0") != 0){
						HttpTool.SetLoginUser(Integer.parseInt(arr[0]));
					}					
					Intent intent = new Intent(getApplicationContext(),BasInfoActivity.class);
					Log.i("dev.weiyu","LoginActivity params:" + String.format("tnick:%s,expire:%s", tnick,expire));
					intent.putExtra("EXTRA_TID", tid);
					intent.putExtra("EXTRA_TTYPE", String.valueOf(ttype));
					intent.putExtra("EXTRA_TNICK", tnick);
					intent.putExtra("EXTRA_EXPIRE", expire);
					intent.putExtra("EXTRA_TPASSPORT", tpassport);
					startActivity(intent);
					finish();
				}
			}			
		}else
		{
			if(retMsg.getCode() > 1000){
				UtilTools.showT(WyApplication.getInstance(), retMsg.GetMsg());
			}else{
				UtilTools.showT(WyApplication.getInstance(), "登录失败，请检查网络");
			}
		}
	}
	
	/**
	 * The request thread starts before the loading dialog is assigned; the MSG_CHECK_USER case
	 * hides it after parseCheckUser.
	 */
	private void LoginSuccess(){
		//调用后台
		String urlString = "user.aspx?act=checkuser&tid="+tid + "&ttype=" + String.valueOf(ttype);
		new NetreqThread(asyncHandler,MSG_CHECK_USER,urlString,GetHttp()).start();
		dlgLoading = ViewUtil.showLoading(this, "登录中....");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING_ID:
			dialog = ProgressDialog.show(LoginActivity.this, "",
					"登录中...");
			break;
		case DIALOG_AUTHING_ID:
			dialog = ProgressDialog.show(LoginActivity.this, "",
					"正在获取授权...");
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
	}
	
	/**
	 * Only a valid session goes on: expiry is formatted into expire, the token becomes tpassport,
	 * token and uid are saved, and users/show is requested, whose reply goes through MSG_WB_INFO
	 * to parseWbUser and then LoginSuccess; an invalid session does nothing.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		//授权框关闭回调
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			tid  = values.getString("uid");
			for(String k : values.keySet()){
				Log.i("dev.weiyu","k:" + k);
			}					
			weiboToken = new Oauth2AccessToken(token, expires_in);
			if (weiboToken.isSessionValid()) {
				String date = 
						new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
							.format(new java.util.Date(weiboToken
								.getExpiresTime()));
				Log.i("dev.weiyu","认证成功: \r\n"
						+ "expires_in: " + expires_in+ "\r\n" + "有效期"+date);
				expire = date;
				tpassport = token;
				try {
					// Only logs when the class is absent; the flow goes on either way.
					Class.forName("com.weibo.sdk.android.api.WeiboAPI");
				} catch (ClassNotFoundException e) {
					Log.i("dev.weiyu","com.weibo.sdk.android.api.WeiboAPI not found");
				}
				UtilTools.keepAccessToken(getApplicationContext(), weiboToken, tid);
				//先获取自己的用户信息
				String pams = String.format("uid=%s&access_token=%s",tid , weiboToken.getToken());
				new NetreqThread(asyncHandler,MSG_WB_INFO,WBAPI+pams,GetHttp()).start();
			}
		}
		
		@Override
		public void onError(WeiboDialogError e) {	//弹出授权框其他异常进入
			Toast.makeText(getApplicationContext(),"授权出错 : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onCancel() {	//点击授权关闭进入
			Toast.makeText(getApplicationContext(),"Auth cancel",Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onWeiboException(WeiboException e) {	//弹出错误提示进入
			Toast.makeText(getApplicationContext(),"授权错误 : " + e.getMessage(),Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Created while the activity is constructed, so it runs on that thread's looper and the parse
	 * methods can touch the UI; msg.obj must not be null.
	 */
	private Handler asyncHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_WB_INFO:
								  parseWbUser(msg.obj.toString());
							  	  break;
				case MSG_CHECK_USER:
									parseCheckUser(msg.obj.toString());
									hideLoading();
									break;	
				case MSG_CHECK_VERSION:
									   versionCallback(msg.obj.toString());				
									   break;
				default:break;
			}
			
		}
	};
	
	/**
	 * A cached TencentInfo skips the SDK entirely. Otherwise, without a valid session, login runs
	 * and its completion saves qqlogret and requests user info; with a valid session it only logs
	 * out on this click. The loading dialog is hidden later by qqCallback, onRequestFailed or
	 * BaseUiListener error and cancel.
	 */
	void qqClicked(){
		if(forceupdate){
			showUpdateDlg();
			return;
		}
		ttype = 2;
		TencentInfo tinfo = UtilTools.readQQ();
		if(tinfo != null){
			tid = tinfo.openId;
			Log.i("dev.weiyu", "QQ登录缓存读取成功");
			LoginSuccess();
			return;
		}
			
		mTencent = Tencent.createInstance(qqAppid, getApplicationContext());
		if (!mTencent.isSessionValid()) {
			IUiListener listener = 
			new BaseUiListener()  {
				@Override
				protected void doComplete(JSONObject values) {
					qqlogret = values;
					requestQQinfo();
				}
			};
			mTencent.login(this, qqScope, listener);
       } else {
            mTencent.logout(this);
       }
		dlgLoading = ViewUtil.showLoading(this, "登录中....");
	}
	
	/**
	 * Asynchronous; the listener is allowed to re-authorize once the server asks for it.
	 */
	void requestQQinfo(){
		Bundle pams = new Bundle();
		mTencent.requestAsync("user/get_simple_userinfo", pams,
	                "GET", new BaseApiListener(qqScope, true), null);
	}
	
	/**
	 * SDK callbacks may arrive off the UI thread, so every UI step is posted with runOnUiThread.
	 */
	private class BaseApiListener implements IRequestListener {
       
        private String mScope = "all";
        private Boolean mNeedReAuth = false;

        public BaseApiListener(String scope, boolean needReAuth) {
            mScope = scope;
            mNeedReAuth = needReAuth;
        }

        @Override
        public void onComplete(final JSONObject response, Object state) {
            doComplete(response, state);
        }
        
        protected void doComplete(JSONObject response, Object state) {
            try {
                int ret = response.getInt("ret");
                if (ret == 100030) {
               	 //需要重新认证
               	 if(mNeedReAuth){
               		 Runnable r = new Runnable() {
	                    public void run() {
	                    	mTencent.reAuth(LoginActivity.this, mScope, new BaseUiListener() {
	                    		@Override
	                    		protected void doComplete(JSONObject values) {
	                    			qqlogret = values;
	                    			requestQQinfo();
	                    		}
	                    	});
	                    }
               		 };
                     LoginActivity.this.runOnUiThread(r);
               	 }
               	 return;
                }
                // Token and openid come from the saved login result qqlogret, not from this
                // response, which only supplies the nickname.
                tnick = response.getString("nickname");
                LoginActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        qqCallback(qqlogret);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("devtest", response.toString());
            }            
        }

        @Override
        public void onIOException(final IOException e, Object state) { onRequestFailed(); }

        @Override
        public void onMalformedURLException(final MalformedURLException e, Object state) { onRequestFailed(); }

        @Override
        public void onJSONException(final JSONException e, Object state) { onRequestFailed(); }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) { onRequestFailed(); }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) { onRequestFailed(); }

        @Override
        public void onUnknowException(Exception arg0, Object arg1) { onRequestFailed(); }

        /**
         * Every transport failure funnels here to hide the loading dialog and show one message.
         */
        private void onRequestFailed() {
            LoginActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    hideLoading();
                    UtilTools.showT(getApplicationContext(), "登录失败，请检查网络");
                }
            });
        }

		@Override
		public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
			onRequestFailed();
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException arg0, Object arg1) {
			onRequestFailed();
		}
    }
	
	/**
	 * The default doComplete does nothing; callers override it. Error and cancel only hide the
	 * loading dialog.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {
		}

		public void onError(UiError e) {
			hideLoading();
		}

		public void onCancel() {
			hideLoading();
		}
	}

	/**
	 * Expiry is now plus expires_in seconds: "3600" gives a time one hour ahead. On success the
	 * info is cached with writeQQ so the next QQ click skips the SDK; a missing key shows the
	 * failure text and leaves the loading dialog up.
	 */
	void qqCallback(JSONObject obj){
		UtilTools.JsonLog(obj);
		TencentInfo ten = new TencentInfo();
		boolean parsesuc = false;
		try {
			ten.accessToken = obj.getString("access_token");
			ten.expireIn = obj.getString("expires_in");
			ten.openId = obj.getString("openid");
			long ms = System.currentTimeMillis() + Long.parseLong(ten.expireIn) * 1000;
			expire = UtilTools.Date2Str(new java.util.Date(ms));
			tpassport = ten.accessToken;
			tid = ten.openId;
			parsesuc = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		if(parsesuc == false){
			UtilTools.showT(getApplicationContext(),"登录失败，请检查网络");
		}else{
			UtilTools.writeQQ(ten);
			mTencent = null;
			hideLoading();
			LoginSuccess();
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Forwards results to the Tencent SDK so the login listener in qqClicked gets its reply.
	    mTencent.onActivityResult(requestCode, resultCode, data);
	}
	
}
