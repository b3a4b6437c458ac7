/*
 * Shows one user's following or fans list as a paged pull-to-refresh list; the type and user come
 * from the Intent and default to following and the signed-in user. onCreate paints the cached
 * first page from DBHelper, and each onResume fetches page 1 through WyApi. Replies come back on
 * handler, where MSG_REFRESH replaces and re-caches the list and MSG_LOAD appends a page.
 * pageIndex is the shared cursor: refresh resets it, loadMore advances it and a failed load steps
 * it back. An edit toggle, shown only on the user's own following list, switches the adapter's
 * delete mode.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.adapter.GridAttentionAdapter;
import com.zallarix.weiyu.model.AttenFenInfo;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.widget.NodataCtrl;
import com.zallarix.weiyu.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 显示一个用户的关注或粉丝(EXTRA_TYPE)。第一页按类型和uid缓存在数据库中。
 * 自己的关注列表可进入编辑状态取消关注。
 */
public class AttentionActivity extends BaseActivity {

	/**
	 * 启动类型
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	/**
	 * 要查询的用户id
	 */
	public static final String EXTRA_USER = "EXTRA_USER";
	/** 关注 */
	public static final int TYPE_ATTENTION = 0;
	/** 粉丝 */
	public static final int TYPE_FENS = 1;
	/**
	 * Passed to WyApi as Message.what and switched on in handler, so the two values must differ.
	 */
	private static final int MSG_REFRESH = 255;
	private static final int MSG_LOAD = 256;
	// 页面上的控件
	private PullListView listView;
	private NodataCtrl nodata;
	private TextView tvEdit;
	// 列表
	private GridAttentionAdapter adapter;
	private List<AttenFenInfo> list;
	// 分页相关
	private int pageSize = 15;
	/**
	 * A 1-based page cursor sent with each request.
	 */
	private int pageIndex = 1;
	private int type;
	private int uid;
	// 编辑(取消关注)状态
	private boolean isEdit;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_attention);
		type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_ATTENTION);
		// Without EXTRA_USER the screen shows the signed-in user's own list.
		uid = getIntent().getIntExtra(EXTRA_USER,
				WyApplication.getUserId());
		list = new ArrayList<AttenFenInfo>();
		setHead();
		setViews();
		// Must follow setViews because refreshCallback writes into listView; the cached page shows
		// at once and onResume then replaces it.
		loadFromDb();
	}

	/**
	 * The FieldBuilder prefix for the type plus the uid, so each user's two lists cache apart;
	 * fans of uid 42 use FieldBuilder.fens followed by "42".
	 */
	private String cacheKey() {
		return (type == TYPE_FENS ? FieldBuilder.fens : FieldBuilder.attention) + uid;
	}

	/**
	 * A uid of 0 or less never counts as the current user, even if getUserId returns the same
	 * value.
	 */
	private boolean isMe() {
		return uid > 0 && uid == WyApplication.getUserId();
	}

	/**
	 * 说明：从缓存中获取
	 */
	private void loadFromDb() {
		// Passes the cached text through the normal refresh path, which also writes it back to the
		// cache; with no entry the screen waits for the network reply.
		try {
			String ret = DBHelper.getInstance().getHttpResult(cacheKey());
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
		// Also runs right after onCreate, so every visit reloads page 1 and clears the footer
		// state left by an earlier load-more.
		pageIndex = 1;
		listView.setFootState(PullListView.FooterState.NORMAL);
		reqNetData(MSG_REFRESH);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (nodata != null) {
			nodata.stopPlay();
		}
	}

	private void reqNetData(int msgWhat) {
		// The reply comes back on handler with msg.what equal to msgWhat, which decides whether it
		// replaces or extends the list.
		if (type == TYPE_FENS) {
			WyApi.getInstance().getFens(handler, msgWhat, uid, pageIndex, pageSize);
		} else {
			WyApi.getInstance().getAttention(handler, msgWhat, uid, pageIndex, pageSize);
		}
	}

	/**
	 * Looks up the NodataCtrl once, then sets its title, image and bottom action by list type and
	 * ownership; only the user's own lists get an action, each opening MainActivity, the fans one
	 * with TYPE_SAY.
	 */
	void setNoDataShow() {
		if (list.size() > 0) {
			findViewById(R.id.frame_no_data).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			return;
		}
		if (nodata == null) {
			nodata = (NodataCtrl) findViewById(R.id.no_data);
		}
		if (type == TYPE_FENS) {
			if (isMe()) {
				nodata.setTitle(getResources().getString(R.string.fensi_me_nodata_title));
				nodata.setBottom(getResources().getString(R.string.fensi_me_nodata_bottom));
				nodata.setImage(R.raw.no_fensi_me);
				nodata.setNodataListener(new NodataCtrl.NodataListener() {
					@Override
					public void onClick() {
						Intent intent = new Intent(AttentionActivity.this, MainActivity.class);
						intent.putExtra("type", MainActivity.TYPE_SAY);
						startActivity(intent);
					}
				});
			} else {
				nodata.setTitle(getResources().getString(R.string.fensi_other_nodata_title));
				nodata.setNobottom();
				nodata.setImage(R.raw.no_fensi_other);
			}
		} else {
			if (isMe()) {
				nodata.setTitle(getResources().getString(R.string.attention_me_nodata_title));
				nodata.setBottom(getResources().getString(R.string.attention_me_nodata_bottom));
				nodata.setImage(R.raw.no_attention_me);
				nodata.setNodataListener(new NodataCtrl.NodataListener() {
					@Override
					public void onClick() {
						startActivity(new Intent(AttentionActivity.this, MainActivity.class));
					}
				});
			} else {
				nodata.setTitle(getResources().getString(R.string.attention_other_nodata_title));
				nodata.setNobottom();
				nodata.setImage(R.raw.no_attention_other);
			}
		}
		findViewById(R.id.frame_no_data).setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	// 刷新回调
	private void refreshCallback(Object obj) throws JSONException {
		String ret = (String) obj;
		// An empty reply or the literal "network_unvailable" counts as a network failure, and the
		// list and cache are left as they were.
		if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
			listView.setRefreshResult(false);
			DialogUtil.showNetErr();
			return;
		}
		RetMessage retM = new RetMessage(ret);
		if (retM.AllSuc()) {
			JSONArray jArr = new JSONArray(retM.GetMsg());
			// Page 1 replaces everything loaded so far, including pages that earlier loadMore
			// calls appended.
			list.clear();
			for (int i = 0; i < jArr.length(); i++) {
				list.add(AttenFenInfo.Parse(jArr.getJSONObject(i)));
			}
			// Created on the first successful reply and given the current edit state, which covers
			// an edit tap made before any data arrived.
			if (adapter == null) {
				adapter = new GridAttentionAdapter(AttentionActivity.this, list);
				adapter.showDelete(isEdit);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			listView.setRefreshResult(true);
			listView.setSelection(0);
			// Only successful page-1 replies are cached, never appended pages.
			DBHelper.getInstance().insertHttpResult(cacheKey(), ret);
			setNoDataShow();
		} else {
			listView.setRefreshResult(false);
		}
	}

	// 加载更多回调
	private void loadMoreCallback(Object obj) throws JSONException {
		String ret = (String) obj;
		if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
			// Steps the cursor back so the next loadMore asks for the same page again; a failed
			// request for page 3 leaves pageIndex at 2.
			pageIndex--;
			listView.setLoadResult(2);
			DialogUtil.showNetErr();
			return;
		}
		RetMessage retM = new RetMessage(ret);
		if (retM.AllSuc()) {
			JSONArray jArr = new JSONArray(retM.GetMsg());
			// The list view gets 1 after rows are appended, 3 for an empty page and 2 for a
			// failure.
			if (jArr.length() > 0) {
				for (int i = 0; i < jArr.length(); i++) {
					list.add(AttenFenInfo.Parse(jArr.getJSONObject(i)));
				}
				// adapter is non-null here because loadMore only requests when the list is
				// non-empty, and only refreshCallback fills the list, creating the adapter as it
				// does so.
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
		listView = (PullListView) findViewById(R.id.list_view_attention);
		listView.setPullListViewListener(new PullListView.PullListViewListener() {

			@Override
			public void refresh() {
				pageIndex = 1;
				reqNetData(MSG_REFRESH);
			}

			@Override
			public void loadMore() {
				// An empty list means there is no first page yet to page after.
				if (list.size() > 0) {
					pageIndex++;
					reqNetData(MSG_LOAD);
				}
			}
		});
		// 行内的点击(进入空间、取消关注)由 GridAttentionAdapter 处理
		listView.setScrollListener(new PullListView.ScrollListener() {

			// URL image loading is off during a fling and on otherwise; the redraw on idle lets
			// rows skipped during the fling load their images.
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

	/**
	 * The titles and the edit button depend on type and uid, which onCreate assigns before calling
	 * setHead().
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		imageViewLeft.setBackgroundResource(R.drawable.top_back);
		imageViewLeft.setVisibility(View.VISIBLE);
		imageViewLeft.setOnClickListener(clickListener);
		imageViewRight.setVisibility(View.GONE);
		boolean me = isMe();
		if (type == TYPE_FENS) {
			textViewCenter.setText(me ? "我的粉丝" : "TA的粉丝");
		} else {
			textViewCenter.setText(me ? "我的关注" : "TA的关注");
		}
		textViewCenter.setVisibility(View.VISIBLE);
		// 只有自己的关注列表可以编辑(取消关注)
		tvEdit = textViewRight;
		if (type == TYPE_ATTENTION && me) {
			textViewRight.setText("编辑");
			textViewRight.setVisibility(View.VISIBLE);
			textViewRight.setOnClickListener(clickListener);
		} else {
			textViewRight.setVisibility(View.GONE);
		}
	}

	/**
	 * JSON parse failures go to the app crash handler and are not rethrown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH:
				try {
					refreshCallback(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case MSG_LOAD:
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
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.text_view_head_right:
				// If the adapter does not exist yet, the new value is applied when refreshCallback
				// creates it.
				isEdit = !isEdit;
				tvEdit.setText(isEdit ? "完成" : "编辑");
				if (adapter != null) {
					adapter.showDelete(isEdit);
				}
				break;
			}
		}
	};
}
