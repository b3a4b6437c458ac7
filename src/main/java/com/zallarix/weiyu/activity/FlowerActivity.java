/*
 * Shows a paged list of flowers received or sent by one user, picked by the intent's type and user
 * id extras. onCreate fills the list from the cached raw reply in DBHelper, then onResume asks
 * WyApi for page one. Replies come back through the handler: refresh replies go to
 * refreshCallback, which replaces the list, updates the count and recaches, and load-more replies
 * go to loadMoreCallback, which appends. Both paths share pageIndex: refresh and onResume reset it
 * to 1, loadMore adds one before requesting, and a failed load-more takes it back. An empty list
 * is replaced by an illustrated placeholder.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.adapter.FlowerAdapter;
import com.zallarix.weiyu.model.FlowerItem;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.widget.NodataCtrl;
import com.zallarix.weiyu.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowerActivity extends BaseActivity {

	/* 该界面的目的是显示收到的花与送出的花 */

	/**
	 * 启动类型
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	/**
	 * 要查询花的用户id
	 */
	public static final String EXTRA_USER = "EXTRA_USER";
	/** 收到的花的 */
	public static final int TYPE_RECEIVE = 0;
	/** 送出花的 */
	public static final int TYPE_SEND = 1;
	// 日志
	private static final String LOG_TAG = "FlowerActivity";
	/**
	 * Passed to WyApi and echoed back in msg.what, so the handler can tell a first-page refresh
	 * from an appended page.
	 */
	private static final int MSG_REFRESH_FLOWER = 255;
	private static final int MSG_LOAD_FLOWER = 256;
	// 页面上的控件
	private PullListView listView;
	private NodataCtrl nodata;
	// 列表
	private FlowerAdapter adapter;
	private List<FlowerItem> list;
	// 分页相关
	private int pageSize = 15;
	/**
	 * 1-based page of the last request, shared by the refresh and load-more paths.
	 */
	private int pageIndex = 1;
	// 类型
	private int type;
	// 查询的uid
	private int uid;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_flower);
		// Missing extras fall back to received flowers of the signed-in user.
		type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_RECEIVE);
		uid = getIntent().getIntExtra(EXTRA_USER,
				WyApplication.getUserId());
		setHead();
		setViews();
		// Created after setViews has set listView and before loadFromDb, because refreshCallback
		// needs both and clears and refills this list.
		list = new ArrayList<FlowerItem>();
		loadFromDb();
	}

	/**
	 * 说明：从缓存中获取
	 */
	private void loadFromDb() {
		try {
			String ret = null;
			// The key is the type prefix plus uid, the same key refreshCallback writes, so each
			// user and direction has its own cached reply.
			if (type == TYPE_SEND) {
				ret = DBHelper.getInstance().getHttpResult(
						FieldBuilder.sendFlower + uid);
			} else if (type == TYPE_RECEIVE) {
				ret = DBHelper.getInstance().getHttpResult(
						FieldBuilder.receiveFlower + uid);
			}
			// With nothing cached the parse is skipped; refreshCallback would treat an empty
			// string as a network failure and show an error.
			if (!TextUtils.isEmpty(ret)) {
				refreshCallback(ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载网络
		pageIndex = 1;
		// Footer and pageIndex are reset together, so paging starts again from page one on every
		// resume.
		listView.setFootState(PullListView.FooterState.NORMAL);
		reqNetData(MSG_REFRESH_FLOWER, pageSize);
	}

	@Override
	public void onPause() {
		super.onPause();
		SimplePlayer.getInstance().stop();
		if (nodata != null) {
			nodata.stopPlay();
		}
	}

	/**
	 * 请求网络数据
	 * 
	 * @param msgWhat
	 * @param count
	 */
	private void reqNetData(int msgWhat, int count) {

		// Any type other than TYPE_RECEIVE requests sent flowers.
		if (type == TYPE_RECEIVE) {
			WyApi.getInstance().getReceiveFlower(handler, msgWhat, pageIndex,
					count, uid);
		} else {
			WyApi.getInstance()
					.getSendFlower(handler, msgWhat, pageIndex, count, uid);
		}
	}

	void setNoDataShow() {
		if (list != null && list.size() > 0) {
			findViewById(R.id.frame_no_data).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			if (nodata == null) {
				nodata = (NodataCtrl) findViewById(R.id.no_data);
			}
			if (type == TYPE_RECEIVE) {

				// Placeholder texts depend on whether the viewed uid is the signed-in user; a uid
				// of 0 or below never counts as self. Only the self case gets a tap action that
				// opens MainActivity.
				if (uid > 0 && uid == WyApplication.getUserId()) {
					nodata.setTitle(getResources().getString(
							R.string.flower_receive_me_nodata_title));
					nodata.setBottom(getResources().getString(
							R.string.flower_receive_me_nodata_bottom));
					nodata.setImage(R.raw.no_receive_flower_me);
					nodata.setNodataListener(new NodataCtrl.NodataListener() {

						@Override
						public void onClick() {
							Intent intent = new Intent(FlowerActivity.this,
									MainActivity.class);
							intent.putExtra("type", MainActivity.TYPE_SAY);
							startActivity(intent);
						}
					});
				} else {
					nodata.setTitle(getResources().getString(
							R.string.flower_receive_other_nodata_title));
					nodata.setNobottom();
					nodata.setImage(R.raw.no_receive_flower_other);
				}
			} else {
				if (uid > 0 && uid == WyApplication.getUserId()) {
					nodata.setTitle(getResources().getString(
							R.string.flower_send_me_nodata_title));
					nodata.setBottom(getResources().getString(
							R.string.flower_send_me_nodata_bottom));
					nodata.setImage(R.raw.no_send_flower_me);
					nodata.setNodataListener(new NodataCtrl.NodataListener() {

						@Override
						public void onClick() {
							Intent intent = new Intent(FlowerActivity.this,
									MainActivity.class);
							startActivity(intent);
						}
					});
				} else {
					nodata.setTitle(getResources().getString(
							R.string.flower_send_other_nodata_title));
					nodata.setNobottom();
					nodata.setImage(R.raw.no_send_fower_other);
				}
			}
			findViewById(R.id.frame_no_data).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	// 刷新回调
	private void refreshCallback(Object obj) throws JSONException {
		String ret = (String) obj;
		// An empty reply or the "network_unvailable" marker counts as a network failure; the list
		// and cache are left as they were.
		if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
			// 失败回调
			listView.setRefreshResult(false);
			DialogUtil.showNetErr();
			return;
		}
		RetMessage retM = new RetMessage(ret);
		if (retM.AllSuc()) {
			JSONObject jobj = new JSONObject(retM.GetMsg());
			// A missing tnum gives -1, so the header count is left unchanged.
			int num = jobj.optInt("tnum", -1);// 送花数(小于0就是没传过来，其他正常)
			JSONArray jArr = jobj.getJSONArray("datas");
			// Clearing first makes a refresh replace rather than append; the adapter holds this
			// same list, so after the first reply notifyDataSetChanged is enough.
			list.clear();
			for (int i = 0; i < jArr.length(); i++) {
				FlowerItem item = FlowerItem.Parse(jArr.getJSONObject(i));
				list.add(item);
			}
			// 只在第一页时显示统计的花数
			if (num >= 0 && pageIndex == 1) {
				((TextView) findViewById(R.id.tv_num)).setText(num + "朵");
			}

			if (adapter == null) {
				adapter = new FlowerAdapter(FlowerActivity.this, list);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			// 刷新成功
			listView.setRefreshResult(true);
			// The count only changes on page one, e.g. tnum 12 shows "12朵"; the list is scrolled
			// back to the top.
			listView.setSelection(0);
			// 缓存到数据库
			if (type == TYPE_SEND) {
				// The raw reply is stored under the key loadFromDb reads, so the next launch shows
				// this page before the network answers.
				DBHelper.getInstance().insertHttpResult(
						FieldBuilder.sendFlower + uid, ret);
			} else if (type == TYPE_RECEIVE) {
				DBHelper.getInstance().insertHttpResult(
						FieldBuilder.receiveFlower + uid, ret);
			}
			// Runs after the list is rebuilt, so an empty datas array switches to the placeholder.
			setNoDataShow();
		} else {
			// A reply that arrives but fails AllSuc only ends the refresh state; list and cache
			// keep their old contents.
			listView.setRefreshResult(false);
		}
	}

	// 加载更多回调
	private void loadMoreCallback(Object obj) throws JSONException {
		String ret = (String) obj;
		if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
			// 失败回调
			pageIndex--;
			listView.setLoadResult(2);
			DialogUtil.showNetErr();
			return;
		}

		RetMessage retM = new RetMessage(ret);
		if (retM.AllSuc()) {
			JSONObject jobj = new JSONObject(retM.GetMsg());
			JSONArray jArr = jobj.getJSONArray("datas");
			// An empty page keeps pageIndex advanced and reports load result 3 instead of 1.
			if (jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					FlowerItem item = FlowerItem.Parse(jArr.getJSONObject(i));
					list.add(item);
				}
				// The adapter exists here: loadMore only runs with a non-empty list, and only
				// refreshCallback fills it, creating the adapter first.
				adapter.notifyDataSetChanged();
				listView.setLoadResult(1);
			} else {
				listView.setLoadResult(3);
			}
		} else {
			pageIndex--;
			listView.setLoadResult(2);
		}
	}

	@Override
	protected void setViews() {
		listView = (PullListView) findViewById(R.id.list_view_flower);
		listView.setPullListViewListener(new PullListView.PullListViewListener() {

			@Override
			public void refresh() {
				// Both pulls are ignored while the list is empty; the first data comes from
				// onResume or the cache.
				if (list.size() > 0) {
					pageIndex = 1;
					reqNetData(MSG_REFRESH_FLOWER, pageSize);
					SimplePlayer.getInstance().stop();
				}
			}

			@Override
			public void loadMore() {
				if (list.size() > 0) {
					pageIndex++;
					reqNetData(MSG_LOAD_FLOWER, pageSize);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FlowerActivity.this,
						VDetailActivity.class);
				// Click positions are one ahead of list indexes, so position 1 opens list item 0.
				intent.putExtra("vid", list
						.get(position - 1).vId);
				startActivity(intent);
			}
		});
		// During a fling the adapter is told not to load from URLs; on idle loading is turned back
		// on and the rows are redrawn, so rows shown during the fling get loaded.
		listView.setScrollListener(new PullListView.ScrollListener() {

			@Override
			public void touchScroll() {
				adapter.setLoadFromUrl(true);
			}

			@Override
			public void idle() {
				adapter.setLoadFromUrl(true);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void fling() {
				adapter.setLoadFromUrl(false);
			}
		});
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		imageViewLeft.setBackgroundResource(R.drawable.top_back);
		imageViewLeft.setVisibility(View.VISIBLE);
		imageViewLeft.setOnClickListener(clickListener);
		imageViewRight.setVisibility(View.GONE);
		if (type == TYPE_SEND) {
			textViewCenter.setText("送出的花");
		} else {
			textViewCenter.setText("收到的花");
		}
		textViewCenter.setVisibility(View.VISIBLE);
		textViewRight.setVisibility(View.GONE);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// JSON errors from either callback go to the app crash handler instead of propagating.
			switch (msg.what) {
			case MSG_REFRESH_FLOWER:
				try {
					refreshCallback(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case MSG_LOAD_FLOWER:
				try {
					loadMoreCallback(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			}
		};
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Only the back image is wired here, and it closes the page.
			case R.id.image_view_head_left:
				finish();
				break;
			}
		}
	};

	/**
	 * 获得当前的类型
	 * 
	 * @return
	 */
	public int getType() {
		return type;
	}

}
