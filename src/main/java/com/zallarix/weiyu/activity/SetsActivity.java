/*
 * Settings screen: four on/off switches saved to preferences, plus binding the account to Sina
 * Weibo or QQ. On start, stored switch states are read and the server is asked for existing
 * bindings. Only unbound rows get a click handler. A tap authorizes through the share SDK, then
 * fetches the platform user, then sends a bandlogin request whose reply updates the row. The
 * shared field pf holds the platform of the binding in progress, and onActivityResult forwards SDK
 * results to it.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.Info;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;
import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetsActivity extends BaseActivity {
	TextView tvWb, tvQQ;
	Button btnSheny, btnSongh, btnHuihua, btnFenx;
	/**
	 * These initial values are replaced in getSets, where each preference defaults to true.
	 */
	boolean wbon, qqon, shengyon = true, songhon = true, huihon = false, fenxon = false;
	/************************************************* GLOBLE VARABLES *****************************************************/
	static final int MSG_Get_Bands = 0xAA;
	static final int MSG_BAND_Login = 0xFF;
	UserInfo u;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_sets);
		setViews();
		// Registers platform info before any row can be tapped, because binding listeners are only
		// attached after the bindings reply.
		wyApi.getBandsets(asyncHandler, MSG_Get_Bands);
		Platform.registerInfo(Info.getInstances());
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight, TextView textViewCenter,
			TextView textViewRight) {
	}

	@Override
	protected void setViews() {
		setHead(true, R.drawable.top_back, true, R.drawable.top_more, "设置", clickListener);
		btnFenx = (Button) findViewById(R.id.btn_fenxiang);
		btnFenx.setOnClickListener(clickListener);
		btnHuihua = (Button) findViewById(R.id.btn_huihua);
		btnHuihua.setOnClickListener(clickListener);
		btnSongh = (Button) findViewById(R.id.btn_songhua);
		btnSongh.setOnClickListener(clickListener);
		btnSheny = (Button) findViewById(R.id.btn_shengying);
		btnSheny.setOnClickListener(clickListener);
		tvQQ = (TextView) findViewById(R.id.tv_band_qq);
		tvWb = (TextView) findViewById(R.id.tv_band_weibo);
		getSets();
	}

	/*************************************************
	 * AUXILIRY FUNCATIONS
	 */
	void getSets() {
		SharedPreferences prefs = ReferStorage.getSetsPref(this);

		fenxon = prefs.getBoolean("PREF_FENXIANG", true);
		if (!fenxon) {
			btnFenx.setBackgroundResource(R.drawable.taboff);
		}
		shengyon = prefs.getBoolean("PREF_TISHI", true);
		if (!shengyon) {
			btnSheny.setBackgroundResource(R.drawable.taboff);
		}
		songhon = prefs.getBoolean("PREF_SONGHUA", true);
		if (!songhon) {
			btnSongh.setBackgroundResource(R.drawable.taboff);
		}
		huihon = prefs.getBoolean("PREF_HUIHUA", true);
		if (!huihon) {
			btnHuihua.setBackgroundResource(R.drawable.taboff);
		}
	}

	/**
	 * ttype 1 marks Weibo and 2 marks QQ, and other types are ignored. An empty bandnick shows a
	 * generic "bound" label. A row found bound gets no click listener, so it cannot be bound again
	 * from here.
	 */
	void getBandsCallback(String ret) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(ret);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobj = jsonArray.getJSONObject(i);
				int ttype = jsobj.optInt("ttype", 0);
				String nickString = jsobj.optString("bandnick", "");
				if (nickString.length() == 0)
					nickString = "已绑定";
				if (ttype == 1) {
					setWeibo(nickString);
					wbon = true;
				} else if (ttype == 2) {
					setQQ(nickString);
					qqon = true;
				}
			}
			if (!wbon)
				findViewById(R.id.rel_weibo).setOnClickListener(clickListener);
			if (!qqon)
				findViewById(R.id.rel_qq).setOnClickListener(clickListener);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears any stored token before authorize, so the user signs in again. The result arrives in
	 * authListener.
	 */
	void weiboClick() {
		if (!wbon) {
			pf = Platform.getPlatform(this, Platform.PlatformName.SINA_WEIBO);
			pf.clearToken();
			pf.setAuthListener(authListener);
			pf.authorize();
		}
	}

	void qqClick() {
		if (!qqon) {
			pf = Platform.getPlatform(this, Platform.PlatformName.QQ);
			pf.clearToken();
			pf.setAuthListener(authListener);
			pf.authorize();
		}
	}

	/*************************************************
	 * SHOW IN UI
	 */

	void bandCallback(String res) {
		if (TextUtils.isEmpty(res)) {
			if (pf.getPfName().equals(Platform.PlatformName.SINA_WEIBO)) {
				setWeibo(u.nick);
				wbon = true;
			} else if (pf.getPfName().equals(Platform.PlatformName.QQ)) {
				setQQ(u.nick);
				qqon = true;
			}
		} else {
			RetMessage ret = new RetMessage(res);
			if (ret.AllSuc()) {
				if (pf.getPfName().equals(Platform.PlatformName.SINA_WEIBO)) {
					setWeibo(u.nick);
					wbon = true;
				} else if (pf.getPfName().equals(Platform.PlatformName.QQ)) {
					setQQ(u.nick);
					qqon = true;
				}
			} else {
				String err = ret.GetMsg().trim();
				// A missing-binding error is shown as an expired-login message asking the user to
				// sign in again.
				if (err.compareTo("绑定帐号不存在") == 0)
					err = "登录已过期，为确保帐号安全，请退出后重新登录";
				if (TextUtils.isEmpty(err)) {

				}
				DialogUtil.showT(err);
			}
		}
	}

	private void setWeibo(String nick) {
		tvWb.setText(String.format("新浪微博（%s）", nick));
		findViewById(R.id.rel_weibo).setBackgroundResource(R.drawable.line_press_top);
		findViewById(R.id.btn_sina).setVisibility(View.GONE);
	}

	private void setQQ(String nick) {
		tvQQ.setText(String.format("QQ（%s）", nick));
		findViewById(R.id.rel_qq).setBackgroundResource(R.drawable.line_press_bootm);
		findViewById(R.id.btn_qq).setVisibility(View.GONE);
	}

	/*********************************************
	 * LISTENERS
	 */
	private Platform pf;
	/**
	 * Only success moves the flow on; errors and cancels leave the row unbound and still
	 * clickable.
	 */
	private Platform.AuthListener authListener = new Platform.AuthListener() {
		@Override
		public void onSucceed(AccessToken accessToken) {
			authorSuc();
		}

		@Override
		public void onError(String error) {
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * The user listener is set before getUserInfo is called, so the reply is not missed. The
	 * bandlogin request sends the platform type (1 Weibo, 2 QQ), the token uid and the nickname.
	 */
	void authorSuc() {
		pf.setUserListener(new Platform.UserListener() {
			@Override
			public void onSucceed(UserInfo user) {
				u = user;
				AccessToken token = pf.getToken();
				UrlString pam = new UrlString("sets.aspx");
				pam.putParame("act", "bandlogin");
				if (pf.getPfName().equals(Platform.PlatformName.SINA_WEIBO)) {
					pam.putParame("ttype", 1);
				} else if (pf.getPfName().equals(Platform.PlatformName.QQ)) {
					pam.putParame("ttype", 2);
				}
				pam.putParame("tid", token.getUid());
				pam.putParame("tdesc", user.nick);
				wyApi.httpGet(asyncHandler, MSG_BAND_Login, pam);
			}

			@Override
			public void onError(String errMsg) {

			}

			@Override
			public void onCancel() {

			}
		});
		pf.getUserInfo();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK finishes authorization from the activity result, so pf must still be the
		// platform that started it.
		if (pf != null) {
			pf.callBack(requestCode, resultCode, data);
		}
	}

	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_Get_Bands:
				getBandsCallback(msg.obj.toString());
				break;

			case MSG_BAND_Login:

				bandCallback(msg.obj.toString());

				break;
			}
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.image_view_head_right:
				Intent intent = new Intent(SetsActivity.this, MoreSetsActivity.class);
				startActivity(intent);
				break;
			case R.id.rel_weibo:
				weiboClick();
				break;
			case R.id.rel_qq:
				qqClick();
				break;
			case R.id.btn_shengying:
				// The background is picked from the old state before the flip. For example, when
				// shengyon is true, taboff is shown, the flag becomes false and false is saved.
				btnSheny.setBackgroundResource(shengyon ? R.drawable.taboff : R.drawable.tabon);
				shengyon = !shengyon;
				ReferStorage.saveSets("PREF_TISHI", shengyon);
				break;
			case R.id.btn_songhua:
				btnSongh.setBackgroundResource(songhon ? R.drawable.taboff : R.drawable.tabon);
				songhon = !songhon;
				ReferStorage.saveSets("PREF_SONGHUA", songhon);
				break;
			case R.id.btn_huihua:
				btnHuihua.setBackgroundResource(huihon ? R.drawable.taboff : R.drawable.tabon);
				huihon = !huihon;
				ReferStorage.saveSets("PREF_HUIHUA", huihon);
				break;
			case R.id.btn_fenxiang:
				btnFenx.setBackgroundResource(fenxon ? R.drawable.taboff : R.drawable.tabon);
				fenxon = !fenxon;
				ReferStorage.saveSets("PREF_FENXIANG", fenxon);
				break;
			}
		}
	};

}
