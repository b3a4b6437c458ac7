/*
 * Records a voice clip, plays it back and uploads it with a one-line title. The RecorderCtrl
 * reports through irecord, which moves recordStatus from Idle to Recording to Recorded and sets
 * haverecord and vlong. Playback and upload both need a finished clip. During playback a Timer
 * posts the elapsed count to asyncHandler, which also receives the upload reply and, on success,
 * opens the clip's detail page. onPause and onStop stop the recorder, and leaving with a clip or
 * an active recording can ask for confirmation first.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyConfig;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.VoiceRecorder;
import com.zallarix.weiyu.widget.RecorderCtrl;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SuiyiRecordActivity extends BaseActivity {
	static final int MSG_UPLOAD_SUC = 170;
	static final int MSG_SOCOND_GONE = 171;
	int vtype = 0;// 0默认类型 2日记 1树洞

	int forid = 0; // 当是日记时，为日记的ID,其它类型时为0
	RecorderCtrl ctrlRecorder;
	TextView tvVlong;
	/**
	 * Length of the finished clip, copied from the recorder in recordSuc; the playback counter is
	 * clamped to it.
	 */
	int vlong = 0;
	/**
	 * True only between recordSuc and the next beginRecord or restartView; playback and upload
	 * both check it.
	 */
	boolean haverecord = false;
	private ImageView imgPlay;
	private SimplePlayer player;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_suiyi_record);
		setViews();
		setHead(true, true, "随意录", clickListener);
	}

	@Override
	protected void setViews() {
		imgPlay = (ImageView) findViewById(R.id.img_record_play);
		findViewById(R.id.rel_play).setOnClickListener(clickListener);
		ctrlRecorder = (RecorderCtrl) findViewById(R.id.ctrl_recorder);
		ctrlRecorder.setCallback(irecord);

		tvVlong = (TextView) findViewById(R.id.tv_vlong);

		EditText edit = (EditText) findViewById(R.id.edit_desc);
		// Returning true marks every editor action as handled, so the keyboard's action key never
		// runs its default action on the title field.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return true;
			}

		});
	}

	/**
	 * beginRecord sets Recording, recordSuc sets Recorded and onRestart sets Idle again;
	 * uploadClick needs Recorded.
	 */
	private WyConfig.ERecordStatus recordStatus = WyConfig.ERecordStatus.Idle;

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	// 播放点击
	void playClick() {
		// While playing, any click on the play area stops playback; while idle, playback starts
		// only if a finished clip exists, and the timer starts just before the player.
		if (playStatus == WyConfig.EPlayStatus.Idle) {
			if (haverecord) {
				startTimer();
				player = SimplePlayer.getInstance();
				player.setCallback(iPlayCallback);
				player.PalyVoice("[local]");
				playStatus = WyConfig.EPlayStatus.Playing;
				imgPlay.setImageResource(R.drawable.record_stop);
			}
		} else {
			SimplePlayer.getInstance().stop();
			playStatus = WyConfig.EPlayStatus.Idle;
			imgPlay.setImageResource(R.drawable.record_play);
			stopTimer();
		}
	}

	/**
	 * Called by the player when playback ends; the icon depends on haverecord because restartView
	 * may have discarded the clip meanwhile.
	 */
	private SimplePlayer.IPlayCallback iPlayCallback = new SimplePlayer.IPlayCallback() {

		@Override
		public void stop() {
			playStatus = WyConfig.EPlayStatus.Idle;
			if (haverecord) {
				imgPlay.setImageResource(R.drawable.record_play);
			} else {
				imgPlay.setImageResource(R.drawable.record_play_unable);
			}
			stopTimer();
		}

		@Override
		public void playing() {

		}

		@Override
		public void pause() {

		}

		@Override
		public void loading() {
		}
	};

	// 上传点击
	void uploadClick() {
		if (recordStatus == WyConfig.ERecordStatus.Recorded && haverecord) {
			EditText edit = (EditText) findViewById(R.id.edit_desc);
			String title = edit.getText().toString().trim();
			// Tabs and line breaks are removed after trimming, e.g. "  a\tb\n " becomes "a\tb" and
			// then "ab"; a title that is empty after this is rejected.
			Pattern pat = Pattern.compile("\t|\r|\n", Pattern.MULTILINE);
			Matcher mat = pat.matcher(title);
			title = mat.replaceAll("");

			if (title.length() < 1) {
				DialogUtil.showT(R.string.no_title);
			} else {
				// Touch stays disabled until uploadCallback re-enables it, so the same clip cannot
				// be uploaded twice while waiting.
				setCanTouch(false);
				DialogUtil.showT(R.string.voice_upload, true);
				// The length is read from the recorder again here, not from the field, and the
				// reply comes back to asyncHandler as MSG_UPLOAD_SUC.
				int vlong = ctrlRecorder.getVlong();
				wyApi.addVoice(asyncHandler, MSG_UPLOAD_SUC, vlong, vtype,
						forid, title);
			}
		}
	}

	/**
	 * The reply is parsed as RetMessage for its status and as JSON to read the new voice id from
	 * "msg"; if it is not valid JSON, the raw text is logged and shown.
	 */
	void uploadCallback(String ret) {
		setCanTouch(true);
		try {
			JSONObject json = new JSONObject(ret);
			RetMessage retMsg = new RetMessage(ret);
			if (!retMsg.AllSuc())
				DialogUtil.showT(retMsg.GetMsg());
			else {
				final String vid = json.getString("msg");
				DialogUtil.showT("上传成功，马上跳转");
				addPoint(1);

				ScreenUtil.hideInput(this, findViewById(R.id.edit_desc));
				// Closing and opening the detail page wait 500 ms so the toast and the keyboard
				// hiding can take effect first.
				asyncHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						finish();
						ActivityUtil.toVoiceDetail(SuiyiRecordActivity.this,
								vid);
					}
				}, 500);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("com.zallarix.weiyu2", ret);
			DialogUtil.showT(ret);
		}
	}

	// 跳转到听听
	void gotoTingting(String vid) {
		Intent intent = new Intent(this, VDetailActivity.class);
		intent.putExtra("vid", vid);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// 返回点击
	void backClick() {
		// A finished clip, or a recording in progress whose getVlong exceeds 3, needs
		// confirmation, and only onSure closes the screen.
		if (haverecord
				|| (recordStatus == WyConfig.ERecordStatus.Recording && ctrlRecorder
						.getVlong() > 3)) {
			DialogUtil.showDialogTip(this, "现在返回将丢失您未发布的语音",
					new DialogUtil.IDialogClick() {

						@Override
						public void onSure(String res) {
							finish();
						}

						@Override
						public void onCancel() {

						}

					});
		} else {
			// With nothing to lose, the keyboard is hidden and the screen closes after 500 ms.
			ScreenUtil.hideInput(this, findViewById(R.id.edit_desc));
			asyncHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 500);
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_play:
				playClick();
				break;
			case R.id.image_view_head_left:
				backClick();
				break;
			case R.id.image_view_head_right:
				uploadClick();
				break;
			}
		}
	};

	// 异步更新
	private Handler asyncHandler = new Handler() {
		// The handler is created with the activity on the main thread, so messages from the Timer
		// thread and the upload are handled where views may be changed.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPLOAD_SUC:
				uploadCallback(msg.obj.toString());

				break;
			case MSG_SOCOND_GONE:
				// msg.obj is the boxed elapsed count from the timer task, shown against the clip
				// length.
				tvVlong.setText(StringUtil.formatPlaying(vlong,
						msg.obj.toString()));
				break;
			}
		};
	};

	// 录音回调
	private VoiceRecorder.IRecordCallback irecord = new VoiceRecorder.IRecordCallback() {

		// Enables the play icon and stores the final length, showing zero elapsed.
		@Override
		public void recordSuc() {
			imgPlay.setImageResource(R.drawable.record_play);
			recordStatus = WyConfig.ERecordStatus.Recorded;
			haverecord = true;
			vlong = ctrlRecorder.getVlong();
			tvVlong.setText(StringUtil.formatPlaying(vlong, "0"));
		}

		@Override
		public void beginRecord() {
			// A new recording discards the previous clip and stops any playback of it.
			haverecord = false;
			recordStatus = WyConfig.ERecordStatus.Recording;
			tvVlong.setText("");
			restartView();
		}

		@Override
		public void onRestart() {
			recordStatus = WyConfig.ERecordStatus.Idle;
			restartView();
		}
	};
	private Timer elapseTimer;
	private WyConfig.EPlayStatus playStatus = WyConfig.EPlayStatus.Idle;
	private int timegone=0;

	// 播放计时开始了
	void startTimer() {
		// The timer runs on a daemon thread; the first tick comes after 500 ms and then every 1000
		// ms.
		elapseTimer = new Timer(true);
		timegone = 1;
		elapseTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The counter starts at 1 and is clamped to vlong, e.g. with vlong 3 the ticks
				// send 1, 2, 3, 3, 3 until stopTimer cancels the timer.
				if (timegone > vlong) {
					timegone = vlong;
				}
				asyncHandler.sendMessage(asyncHandler.obtainMessage(
						MSG_SOCOND_GONE, timegone));
				timegone++;
			}
		}, 500, 1000);
	}

	// 停止播放计时
	private void stopTimer() {
		// The label goes back to zero elapsed; a cancelled Timer cannot be reused, which is why
		// startTimer builds a new one each time.
		tvVlong.setText(StringUtil.formatPlaying(vlong, "0"));
		elapseTimer.cancel();
	}

	@Override
	protected void onStop() {
		// Recording stops whenever the screen is no longer visible; onPause does the same and also
		// stops playback.
		ctrlRecorder.stopRecord(false);
		super.onStop();
	}

	// 当重录音时
	void restartView() {
		imgPlay.setImageResource(R.drawable.record_play_unable);
		haverecord = false;
		// tvTip comes from BaseActivity and may be null here.
		if (tvTip != null)
			tvTip.setText("");
		if (player != null && player.isPlaying()) {
			player.stop();
		}

		tvVlong.setText("");
	}

	@Override
	protected void onPause() {
		ctrlRecorder.stopRecord(false);
		if (player != null) {
			player.stop();
		}
		super.onPause();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		// Only a back-key press while a clip exists or recording is under way is consumed and sent
		// to backClick; other keys, including the back key's ACTION_UP, use the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& (haverecord
						|| (recordStatus == WyConfig.ERecordStatus.Recording))) {
			backClick();
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;
	}

	
}
