/*
 * Fetches one joke, lets the user record it aloud through RecorderCtrl, play the recording back
 * and upload it. The irecord callbacks move recordStatus from Idle to Recording to Recorded and
 * set haverecord. doneClick uploads only when both mark a finished recording, and a successful
 * reply opens the voice detail screen. Playback goes through the shared SimplePlayer, with a Timer
 * posting elapsed counts to asyncHandle for the time label. The back button, the key handler and
 * onStop guard against losing an unsent recording.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyConfig;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.VoiceRecorder;
import com.zallarix.weiyu.widget.RecorderCtrl;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讲笑话录音界面，相当于选择发送语音的界面
 * 
 */
public class JokeRecordActivity extends BaseActivity {
	RecorderCtrl ctrlRecorder;
	ImageView imgNext, imgPlay;
	TextView tvLeft, tvTitle;
	private TextView tvJoke;

	// 语音类型
	private int vtype = 2;
	/**
	 * Id of the current joke from jokeCallback, sent with the upload.
	 */
	private int forid = 0;
	/**
	 * Joke title; doneClick substitutes "笑话" if it is still empty.
	 */
	private String title = "";
	/**
	 * Recorded length read in recordSuc; caps the playback counter.
	 */
	int vlong = 0;
	/**
	 * True only after a recording finishes; cleared by a new joke, a restart or stopping while
	 * recording.
	 */
	boolean haverecord = false;
	final static int MSG_ADD_VOICE = 171;
	final static int MSG_SOCOND_GONE = 172;
	final static int MSG_GOT_JOKE = 170;

	String TAG = "JokeRecordActivity->";

	private WyConfig.ERecordStatus recordStatus = WyConfig.ERecordStatus.Idle;
	private WyConfig.EPlayStatus playStatus = WyConfig.EPlayStatus.Idle;

	/**
	 * When playback ends, the play icon returns and the counter label resets through stopTimer.
	 */
	SimplePlayer.IPlayCallback iplaycallback = new SimplePlayer.IPlayCallback() {
		@Override
		public void stop() {
			playStatus = WyConfig.EPlayStatus.Stoped;
			imgPlay.setImageResource(R.drawable.circle_play);
			stopTimer();
		}

		public void playing() {
			playStatus = WyConfig.EPlayStatus.Playing;
		}

		public void loading() {
			playStatus = WyConfig.EPlayStatus.Loading;
		}

		public void pause() {
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_joke_record);
		setHead(true, true, "讲笑话", clickListener);
		setViews();
		getOneJoke();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Any playback stops when the screen leaves the foreground.
		SimplePlayer.getInstance().stop();
	}

	@Override
	protected void setViews() {
		tvJoke = (TextView) findViewById(R.id.tv_recording_desc);
		tvJoke.setMovementMethod(ScrollingMovementMethod.getInstance());
		ctrlRecorder = (RecorderCtrl) findViewById(R.id.ctrl_recorder);
		ctrlRecorder.setCallback(irecord);

		imgNext = (ImageView) findViewById(R.id.img_nextjoke);
		imgNext.setOnClickListener(clickListener);

		imgPlay = (ImageView) findViewById(R.id.img_circle_play);
		imgPlay.setOnClickListener(clickListener);

		tvLeft = (TextView) findViewById(R.id.tv_lefttime);
		tvTitle = (TextView) findViewById(R.id.tv_title);
	}

	void getOneJoke() {
		// Skipped while a joke request is in flight or recording is active, so replies cannot
		// overlap. Clearing haverecord means an older recording can no longer be uploaded for the
		// new joke.
		if (!isbusy && recordStatus != WyConfig.ERecordStatus.Recording) {
			isbusy = true;
			tvJoke.setText("");
			tvTitle.setText("");
			tvJoke.scrollTo(0, 0);
			wyApi.getNextJoke(asyncHandle, MSG_GOT_JOKE);
			haverecord = false;
			tvLeft.setVisibility(View.INVISIBLE);
		}
	}

	void backClick() {
		// A prompt appears for a finished recording or an active one whose getVlong exceeds 3;
		// shorter ones close without asking.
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
		} else
			finish();
	}

	void jokeCallback(String ret) {
		try {
			JSONArray jsarr = new JSONArray(ret);
			// An empty array only releases the busy flag and leaves the cleared views as they are.
			if (jsarr.length() == 0) {
				isbusy = false;
				return;
			}
			JSONObject jsobj = jsarr.getJSONObject(0);
			forid = jsobj.getInt("id");
			String desc = jsobj.getString("content");
			title = jsobj.optString("title", "笑话");

			tvJoke.setText(desc);

			tvTitle.setText(title + "\n");
		} catch (JSONException e) {
			e.printStackTrace();
			DialogUtil.showT("获取笑话失败");
		}
		// Runs after both success and parse failure, showing the text area and hiding play until a
		// new recording exists.
		tvJoke.setVisibility(View.VISIBLE);
		imgPlay.setVisibility(View.INVISIBLE);
		isbusy = false;
	}

	/**
	 * 语音上传的结果
	 * 
	 * @param ret
	 */
	void uploadCallback(String ret) {
		Log.i("com.zallarix.weiyu2", TAG + "uploadcallback ret:" + ret);
		// Re-enables touch disabled in doneClick, whatever the reply.
		setCanTouch(true);
		try {
			JSONObject json = new JSONObject(ret);

			RetMessage retMsg = new RetMessage(ret);
			if (!retMsg.AllSuc()) {
				DialogUtil.showT(retMsg.GetMsg());
			} else {
				// On success the "msg" field holds the new voice id; a reply that is not JSON is
				// shown raw as a toast.
				final String vid = json.getString("msg");

				DialogUtil.showT("上传成功，马上跳转");
				addPoint(1);

				// The voice detail screen opens 500 ms later and this screen finishes.
				asyncHandle.postDelayed(new Runnable() {
					@Override
					public void run() {
						ActivityUtil.toVoiceDetail(JokeRecordActivity.this,
								vid);
						finish();
					}
				}, 500);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			DialogUtil.showT(ret);
		}
	}

	void gotoTingting(String vid) {
		Intent intent = new Intent(this, VDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("vid", vid);

		startActivity(intent);
		finish();
	}

	private void doneClick() {
		if (recordStatus == WyConfig.ERecordStatus.Recorded && haverecord) {
			setCanTouch(false);
			// Reads the length from the recorder again instead of using the field.
			int vlong = ctrlRecorder.getVlong();
			if (title.length() == 0) {
				// 这里确定类型为笑话
				title = "笑话";
			}
			wyApi.addVoice(asyncHandle, MSG_ADD_VOICE, vlong, vtype, forid,
					title);
		}
	}

	void playClick() {
		// Toggles playback: a second tap while Playing stops it and resets the icon.
		if (playStatus == WyConfig.EPlayStatus.Playing) {
			stopTimer();
			SimplePlayer.getInstance().stop();
			playStatus = WyConfig.EPlayStatus.Stoped;
			imgPlay.setImageResource(R.drawable.circle_play);
		} else {
			SimplePlayer player = SimplePlayer.getInstance();
			player.setCallback(iplaycallback);
			player.PalyVoice("[local]");
			imgPlay.setImageResource(R.drawable.play_big_stop);
			startTimer();
		}
	}

	void restartView() {
		haverecord = false;
		tvLeft.setVisibility(View.INVISIBLE);
		imgPlay.setVisibility(View.INVISIBLE);
		tvJoke.setVisibility(View.VISIBLE);
		imgNext.setVisibility(View.VISIBLE);
	}

	private Timer elapseTimer;

	void startTimer() {
		// Only one timer ticks at a time. The first tick comes after 500 ms, then one every 1000
		// ms, counting from 1 and held at vlong; with vlong 3 it posts 1, 2, 3, 3, ... until
		// stopped.
		if (elapseTimer != null)
			elapseTimer.cancel();
		elapseTimer = new Timer(true);
		timegone = 1;
		elapseTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (timegone > vlong)
					timegone = vlong;
				// The timer thread posts to asyncHandle rather than touching tvLeft, so the label
				// is updated on the handler's thread.
				asyncHandle.sendMessage(asyncHandle.obtainMessage(
						MSG_SOCOND_GONE, timegone));
				timegone++;
			}
		}, 500, 1000);
	}

	private void stopTimer() {
		tvLeft.setText(StringUtil.formatPlaying(vlong, "0"));
		elapseTimer.cancel();
	}

	private int timegone = 0;

	VoiceRecorder.IRecordCallback irecord = new VoiceRecorder.IRecordCallback() {
		@Override
		public void recordSuc() {
			recordStatus = WyConfig.ERecordStatus.Recorded;
			imgPlay.setVisibility(View.VISIBLE);
			tvJoke.setVisibility(View.INVISIBLE);
			tvLeft.setVisibility(View.VISIBLE);
			haverecord = true;
			// 只有用Recoded的时候的，才可以上传
			vlong = ctrlRecorder.getVlong();
			tvLeft.setText(StringUtil.formatPlaying(vlong, "0"));
			tvTitle.setVisibility(View.VISIBLE);
		}

		@Override
		public void beginRecord() {
			// Starting a recording stops playback and hides the play, time and next-joke controls.
			recordStatus = WyConfig.ERecordStatus.Recording;
			imgPlay.setVisibility(View.INVISIBLE);
			tvJoke.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.INVISIBLE);
			imgNext.setVisibility(View.INVISIBLE);
			SimplePlayer.getInstance().stop();
		}

		@Override
		public void onRestart() {
			// Discards the recording state and restores the joke view.
			recordStatus = WyConfig.ERecordStatus.Idle;
			restartView();
			SimplePlayer.getInstance().stop();
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_right:
				doneClick();
				break;
			case R.id.image_view_head_left:
				backClick();
				break;
			case R.id.img_nextjoke:
				getOneJoke();
				break;
			case R.id.img_circle_play:
				playClick();
				break;
			default:
				break;
			}
		}
	};

	private Handler asyncHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_VOICE:
				uploadCallback(msg.obj.toString());
				break;
			case MSG_SOCOND_GONE:
				tvLeft.setText(StringUtil.formatPlaying(vlong,
						msg.obj.toString()));
				break;
			case MSG_GOT_JOKE:
				jokeCallback(msg.obj.toString());
				break;
			}
		}
	};

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {

	}

	@Override
	protected void onStop() {
		Log.i("com.zallarix.weiyu2", "JokeRecordAct-->onstop");
		if (recordStatus == WyConfig.ERecordStatus.Recording) {
			// A recording in progress is stopped with false when the screen stops and no longer
			// counts as unsent.
			ctrlRecorder.stopRecord(false);
			haverecord = false;
		}
		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back presses are consumed and routed to backClick only while a recording exists or is in
		// progress; other keys use the default handling.
		boolean r = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& (haverecord || recordStatus == WyConfig.ERecordStatus.Recording)) {
			backClick();
		} else {
			r = super.dispatchKeyEvent(event);
		}
		return r;
	}
}
