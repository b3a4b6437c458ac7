/*
 * Runs three list tabs on one screen: conversations (index 0), following (1) and fans (2). Each
 * tab has its own PullView, page counter, loaded flag and adapter slot, kept in parallel arrays
 * indexed by tab. Every list load goes through loadRunnable on a background thread, which fetches
 * and parses one page in createOrUpdateAdatpter. It then sends MSG_ADAPTER_SUC so that
 * setLvAdapter builds or refreshes the adapter on the main thread. Tab switches, pull refresh,
 * paging and onResume each set the page counter before starting that runnable, and a separate
 * request fills the tab counts.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UMsgAdatper;
import com.zallarix.lib.UserAdapter;
import com.zallarix.lib.ctrl.LoadingCtrl;
import com.zallarix.lib.modal.UMessage;
import com.zallarix.lib.modal.UserItem;
import com.zallarix.network.HttpTool;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.PullView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActivity extends BaseActivity implements

TabHostActivity.IRepeatRfresh {
	/**
	 * Message codes start at 16 and rise by one; handleMessage switches on them.
	 */
	private static final int MSG_ADAPTER_SUC = 16;
	private static final int MSG_ADAPTER_NO = MSG_ADAPTER_SUC + 1;
	private static final int MSG_ADAPTER_UPDATE = MSG_ADAPTER_SUC + 2;
	private static final int MSG_CONTACT_NUM = MSG_ADAPTER_SUC + 3;

	private LoadingCtrl ctrlLoading;
	private View emptyView;
	private int curIndex = 0;
	private int ctype = 1;
	private Button[] tabbtns = new Button[3];
	private int[] btnbg = { R.drawable.topleft, R.drawable.topmind,
			R.drawable.topright };
	private int[] btnbg_on = { R.drawable.topleft_, R.drawable.topmind_,
			R.drawable.topright_ };

	// 是否已经加载
	private Boolean[] loaded = { true, false, false };
	private PullView[] lvs = new PullView[3];
	/**
	 * Per-tab page numbers: 1 means the fetched list replaces the old one, and any higher value
	 * means it is appended.
	 */
	private int[] pagers = { 1, 1, 1 };

	// 对话列表
	private List<UMessage> umsgs = new ArrayList<UMessage>();
	// 粉丝列表
	private List<UserItem> fsList = new ArrayList<UserItem>();
	// 关注列表
	private List<UserItem> gzList = new ArrayList<UserItem>();

	/**
	 * Filled by setLvAdapter when a tab's page 1 arrives. Later pages and MSG_ADAPTER_UPDATE call
	 * notifyDataSetChanged on these slots, so page 1 must have loaded first.
	 */
	private BaseAdapter[] adapters = new BaseAdapter[3];

	private final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADAPTER_SUC:
				setLvAdapter(msg.arg1);
				// arg1 holds the tab index captured when the load began, so the right list leaves
				// its loading state even if curIndex has changed since.
				lvs[msg.arg1].setState(0);
				break;
			case MSG_ADAPTER_NO:
				lvs[curIndex].setState(0);
				break;
			case MSG_ADAPTER_UPDATE:

				// obj is the boxed tab index sent from createOrUpdateAdatpter.
				adapters[(Integer) msg.obj].notifyDataSetChanged();
				break;
			case MSG_CONTACT_NUM:
				setContactNum(msg.obj.toString());
				break;
			default:
				break;
			}
		}
	};

	private Runnable loadRunnable = new Runnable() {
		public void run() {
			// curIndex is read only once, so the fetch and the MSG_ADAPTER_SUC message both refer
			// to the same tab.
			int index = curIndex;

			createOrUpdateAdatpter(index);

			Message msg = handler.obtainMessage(MSG_ADAPTER_SUC);
			msg.arg1 = index;
			handler.sendMessage(msg);
		}
	};

	private View.OnClickListener clickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_tab_sixin:
				setCurPager(0);
				break;
			case R.id.btn_tab_guanzhu:
				setCurPager(1);
				break;
			case R.id.btn_tab_fensi:
				setCurPager(2);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View view, int pos,
				long id) {
			ListView tmpview = (ListView) parentView;
			switch (tmpview.getId()) {
			case R.id.lv_tab_sixin:

				Log.i("lwy.weiyu", "ContactActivity->listview itemclicked");

				UMessage umsg = (UMessage) tmpview.getItemAtPosition(pos);
				Intent intent = new Intent(ContactActivity.this,
						ImActivity.class);
				intent.putExtra("IM_TONICK", umsg.name);
				intent.putExtra("IM_UID", umsg.userid);
				startActivity(intent);
				break;
			case R.id.lv_tab_guanzhu:
			case R.id.lv_tab_fensi:
				UserItem user = (UserItem) tmpview.getItemAtPosition(pos);
				goSpace(user.userid);
				break;

			}
		}
	};

	// 使用好友列表的回调
	private UserAdapter.IUserCallback iCallback = new UserAdapter.IUserCallback() {

		@Override
		public void toVoiceDetail(String vid) {

			Intent intent = new Intent(ContactActivity.this,
					VDetailActivity.class);
			intent.putExtra("EXTRA_VID_KEY", vid);
			startActivity(intent);
		}

		@Override
		public void doContact(int userid, final int opetype) {
			// userid and opetype become the guestid and ctype query values. The GET runs off the
			// main thread and its reply is not read.
			final String url = String.format(
					"user.aspx?act=addcontact&guestid=%d&ctype=%d", userid,
					opetype);
			new Thread(new Runnable() {
				public void run() {
					GetHttp().HttpGet(url);
				}
			}).start();
		}
	};

	// 自定义刷新view回调
	private PullView.PullViewCallback ipvCallback = new PullView.PullViewCallback() {

		@Override
		public void refresh() {

			// Refresh resets the current tab to page 1 so its list is replaced, while getPager
			// bumps the page so the result is appended.
			pagers[curIndex] = 1;
			new Thread(loadRunnable).start();
		}

		@Override
		public void getPager() {
			pagers[curIndex] += 1;
			new Thread(loadRunnable).start();
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_contact);
		initWidgets();
		// Assumes the parent is a TabHostActivity. It registers itself under TAGS[1] so the host
		// can call headRefresh.
		TabHostActivity hostActivity = (TabHostActivity) getParent();

		hostActivity.addSonTab(TabHostActivity.TAGS[1], this);
	}

	void setContactNum(String response) {
		// Each count is capped at 99, and a count of zero or less leaves the button text as it
		// was. For example, friendnum 150 makes the follow button show 99.
		RetMsg ret = new RetMsg(response);
		if (ret.AllSuc()) {
			try {
				JSONObject jsonObject = new JSONObject(ret.GetMsg());
				int cnum = jsonObject.getInt("friendnum");
				if (cnum > 0) {
					if (cnum > 99)
						cnum = 99;
					tabbtns[1].setText(String.format("关注(%d)", cnum));
				}
				cnum = jsonObject.getInt("fansnum");
				if (cnum > 0) {
					if (cnum > 99)
						cnum = 99;
					tabbtns[2].setText(String.format("粉丝(%d)", cnum));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	private void createOrUpdateAdatpter(int index) {
		Log.i("lwy.weiyu", "ContactActivity createAdapter called");

		HttpTool tool = GetHttp();
		String ret = "";

		// The page and the list choice both come from index.
		int pageindex = pagers[index];
		// Index 0 fetches conversations. Index 1 and index 2 use voice.aspx with contacttype 1 and
		// 10 respectively, 20 items per page.
		if (index == 0) {

			final List<UMessage> msgs = new ArrayList<UMessage>();

			ret = tool.HttpGet("cons.aspx?act=imusers&page="
					+ String.valueOf(pageindex));
			try {
				JSONArray jsonArray = new JSONArray(ret);
				// A parse error keeps whatever items were added before it, so an unparseable reply
				// yields an empty or partial page.
				for (int i = 0; i < jsonArray.length(); i++) {
					msgs.add(UMessage.Parse(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Page 1 swaps the list reference on the worker thread, and setLvAdapter then wraps it
			// in a new adapter. Later pages are appended through handler.post, so the list an
			// adapter holds changes only on the main thread.
			if (pageindex == 1)
				umsgs = msgs;
			else
				handler.post(new Runnable() {
					public void run() {
						umsgs.addAll(msgs);
					}
				});

		} else {
			final List<UserItem> list = new ArrayList<UserItem>();
			if (index == 1) {
				ctype = 1;
				ret = tool
						.HttpGet("voice.aspx?act=contactvoice&pagesize=20&contacttype=1&page="
								+ String.valueOf(pageindex));
			} else if (index == 2) {
				ctype = 2;
				ret = tool
						.HttpGet("voice.aspx?act=contactvoice&pagesize=20&contacttype=10&page="
								+ String.valueOf(pageindex));
			}
			try {
				JSONArray jsonArray = new JSONArray(ret);
				for (int i = 0; i < jsonArray.length(); i++) {
					list.add(UserItem.ParseJson(jsonArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Same page-1 replace and later-page append split as for conversations, with the tab
			// index choosing gzList or fsList.
			if (pageindex == 1) {

				if (index == 1)
					gzList = list;
				else
					fsList = list;
			} else {

				final int tab = index;
				handler.post(new Runnable() {
					public void run() {
						if (tab == 1)
							gzList.addAll(list);
						else if (tab == 2)
							fsList.addAll(list);
					}
				});

				// Queued on the same handler right after the append runnable, so
				// notifyDataSetChanged runs after the new items are in the list.
				handler.sendMessage(handler.obtainMessage(MSG_ADAPTER_UPDATE, index));
			}
		}

	}

	private void initWidgets() {
		ctrlLoading = (LoadingCtrl) findViewById(R.id.ctrl_loading_recuser);
		lvs[0] = (PullView) findViewById(R.id.lv_tab_sixin);
		lvs[0].setOnItemClickListener(itemClicked);
		lvs[0].headFooter(true, false, ipvCallback);

		lvs[1] = (PullView) findViewById(R.id.lv_tab_guanzhu);
		lvs[1].setOnItemClickListener(itemClicked);
		lvs[1].headFooter(true, true, ipvCallback);

		lvs[2] = (PullView) findViewById(R.id.lv_tab_fensi);
		lvs[2].setOnItemClickListener(itemClicked);
		lvs[2].headFooter(true, true, ipvCallback);

		tabbtns[0] = (Button) findViewById(R.id.btn_tab_sixin);
		tabbtns[0].setOnClickListener(clickedListener);

		tabbtns[1] = (Button) findViewById(R.id.btn_tab_guanzhu);
		tabbtns[1].setOnClickListener(clickedListener);

		tabbtns[2] = (Button) findViewById(R.id.btn_tab_fensi);
		tabbtns[2].setOnClickListener(clickedListener);
	}

	void setCurPager(int index) {

		// Tapping the tab that is already shown does nothing, so it does not reload.
		if (curIndex == index)
			return;

		Boolean has = loaded[index];

		// Padding is reset after each background change, because a drawable's own padding can
		// change the button's padding.
		tabbtns[curIndex].setBackgroundResource(btnbg[curIndex]);
		tabbtns[curIndex].setPadding(0, 0, 0, 0);
		tabbtns[index].setBackgroundResource(btnbg_on[index]);
		tabbtns[index].setPadding(0, 0, 0, 0);

		lvs[curIndex].setVisibility(View.GONE);
		lvs[index].setVisibility(View.VISIBLE);
		curIndex = index;

		// The overlay shown here is hidden again by setLvAdapter when the load completes.
		if (!has) {
			loaded[index] = true;
			ctrlLoading.setVisibility(View.VISIBLE);
			ctrlLoading.Trigger();
		}

		// Every switch reloads page 1, even for a tab that was loaded before.
		pagers[index] = 1;
		new Thread(loadRunnable).start();
	}

	void goSpace(int uid) {
		Intent intent = new Intent(this, USpaceActivity.class);
		intent.putExtra("EXTRA_UID", uid);
		startActivity(intent);
	}

	private void setLvAdapter(int index) {
		ctrlLoading.setVisibility(View.GONE);

		// For tabs 1 and 2, pages after the first do nothing here. Their refresh comes from
		// MSG_ADAPTER_UPDATE instead.
		int pageindex = pagers[index];
		if (index == 0) {

			if (pageindex == 1) {
				adapters[index] = new UMsgAdatper(umsgs, lvs[index], this);
				lvs[index].setAdapter(adapters[index]);
			} else {
				adapters[index].notifyDataSetChanged();
			}
		} else {

			if (pageindex == 1) {
				UserAdapter adapter;
				if (index == 1) {
					adapter = new UserAdapter(this, gzList);
				} else {
					adapter = new UserAdapter(this, fsList);
				}

				adapter.setClickCallback(iCallback);
				adapter.setListView(lvs[index]);
				// The tab index doubles as the contact type: 1 for following, 2 for fans.
				adapter.setContactType(index);

				adapters[index] = adapter;
				lvs[index].setAdapter(adapters[index]);
			}

		}

		// The label then shows the loaded list size, replacing the server count from
		// setContactNum. For example, after two pages of 20 follows it reads 40.
		if (index == 1) {
			tabbtns[1].setText(String.format("关注(%d)", gzList.size()));
		} else if (index == 2) {
			tabbtns[2].setText(String.format("粉丝(%d)", fsList.size()));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("lwy.weiyu", "ContactActivity onResume called");
		// Resets the current tab to page 1 and fetches the counts. loadRunnable then runs inline
		// on the same worker thread, so the list reload starts only after the count request
		// returns.
		pagers[curIndex] = 1;
		new Thread(new Runnable() {
			public void run() {
				String ret = GetHttp().HttpGet("user.aspx?act=contactnum");

				Message msg = handler.obtainMessage(MSG_CONTACT_NUM, ret);
				handler.sendMessage(msg);

				loadRunnable.run();
			}
		}).start();

	}

	@Override
	public void headRefresh() {
		// Called by the host tab activity; it starts the loading state on the visible list only.
		lvs[curIndex].forceLoading();

	}

}
