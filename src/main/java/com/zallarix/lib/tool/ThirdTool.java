/*
 * Runs QQ and Weibo login and reports success to the caller's Handler. authorWb and authorQQ
 * return true when a cached login is found; otherwise they open the SDK login flow. A Weibo
 * success stores the token and starts a NetreqThread given the handler, MSG_WBAUTHOR_SUC and the
 * profile URL. A QQ success saves the login JSON and requests user info. Only after the nickname
 * arrives does it parse that JSON and send MSG_QQAUTHOR_SUC. getWb and getQQ build a LoginParcel
 * from the stored results.
 */
package com.zallarix.lib.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.LoginParcel;
import com.zallarix.lib.modal.TencentInfo;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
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
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdTool {
	private static final String LOG_TAG = "thirdtool.weiyu";
	public static final int MSG_QQAUTHOR_SUC = 34;
    
	private static final String qqScope = "get_simple_userinfo,add_share";
	private Handler asyncHandle;
	private Tencent mTencent;
	private Activity mActivity;
	private Context ctx;
	
	/**
	 * Set only on the cache paths of authorWb and authorQQ.
	 */
	private String tid = "";
	private String qqtid;
	private String qqexpire;
	/**
	 * QQ access token, set by qqCallback; getQQ returns null while it is empty.
	 */
	private String qqtpassport = "";
	/**
	 * Set to 1 by authorWb and 2 by authorQQ, the same values getWb and getQQ put in
	 * LoginParcel.ttype.
	 */
	private int ttype;
	
	//weibo
	public static final int MSG_WBAUTHOR_SUC = 33;
	/**
	 * Static, so the latest Weibo token is shared by all instances; authorWb overwrites it from
	 * storage.
	 */
	public static Oauth2AccessToken weiboToken = null;
    public static String WBAPI = "https://api.weibo.com/2/users/show.json?";
	private static String WB_APPKEY = AppConfig.getWbappKey();
    private Weibo mWeibo;
    private String wbtid;
    private String wbexpire;
    private String wbpassport = "";
    //end weibo
    
    //tencent
    public static final String qqAppid = AppConfig.getQQappId();
    /**
     * Login result saved by the login listener and parsed only after the user-info reply arrives.
     */
    private JSONObject qqlogret;
    //end
    
    private String qnick = "";
	
    public ThirdTool(Context _ctx, Handler handle) {
		ctx = _ctx;
		asyncHandle = handle;
	}
	
	public String getTid() {
		return tid;
	}
	
	public String getQqnick() {
		return qnick;
	}
	
	public LoginParcel getWb() {
		// The cache path of authorWb sets only tid, so this stays null until AuthDialogListener
		// stores a valid token.
		if (wbpassport.length() == 0) {
			return null;
		}
		LoginParcel wb = new LoginParcel();
		wb.ttype = 1;
		wb.expire_in = wbexpire;
		wb.tid = wbtid;
		wb.tpassport = wbpassport;
		return wb;
	}
	
	public boolean authorWb() {
		boolean breadCache = false;
		ttype = 1;
		// A stored token skips the dialog, returns true and sends no Weibo message.
		weiboToken = UtilTools.readAccessToken(ctx);
	       if (weiboToken == null) {
	           mWeibo = Weibo.getInstance(WB_APPKEY, "https://api.weibo.com/oauth2/default.html");
	           mWeibo.authorize(ctx, new AuthDialogListener());     
	       } else {
	      	 ttype = 1;
	    	 tid = UtilTools.getPref("PREF_WB_TID");
	    	 
	    	 breadCache = true;
	         Log.i("lwy.weiyu", "weibo 登录缓存读取成功");
	       }
	       return breadCache;
	}
	
	public LoginParcel getQQ() {

		if (qqtpassport.length() == 0) {
			return null;
		}
		LoginParcel qq = new LoginParcel();
		qq.ttype = 2;
		qq.expire_in = qqexpire;
		qq.tid = qqtid;
		qq.tpassport = qqtpassport;
		qq.tnick = qnick;
		return qq;
	
	}
	
	public boolean authorQQ(Tencent t, Activity fa) {
		mTencent = t;
		mActivity = fa;
		ttype = 2;

		boolean breadCache = false;
		// A cached TencentInfo supplies the open id and returns true. Otherwise an invalid session
		// starts login, while a valid one is only logged out, returning false with no message
		// sent.
		TencentInfo tinfo = UtilTools.readQQ();
		if (tinfo != null) {
			tid = tinfo.openId;
			breadCache = true;
			Log.i("lwy.weiyu", "ThirdTool->QQ登录缓存读取成功");
		} else {
			if (!mTencent.isSessionValid()) {
				IUiListener listener = new BaseUiListener() {
	                @Override
	                protected void doComplete(JSONObject values) {
	                	Log.i("lwy.weiyu", "ThirdTool->qq docomplete");
	                	// Saved for qqCallback, which runs only after requestQQinfo's reply brings
	                	// the nickname.
	                	qqlogret = values;
	                	requestQQinfo();
	                }
	            };          
				mTencent.login(mActivity, qqScope, listener);        
			} else {
				mTencent.logout(mActivity);
			}
		}
		
		return breadCache;
	}
	
	void requestQQinfo() {
		Bundle pams = new Bundle();
		// The BaseApiListener, with re-auth enabled, stores the nickname and then calls
		// qqCallback.
		mTencent.requestAsync("user/get_simple_userinfo", pams, "GET", new BaseApiListener(qqScope, true), null);
	}

    void qqCallback(JSONObject values) {
    	TencentInfo ten = new TencentInfo();
    	boolean parsesuc = false;
    	try {
    		ten.accessToken = values.getString("access_token");
    		ten.expireIn = values.getString("expires_in");
    		ten.openId = values.getString("openid");
    		
    		//转换成系统 时间 对象
    		long ms = System.currentTimeMillis() + Long.parseLong(ten.expireIn) * 1000;
    		qqexpire = UtilTools.Date2Str(new Date(ms));
    		
    		qqtpassport = ten.accessToken;
    		qqtid = ten.openId;
    		parsesuc = true;
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	// A missing key returns before the message, so the handler gets no reply.
    	if (!parsesuc) {
    			Log.e("lwy.weiyu", "ThirdTool->qqcallback parsesuc is false");
    			return;
    	}
    	
    	Message msg = asyncHandle.obtainMessage(MSG_QQAUTHOR_SUC, "qq author suc");
		asyncHandle.sendMessage(msg);
	}
    
    private class BaseApiListener implements IRequestListener {
        private String mScope = "all";
        private Boolean mNeedReAuth = false;
        
        public BaseApiListener(String scope, boolean needReAuth) {
            mScope = scope;
            mNeedReAuth = needReAuth;
        }
        @Override
        public void onComplete(JSONObject response, Object state) {
        	doComplete(response, state);
        }
        
        protected void doComplete(JSONObject response, Object state) {
            try {
                // Code 100030 schedules a re-auth on the UI thread, but the nickname read and
                // qqCallback still run. A reply without a nickname throws here, and no success
                // message is sent.
                int ret = response.getInt("ret");
                if (ret == 100030 && mNeedReAuth) {
                    Runnable r = new Runnable() {
                        public void run() {
                            mTencent.reAuth(mActivity, mScope, new BaseUiListener());                         
                        }
                    };
                    mActivity.runOnUiThread(r);                        
                }
                Log.i("lwy.weiyu", "ThirdTool->baseApiListener.doComplete " + response.toString());
                qnick = response.getString("nickname");
                qqCallback(qqlogret);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
        }
        
        @Override
		public void onIOException(IOException e, Object state) {
        	// Transport failures are only logged, so no success message follows.
        	Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onJSONException(JSONException e, Object state) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e,
				Object arg1) {
        	Log.i("thirdtool.weiyu", e.getMessage());
			
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e,
				Object arg1) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onUnknowException(Exception e, Object arg1) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object arg1) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e,
				Object arg1) {
			Log.i("thirdtool.weiyu", e.getMessage());
		}
    }
    
	/**
	 * doComplete is a no-op hook for subclasses, and errors and cancels are ignored, so a failed
	 * or cancelled QQ login sends nothing.
	 */
	private class BaseUiListener implements IUiListener {
		
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}
		
        protected void doComplete(JSONObject values) {

        }

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}   
    };

	
	//WEIBO的认证监听器
    class AuthDialogListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            // The uid becomes wbtid and is later sent in the profile request.
            wbtid = values.getString("uid");
            Set<String> ks = values.keySet();
            for (String k : ks) {
            	Log.i("lwy.weiyu", "k:" + k);
            }
            
            weiboToken = new Oauth2AccessToken(token, expires_in);    
            
            // Only a valid session stores the token and starts the profile request; otherwise
            // nothing is stored or sent.
            if (weiboToken.isSessionValid()) {
                String date = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                        .format(new java.util.Date(weiboToken.getExpiresTime()));
                Log.i("lwy.weiyu", "认证成功: \r\n" + "expires_in: " + expires_in
                            + "\r\n有效期" + date);
             
                wbexpire = expires_in;
                wbpassport = token;
                
                try {
                  	// Only checks whether the Weibo API class is present and logs if it is
                  	// missing; the flow continues either way.
                  	Class.forName("com.weibo.sdk.android.api.WeiboAPI");
                } catch(ClassNotFoundException e) {
                   Log.i("lwy.weiyu", "com.weibo.sdk.android.api.WeiboAPI not found");
                }
              
                // Appended to WBAPI, which already ends in '?'; for example,
                // uid=123&access_token=abc.
                String params = String.format("uid=%s&access_token=%s", wbtid, weiboToken.getToken());
                HttpTool httptool = new HttpTool();
                NetreqThread pa = new NetreqThread(asyncHandle, MSG_WBAUTHOR_SUC, WBAPI + params, httptool);
                pa.start();
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            // Failures only show a Toast, and no message reaches the handler.
            Toast.makeText(ctx.getApplicationContext(),
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onCancel() {
            Toast.makeText(ctx.getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
        }
        
        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(ctx.getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    //WEIBO认证监听结束
    
}
