package com.zallarix.weiyu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.WyConfig;
import com.zallarix.weiyu.adapter.ListenAdapter;
import com.zallarix.weiyu.adapter.SayAdapter;
import com.zallarix.weiyu.anim.RotateYAnimation;
import com.zallarix.weiyu.model.ListenItem;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.SayItem;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.db.DBHelper;
import com.zallarix.weiyu.utils.db.FieldBuilder;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.NodataCtrl;
import com.zallarix.weiyu.widget.PullListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

	private static final String LOG_TAG = "MainActivity";

	private PullListView listViewListen;
	private PullListView listViewSay;
	private NodataCtrl nodata;

	private List<ListenItem> listenItemList;
	private List<SayItem> sayItemList;

	private SayAdapter sayAdapter;
	private ListenAdapter listenAdapter;

	private int type;
	private int clickPos;
	private boolean isAutoRefresh;

	public final static int TYPE_LISTEN = 1;
	public final static int TYPE_SAY = 2;

	private RotateYAnimation reverseRotateYAnim, rotateYAnim;

	private int pageSize = 15;// 每页15条
	private int pageIndex = 1;// 页标

	public static final int DO_TASK = 21;
	public static final int REFRESH_SAY_INFO = 20;
	public static final int REFRESH_LISTEN_INFO = 18;
	public static final int GET_UN_READ_MSG = 28;
	public static final int LOAD_MORE_LISTEN_INFO = 17;
	public static final int LOAD_MORE_SAY_INFO = 19;
	static final int MSG_CHECK_UPDATE = 22;
	static final int MSG_NO_RESPONSE = 27;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH_LISTEN_INFO:
				try {
					refreshCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case LOAD_MORE_LISTEN_INFO:
				try {
					loadMoreCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case LOAD_MORE_SAY_INFO:
				try {
					loadMoreSayCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case REFRESH_SAY_INFO:
				try {
					refreshSayCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case DO_TASK:
				try {
					doTaskCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case MSG_CHECK_UPDATE:
				versionCallback(msg.obj.toString());
				break;
			case GET_UN_READ_MSG:
				try {
					getUnReadMsgCallback(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);

				}
				break;
			default:
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setViews();
		setHead();
		type = getIntent().getIntExtra("type", TYPE_LISTEN);
		loadLocaldata();
		if (type == TYPE_LISTEN)
			changeToListen();
		else if (type == TYPE_SAY)
			changeToSay();
		checkVersion();
		checkCache();

	}

	private void loadLocaldata() {
		try {
			String ret = DBHelper.getInstance().getHttpResult(
					FieldBuilder.listenList);
			if (!TextUtils.isEmpty(ret))
				refreshCallBack(ret);

			ret = DBHelper.getInstance().getHttpResult(FieldBuilder.sayList);
			if (!TextUtils.isEmpty(ret))
				refreshSayCallBack(ret);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		listViewListen.autoRefresh();
		listViewSay.autoRefresh();
		isAutoRefresh = true;
	}

	void checkVersion() {
		UrlString pam = new UrlString("sets.aspx");
		pam.putParame("act", "globalset");
		pam.putParame("setkeys", "androidedition");
		WyApi.getInstance().httpGet(handler, MSG_CHECK_UPDATE, pam);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void setViews() {
		listenItemList = new ArrayList<ListenItem>();
		listViewListen = (PullListView) findViewById(R.id.list_view_listen);
		listViewListen
				.setPullListViewListener(new PullListView.PullListViewListener() {
					@Override
					public void refresh() {
						Log.i(LOG_TAG, "refresh");
						WyApi.getInstance().getListenItem(handler,
								REFRESH_LISTEN_INFO, pageSize, "");
						SimplePlayer.getInstance().stop();
					}

					@Override
					public void loadMore() {
						Log.i(LOG_TAG, "loadMore");
						if (listenItemList.size() > 0)
							WyApi.getInstance().getListenItem(
									handler,
									LOAD_MORE_LISTEN_INFO,
									pageSize,
									listenItemList.get(
											listenItemList.size() - 1).lastTime);
					}
				});
		listViewListen.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MainActivity.this,
						VDetailActivity.class);
				intent.putExtra("vid",
						listenItemList.get(position - 1).vId);
				startActivityForResult(intent, 1);
			}
		});

		listViewListen.setScrollListener(new PullListView.ScrollListener() {
			@Override
			public void touchScroll() {
				listenAdapter.setLoadFromUrl(true);
			}

			@Override
			public void idle() {
				listenAdapter.setLoadFromUrl(true);
				listenAdapter.notifyDataSetChanged();
			}

			@Override
			public void fling() {
				listenAdapter.setLoadFromUrl(false);
			}
		});

		sayItemList = new ArrayList<SayItem>();
		listViewSay = (PullListView) findViewById(R.id.list_view_say);
		listViewSay
				.setPullListViewListener(new PullListView.PullListViewListener() {
					@Override
					public void refresh() {
						Log.i(LOG_TAG, "refresh");
						pageIndex = 1;
						WyApi.getInstance().getSayItem(handler,
								REFRESH_SAY_INFO, pageSize, pageIndex);
					}

					@Override
					public void loadMore() {
						Log.i(LOG_TAG, "loadMore");
						if (sayItemList.size() > 0) {
							pageIndex++;
							WyApi.getInstance().getSayItem(handler,
									LOAD_MORE_SAY_INFO, pageSize, pageIndex);
						}
					}
				});
		sayAdapter = new SayAdapter(MainActivity.this, sayItemList);
		listViewSay.setAdapter(sayAdapter);
		listViewSay.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (WyApplication.getUserId() <= 0) {
					ActivityUtil.toLogin(MainActivity.this, LoginActivity.REQ_ROCORD);
				} else {
					clickPos = position - 2;
					DialogUtil.showRecordDialog(MainActivity.this,
							sayItemList.get(clickPos).vTitle, new DialogUtil.IDialogClick() {
								@Override
								public void onSure(String value) {
									DialogUtil.showT(R.string.voice_upload,
											true);
									setCanTouch(false);
									WyApi.getInstance().doTask(handler,
											DO_TASK,
											sayItemList.get(clickPos).tId,
											Integer.parseInt(value));
								}

								@Override
								public void onCancel() {
								}
							});
				}
			}
		});

		listViewSay.setSlideRemoveListener(new PullListView.SlideRemoveListener() {
			@Override
			public void start() {
			}

			@Override
			public void end() {
				sayAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.frame_listen).setOnClickListener(clickListener);
		findViewById(R.id.frame_say).setOnClickListener(clickListener);
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
		imageViewLeft.setBackgroundResource(R.drawable.top_user_me);
		imageViewLeft.setVisibility(View.VISIBLE);
		imageViewLeft.setOnClickListener(clickListener);

		imageViewRight.setBackgroundResource(R.drawable.top_mail);
		imageViewRight.setVisibility(View.VISIBLE);
		imageViewRight.setOnClickListener(clickListener);

		textViewCenter.setText("听听");
		textViewCenter.setVisibility(View.VISIBLE);
		textViewRight.setVisibility(View.GONE);
	}

	void setNoDataShow() {
		if (type == TYPE_LISTEN) {
			findViewById(R.id.frame_no_data).setVisibility(View.GONE);
			return;
		}
		if (sayItemList == null || sayItemList.size() <= 0) {
			if (nodata == null) {
				nodata = (NodataCtrl) findViewById(R.id.no_data);
				nodata.setTitle(getResources().getString(
						R.string.main_nodata_title));
				nodata.setNobottom();
				nodata.setImage(R.raw.no_say);
			}
			findViewById(R.id.frame_no_data).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.frame_no_data).setVisibility(View.GONE);
	}

	void versionCallback(String str) {
		if (TextUtils.isEmpty(str) || str.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			try {
				JSONObject jObj = new JSONObject(str);
				String editon = jObj.optString("androidedition");
				String s[] = editon.split(",");// 版本号，是否强更
				if (s.length == 2) {
					int lastediton = Integer.parseInt(s[0]);
					if (lastediton > WyConfig.CUR_EDITON) {
						if (s[1].compareTo("forceupdate") == 0)
							forceupdate = true;
						showUpdateDlg();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	boolean forceupdate = false;

	void showUpdateDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("微雨提示");
		String msgString = "有最新版本，是否需要更新？";
		if (forceupdate)
			msgString = "微雨有重要更新，请下载后使用";
		builder.setMessage(msgString);
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = WyConfig.DOWNLOAD_URL;
				Uri uri = Uri.parse(url);
				Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent1);
				dialog.dismiss();
			}
		});
		if (!forceupdate)
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		builder.create().show();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.frame_listen:
				if (type == TYPE_SAY) {
					type = TYPE_LISTEN;
					playAnim(TYPE_LISTEN);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listViewListen.clearAnimation();
							listViewSay.clearAnimation();
							changeToListen();
						}
					}, animTime);
				} else {
					listViewListen.autoRefresh();
					return;
				}
				break;
			case R.id.frame_say:
				if (type == TYPE_LISTEN) {
					type = TYPE_SAY;
					playAnim(TYPE_SAY);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listViewListen.clearAnimation();
							listViewSay.clearAnimation();
							changeToSay();
						}
					}, animTime);
				} else {
					listViewSay.autoRefresh();
					return;
				}
				break;
			case R.id.image_view_head_left:
				ActivityUtil.toMySpace(MainActivity.this, LoginActivity.REQ_CODE_MYSPACE);
				break;
			case R.id.image_view_head_right:
				ActivityUtil.toImList(MainActivity.this, LoginActivity.REQ_CODE_MAILLIST);
				break;
			default:
				break;
			}
		}

	};

	private void doTaskCallBack(Object ret) throws JSONException {
		setCanTouch(true);
		String resStr = (String) ret;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			JSONObject jObj = new JSONObject(resStr);
			if (null == jObj || jObj.optInt("code") != 1000) {
				DialogUtil.showT(R.string.upload_fail);
			} else {
				sayItemList.remove(clickPos);
				if (clickPos % 2 == 0)
					listViewSay.slideRemoveItem(clickPos + 2,
							PullListView.Direction.DIRECTION_RIGHT);
				else
					listViewSay.slideRemoveItem(clickPos + 2,
							PullListView.Direction.DIRECTION_LEFT);

				addPoint(1);
				DialogUtil.showT(R.string.upload_success);
			}
		}
	}

	private void refreshCallBack(Object ret) throws JSONException {
		String resStr = (String) ret;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			JSONObject jObj = new JSONObject(resStr);
			if (null == jObj || jObj.optInt("code") != 1000) {
				listViewListen.setRefreshResult(false);
			} else {
				JSONArray jArr = jObj.getJSONArray("msg");
				listenItemList.clear();
				for (int i = 0; i < jArr.length(); ++i) {
					ListenItem item = ListenItem
							.Parse(jArr.getJSONObject(i));
					listenItemList.add(item);
				}

				if (listenAdapter == null) {
					listenAdapter = new ListenAdapter(MainActivity.this,
							listenItemList);
					listViewListen.setAdapter(listenAdapter);
				} else
					listenAdapter.notifyDataSetChanged();
				listViewListen.setRefreshResult(true);

				DBHelper.getInstance().insertHttpResult(FieldBuilder.listenList,
						resStr);
			}
		}
	}

	private void loadMoreCallBack(Object ret) throws JSONException {
		String resStr = (String) ret;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			JSONObject jObj = new JSONObject(resStr);
			if (null == jObj || jObj.optInt("code") != 1000) {
				listViewListen.setLoadResult(2);
			} else {
				JSONArray jArr = jObj.getJSONArray("msg");
				if (jArr.length() > 0) {
					for (int i = 0; i < jArr.length(); ++i) {
						ListenItem item = ListenItem.Parse(jArr
								.getJSONObject(i));
						listenItemList.add(item);
					}
					listenAdapter.notifyDataSetChanged();
					listViewListen.setLoadResult(1);
				} else
					listViewListen.setLoadResult(3);
			}
		}
	}

	private void loadMoreSayCallBack(Object ret) throws JSONException {
		String resStr = (String) ret;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			JSONObject jObj = new JSONObject(resStr);
			if (null == jObj || jObj.optInt("code") != 1000) {
				pageIndex--;
				listViewSay.setLoadResult(2);
			} else {
				JSONArray jArr = jObj.getJSONArray("msg");
				if (jArr.length() > 0) {
					for (int i = 0; i < jArr.length(); ++i) {
						SayItem item = SayItem.Parse(jArr
								.getJSONObject(i));
						sayItemList.add(item);
					}

					sayAdapter.notifyDataSetChanged();
					listViewSay.setLoadResult(1);
				} else
					listViewSay.setLoadResult(3);
			}
		}
	}

	private void refreshSayCallBack(Object ret) throws JSONException {
		String resStr = (String) ret;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
			DialogUtil.showNetErr();
		} else {
			JSONObject jObj = new JSONObject(resStr);
			if (null == jObj || jObj.optInt("code") != 1000) {
				listViewSay.setRefreshResult(false);
			} else {
				JSONArray jArr = jObj.getJSONArray("msg");
				sayItemList.clear();
				for (int i = 0; i < jArr.length(); ++i) {
					SayItem item = SayItem.Parse(jArr
							.getJSONObject(i));
					sayItemList.add(item);
				}
				listViewSay.setRefreshResult(true);

				sayAdapter.notifyDataSetChanged();
				setNoDataShow();
				if (sayItemList.size() <= 0) {
					listViewSay.setRefreshable(false);
				}
				DBHelper.getInstance().insertHttpResult(FieldBuilder.sayList,
						resStr);
			}
		}
	}

	void playAnim(int type) {
		listViewListen.setVisibility(View.VISIBLE);
		listViewSay.setVisibility(View.VISIBLE);
		if (type == TYPE_LISTEN) {
			rotateYAnim = new RotateYAnimation(0, 0,
					ScreenUtil.getScreenWidth(this),
					ScreenUtil.getScreenHeight(this) / 2, 0, 1, 1,
					-ScreenUtil.getScreenWidth(this), 0);
			reverseRotateYAnim = new RotateYAnimation(0, 0, 0,
					ScreenUtil.getScreenHeight(this) / 2, 0, 1, 1, 0,
					ScreenUtil.getScreenWidth(this));
			findViewById(R.id.frame_no_data).setVisibility(View.GONE);
		} else if (type == TYPE_SAY) {
			rotateYAnim = new RotateYAnimation(0, 0,
					ScreenUtil.getScreenWidth(this),
					ScreenUtil.getScreenHeight(this) / 2, 0, 1, 1, 0,
					-ScreenUtil.getScreenWidth(this));
			reverseRotateYAnim = new RotateYAnimation(0, 0, 0,
					ScreenUtil.getScreenHeight(this) / 2, 0, 1, 1,
					ScreenUtil.getScreenWidth(this), 0);
		}
		rotateYAnim.setDuration(animTime);
		rotateYAnim.setInterpolator(new LinearInterpolator());
		rotateYAnim.setFillAfter(true);
		reverseRotateYAnim.setInterpolator(new LinearInterpolator());
		reverseRotateYAnim.setDuration(animTime);
		reverseRotateYAnim.setFillAfter(true);
		listViewListen.startAnimation(rotateYAnim);
		listViewSay.startAnimation(reverseRotateYAnim);
	}

	private int angle = 40;
	private int animTime = 200;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case LoginActivity.REQ_ROCORD:
				pageIndex = 1;
				WyApi.getInstance().getSayItem(handler, REFRESH_SAY_INFO,
						pageSize, pageIndex);
				break;
			}
		}
	}

	private void changeToSay() {
		type = TYPE_SAY;
		setNoDataShow();

		SimplePlayer.getInstance().stop();// 切换时停止播放
		((TextView) findViewById(R.id.text_view_head_center)).setText("说说");
		listViewListen.setVisibility(View.GONE);
		listViewSay.setVisibility(View.VISIBLE);
		findViewById(R.id.frame_listen).setBackgroundResource(
				R.color.white_trans_10);
		findViewById(R.id.frame_say).setBackgroundResource(
				R.color.button_blue_bg_trans_10);
		findViewById(R.id.frame_listen).setPadding(0, 0, 0, 0);
		findViewById(R.id.frame_say).setPadding(0, 0, 0, 0);
		((ImageView) findViewById(R.id.img_listen))
				.setImageResource(R.drawable.bottom_btn_icon_listen);
		((ImageView) findViewById(R.id.img_say))
				.setImageResource(R.drawable.bottom_btn_icon_say_);
	}

	private void changeToListen() {
		type = TYPE_LISTEN;
		setNoDataShow();

		((TextView) findViewById(R.id.text_view_head_center)).setText("听听");
		listViewListen.setVisibility(View.VISIBLE);
		listViewSay.setVisibility(View.GONE);
		findViewById(R.id.frame_listen).setBackgroundResource(
				R.color.button_blue_bg_trans_10);
		findViewById(R.id.frame_say).setBackgroundResource(
				R.color.white_trans_10);
		findViewById(R.id.frame_listen).setPadding(0, 0, 0, 0);
		findViewById(R.id.frame_say).setPadding(0, 0, 0, 0);
		((ImageView) findViewById(R.id.img_listen))
				.setImageResource(R.drawable.bottom_btn_icon_listen_);
		((ImageView) findViewById(R.id.img_say))
				.setImageResource(R.drawable.bottom_btn_icon_say);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isAutoRefresh) {
			isAutoRefresh = false;
		} else {
			if (listenItemList != null && listenItemList.size() > 0)
				WyApi.getInstance().getListenItem(handler, REFRESH_LISTEN_INFO,
						listenItemList.size(), "");
			else
				WyApi.getInstance().getListenItem(handler, REFRESH_LISTEN_INFO,
						pageSize, "");
			pageIndex = 1;
			if (sayItemList != null && sayItemList.size() > 0)
				WyApi.getInstance().getSayItem(handler, REFRESH_SAY_INFO,
						sayItemList.size(), pageIndex);
			else
				WyApi.getInstance().getSayItem(handler, REFRESH_SAY_INFO,
						pageSize, pageIndex);
			getUnReadMsg();
		}
	}

	private void getUnReadMsg() {
		wyApi.getUnReadMsg(handler, GET_UN_READ_MSG);
	}

	private void getUnReadMsgCallback(Object obj) throws JSONException {
		String resStr = (String) obj;
		if (TextUtils.isEmpty(resStr) || resStr.equals("network_unvailable")) {
		} else {
			RetMessage retMsg = new RetMessage(resStr);
			if (!retMsg.AllSuc())
				Log.i(LOG_TAG, retMsg.GetMsg());
			else {
				if (Integer.parseInt(retMsg.GetMsg()) != 0)
					findViewById(R.id.image_view_head_right).setBackgroundResource(
							R.drawable.top_mail_msg);
				else
					findViewById(R.id.image_view_head_right).setBackgroundResource(
							R.drawable.top_mail);
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				DialogUtil.showT(R.string.exit);
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				ActivityUtil.clear();
				System.exit(0);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	long exitTime = 0;

	public void checkCache() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileManager.checkCache();
			}
		}).start();
	}

	@Override
	public void onPause() {
		super.onPause();
		SimplePlayer.getInstance().stop();
		if (nodata != null) {
			nodata.stopPlay();
		}
	}
}
