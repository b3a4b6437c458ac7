/*
 * Runs third-party login through QQ or Sina Weibo as a popup. A login click checks the network,
 * records the login type in ttype, gets a Platform for that service and starts authorization. On
 * success, authListener sends the uid, token and expiry to checkUser, and the reply comes back to
 * handler as MSG_CHECK_LOGIN. parseCheckLogin splits the reply into a user id and a flag. A known
 * user gets the id stored and the detail and device binding requested; a first-time user is sent
 * to CompleteInfoActivity for a result. Both successful paths end in delayFinish, which hides the
 * progress dialog and closes after time milliseconds.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.Info;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.share.sdk.model.AccessToken;
import com.share.sdk.platform.Platform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 目前仅仅支持qq和新浪登陆
 */
public class LoginActivity extends BaseActivity
{
	private static final String LOG_TAG = "LoginActivity";
	private Platform pf;
	/**
	 * Set just before authorize, then read later in onSucceed and passed on to
	 * CompleteInfoActivity, so it must match the platform chosen in pf.
	 */
	private int ttype = 0;// 第三方登录类型 1：新浪微博 2：qq
	private static final int MSG_CHECK_LOGIN = 188;
	private static final int MSG_GET_DETAIL = 189;
	private static final int MSG_BAND_DEVICE = 190;
	/**
	 * Only REQ_CODE_COMPLETE is used by this activity; it marks the return from
	 * CompleteInfoActivity in onActivityResult.
	 */
	public static final int REQ_CODE_COMPLETE = 257;
	public static final int REQ_CODE_MYSPACE = 256;
	public static final int REQ_CODE_MAILLIST = 258;
	public static final int REQ_CODE_SUIYI = 259;
	public static final int REQ_CODE_MUSIC = 260;
	public static final int REQ_CODE_JOKE = 261;
	public static final int REQ_ROCORD = 262;
	public static final int REQ_SEND_FLOWER = 263;
	public static final int REQ_COMMENT = 264;
	public static final int REQ_REPORT = 264;
	public static final int REQ_CODE_IMDETAIL = 265;
	public static final int REQ_CODE_CONCTACT = 266;
	/**
	 * Delay in milliseconds that delayFinish waits before hiding the dialog and closing.
	 */
	private int time = 1000;

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setTheme(R.style.style_activity_trans);
		setContentView(R.layout.pop_login);
		setViews();
		// Registers Info with Platform during creation, before any click calls
		// Platform.getPlatform.
		Platform.registerInfo(Info.getInstances());
	}

	private Platform.AuthListener authListener = new Platform.AuthListener() {
		@Override
		public void onSucceed(AccessToken accessToken) {
			Log.i(LOG_TAG, "授权成功");
			// The expiry time is turned into a string by concatenation. The progress dialog shown
			// below stays up until parseCheckLogin, onActivityResult or delayFinish hides it.
			WyApi.getInstance().checkUser(handler, MSG_CHECK_LOGIN,
					accessToken.getUid(), ttype,
					accessToken.getAccessToken(),
					accessToken.getExpiresTime() + "");

			// 弹出loading视图
			DialogUtil.showProgressDialog(LoginActivity.this, "登录中...");
		}

		@Override
		public void onError(String errMsg) {
			// Errors and cancels only log; no progress dialog has been shown yet, so there is
			// nothing to hide.
			Log.e(LOG_TAG, "授权失败 errMsg==" + errMsg);
		}

		@Override
		public void onCancel() {
			Log.i(LOG_TAG, "授权取消");
		}
	};

	@Override
	protected void setViews() {
		// All three image views share clickedListener, which dispatches on the view id.
		ImageView tmpView = (ImageView) findViewById(R.id.img_pop_close);
		tmpView.setOnClickListener(clickedListener);

		tmpView = (ImageView) findViewById(R.id.img_loginqq);
		tmpView.setOnClickListener(clickedListener);

		tmpView = (ImageView) findViewById(R.id.img_loginwb);
		tmpView.setOnClickListener(clickedListener);
	}

	private View.OnClickListener clickedListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_pop_close:
				finish();
				break;

			case R.id.img_loginqq:
				qqLoginClick();
				break;

			case R.id.img_loginwb:
				wbLoginClick();
				break;
			}
		}
	};

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight)
	{
	}

	// qq登录
	void qqLoginClick()
	{
		// With no network the platform is not replaced, so pf and ttype keep the values from any
		// earlier attempt.
		if (DeviceUtil.isNetworkConnected(getApplicationContext()) == false) {
			DialogUtil.showNetErr();
		} else {
			ttype = 2;
			pf = Platform.getPlatform(this, Platform.PlatformName.QQ);
			pf.setAuthListener(authListener);
			pf.authorize();
		}
	}

	// weibo 登录
	void wbLoginClick()
	{
		if (DeviceUtil.isNetworkConnected(getApplicationContext()) == false) {
			DialogUtil.showNetErr();
		} else {
			ttype = 1;
			pf = Platform.getPlatform(this, Platform.PlatformName.SINA_WEIBO);
			pf.setAuthListener(authListener);
			pf.authorize();
		}
	}

	// 解析用户详情返回参数
	void parseUdetail(String retStr)
	{
		// ud stays null if parsing fails, so RESULT_OK is not set, but the activity still closes.
		// A null retStr does nothing, which leaves the dialog up and the activity open.
		UserDetail ud = null;
		if (retStr != null) {
			JSONObject jObj;
			try {
				jObj = new JSONObject(retStr);
				ud = UserDetail.parse(jObj);
				// The id comes from WyApplication, where parseCheckLogin stored it before
				// requesting this detail.
				ud.uid = WyApplication.getUserId();
				WyApplication.setUserDetail(ud);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(ud != null){
				setResult(RESULT_OK);
			}
			delayFinish();
		}
	}

	// 解析第三方登陆返回数据
	void parseCheckLogin(String retString)
	{
		RetMessage retMsg = new RetMessage(retString);
		if (retMsg.AllSuc()) {
			// The success message is "uid|flag". For example, "1234|1" gives uid 1234 and flag
			// "1", a known user. "1234|0" starts the complete-info screen. Any other number of
			// pieces only hides the dialog.
			String arr[] = retMsg.GetMsg().split("\\|");
			if (arr.length != 2) {
				Log.i("com.zallarix.weiyu2", "Loginactivity something wrong");
				DialogUtil.hideProgressDialog(this);
			} else {
				Log.i("com.zallarix.weiyu2", " arr[1] 内容" + arr[1]);
				int tmpuid = Integer.parseInt(arr[0]);
				if (arr[1].compareTo("1") == 0) {
					WyApplication.setUserId(tmpuid);
					// Stores the id through ReferStorage as well as in WyApplication.
					ReferStorage.writeLogin(tmpuid);
					wyApi.getUserInfo(handler, MSG_GET_DETAIL, tmpuid);
					wyApi.bandDevice(handler, MSG_BAND_DEVICE);
					// 代表用户已经登陆成功
				} else {
					// 首次登陆，引导用户
					Intent intent = new Intent(this,
							CompleteInfoActivity.class);
					intent.putExtra("ttype", ttype);
					startActivityForResult(intent, REQ_CODE_COMPLETE);
				}
			}
		}
		// 登陆失败，显示错误信息
		else {
			// Codes above 1000 carry a server message, shown as a toast; lower codes are reported
			// as a network error.
			if (retMsg.getCode() > 1000) {
				DialogUtil.showT(retMsg.GetMsg());
			} else {
				DialogUtil.showNetErr();
			}
			DialogUtil.hideProgressDialog(this);
		}
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_LOGIN:
				parseCheckLogin(msg.obj.toString());
				break;

			case MSG_GET_DETAIL:
				parseUdetail(msg.obj.toString());
				break;
			}
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The platform gets every result first, so its own authorization callback can run before
		// the REQ_CODE_COMPLETE checks.
		if (pf != null){
			pf.callBack(requestCode, resultCode, data);
		}
		if (requestCode == REQ_CODE_COMPLETE && resultCode == RESULT_OK) {
			// 填写完信息，关闭窗口
			setResult(RESULT_OK);
			delayFinish();
		}else if (requestCode == REQ_CODE_COMPLETE){
			DialogUtil.hideProgressDialog(this);
			if(pf != null)
				pf.clearToken();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	void delayFinish(){
		// Posted on the same handler as the API replies, so it runs on the main thread after the
		// delay.
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				DialogUtil.hideProgressDialog(LoginActivity.this);
				finish();
			}
		}, time);
	}
}
