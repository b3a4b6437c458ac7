/*
 * Shows the logged-in user's own profile screen. On each resume, a worker thread fetches the
 * user's details by login id and posts the raw response to the main-thread handler. The handler
 * parses it, fills the header views, requests the avatar, and then starts a second worker that
 * fetches up to five of the user's voices. The parsed UserDetail is kept in uDetail and shared
 * with the click listener, which opens the record, edit, space, more-voices, avatar and
 * voice-detail screens. The three menu rows get their click listeners only after a details
 * response has arrived.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import com.zallarix.weiyu.utils.TimeUtil;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.ImgAsyncLoad;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.IdentPhotoActivity;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.DataHolder;
import com.zallarix.weiyu.ui.VoiceLineAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MeActivity extends BaseActivity {

	/**
	 * Where the downloaded avatar is saved as a JPEG, inside the folder from HttpTool.GetFolder();
	 * computed once when the class loads.
	 */
	public static String IDENT_PATH = HttpTool.GetFolder() + "ident.jpg";

	/**
	 * A single listener serves the voice list's item clicks and the clicks of every clickable
	 * view, branching on view id.
	 */
	private EventListener listener = new EventListener();
	private ListView lvVoices;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_me);
		lvVoices = (ListView) this.findViewById(R.id.lv_voices);
		lvVoices.setOnItemClickListener(listener);
		lvVoices.setFocusable(false);
		ImageView identView = (ImageView) this.findViewById(R.id.img_uitem1_ident);
		identView.setOnClickListener(listener);
		this.setHead(false, false, "我", "", null);
		isOnCreate = true;
	}

	private boolean isOnCreate;

	/**
	 * Skipped entirely when networkErr is set, which udetailCallback does on a failed parse just
	 * before this runs.
	 */
	private void setViews() {
		if (!networkErr) {
			TextView tv = (TextView) this.findViewById(R.id.tv_uitem1_age);
			tv.setText(String.valueOf(TimeUtil.age(uDetail.birthday)));
			// Sex 0 gets the woman badge; any other value keeps the layout's default background.
			if (uDetail.sex == 0) {
				tv.setBackgroundResource(R.drawable.btn_woman);
			}
			TextView tv1 = (TextView) this.findViewById(R.id.tv_uitem1_name);
			tv1.setText(uDetail.nickname);

			TextView tv2 = (TextView) this.findViewById(R.id.tv_uitem1_label1);
			// Joins the marry, star and province fields with commas, so values A, B and C show as
			// "A,B,C".
			tv2.setText(String.format("%s,%s,%s", uDetail.marry, uDetail.star,
					uDetail.province));

			TextView tv3 = (TextView) this.findViewById(R.id.tv_uitem1_level);
			tv3.setText(UtilTools.Point2Level(uDetail.points).toString());

			TextView tv4 = (TextView) this.findViewById(R.id.tv_uitem1_gold);
			tv4.setText("微点：" + uDetail.golden);

			TextView tv5 = (TextView) this.findViewById(R.id.tv_uitem1_points);
			tv5.setText("积分：" + uDetail.points);
		}
	}

	/* 获取自己的头像 */
	void getIdent() {
		// Needs a parsed detail with a positive uid; otherwise no image request is made.
		if (uDetail != null && uDetail.uid > 0) {
			ImgAsyncLoad itool = new ImgAsyncLoad(true);
			itool.loadBitmap(uDetail.getIdent(), "", uDetail.sex, new ImgAsyncLoad.ImageCallBack() {
				// Shows the loaded bitmap, then overwrites IDENT_PATH with a quality-100 JPEG
				// copy; the stream is closed in finally so a failed compress still releases the
				// file, and write errors are only printed.
				public void loadSuc(Bitmap bmp, String tagName) {
					ImageView ident = (ImageView) MeActivity.this.findViewById(R.id.img_uitem1_ident);
					ident.setImageBitmap(bmp);
					try {
						FileOutputStream out = new FileOutputStream(IDENT_PATH);
						try {
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						} finally {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Details are fetched again on every resume, on a new thread so the network call stays off
		// the main thread; the result returns through handle.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		}).start();
	}

	private UserDetail uDetail;

	/* 获取用户明细，作为自己的用户明细 */
	void udetailCallback(String ret) {
		// parseJson decides whether the response is usable; on failure the activity finishes and
		// networkErr is set, which also stops voicesRun from fetching.
		if (this.parseJson(ret)) {
			uDetail = UserDetail.parse(ret);
			// The uid is taken from the login state rather than the response.
			uDetail.uid = HttpTool.GetLogin();
			// An empty nickname shows a prompt to log in again and finishes the screen, but the
			// detail is still stored and the rest of this method still runs.
			if (uDetail.nickname.length() == 0) {
				UtilTools.showT(this, "请退出重登录");
				this.finish();
			}
			this.GetHttp().setLoginDetail(uDetail);
		} else {
			this.finish();
			networkErr = true;
		}
		RelativeLayout menu = (RelativeLayout) this.findViewById(R.id.rel_record);
		menu.setOnClickListener(listener);

		RelativeLayout menu1 = (RelativeLayout) this.findViewById(R.id.rel_edit);
		menu1.setOnClickListener(listener);

		RelativeLayout menu2 = (RelativeLayout) this.findViewById(R.id.rel_viewspace);
		menu2.setOnClickListener(listener);

		// Once details are in: refresh the level indicator, request the avatar, and fetch the
		// voice list on a new thread, which reads uDetail.uid.
		this.setPointLvl();
		this.getIdent();
		new Thread(voicesRun).start();
	}

	private void initData() {
		// Runs on the worker started in onResume; the raw response string is posted as msg.obj and
		// parsed later on the main thread.
		int uid = HttpTool.GetLogin();
		String ret = this.GetHttp().HttpGet(
				"user.aspx?act=userdetails&uid=" + String.valueOf(uid));
		handle.sendMessage(handle.obtainMessage(MSG_UDETAIL_SUC, ret));
	}

	class EventListener implements View.OnClickListener, AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parentView, View itemView,
				int pos, long arg3) {
			ListView lv = (ListView) parentView;
			VoiceItem voiceItem = (VoiceItem) lv.getItemAtPosition(pos);
			Intent intent = new Intent(MeActivity.this, VDetailActivity.class);
			intent.putExtra("EXTRA_VID_KEY", voiceItem.VoiceID);
			MeActivity.this.startActivity(intent);
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_record:
				// 录音，跳Activity
				Intent recordIntent = new Intent(MeActivity.this,
						PreRecordActivity.class);
				MeActivity.this.startActivity(recordIntent);
				break;

			case R.id.rel_edit:
				// 编辑
				DataHolder.udetail = uDetail;
				Intent editIntent = new Intent(MeActivity.this,
						EditSpaceActivity.class);
				MeActivity.this.startActivity(editIntent);
				break;

			case R.id.rel_viewspace:
				// 查看个人空间
				Intent space = new Intent(MeActivity.this, USpaceActivity.class);
				space.putExtra("EXTRA_UID", uDetail.uid);
				MeActivity.this.startActivity(space);
				break;

			case R.id.tv_morevoice:
				Intent more = new Intent(MeActivity.this, VMeListActivity.class);
				more.putExtra("EXTRA_UID", uDetail.uid);
				MeActivity.this.startActivity(more);
				break;
			// Avatar clicks open IdentPhotoActivity with EXTR_EDIT_IDENT set to 1.
			case R.id.img_uitem1_ident: // 头像按钮
				Intent editIdent = new Intent(MeActivity.this,
						IdentPhotoActivity.class);
				editIdent.putExtra("EXTR_EDIT_IDENT", 1);
				MeActivity.this.startActivity(editIdent);
				break;

			default:
				break;
			}
		}
	}

	private static final int MSG_COMPLETE = 16;
	private static final int MSG_UDETAIL_SUC = 17;
	private VoiceLineAdapter adapter;
	List<VoiceItem> items;

	/**
	 * Main-thread handler for both workers: MSG_UDETAIL_SUC carries the details response string,
	 * MSG_COMPLETE carries the parsed voice list.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch ((msg.what)) {
			case MSG_COMPLETE:
				items = (List<VoiceItem>) msg.obj;
				adapter = new VoiceLineAdapter(MeActivity.this, items);
				lvVoices.setAdapter(adapter);
				// With zero voices the empty label is shown; otherwise the list is made visible.
				if (adapter == null || adapter.getCount() <= 0) {
					// tv_empty .VISIBLE
					TextView empView = (TextView) findViewById(R.id.tv_empty);
					empView.setVisibility(View.VISIBLE);
				} else {
					lvVoices.setVisibility(View.VISIBLE);
				}
				ViewUtil.ajustVoiceItemHeight(lvVoices);
				TextView tv_more = (TextView) findViewById(R.id.tv_morevoice);
				if (adapter == null) {
					tv_more.setVisibility(View.INVISIBLE);
				} else {
					// The more-voices link becomes clickable only after a voice list has arrived.
					tv_more.setOnClickListener(listener);
				}
				break;
				
			case MSG_UDETAIL_SUC:
				udetailCallback(msg.obj.toString());
				setViews();
				break;
			}

		}
	};

	/**
	 * Fetches page 1 at five per page for uDetail.uid with pub=-1 and tags each item with that
	 * uid. The list is posted even when the response fails parseJson (empty) or hits a JSON error
	 * midway (partial).
	 */
	private Runnable voicesRun = new Runnable() {
		@Override
		public void run() {
			if (!networkErr) {
				List<VoiceItem> items = new ArrayList<VoiceItem>();
				String ret = GetHttp().HttpGet(
						"voice.aspx?act=personvoice&page=1&perpage=5&pub=-1&uid="
								+ String.valueOf(uDetail.uid));
				if (parseJson(ret)) {
					try {
						JSONArray jsarr = new JSONArray(ret);
						for (int i = 0; i < jsarr.length(); i++) {
							VoiceItem voiceItem = VoiceItem.Parse(jsarr
									.getString(i));
							voiceItem.UserId = uDetail.uid;
							items.add(voiceItem);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("lwy.weiyu",
							"uspaceactivity-> got voicenum "
									+ String.valueOf(items.size()));
				}
				handle.sendMessage(handle.obtainMessage(MSG_COMPLETE, items));
			}
		};
	};

}
