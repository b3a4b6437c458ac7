/*
 * Main tab screen with three paged lists: recommended users at index 0, and voices fetched with
 * sort type "2" at index 1 and "5" at index 2. Switching to an unloaded tab, pull-to-refresh and
 * paging each start loadingRunnable on a new thread. It reads listType and pages to build the
 * request and posts the result to loadingHandler. The handler marks the tab loaded, hands the data
 * to UpdateLv and clears isbusy. UpdateLv builds a new adapter for page 1 and appends to the tab's
 * list for later pages.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UserAdapter;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.VoiceAdapter;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.modal.UserItem;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.PullView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面Tabs activity
 */
public class RecActivity extends BaseActivity implements
		TabHostActivity.IRepeatRfresh {

	/**
	 * The list currently shown; null until UpdateLv or PageChanged first sets it.
	 */
	private ListView curView;

	private List<PullView> viewList;
	/**
	 * Backing lists for tabs 0, 1 and 2: replaced by the worker on page-1 loads and appended to by
	 * UpdateLv on later pages; the adapters are built over these lists.
	 */
	private List<UserItem> recusers = new ArrayList<UserItem>();
	private List<VoiceItem> shenqus = new ArrayList<VoiceItem>();
	private List<VoiceItem> tingtings = new ArrayList<VoiceItem>();

	private Button[] tabbtns = new Button[3];
	private int[] btnbg = new int[] { R.drawable.topright, R.drawable.topmind,
			R.drawable.topleft };
	/**
	 * Ordered opposite to the tabs for the outer pair; PageChanged maps the index before picking
	 * one.
	 */
	private int[] btnbg_on = new int[] { R.drawable.topleft_,
			R.drawable.topmind_, R.drawable.topright_ };
	private int listType = 2;// 当前用户选择的哪个tab，0左，1中间 ，2右

	private UserAdapter recadapter;
	private VoiceAdapter suibadatper;
	private VoiceAdapter shenqadapter;
	private int[] pages = new int[] { 1, 1, 1 }; // 各个tab的当前页
	/**
	 * Tab 2 starts as loaded because onCreate fetches it, so selecting it never starts a second
	 * load; tabs 0 and 1 load on first selection. A flag only ever turns true, when a response for
	 * that tab arrives.
	 */
	private Boolean[] loaded = new Boolean[] { false, false, true };

	private ProgressBar prog_loading;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_rec);
		InitTabs();
		InitButtons();
		// Level refresh is deferred by one second, run on the main thread through loadingHandler.
		loadingHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setPointLvl();
			}
		}, 1000);
		// Initial load: listType is 2 here, so this fetches tab 2's first page.
		new Thread(loadingRunnable).start();
		TabHostActivity hostActivity = (TabHostActivity) this.getParent();
		// Registers this activity with its TabHostActivity parent under TAGS[0].
		hostActivity.addSonTab(TabHostActivity.TAGS[0], this);
	}

	void InitButtons() {
		Button btn1 = (Button) this.findViewById(R.id.btn_tab_rec);
		btn1.setOnClickListener(btnClicked);
		tabbtns[0] = btn1;
		Button btn2 = (Button) this.findViewById(R.id.btn_tab_shengqu);
		btn2.setOnClickListener(btnClicked);
		tabbtns[1] = btn2;
		Button btn3 = (Button) this.findViewById(R.id.btn_tab_tingting);
		btn3.setOnClickListener(btnClicked);
		tabbtns[2] = btn3;

		prog_loading = (ProgressBar) findViewById(R.id.prog_loading);

		Button recordBtn = (Button) this.findViewById(R.id.btn_record);
		recordBtn.setOnClickListener(btnClicked);
	}

	private View.OnClickListener btnClicked = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_tab_tingting:
				PageChanged(2);
				break;
			case R.id.btn_tab_shengqu:
				PageChanged(1);
				break;
			case R.id.btn_tab_rec:
				PageChanged(0);
				break;
			case R.id.btn_record:
				Intent intent = new Intent(RecActivity.this,
						PreRecordActivity.class);
				// The static MacroDef.EDIT_MODAL is set to 3 before the record screen starts.
				MacroDef.EDIT_MODAL = 3;
				RecActivity.this.startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapterView, View item, int pos,
				long arg3) {
			Log.i("lwy.weiyu", "RecActivity-> itemclicked");
			ListView lv = (ListView) adapterView;
			// Both list kinds open the author's space: users by userid, voices by their UserId.
			switch (lv.getId()) {
			case R.id.lv_tab_recuser:
				UserItem user = (UserItem) lv.getItemAtPosition(pos);
				goUserSpace(user.userid);
				break;

			case R.id.lv_tab_shenqu:
			case R.id.lv_tab_tingting:
				VoiceItem voice = (VoiceItem) lv.getItemAtPosition(pos);
				goUserSpace(voice.UserId);
				Log.i("lwy.weiyu", "RecActivity->itemclick call");
				break;

			default:
				break;
			}
		}
	};

	void goVoiceDetail(boolean startPlay, String vid) {
		Intent intent = new Intent(this, VDetailActivity.class);
		intent.putExtra("EXTRA_VID_KEY", vid);
		intent.putExtra("EXTRA_AUTOPLAY", startPlay);
		this.startActivity(intent);
	}

	void goUserSpace(int uid) {
		Intent intent = new Intent(RecActivity.this, USpaceActivity.class);
		intent.putExtra("EXTRA_UID", uid);
		this.startActivity(intent);
	}

	/**
	 * Reselecting the current tab does nothing. A tab not yet loaded shows the progress bar and
	 * starts a load; a loaded tab is just shown as it is.
	 */
	void PageChanged(int index) {
		if (listType == index)
			return;
		listType = index;

		if (curView != null) {
			curView.setVisibility(View.GONE);
		}
		curView = viewList.get(index);
		curView.setVisibility(View.VISIBLE);

		Boolean has = loaded[index];
		tabbtns[0].setBackgroundResource(btnbg[0]);
		tabbtns[1].setBackgroundResource(btnbg[1]);
		tabbtns[2].setBackgroundResource(btnbg[2]);
		int tmp = index;

		// Index 0 uses btnbg_on[2] (topright_), index 2 uses btnbg_on[0] (topleft_), and index 1
		// keeps topmind_, matching the unselected drawables in btnbg.
		if (index == 0)
			tmp = 2;
		else if (index == 2)
			tmp = 0;
		tabbtns[index].setBackgroundResource(btnbg_on[tmp]);

		if (!has) {
			Log.i("lwy.weiyu", "RecActivity->PageChanged loading again");
			prog_loading.setVisibility(View.VISIBLE);
			// listType was already updated above, so the worker fetches the newly selected tab.
			new Thread(loadingRunnable).start();
		} else {
			prog_loading.setVisibility(View.GONE);
		}
	}

	void InitTabs() {
		// The order added here defines the tab indexes used by pages, loaded, listType and the
		// handler.
		viewList = new ArrayList<PullView>(3);
		viewList.add((PullView) this.findViewById(R.id.lv_tab_recuser));
		viewList.add((PullView) this.findViewById(R.id.lv_tab_shenqu));
		viewList.add((PullView) this.findViewById(R.id.lv_tab_tingting));

		viewList.get(0).setOnItemClickListener(itemClicked);
		// Every list gets header and footer pulls wired to the same callback, which acts on the
		// current listType.
		viewList.get(0).headFooter(true, true, iPullCallback);

		viewList.get(1).setOnItemClickListener(itemClicked);
		viewList.get(1).headFooter(true, true, iPullCallback);

		viewList.get(2).setOnItemClickListener(itemClicked);
		viewList.get(2).headFooter(true, true, iPullCallback);
	}

	private static final int MSG_LOADING_SUC = 16;
	private static final int MSG_NODATA = 17;

	private List<UserItem> tmpUserList;
	private List<VoiceItem> tmpVoiceList;

	/**
	 * Runs on the main thread; arg1 is the tab the reply belongs to, which may differ from the tab
	 * now shown.
	 */
	private Handler loadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADING_SUC:
				loaded[msg.arg1] = true;
				if (msg.arg1 == 0)
					tmpUserList = (List<UserItem>) msg.obj;
				else
					tmpVoiceList = (List<VoiceItem>) msg.obj;
				UpdateLv(msg.arg1);
				viewList.get(msg.arg1).setState(0);
				break;

			case MSG_NODATA:
				loaded[msg.arg1] = true;
				UtilTools.showT(RecActivity.this, "没有更多数据了");
				viewList.get(msg.arg1).setState(0);
				// The page was bumped before an empty load, so stepping it back keeps the next
				// request on the same number: page 3 came back empty, pages returns to 2, and the
				// next pull asks for 3 again.
				if (pages[msg.arg1] > 1)
					pages[msg.arg1]--;
				break;
			}
			// Cleared for either message, letting the pull callbacks start another load.
			isbusy = false;
		}
	};

	private Runnable loadingRunnable = new Runnable() {
		@Override
		public void run() {
			// listType is read once so the reply is tagged with the tab that was requested, even
			// if the user switches tabs meanwhile.
			int curindex = listType;
			Object result;
			if (curindex == 0) {
				List<UserItem> users = getRecUserItems();
				// Page 1 replaces the tab's list outright. Later pages pass the result through the
				// message to the tmp list for UpdateLv to append. An empty later page reports
				// MSG_NODATA instead of success.
				if (pages[curindex] == 1)
					recusers = users;
				else {
					if (users.size() == 0) {
						loadingHandler.obtainMessage(MSG_NODATA, curindex, 0).sendToTarget();
						return;
					}
				}
				result = users;
			} else if (curindex == 1) {
				// Tab 1 uses sort type "2"; tab 2 below uses "5".
				List<VoiceItem> voices = getVoicesOrder("2");
				if (pages[curindex] == 1)
					shenqus = voices;
				else {
					if (voices.size() == 0) {
						loadingHandler.obtainMessage(MSG_NODATA, curindex, 0).sendToTarget();
						return;
					}
				}
				result = voices;
			} else {
				List<VoiceItem> voices = getVoicesOrder("5");
				if (pages[curindex] == 1)
					tingtings = voices;
				else {
					if (voices.size() == 0) {
						loadingHandler.obtainMessage(MSG_NODATA, curindex, 0).sendToTarget();
						return;
					}
				}
				result = voices;
			}

			// Success carries the tab in arg1 and the list in obj.
			Message msg = loadingHandler.obtainMessage(MSG_LOADING_SUC);
			msg.arg1 = curindex;
			msg.obj = result;
			loadingHandler.sendMessage(msg);
		}
	};

	/**
	 * Voice-detail requests from the users adapter open the detail screen with autoplay on.
	 */
	UserAdapter.IUserCallback iucallback = new UserAdapter.IUserCallback() {
		public void toVoiceDetail(String vid) {
			goVoiceDetail(true, vid);
		}

		public void doContact(int userid, int opetype) {
		}
	};

	/**
	 * Page 1 builds a new adapter over the list the worker just replaced. Later pages append
	 * tmpUserList or tmpVoiceList, set by the handler just before this call, and notify the
	 * existing adapter, so the page-1 adapter must already exist.
	 */
	void UpdateLv(int index) {
		
		curView = viewList.get(index);
		if (index == 0) {
			if (pages[index] == 1) {
				recadapter = new UserAdapter(this, recusers);
				recadapter.setClickCallback(iucallback);
				recadapter.setListView(curView);
				curView.setAdapter(recadapter);
			} else {
				recusers.addAll(tmpUserList);
				recadapter.notifyDataSetChanged();
			}
		} else if (index == 1) {
			if (pages[index] == 1) {
				shenqadapter = new VoiceAdapter(this, curView, shenqus,
						new VoiceAdapter.PlayCallback() {
							public void Playing(VoiceItem voice) {
								PlayClick(voice);
							}

							public void toDetail(VoiceItem voice) {
								Intent intent = new Intent(
										WyApplication.getInstance(),
										USpaceActivity.class);
								intent.putExtra("EXTRA_UID", voice.UserId);
								RecActivity.this.startActivity(intent);
							}
						});
				curView.setAdapter(shenqadapter);
			} else {
				shenqus.addAll(tmpVoiceList);
				shenqadapter.notifyDataSetChanged();
			}
		} else if (index == 2) {
			if (pages[index] == 1) {
				suibadatper = new VoiceAdapter(this, curView, tingtings,
						new VoiceAdapter.PlayCallback() {
							public void Playing(VoiceItem voice) {
								Log.i("lwy.weiyu", "RecActivity->playing call");
								PlayClick(voice);
							}

							public void toDetail(VoiceItem voice) {
								Log.i("lwy.weiyu",
										"RecActivity->ident click call");
								Intent space = new Intent(
										WyApplication.getInstance(),
										USpaceActivity.class);
								space.putExtra("EXTRA_UID", voice.UserId);
								RecActivity.this.startActivity(space);
							}
						});
				curView.setAdapter(suibadatper);
			} else {
				tingtings.addAll(tmpVoiceList);
				suibadatper.notifyDataSetChanged();
			}
		}
		// Hides the progress bar after any tab is updated.
		prog_loading.setVisibility(View.GONE);
	}

	@Override
	public void headRefresh() {
		// Delegates to the current tab's PullView, which starts its own loading.
		viewList.get(listType).forceLoading();
	}

	public void PlayClick(VoiceItem voice) {
		Intent intent = new Intent(RecActivity.this, VDetailActivity.class);
		intent.putExtra("EXTRA_VID_KEY", voice.VoiceID);
		intent.putExtra("EXTRA_AUTOPLAY", (int) 1);
		RecActivity.this.startActivity(intent);
	}

	/* 获取推荐用户列表 */
	List<UserItem> getRecUserItems() {
		List<UserItem> list = new ArrayList<UserItem>();
		// A new HttpTool for each request. Parse errors are printed and the items parsed before
		// the error are returned, so the result can be partial or empty.
		HttpTool tool = new HttpTool();
		// Reads tab 0's page when the request is made.
		String ret = tool.HttpGet("user.aspx?act=recuser&page="
				+ String.valueOf(pages[0]));
		try {
			JSONArray jsonArray = new JSONArray(ret);
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(UserItem.ParseJson(jsonArray.getJSONObject(i)));
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/*
	 * 按照sortType的参数获取排序的声音列表
	 */
	List<VoiceItem> getVoicesOrder(String sortType) {
		List<VoiceItem> list = new ArrayList<VoiceItem>();
		HttpTool tool = new HttpTool();
		// The page follows the sort type: "2" reads pages[1], "5" reads pages[2], and any other
		// value uses the current listType's page.
		String ret = tool.HttpGet("voice.aspx?act=recvoice&sorttype="
				+ sortType + "&pageindex=" + String.valueOf(pages["2".equals(sortType) ? 1
						: "5".equals(sortType) ? 2 : listType]));
		// A response of at most one character counts as a network failure: a toast is shown and an
		// empty list is returned. On page 1 that empties the tab; on later pages the worker
		// reports no data.
		if (ret.length() <= 1) {
			// called from a worker thread, so the toast goes to the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(RecActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// JSON errors are swallowed and whatever was parsed so far is returned.
			try {
				JSONArray jsarrayArray = new JSONArray(ret);
				for (int i = 0; i < jsarrayArray.length(); i++) {
					JSONObject json = jsarrayArray.getJSONObject(i);
					list.add(VoiceItem.Parse(json));
				}
				return list;
			} catch (JSONException ex) {
			}
		}
		return list;
	}

	/**
	 * isbusy stops overlapping pull loads; it is set here and cleared by loadingHandler.
	 */
	private PullView.PullViewCallback iPullCallback = new PullView.PullViewCallback() {
		public void refresh() {
			if (!isbusy) {
				isbusy = true;
				// A refresh resets the current tab to page 1, so the worker replaces that tab's
				// list.
				pages[listType] = 1;
				new Thread(loadingRunnable).start();
			}
		}

		public void getPager() {
			if (!isbusy) {
				isbusy = true;
				// The page is incremented before the request; an empty result makes the handler
				// step it back.
				pages[listType]++;
				new Thread(loadingRunnable).start();
			}
		}
	};
}
