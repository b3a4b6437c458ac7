/*
 * Shows the logged-in user's own space: a pull-to-refresh list of their voices, drawn by
 * UinfoVoiceAdapter together with the user detail and the contact counts. onResume resets the page
 * to 1 and requests the user detail. udetailCallback parses that detail, stores it in
 * WyApplication and MemoryCache, creates or updates the adapter, and then requests the voice list
 * and the counts. Every reply arrives on asyncHandle and is dispatched by message code. Refresh
 * and loadMore change curpage and refetch. getVlistCallback merges each page into list and toggles
 * the no-data stub.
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
import com.zallarix.weiyu.model.SimpleVoice;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.LoginTool;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.cache.MemoryCache;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.NodataCtrl;
import com.zallarix.weiyu.widget.PullListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeActivity extends BaseActivity
{
	public static final String EXTRA_UID = "EXTRA_UID";
	/**
	 * The logged-in user's id, used for every request this screen makes.
	 */
	int herid = 0;
	/**
	 * Page index starting at 1; it is reset to 1 by refresh and by onResume.
	 */
	int curpage = 1;
	static final int MSG_VLIST_SUC = 170;
	static final int MSG_USER_DETAIL = 171;
	static final int MSG_OTHER_NUMS = 172;
	PullListView pvVoices;
	UserDetail uDetail;
	UinfoVoiceAdapter adapter;
	List<SimpleVoice> list = new ArrayList<SimpleVoice>();
	NodataCtrl stub;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_uspace);
		herid = WyApplication.getUserId();
		// Ids of 1 or less count as not logged in. finish only schedules the close, so setViews
		// still runs after it.
		if (herid <= 1)
		{
			DialogUtil.showT("请先登录");
			finish();
		}
		setViews();
	}

	void getVlist() {
		wyApi.getOneUserVList(asyncHandle, MSG_VLIST_SUC, herid, curpage);
	}

	@Override
	protected void setViews() {
		setHead(true, R.drawable.top_back, true, R.drawable.top_sets, "个人中心", clickListener);
		pvVoices = (PullListView) findViewById(R.id.pv_vlist);
		pvVoices.setPullListViewListener(pvListener);
		pvVoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				gotoVdetail(pos);
			}
		});
		// The adapter is built here only when the cached login detail is filled; otherwise
		// udetailCallback builds it.
		uDetail = WyApplication.getLoginDetail();
		if(uDetail != null && uDetail.isfill){
			adapter = new UinfoVoiceAdapter(this, list);
			adapter.setUdetail(uDetail);
			pvVoices.setAdapter(adapter);
		}
	}

	void gotoVdetail(int position) {
		// Row n maps to list index n-1, and row 0 has no entry. For example, tapping row 3 opens
		// list.get(2).
		if (position == 0) {
			return;
		}
		SimpleVoice v = list.get(position - 1);
		Intent intent = new Intent(getBaseContext(), VDetailActivity.class);
		intent.putExtra("vid", v.voiceId);
		startActivity(intent);
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		
		
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.image_view_head_right:{
				Intent intent = new Intent(MeActivity.this, SetsActivity.class);
				MeActivity.this.startActivity(intent);
				break;
				}
			case R.id.btn_nodata:{
				Intent intent = new Intent(MeActivity.this, MainActivity.class);
				intent.putExtra("type", MainActivity.TYPE_SAY);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
				}
			case R.id.btn_send_mail:
				// Reads nickname and sex from uDetail, so the detail must already be loaded.
				ActivityUtil.toImdetail(MeActivity.this, herid, uDetail.nickname, uDetail.sex);
				break;
			}
		}
	};

	PullListView.PullListViewListener pvListener = new PullListView.PullListViewListener() {
		@Override
		public void refresh() {
			curpage = 1;
			getVlist();
		}

		@Override
		public void loadMore() {
			// Incremented before the request; getVlistCallback steps it back if that page fails to
			// parse.
			curpage++;
			getVlist();
		}
	};

	void getNums() {
		UrlString pams = new UrlString("user.aspx");
		pams.putParame("uid", herid);
		pams.putParame("act", "contactnum");
		wyApi.httpGet(asyncHandle, MSG_OTHER_NUMS, pams);
	}

	void numsCallback(String response) {
		JSONObject json = null;
		try {
			// An empty or "network_unvailable" reply goes to the else branch.
			if (!TextUtils.isEmpty(response)
					&& !response.equals("network_unvailable")) {
				json = new JSONObject(response);
			} else {
				if (!response.isEmpty()) {
					json = new JSONObject(response);
				}
			}
			// Code 1000 means success. friendnum and fansnum go into the adapter map as gznum and
			// fsnum, each defaulting to 0.
			if (json != null && json.optInt("code") == 1000) {
				HashMap<String, Integer> maps = new HashMap<String, Integer>();
				JSONObject jsonnum = json.getJSONObject("msg");
				maps.put("gznum", jsonnum.optInt("friendnum", 0));
				maps.put("fsnum", jsonnum.optInt("fansnum", 0));
				// udetailCallback creates the adapter before it calls getNums, so the adapter
				// exists on this path.
				adapter.setNums(maps);
				adapter.notifyDataSetChanged();
			} else {
				Log.e("com.zallarix.weiyu2", "USpaceActivity-->numscallback :"
						+ response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void udetailCallback(String ret) {
		JSONObject json = null;
		try {
			// The "network_unvailable" literal is not JSON, so the parse in the else branch throws
			// and control reaches the catch.
			if (!TextUtils.isEmpty(ret) && !ret.equals("network_unvailable")) {
				json = new JSONObject(ret);
			} else {
				DialogUtil.showNetErr();
				if (!TextUtils.isEmpty(ret)) {
					json = new JSONObject(ret);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A parse failure while the network is up is treated as a missing user. Offline, json
			// stays null and the null check below finishes the activity.
			if (DeviceUtil.isNetworkConnected(getBaseContext())) {
				DialogUtil.showT("用户不存在");
				finish();
				return;
			}
		}
		if (json == null) {
			finish();
		} else {
			uDetail = UserDetail.parse(json);
			// An unfilled detail logs the user out through LoginTool.Quit and closes the screen.
			if (!uDetail.isfill) {
				LoginTool.Quit();
				finish();
			} else {
				uDetail.uid = herid;
				WyApplication.setUserDetail(uDetail);
				if (adapter == null) {
					adapter = new UinfoVoiceAdapter(this, list);
					adapter.setUdetail(uDetail);
					pvVoices.setAdapter(adapter);
				} else {
					adapter.setUdetail(uDetail);
					adapter.notifyDataSetChanged();
				}
				MemoryCache.getInstance().Add(FieldBuilder.uDetailField(herid),
						uDetail);
				// The list and the counts are requested only after the detail arrives, so their
				// callbacks find an adapter.
				getVlist();
				getNums();
			}
		}
	}

	void getVlistCallback(String ret) {
		JSONArray jsarr = null;
		// 3 means no entries, 1 means at least one entry, and 2 means a JSON error; setLoadResult
		// receives this for pages after the first. For example, if loadMore reaches page 3 and
		// gets invalid JSON, have is 2 and curpage returns to 2.
		int have = 3;
		try {
			jsarr = new JSONArray(ret);
			// The clear happens only after the array has parsed, so a malformed first page keeps
			// the old items.
			if (curpage == 1) {
				list.clear();
			}
			for (int i = 0; i < jsarr.length(); i++) {
				JSONObject json = jsarr.getJSONObject(i);
				list.add(SimpleVoice.parse(json));
				have = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			have = 2;
		}
		if (curpage == 1 && have == 1) {
			// Only a non-empty first page is cached under FieldBuilder.vList(herid).
			MemoryCache.getInstance().Add(FieldBuilder.vList(herid), list);
		}
		setNodata();
		if (curpage > 1) {
			pvVoices.setLoadResult(have);
			if (have == 2) {
				curpage--;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private Handler asyncHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_VLIST_SUC:
				getVlistCallback(msg.obj.toString());
				break;
			case MSG_OTHER_NUMS:
				numsCallback(msg.obj.toString());
				break;
			case MSG_USER_DETAIL:
				udetailCallback(msg.obj.toString());
				break;
			}
		};
	};

	void setNodata() {
		if (list == null || list.size() <= 0) {
			// The stub is configured once and reused; later calls only toggle the frame's
			// visibility.
			if (stub == null) {
				stub = (NodataCtrl) findViewById(R.id.stub_null);
				stub.setTitle(getResources().getString(R.string.myspace_nodata_title));
				stub.setBottom(getResources().getString(R.string.myspace_nodata_bottom));
				stub.setImage(R.raw.no_uspace_me);
				stub.setNodataListener(new NodataCtrl.NodataListener() {
					@Override
					public void onClick() {
						Intent intent = new Intent(MeActivity.this, MainActivity.class);
						intent.putExtra("type", MainActivity.TYPE_SAY);
						startActivity(intent);
						finish();
					}
				});
			}
			findViewById(R.id.frame_stub_null).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.frame_stub_null).setVisibility(View.GONE);
		}
	}

	public void onResume() {
		super.onResume();
		// Each resume reloads the detail from page 1, and that in turn reloads the list and the
		// counts.
		curpage = 1;
		wyApi.getUserInfo(asyncHandle, MSG_USER_DETAIL, herid);
	}

	public void onPause() {
		super.onPause();
		// Stops the shared SimplePlayer and the stub's playback when leaving the screen.
		SimplePlayer.getInstance().stop();
		if (stub != null) {
			stub.stopPlay();
		}
	}

}
