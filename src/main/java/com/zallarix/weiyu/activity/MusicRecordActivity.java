/*
 * Song-recording screen. It fetches a random song's lyrics from cons.aspx, lets the user record
 * over them with RecorderCtrl, plays the take back with a counter that ticks once a second, and
 * uploads it, then opens the uploaded voice's detail page. Server replies and timer ticks all
 * arrive at asyncHandle, which passes them to musicCallback, uploadCallback or the counter label.
 * The record callbacks set recordStatus and which views show, and the playback callbacks set
 * playStatus. haverecord and the inherited isbusy flag gate next-song, upload and leaving, and
 * leaving with a take or mid-recording asks for confirmation first.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyConfig.EPlayStatus;
import com.zallarix.weiyu.WyConfig.ERecordStatus;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.DialogUtil.IDialogClick;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.SimplePlayer.IPlayCallback;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.VoiceRecorder.IRecordCallback;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.RecorderCtrl;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRecordActivity extends BaseActivity {

	final static int MSG_GOT_MUSIC = 0x100;
	final static int MSG_UP_SUC = 0x101;
	final static int MSG_SOCOND_GONE = 0x102;

	RecorderCtrl ctrlRecorder;

	ImageView imgNext;
	ImageView imgPlay;
	TextView tvLeft; //播放剩余时间
	TextView tvMusic; // 歌词
	TextView tvTitle; // 歌名

	private int vtype = 0x03;
	/**
	 * Song id taken from the reply's sid field and sent with the upload; it is 0 when the reply
	 * fails to parse.
	 */
	private int forid = 0;
	/**
	 * Length of the finished take as reported by RecorderCtrl. It caps the playback counter and is
	 * the total shown in tvLeft.
	 */
	private int vlong = 0;

	String desc = "";
	String title = "录制歌曲";

	/**
	 * True only while a finished take exists. getMusic, restartView and onStop during a recording
	 * clear it.
	 */
	Boolean haverecord = false;
	private ERecordStatus recordStatus = ERecordStatus.Idle;
	private EPlayStatus playStatus = EPlayStatus.Idle;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_music_record);
		setHead(true, true, "唱首歌", clickListener);
		setViews();
		getMusic();
	}

	protected void setViews() {

		this.ctrlRecorder = (RecorderCtrl) findViewById(R.id.ctrl_recorder);
		this.ctrlRecorder.setCallback(irecord);

		this.tvMusic = (TextView) findViewById(R.id.tv_recording_desc);
		this.tvMusic.setMovementMethod(ScrollingMovementMethod.getInstance());
		this.tvTitle = (TextView) findViewById(R.id.tv_title);

		this.imgNext = (ImageView) findViewById(R.id.img_nextmusic);
		this.imgNext.setOnClickListener(this.clickListener);

		this.imgPlay = (ImageView) findViewById(R.id.img_circle_play);
		this.imgPlay.setOnClickListener(this.clickListener);

		this.tvLeft = (TextView) findViewById(R.id.tv_lefttime);

	}

	@Override
	public void onPause() {
		super.onPause();
		SimplePlayer.getInstance().stop();
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {

	}
	
	/**
	 * The reply arrives as MSG_GOT_MUSIC, and musicCallback then releases the isbusy set by
	 * nextClick.
	 */
	void getMusic() {
		this.haverecord = false;
		UrlString pams = new UrlString("cons.aspx");
		pams.putParame("act", "randsong");
		wyApi.httpGet(asyncHandle, MSG_GOT_MUSIC, pams);

	}

	void musicCallback(String ret) {

		try {		
			JSONObject jsonObject = new JSONObject(ret);
			this.forid = jsonObject.optInt("sid");
			this.desc = jsonObject.optString("words");
			this.title = jsonObject.optString("title");

			// the first line of the words (the title) gets a larger size
			this.tvMusic.setText("\n");
			SpannableString wordtoSpan = new SpannableString(desc);
			// End of the enlarged span: the first newline, or the whole text when there is none.
			// For example, "Rain\nla la" gives 4, so only "Rain" is enlarged. The lyrics are
			// appended after a leading blank line.
			int titleEnd = desc.indexOf("\n");
			if (titleEnd < 0) {
				titleEnd = desc.length();
			}
			wordtoSpan.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.music_title_size)), 0, titleEnd,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.tvMusic.append(wordtoSpan);
			tvTitle.setText(this.title);

		} catch (JSONException e) {
			e.printStackTrace();
			// Any parse failure falls back to no song id, empty lyrics and the default title, then
			// shows the network error.
			this.forid = 0;
			this.desc = "";
			this.title = "录制歌曲";
			tvTitle.setText(this.title);
			DialogUtil.showNetErr();
		}

		// Runs on both paths: it hides the play button, shows the lyrics and clears isbusy so next
		// and done respond again.
		this.imgPlay.setVisibility(View.INVISIBLE);
		this.tvMusic.setVisibility(View.VISIBLE);
		isbusy = false;
	}

	OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_circle_play:
				playClick();
				break;
			case R.id.img_nextmusic:
				nextClick();
				break;
			case R.id.image_view_head_left:
				backClick();
				break;
			case R.id.image_view_head_right:
				doneClick();
				break;
			}
		}
	};

	void doneClick() {
		// Upload needs a recorded state, a kept take and no request in flight. isbusy and the
		// disabled touch stay in place until uploadCallback runs.
		if (recordStatus == ERecordStatus.Recorded && haverecord && !isbusy) {
			isbusy = true;
			setCanTouch(false);
			DialogUtil.showT(R.string.voice_upload, true);
			// Reads the length from the recorder again, into a local that shadows the field.
			int vlong = ctrlRecorder.getVlong();
			wyApi.addVoice(asyncHandle, MSG_UP_SUC, vlong, vtype, forid, title);
		}
	}

	void playClick() {
		// Any state other than Playing, Loading included, calls PalyVoice again and restarts the
		// counter.
		if (playStatus == EPlayStatus.Playing) {
			SimplePlayer.getInstance().stop();
			playStatus = EPlayStatus.Stoped;
			imgPlay.setImageResource(R.drawable.circle_play);
		} else {

			SimplePlayer player = SimplePlayer.getInstance();
			player.setCallback(iPlayCallback);
			player.PalyVoice("[local]");
			imgPlay.setImageResource(R.drawable.play_big_stop);
			startTimer();

		}
	}

	void nextClick() {
		// Blocked while a request is pending or a recording is running. The lyrics view is emptied
		// and scrolled to the top so the next song starts at its first line.
		if (!isbusy && recordStatus != ERecordStatus.Recording) {
			isbusy = true;
			SimplePlayer.getInstance().stop();
			this.tvMusic.setText("");
			this.tvMusic.scrollTo(0, 0);
			this.tvLeft.setVisibility(View.INVISIBLE);
			this.tvTitle.setVisibility(View.INVISIBLE);
			getMusic();
		}
	}

	IPlayCallback iPlayCallback = new IPlayCallback() {

		@Override
		public void stop() {
			// When playback ends, the icon is reset and stopTimer sets the counter back to 0 and
			// cancels it.
			playStatus = EPlayStatus.Stoped;
			imgPlay.setImageResource(R.drawable.circle_play);
			stopTimer();
		}

		@Override
		public void playing() {
			playStatus = EPlayStatus.Playing;
		}

		@Override
		public void loading() {
			playStatus = EPlayStatus.Loading;
		}

		@Override
		public void pause() {
			
		}
	};

	IRecordCallback irecord = new IRecordCallback() {

		@Override
		public void recordSuc() {

			// After a take, the play button replaces the lyrics and the counter shows 0 against
			// the take's length.
			recordStatus = ERecordStatus.Recorded;
			imgPlay.setVisibility(View.VISIBLE);
			tvMusic.setVisibility(View.INVISIBLE);
			haverecord = true;

			vlong = ctrlRecorder.getVlong();
			tvLeft.setVisibility(View.VISIBLE);
			tvLeft.setText(StringUtil.formatPlaying(vlong, "0"));
			
			tvTitle.setVisibility(View.VISIBLE);
		}

		@Override
		public void beginRecord() {
			recordStatus = ERecordStatus.Recording;
			imgPlay.setVisibility(View.INVISIBLE);
			tvMusic.setVisibility(View.VISIBLE);
			tvLeft.setVisibility(View.INVISIBLE);
			tvTitle.setVisibility(View.INVISIBLE);
			// Hiding next stops the song from changing mid-recording; restartView shows it again
			// after onRestart.
			imgNext.setVisibility(View.INVISIBLE);
			SimplePlayer.getInstance().stop();

		}

		@Override
		public void onRestart() {
			recordStatus = ERecordStatus.Idle;
			SimplePlayer.getInstance().stop();
			restartView();
		}

	};

	/**
	 * Bound to the thread that creates the activity. Ticks from the Timer's own thread therefore
	 * update tvLeft only here, on that thread.
	 */
	private Handler asyncHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_GOT_MUSIC:
				musicCallback(msg.obj.toString());
				break;
			case MSG_UP_SUC:
				uploadCallback(msg.obj.toString());
				break;
			case MSG_SOCOND_GONE:
				tvLeft.setText((StringUtil.formatPlaying(vlong,
						msg.obj.toString())));
				break;
			default:
				break;
			}
		};
	};
	
	void uploadCallback(String response) {
		// Touch is re-enabled first, so every outcome unlocks the screen. On success isbusy stays
		// true, so done cannot resend during the 500 ms before leaving.
		setCanTouch(true);
		try {
			// A reply that is not a JSON object throws here and ends in the network-error branch.
			JSONObject json = new JSONObject(response);
			RetMessage retMsg = new RetMessage(response);
			if (!retMsg.AllSuc()) {
				DialogUtil.showT(retMsg.GetMsg());
				isbusy = false;
			} else {
				// On success the msg field carries the new voice id. If the field is missing,
				// getString throws and the network error is shown instead.
				final String vid = json.getString("msg");
				DialogUtil.showT("上传成功，马上跳转");
				addPoint(1);
				asyncHandle.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();		
						ActivityUtil.toVoiceDetail(MusicRecordActivity.this, vid);
					}
				}, 500);

			}
		} catch (JSONException e) {
			e.printStackTrace();
			DialogUtil.showNetErr();
			isbusy = false;
		}
	}

	void backClick() {
		// Leaves at once only when no take is kept and any running recording is no longer than 3
		// by getVlong. Mid-recording at 5, or with any finished take, a confirmation dialog asks
		// first.
		boolean needback = false ; 
		if(!haverecord) 
		{
			needback = true;
			if(recordStatus==ERecordStatus.Recording)
			{
				if(ctrlRecorder.getVlong()>3)
				{
					needback = false;
				}
			}
		}
		if(needback)
		{
			finish();
		}
		else
		{
			DialogUtil.showDialogTip(MusicRecordActivity.this,"现在返回将丢失您未发布的语音", new IDialogClick() {
				
				@Override
				public void onSure(String res) {
					finish();
				}
				
				@Override
				public void onCancel() {
					
				}
			});
		}
	}
	

	void restartView() {
		this.haverecord = false;
		tvLeft.setVisibility(View.INVISIBLE);
		imgPlay.setVisibility(View.INVISIBLE);
		tvMusic.setVisibility(View.VISIBLE);
		tvTitle.setVisibility(View.INVISIBLE);
		imgNext.setVisibility(View.VISIBLE);
	}

	void startTimer() {
		// Each call makes a new daemon Timer. timegone starts at 1; the first tick comes after 500
		// ms and then one every 1000 ms, clamped at vlong. For example, vlong 3 shows 1, 2, 3, 3,
		// 3 until playback stops.
		elapseTimer = new Timer(true);
		this.timegone = 1;
		elapseTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (timegone > vlong)
					timegone = vlong;
				asyncHandle.sendMessage(asyncHandle.obtainMessage(
						MusicRecordActivity.MSG_SOCOND_GONE, timegone));
				timegone++;
			}
		}, 500, 1000); // 开始时间为500，间隔为1000
	}

	private Timer elapseTimer;
	private int timegone = 0;

	private void stopTimer() {
		tvLeft.setText(StringUtil.formatPlaying(vlong, "0"));
		elapseTimer.cancel();

	}

	@Override
	protected void onStop() {
		if (recordStatus == ERecordStatus.Recording) {
			// A recording still running when the screen stops is ended and haverecord is cleared,
			// so it is not offered for upload.
			ctrlRecorder.stopRecord(false);
			this.haverecord =false;
		}

		super.onStop();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Intercepts only the back key's down event, and only while a take exists or a recording
		// runs. It sends that event to backClick and consumes it; otherwise default back handling
		// applies.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if(this.haverecord || recordStatus==ERecordStatus.Recording)
			{
				backClick();
				return true;
			}
			else
			{
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

}
