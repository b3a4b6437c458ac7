/*
 * Records a voice clip for one of several modes picked by the "RECORD_TYPE" extra, shows that
 * mode's prompt (a fixed line, a searchable song with its lyrics, or a fetched joke), and then
 * opens AfterRecordActivity. A tap on the record button starts VoiceTool and a background thread.
 * That thread posts one MSG_UPDATE_PROGRESS per second to asyncHandler, which updates the bar and
 * time label on the main thread. A second tap, or reaching VOICE_MAX_LEN seconds, goes through
 * StopRecord and, if the clip is long enough, ToNext. Song and joke replies also come back through
 * asyncHandler and set forid, which travels with the clip; audioState, vlong and recordsuc are
 * shared by all these paths.
 */
package com.zallarix.weiyu;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.SongAdapter;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.modal.SongItem;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.lib.tool.ActivityUtil;
import com.zallarix.lib.tool.VoiceTool;
import com.zallarix.network.NetreqThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingActivity extends BaseActivity
{
	/**
	 * Modes as handled in withVoicetype: 0 free recording, 1 self-introduction, 2 song, 3 joke, 4
	 * silence; 1 is also the fallback when the extra is absent.
	 */
	private int voiceType = 1; // 语音类型
	/**
	 * Passed to vtool.endRecord; it is false when the clip is too short or the screen is destroyed
	 * while recording.
	 */
	private boolean recordsuc = true;
	/**
	 * Set from msg.arg1 on each progress tick and also incremented by the progress thread; read by
	 * recordClicked and ToNext.
	 */
	int vlong = 0; // 录音时间长度，以秒为单位

	private static final int MSG_UPDATE_PROGRESS = 255;

	private static final int MSG_JOKE_SUC = 16; // 随机语料成功
	private static final int MSG_QUERYSONG_SUC = 17; // querysong succ
	private static final int MSG_SDETAIL_SUC = 18; // song detail succ

	/**
	 * Also used as the progress bar maximum, so one bar step is one second.
	 */
	private static final int VOICE_MAX_LEN = 210; // 语音最长时间
	private int audioState = 0; // 0 未录音,1 录音中

	private TextView title;
	private Button btn_record;
	private ProgressBar progBar;

	private TextView tvSeconds;
	private TextView tvDesc; // for joke detail and song detail

	public static final String VOICE_FOR_PARCEL = "VOICE_FOR_PARCEL";
	public static final String VLONG_KEY_STRING = "VLONG_KEY_STRING";
	public static final String RECORD_NAME = "/record.pcm";
	public static final String PLAY_NAME = "/record.wav";

	private VoiceTool vtool;

	/**
	 * Created on the main thread with the activity, so replies posted from worker threads are
	 * handled on the UI thread.
	 */
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_JOKE_SUC:
				jokeCallback(msg.obj.toString());
				break;
			case MSG_SDETAIL_SUC:
				sDetailCallback(msg.obj.toString());
				break;
			case MSG_QUERYSONG_SUC:
				qSongCallback(msg.obj.toString());
				break;
			case MSG_UPDATE_PROGRESS: {
				vlong = msg.arg1;
				progBar.setProgress(vlong);
				// On the tick that reaches 210 seconds while still recording, the clip is ended as
				// a success and the next screen opens without a tap.
				if (vlong >= VOICE_MAX_LEN && audioState == 1) {
					if (dlgpop != null)
						dlgpop.dismiss();
					recordsuc = true;
					StopRecord();
					ToNext();
				}

				tvSeconds.setText(UtilTools.formatSecond(vlong));
				// A tick handled after recording stopped resets the label and bar to zero.
				if(audioState!=1)
					toZero();
			}
				break;

			}// end switch
		}// end handleMessage

	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_record_start:
				recordClicked(true);
				break;
			// Stops any running recording without posting it (needPost false), then fetches a new
			// song or joke for modes 2 and 3.
			case R.id.btn_header_next:
				// 换一首或下一条
				if (audioState == 1)
					recordClicked(false);
				if (voiceType == 2) {
					nextSong();
				} else if (voiceType == 3)
					nextJoke();
				break;
			} // end switch

		}
	};
	private boolean recordBusy = false;
	private Thread progThread = null;
	/**
	 * Sleeps one second, then switches the button to its finish state, then sends ticks 1 to 210
	 * once per second while audioState is 1. After a stop, the loop exits on its next check, at
	 * most one sleep later.
	 */
	private Runnable progElapse = new Runnable() {

		@Override
		public void run() {
			int sec = 1;
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// The button change runs on the UI thread, and only if the user has not already
			// stopped within the first second.
			btn_record.post(new Runnable() {
				@Override
				public void run() {
					if (audioState == 1)
						toggleRecordBtn(3);
				}
			});

			while (sec <= VOICE_MAX_LEN && audioState == 1) {
				Message msg = asyncHandler.obtainMessage(MSG_UPDATE_PROGRESS,
						sec, 0);
				asyncHandler.sendMessage(msg);
				vlong++;
				sec++;

				try {
					Thread.sleep(1 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};// end runable

	private PopupWindow dlgpop; // 录音动画面板

	/**
	 * Set from the chosen song's list id, the random song's "sid" or the joke's "id" field.
	 * Passed on as VoiceItem.ForId.
	 */
	private int forid = 0; // 歌曲id或段子id

	// for obtain the specific song
	private int needPop = 1; // 0 ，不需要更新popupwindow
	private AutoCompleteTextView txt_song;
	private PopupWindow popSong = null;
	private List<SongItem> songs = new ArrayList<SongItem>();
	private SongAdapter songAdapter = null;
	/**
	 * Last text seen by the watcher; the same text twice in a row is skipped.
	 */
	private String prevKey = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_recording);

		voiceType = getIntent().getIntExtra("RECORD_TYPE", 1);

		
		// Needs the layout from setContentView, since it looks up its views.
		withVoicetype();

		SetHeader();

		btn_record = (Button) findViewById(R.id.btn_record_start);
		btn_record.setOnClickListener(listener);

		progBar = (ProgressBar) findViewById(R.id.prog_recording);
		tvSeconds = (TextView) findViewById(R.id.tv_record_time1);

		vtool = new VoiceTool(WyApplication.getInstance());

		// Registers this screen with ActivityUtil; the back button calls popOne.
		ActivityUtil.pushOne(this);
	}

	// with the voice type
	void withVoicetype() {
		ListView lv_words = (ListView) findViewById(R.id.lv_songwords);
		txt_song = (AutoCompleteTextView) findViewById(R.id.txt_song);
		txt_song.setVisibility(View.GONE);
		tvDesc = (TextView) findViewById(R.id.tv_recording_desc);
		tvDesc.setMovementMethod(ScrollingMovementMethod.getInstance());

		if (voiceType == 1) {
			// 自我介绍
			tvDesc.setText("自我介绍一下自己吧");
			lv_words.setVisibility(View.GONE);

		}
		if (voiceType == 2) {
			// 点唱
			tvDesc.setVisibility(View.INVISIBLE);

			txt_song.setVisibility(View.VISIBLE);
			nextSong();

			txt_song.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String seaString = s.toString();
					if (prevKey.equals(seaString))
						return;
					prevKey = seaString;

					// After a list pick (needPop 0), any insertion returns here. needPop only
					// becomes 1 again after an edit with count 0, such as a deletion, so searching
					// resumes only then.
					if (count > 0 && needPop == 0) {
						Log.i("lwy.weiyu", "return dierectly");
						return;
					}

					needPop = 1;
					Log.i("lwy.weiyu", "song text onTextChanged");
					// Text that is empty after trimming sends no query.
					seaString = seaString.trim();
					if (seaString.length() > 0) {
						querySongs(seaString);
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		} else if (voiceType == 3) {
			// 讲故事
			tvDesc.setVisibility(View.VISIBLE);
			lv_words.setVisibility(View.GONE);
			nextJoke();

		} else if (voiceType == 4) {
			// 沉默
			tvDesc.setText("请大声说出：我暂时不想录制");
			lv_words.setVisibility(View.GONE);
		} else if (voiceType == 0) {
			// 随便录
			tvDesc.setText("随便录制点儿什么");
			lv_words.setVisibility(View.GONE);
		}
	}

	// next song
	void nextSong() {
		// The random-song reply is routed as MSG_SDETAIL_SUC, so sDetailCallback shows its words
		// and takes its "sid".
		new Thread(new Runnable() {
			@Override
			public void run() {
				String ret = GetHttp().HttpGet("cons.aspx?act=randsong");
				Message msg = asyncHandler.obtainMessage(MSG_SDETAIL_SUC, ret);
				asyncHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Carries forid, vlong and voiceType to AfterRecordActivity; FLAG_ACTIVITY_CLEAR_TOP clears
	 * activities above an existing instance of it.
	 */
	void ToNext() {
		VoiceItem voice = new VoiceItem();
		voice.ForId = forid;
		voice.Vlong = vlong;
		voice.VoiceType = voiceType;
		Intent intent = new Intent(RecordingActivity.this,
				AfterRecordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(VOICE_FOR_PARCEL, voice);
		startActivity(intent);
		Log.i("lwy.weiyu", "RecordingActivity->tonext called");
	}

	/**
	 * 
	 * @param needPost
	 *            录音完成后是否需要提交语音
	 */
	void recordClicked(boolean needPost) {
		// Each tap first resets the display, whether it starts or stops recording.
		tvSeconds.setText("00:00");
		progBar.setProgress(0);
		if (audioState == 0) {
			// State 2 disables the button until the progress thread switches it to state 3 after
			// one second.
			toggleRecordBtn(2);
			vtool.startRecord();
			audioState = 1;
			InitProgess();

		} else if (audioState == 1) {
			toggleRecordBtn(1);
			recordsuc = true;
			// Clips of 2 seconds or less are ended as failures; for example, a vlong of 2 shows
			// the too-short toast, while 3 goes on to ToNext.
			if (vlong <= 2)
				recordsuc = false;
			StopRecord();
			if (needPost) {
				if (!recordsuc) {
					recordsuc = false;
					UtilTools.showT(this, "语音录制时间太短");
				} else {
					ToNext();
				}
			}

		}
	}

	void popRecording() {

		// Shows an animated panel centred over rel_record_bg while recording; StopRecord and the
		// 210-second limit dismiss it.
		View popContent = LayoutInflater.from(this).inflate(
				R.layout.pop_record_new, null, true);
		popContent.setBackgroundResource(R.color.full_transparent);
		popContent.setBackgroundResource(R.anim.playing_new);
		final AnimationDrawable anim = (AnimationDrawable) popContent
				.getBackground();

		dlgpop = new PopupWindow(popContent, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		dlgpop.setContentView(popContent);

		RelativeLayout rel_bg = (RelativeLayout) findViewById(R.id.rel_record_bg);

		// 按指定窗口居中显示
		dlgpop.showAtLocation(rel_bg, Gravity.CENTER, 0, 0);

		dlgpop.update();

		// start animation
		popContent.post(new Runnable() {
			@Override
			public void run() {
				anim.start();
			}
		});
	}

	void onCreateDialog() {
		super.onCreateDialog(1);
	}

	/**
	 * 停止录音
	 */
	void StopRecord() {
		if (dlgpop != null)
			dlgpop.dismiss();
		// Must be cleared before the join below; otherwise the progress loop would keep running
		// and the join would not return.
		audioState = 0;
		vtool.endRecord(recordsuc);

		// stop the progress thread
		if (progThread.isAlive()) {
			try {
				progThread.join();
				progThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each recording gets a new progress thread, and vlong starts again from 0.
	 */
	void InitProgess() {
		vlong = 0;
		progBar.setMax(VOICE_MAX_LEN);
		progThread = new Thread(progElapse);
		progThread.start();
	}

	/**
	 * Toggle record btn between start and finish
	 */
	void toggleRecordBtn(int status) {
		// Status 1 is idle, status 2 is disabled during the first second, and status 3 is enabled
		// with the finish label and shows the recording popup.
		RelativeLayout.LayoutParams lp = (LayoutParams) btn_record
				.getLayoutParams();
		switch (status) {
		case 1: {
			// finish status
			btn_record.setEnabled(true);
			btn_record.setText("点击开始录音");
		}
			break;
		case 2: { // cancel/start status
			btn_record.setEnabled(false);
			btn_record.setBackgroundResource(R.drawable.btn_record_bg_on);
			btn_record.setLayoutParams(lp);
		}
			break;
		case 3: {
			popRecording();
			btn_record.setEnabled(true);
			btn_record.setText("点击完成");
			btn_record.setBackgroundResource(R.drawable.btn_record_bg);
			btn_record.setLayoutParams(lp);
		}
			break;
		}
	}

	void SetHeader() {
		Button prev = (Button) findViewById(R.id.btn_header_back);
		Button next = (Button) findViewById(R.id.btn_header_next);
		title = (TextView) findViewById(R.id.tv_header_title);

		// The header's next button appears only for song and joke modes and goes to the shared
		// listener.
		if (voiceType == 2) {
			next.setText("换一首");
			next.setOnClickListener(listener);
		} else if (voiceType == 3) {
			next.setText("下一条");
			next.setOnClickListener(listener);
		} else
			next.setVisibility(View.GONE);

		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				ActivityUtil.popOne();
			}
		});

		title.setText("录制语音");
	}

	@Override
	protected void onDestroy() {
		// Closing mid-recording ends the clip as a failure and does not open the next screen.
		if (audioState == 1) {
			recordsuc = false;
			StopRecord();
		}
		super.onDestroy();
	}

	// query song queue
	void querySongs(String keyw) {
		// The list is emptied before the request. qSongCallback empties it again, refills it and
		// builds a fresh adapter each time.
		songs.clear();
		// The keyword is URL-encoded; the reply comes back as MSG_QUERYSONG_SUC to qSongCallback.
		String url = "user.aspx?act=seasong&key=" + UtilTools.urlEncode(keyw);
		new NetreqThread(asyncHandler, MSG_QUERYSONG_SUC, url, GetHttp())
				.start();
	}

	// after query song succ
	void qSongCallback(String ret) {

		// Only a reply accepted by parseJson is parsed; the JSON array is read into SongItem
		// entries.
		if (parseJson(ret)) {
			// success
			try {
				JSONArray jsarray = new JSONArray(ret);
				songs.clear();
				for (int i = 0; i < jsarray.length(); i++) {
					songs.add(SongItem.Parse(jsarray.getJSONObject(i)));
				}
				Log.i("lwy.weiyu",
						"songs parse suc length is :" + songs.size());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("RecordingActivity->qSongcallback",
					String.valueOf(songs.size()));

			// A new adapter is built for each reply; each item's id becomes forid when it is
			// picked in itemClicked.
			songAdapter = new SongAdapter(RecordingActivity.this, songs);
			txt_song.setAdapter(songAdapter);
			txt_song.setOnItemClickListener(itemClicked);

			// now try to show drop down
			txt_song.showDropDown();
		}

	}

	// song detail callback
	void sDetailCallback(String ret) {
		// Replies shorter than 10 characters are ignored. Otherwise an object with a "words" field
		// is expected; a random song's "sid" becomes forid.
		if (ret.length() >= 10) {
			try {
				JSONObject jsonObject = new JSONObject(ret);
				String mWords = jsonObject.getString("words");
				// optInt keeps the current forid when the reply has no "sid", as with a chosen
				// song's detail.
				forid = jsonObject.optInt("sid", forid);
				SetListContent(mWords);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void QuerySongDetail() {
		// Uses the forid just set by itemClicked; the reply goes to sDetailCallback.
		String url = "user.aspx?act=getsong&songid=" + String.valueOf(forid);
		new NetreqThread(asyncHandler, MSG_SDETAIL_SUC, url, GetHttp()).start();
	}

	private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			TextView tv = (TextView) view.findViewById(R.id.tv_songtitle);
			needPop = 0;
			txt_song.setText(tv.getText()); // set text
			// The adapter's item id is taken as the song id.
			forid = (int) id;
			Log.i("lwy.weiyu", "Recordinactivity itemClicke id:"
					+ String.valueOf(id));
			// obtain the song detail
			QuerySongDetail();
		}
	};

	void SetListContent(String msg) {
		// Runs of newlines collapse to one, then the text splits on newlines, dots, Chinese full
		// stops and commas, one row per piece; for example "a，b\n\nc" gives the rows a, b and c.
		String[] arr = msg.replaceAll("(\n)+", "\n")
				.split("\n|\\.|。|，|,");

		ListView lv = (ListView) findViewById(R.id.lv_songwords);
		lv.setVisibility(View.VISIBLE);
		lv.setDivider(null);

		ArrayAdapter<String> wordsAdapter = new ArrayAdapter<String>(this,
				R.layout.item_words, arr);
		lv.setAdapter(wordsAdapter);
	}

	// call back for joke
	void jokeCallback(String ret) {
		// Replies shorter than 5 characters are ignored; the first array element's "content" is
		// shown and its "id" becomes forid.
		if (ret.length() >= 5) {
			try {
				JSONArray jsarray = new JSONArray(ret);
				JSONObject obj = jsarray.getJSONObject(0);
				tvDesc.setText(obj.getString("content"));
				forid = obj.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	void nextJoke() {
		new NetreqThread(asyncHandler, MSG_JOKE_SUC,
				"cons.aspx?act=getjoke", GetHttp()).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Checks for null because a late progress tick can reach this.
	 */
	void toZero() {
		// restore all to zero
		if(tvSeconds!=null && progBar!=null)
		{
			tvSeconds.setText("00:00");
			progBar.setProgress(0);
		}
	}

}
