/*
 * Screen used after recording, in two modes chosen by the global MacroDef.EDIT_MODAL. In the
 * publish mode it takes the recorded VoiceItem from the intent, plays it back, and uploads it
 * through WyApi under a required title. In edit mode (2) it loads the voice's details, then
 * toggles whether the voice is public. Replies from both modes come back on one Handler under the
 * MSG_* codes, and vid being non-null is what marks edit mode for the header button.
 */
package com.zallarix.weiyu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.lib.tool.ActivityUtil;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.server.WyApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音之后：试听、起标题、发布（voice.aspx upvoice，由程序的WyApi.addVoice编码录音并上传）。
 * 发布后关闭录音前的各界面；注册流程（EDIT_MODAL 1）进入主界面，否则返回。
 * EDIT_MODAL 2（语音详情的"编辑"，extra "vid"）：载入voicedetail显示标题，右上按钮公开或不公开这段语音
 * （opevoice 10/11，同VMeListActivity）；后台没有修改标题的接口，所以标题只显示，不提交。
 */
public class AfterRecordActivity extends BaseActivity {
	/**
	 * The three codes must differ, because one Handler dispatches on msg.what.
	 */
	private static final int MSG_UPLOAD = 16;
	private static final int MSG_DETAIL = 17;
	private static final int MSG_PUB = 18;
	/**
	 * voice is set only outside edit mode, and vid only in edit mode.
	 */
	private VoiceItem voice; // 录音的类型、话题id、长度
	private EditText editTitle;
	private Button btnPlay;
	private TextView tvVlong;
	private String vid; // 编辑模式：语音id
	private int pub; // 编辑模式：1 公开，0 未公开

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		FullScreem();
		setContentView(R.layout.activity_after_record);
		editTitle = (EditText) findViewById(R.id.edit_after_title);
		btnPlay = (Button) findViewById(R.id.btn_after_play);
		tvVlong = (TextView) findViewById(R.id.tv_after_vlong);
		if (MacroDef.EDIT_MODAL == 2) {
			setHead(true, false, "编辑语音", "", clickListener);
			// In edit mode the title is only shown, so the field is disabled and the play button
			// is hidden.
			editTitle.setEnabled(false);
			btnPlay.setVisibility(View.GONE);
			vid = getIntent().getStringExtra("vid");
			String url = "voice.aspx?act=voicedetail&vid=" + vid;
			// The reply reaches the handler as MSG_DETAIL, which fills the title, the length and
			// pub, and then shows the button.
			new NetreqThread(handler, MSG_DETAIL, url, GetHttp()).start();
		} else {
			voice = getIntent().getParcelableExtra(RecordingActivity.VOICE_FOR_PARCEL);
			setHead(true, true, "发布语音", "发布", clickListener);
			// The length is shown with a double-prime suffix, for example 12 as "12''".
			tvVlong.setText(voice.Vlong + "''");
			btnPlay.setOnClickListener(clickListener);
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_header_next:
				// vid is non-null only in edit mode, so the same header button either toggles
				// visibility or publishes.
				if (vid != null)
					setPub();
				else
					publish();
				break;
			case R.id.btn_after_play:
				// "[local]"：播放刚录的VoiceTool.WAV_NAME
				VoicePlayer.getInstance().setReverse(false);
				VoicePlayer.getInstance().PalyVoice("[local]", btnPlay, voice.Vlong);
				break;
			}
		}
	};

	void publish() {
		String title = editTitle.getText().toString().trim();
		// An empty title is rejected before the busy check, so no request starts.
		if (title.length() == 0) {
			UtilTools.showT(this, "请输入标题");
			return;
		}
		// isbusy blocks a second tap while an upload runs; the MSG_UPLOAD handler clears it.
		if (isbusy)
			return;
		isbusy = true;
		// Playback is stopped before uploading the recording.
		VoicePlayer.stop();
		dlgLoading = ViewUtil.showLoading(this, "发布中...");
		WyApi.getInstance().addVoice(handler, MSG_UPLOAD, voice.Vlong, voice.VoiceType, voice.ForId, title);
	}

	/** 编辑模式：公开（opevoice 10）或不公开（11） */
	void setPub() {
		// The opposite of the current state is sent: pub 1 gives opetype 11, pub 0 gives 10.
		String url = "voice.aspx?act=opevoice&opetype=" + (pub == 1 ? 11 : 10) + "&vid=" + vid;
		new NetreqThread(handler, MSG_PUB, url, GetHttp()).start();
	}

	/** 右上按钮显示可做的操作 */
	void showPub() {
		Button next = (Button) findViewById(R.id.btn_header_next);
		next.setText(pub == 1 ? "不公开" : "公开");
		next.setOnClickListener(clickListener);
		next.setVisibility(View.VISIBLE);
	}

	/** 发布成功：关闭PreRecord、Recording（注册时还有注册各步），注册流程进入主界面 */
	void toNext() {
		// Earlier screens are closed before the main screen starts; this activity then finishes
		// itself.
		ActivityUtil.finishAll();
		if (MacroDef.EDIT_MODAL == 1) {
			// Switching to 3 keeps later screens from treating the app as still registering.
			MacroDef.EDIT_MODAL = 3; // 注册完成
			startActivity(new Intent(this, TabHostActivity.class));
		}
		finish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD:
				// The loading dialog and the busy flag are reset before the result is checked, so
				// a failure allows another try.
				hideLoading();
				isbusy = false;
				RetMsg ret = new RetMsg(msg.obj.toString());
				if (ret.AllSuc())
					toNext();
				else
					UtilTools.showT(AfterRecordActivity.this, ret.GetMsg().length() > 0 ? ret.GetMsg() : "发布失败");
				break;
			case MSG_DETAIL:
				try {
					JSONObject json = new JSONObject(msg.obj.toString());
					// A missing title or pub throws and takes the error branch, which closes the
					// screen; a missing vlong shows as 0.
					editTitle.setText(json.getString("title"));
					tvVlong.setText(json.optInt("vlong") + "''");
					pub = json.getInt("pub");
					showPub();
				} catch (JSONException e) {
					UtilTools.showT(AfterRecordActivity.this, "网络错误");
					finish();
				}
				break;
			case MSG_PUB:
				RetMsg pubRet = new RetMsg(msg.obj.toString());
				if (pubRet.AllSuc()) {
					// On success the state flips locally between 1 and 0 without reloading the
					// details.
					pub = 1 - pub;
					showPub();
				} else
					UtilTools.showT(AfterRecordActivity.this, pubRet.GetMsg().length() > 0 ? pubRet.GetMsg() : "网络错误");
				break;
			}
		}
	};
}
