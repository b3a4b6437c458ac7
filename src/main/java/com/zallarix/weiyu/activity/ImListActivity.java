/*
 * Shows the list of recent message sessions, filling the shared list from JSON session arrays
 * through one adapter. On creation it renders any cached first-page reply from DBHelper, and 200
 * ms after each resume it requests the first page again. Pull-to-refresh also restarts from the
 * first page, while load-more sends the last session's msgTime as a cursor. Every reply returns on
 * asyncHandler and goes through processJson, which adjusts curpage, the list and the adapter. A
 * long press removes a session locally at once and asks the server to delete it and mark it read.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.adapter.UMessageAdatpter;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.UserMessage;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImListActivity extends BaseActivity {

	/**
	 * Page counter; processJson clears the list only when it is 1.
	 */
	private int curpage = 1;
	List<UserMessage> list = new ArrayList<UserMessage>();
	
	// 最近消息的时间s
	String time = "";
	PullListView pvUims;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_imlist);
		setViews();
	}

	/**
	 * 分页接口
	 */
	void pageImList() {
		wyApi.getImSession(asyncHandler, MSG_LIST_SUC, time);
	}

	/**
	 * 初始化界面
	 */
	@Override
	protected void setViews() {
		setHead(true, R.drawable.top_back, false, 0, "消息", clickListener);

		pvUims = (PullListView) findViewById(R.id.pv_imlist);
		pvUims.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions from the list view are one higher than list indices;
				// slideRemoveItem gets pos + 1 to convert back.
				itemClick(position - 1);
			}
		});

		pvUims.setPullListViewListener(pvListener);
		pvUims.setScrollListener(new PullListView.ScrollListener() {
			@Override
			public void touchScroll() {
				// Image loading from URL is off only during a fling; going idle turns it back on
				// and redraws so skipped rows load.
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

		pvUims.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				itemLongClick(position - 1);
				return true;
			}
		});

		pvUims.setSlideRemoveListener(new PullListView.SlideRemoveListener() {

			@Override
			public void start() {

			}

			@Override
			public void end() {
				adapter.notifyDataSetChanged();
			}
		});

		// The cached reply renders at once; the loading indicator is hidden here only if a cache
		// exists.
		String ret = DBHelper.getInstance().getHttpResult(FieldBuilder.imList);
		if (!TextUtils.isEmpty(ret)) {
			processJson(ret);
			findViewById(R.id.prog_loading).setVisibility(View.GONE);
		}
	}

	/**
	 * 点击
	 * 
	 * @param pos
	 */
	void itemClick(int pos) {
		UserMessage curmsg = list.get(pos);
		ActivityUtil.toImdetail(this, curmsg.userid, curmsg.name, curmsg.sex);
	}

	final static int DELETE_SESSION = 171;
	final static int MSG_LIST_SUC = 170;

	/**
	 * 长按删除对话，网络请求删除记录，删除对话也要标记该对话所有信息已读
	 * 
	 * @param pos
	 */
	void itemLongClick(final int pos) {
		final UserMessage curmsg = list.get(pos);
		// Sessions with userid 1000000 ignore the long press and cannot be deleted.
		if (curmsg.userid == 1000000) {
			return;
		}

		DialogUtil.showDeleteSessionDialog(this, new DialogUtil.IDialogClick() {
			@Override
			public void onSure(String res) {
				wyApi.deleteSession(asyncHandler, DELETE_SESSION,
						curmsg.userid);
				// Sent with what 0, which asyncHandler ignores, so only the delete reply is
				// checked.
				wyApi.setReadMsg(asyncHandler, 0,
						curmsg.userid);

				// Removed from the data before the slide animation; the adapter is refreshed in
				// end().
				list.remove(pos);
				// Alternates direction by index, e.g. pos 2 slides row 3 right and pos 3 slides
				// row 4 left.
				if (pos % 2 == 0)
					pvUims.slideRemoveItem(pos + 1, PullListView.Direction.DIRECTION_RIGHT);
				else
					pvUims.slideRemoveItem(pos + 1, PullListView.Direction.DIRECTION_LEFT);
			}

			@Override
			public void onCancel() {
			}
		}, curmsg.name);
	}

	private PullListView.PullListViewListener pvListener = new PullListView.PullListViewListener() {
		/**
		 * 下拉刷新
		 */
		public void refresh() {
			curpage = 1;
			time = "";
			pageImList();
		}

		/**
		 * 上拉加载
		 */
		public void loadMore() {
			if (list.size() > 0) {
				curpage++;
				// The cursor is the time of the oldest loaded session, e.g. with 20 items the time
				// of index 19.
				time = TimeUtil.Date2Str3(list.get(list.size() - 1).msgTime);
				pageImList();
			}
		}
	};

	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST_SUC:
				getlistCallback(msg.obj.toString());
				break;
			case DELETE_SESSION:
				deleteSessionCallback(msg.obj.toString());
				break;
			default:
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
			default:
				break;
			}
		}
	};

	UMessageAdatpter adapter;

	/**
	 * Returns 1 if at least one item was added, 3 if the array was empty, 2 if the JSON failed to
	 * parse. On page 1 the list is cleared only after the array parses, so an unparsable reply
	 * keeps the old list.
	 */
	int processJson(String ret) {
		int have;
		try {
			have = 3;
			JSONArray jsarr = new JSONArray(ret);
			if (curpage == 1)
				list.clear();
			for (int i = 0; i < jsarr.length(); i++) {
				JSONObject json = jsarr.getJSONObject(i);
				have = 1;
				list.add(UserMessage.Parse(json));
			}
			pvUims.setRefreshResult(true);
		} catch (JSONException e) {
			e.printStackTrace();
			have = 2;
		}

		if (curpage > 1) {
			// An empty later page undoes the increment from loadMore, so the next pull asks for
			// the same page; e.g. curpage 3 goes back to 2.
			if (have == 3)
				curpage--;
			pvUims.setLoadResult(have);
			adapter.notifyDataSetChanged();
		} else {
			if (adapter != null)
				adapter.notifyDataSetChanged();
			else {
				// The adapter is created on the first page-1 result and reused afterwards.
				adapter = new UMessageAdatpter(this, list);

				pvUims.setAdapter(adapter);
			}
		}
		return have;
	}

	void getlistCallback(String ret) {
		if (TextUtils.isEmpty(ret) || ret.equals("network_unvailable")) {
			DialogUtil.showNetErr();
			pvUims.setLoadResult(2);
		} else {
			// Read before parsing because processJson can lower curpage; an empty page 2 sets it
			// to 1.
			boolean firstPage = curpage == 1;
			int h = processJson(ret);
			// Caches a non-empty first-page reply. An empty first-page reply caches "", so the next
			// launch shows nothing from the cache. A parse failure keeps the old cache.
			if (firstPage && h == 1) {
				DBHelper.getInstance().insertHttpResult(FieldBuilder.imList,
						ret);
			} else if (firstPage && h == 3) {
				DBHelper.getInstance().insertHttpResult(FieldBuilder.imList, "");
			}
		}
		findViewById(R.id.prog_loading).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		// Every resume, including the first, reloads page 1 after 200 ms and resets the paging
		// cursor.
		asyncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				curpage = 1;
				time = "";
				pageImList();
			}
		}, 200);
		super.onResume();
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	protected void deleteSessionCallback(String str) {
		if (TextUtils.isEmpty(str)
				|| str.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			// The session row is already gone locally; a failure only shows the server message and
			// does not restore it.
			RetMessage retMsg = new RetMessage(str);
			if (!retMsg.AllSuc()) {
				DialogUtil.showT(retMsg.GetMsg());
			}
		}
	}
}
