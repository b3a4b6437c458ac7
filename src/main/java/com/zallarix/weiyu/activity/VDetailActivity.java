/*
 * Shows one voice post from a list of posts by different users and lets the viewer play it,
 * comment on it by holding a button, record a new take on the same title, give flowers, share,
 * delete or report it. onCreate requests the user list and onResume requests the current post's
 * details. Each server reply comes back on the Handler under a what code and goes to a callback
 * that updates the shared state: recordUserList, currPos, vid and vDetail. Sliding the image
 * switcher changes currPos and vid, stops playback and fetches the details again, with the
 * controls disabled until the reply arrives. A record panel (frame) slides in and out by changing
 * its margins step by step on the Handler, and moveType remembers the side it entered from so it
 * leaves the same way.
 */
package com.zallarix.weiyu.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.RecordUser;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.VDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.VoiceRecorder;
import com.zallarix.weiyu.widget.ImgSwitchView;
import com.zallarix.weiyu.widget.RecordCompleteView;
import com.zallarix.weiyu.widget.RecordView;
import com.zallarix.weiyu.widget.ShareDialog;
import com.share.sdk.platform.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VDetailActivity extends BaseActivity {
	private static final String LOG_TAG = "VDetailActivity";
	/**
	 * Message.what codes passed to WyApi requests; handleMessage uses them to route each reply to
	 * its callback.
	 */
	private static final int GET_RECORD_USERS = 255;// 获取录音用户列表
	private static final int DELETE_VOICE = 256;// 删除自己的语音
	private static final int REPORT_VOICE = 257;// 举报别人的语音
	private static final int GIVE_FLOWER = 258;// 送花
	private static final int COMM_VOICE = 259;// 评论语音
	private static final int GET_VDETAIL = 261;// 获取语音详情
	private static final int RECORD_UPLOAD = 262;// 录制语音后立即上传
	private static final int SHARE_VOICE = 263;//分享

	private List<RecordUser> recordUserList;
	private ImgSwitchView imgSwitch;
	private RecordView recordView;// 还没开始录
	private RecordCompleteView recordCompleteView;// 录制完或播放录音
	private ImageView imgPlay;
	private ImageView imgFlower;
	private TextView tvTips;
	private FrameLayout frame;
	private ImageView imgComment;

	private SimplePlayer player;
	private VoiceRecorder recorder;
	private String vid;
	private VDetail vDetail;
	/**
	 * Set from the loaded list by getUsersCallBack, moved by the switcher's addCurrPos, and reset
	 * to 0 after an upload or delete, so recordUserList.get(currPos).vid should match vid.
	 */
	private int currPos;// 当前语音在recordUserList中的位置
	/**
	 * Share platform chosen in ShareDialog; onActivityResult forwards results to it while it is
	 * set.
	 */
	private Platform pf;
	Dialog dialog;

	// 0，未开始录制；1正在倒计时；2录制完成
	private int recordState;
	// ==============自动播放相关==========================
	private boolean isAutoPlay = false;
	/**
	 * Listens to the shared SimplePlayer. While audio plays, a Timer ticks every second on its own
	 * thread and posts timeRefash to tvTips so the counter changes on the UI thread. When a stop
	 * comes after the whole length has played, it advances to the next post, and isAutoPlay then
	 * makes getVDetailCallBack start that post.
	 */
	private SimplePlayer.IPlayCallback playerCallback = new SimplePlayer.IPlayCallback() {
		private Timer timer;
		// 定时刷新时间的UI
		private int currTime;
		// Adds one second per tick and caps it at vLong, so a clip running a little past its
		// stated length keeps showing, e.g., 30/30'' instead of 31/30''.
		private Runnable timeRefash = new Runnable() {
			public void run() {
				if (null != vDetail) {
					currTime++;
					if (currTime > vDetail.vLong) {
						currTime = vDetail.vLong;
					}
					tvTips.setText(currTime + "/" + vDetail.vLong + "''");
				}
			}
		};

		@Override
		public void playing() {
			imgPlay.setBackgroundResource(R.drawable.voice_play_selector);
			// Cancels the earlier timer first so repeated playing() calls do not stack timers that
			// would advance currTime twice a second.
			if (null != timer) {
				timer.cancel();
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Ticks only count while the player reports MEDIA_PLAY, so a pause freezes
					// currTime without cancelling the timer.
					if (SimplePlayer.MEDIA_PLAY == player.getState())
						tvTips.post(timeRefash);
				}
			}, new Date(), 1000);
		}// 播放

		@Override
		public void stop() {
			if (vDetail != null && recordUserList != null) {
				// Reaching vLong on the last vid in the list turns auto-play off, so the next
				// post's details load without starting playback; nextVoice below still runs.
				if (currTime >= vDetail.vLong && vid.equals(recordUserList.get(recordUserList.size() - 1).vid)) {
					isAutoPlay = false;
				}

				if (currTime >= vDetail.vLong) {// 播放到结尾了
					nextVoice();
				}
			}

			imgPlay.setBackgroundResource(R.drawable.voice_stop_selector);
			if (null != timer) {
				timer.cancel();
			}

			// Counter goes back to 0 after any stop, so the tips read 0/vLong'' until playback
			// starts again.
			currTime = 0;
			if (null != vDetail) {
				tvTips.setText(currTime + "/" + vDetail.vLong + "''");
			}

		}// 停止

		@Override
		public void pause() {
			// Pause keeps both the timer and currTime, so resuming continues the count from where
			// it stopped.
			imgPlay.setBackgroundResource(R.drawable.voice_stop_selector);
		}// 暂停

		@Override
		public void loading() {
		}// 加载
	};

	// ==========================end=========================================
	// ================发表新评论相关==============================
	private View.OnTouchListener recordTouchListener = new View.OnTouchListener() {

		// True while no comment recording is active. Only down() clears it, and only when the
		// recorder actually started, so move, up and cancel ignore a gesture whose recording never
		// began.
		private boolean isDown = true;
		// Screen bounds of imgComment, computed on the first accepted touch and reused later;
		// releasing inside them sends, releasing outside discards.
		private Rect rect;
		private int moveX;
		private int moveY;
		private int upX;
		private int upY;
		/**
		 * 语音长度 以秒为单位
		 */
		private long vlong;

		// Hold-to-comment on imgComment. It returns true for every event so the view keeps getting
		// the rest of the gesture even when ignored. When logged out, only ACTION_UP opens login,
		// so one tap opens one login screen. Gestures are also ignored while canCommand is false
		// (record panel shown), while details are not loaded, or on the user's own post.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (WyApplication.getUserId() <= 0) {// 未登录
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ActivityUtil.toLogin(VDetailActivity.this, LoginActivity.REQ_COMMENT);
				}
				return true;
			}

			if (!canCommand)
				return true;
			if (null == vDetail || vDetail.uId == WyApplication.getUserId())
				return true;// 自己不能给自己留言

			if (null == rect) {
				rect = getRect(imgComment);
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				down(event);
				break;
			case MotionEvent.ACTION_MOVE:
				move(event);
				break;
			case MotionEvent.ACTION_UP:
				up(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				cancel();
				break;
			}

			return true;
		}// onTouch

		// Reached by ACTION_CANCEL, including the synthetic one sent from onPause. It removes the
		// pending timeRun and discards the recording.
		private void cancel() {
			if (isDown)
				return;
			isDown = true;
			handler.removeCallbacks(timeRun);
			complete();
			recorder.endRecord(false);
		}

		// If the recorder cannot start, isDown stays true and the rest of the gesture is ignored.
		// Otherwise playback stops, the other controls are locked, and vlong keeps the press time
		// in milliseconds.
		private void down(MotionEvent event) {
			if (!recorder.startRecord())// 无法开始录制
				return;
			isDown = false;
			player.stop();
			tvTips.setText("手指上滑，取消发送");
			imgSwitch.recording();
			imgComment.setImageResource(R.drawable.voice_comment_);
			setEnable(false);

			vlong = new Date().getTime();

			// 110秒后提示，防止未放手时录音超过最长时间
			handler.postDelayed(timeRun, 110000);
			isAutoPlay = false;
		}

		private void move(MotionEvent event) {
			if (isDown)
				return;
			moveX = (int) event.getRawX();
			moveY = (int) event.getRawY();
			if (rect.contains(moveX, moveY)) {
				tvTips.setText("手指上滑，取消发送");
				imgSwitch.recording();
			} else {
				tvTips.setText("松开手指，取消发送");
				imgSwitch.cancelSend();
			}
		}

		private void up(MotionEvent event) {
			upX = (int) event.getRawX();
			upY = (int) event.getRawY();

			if (isDown)
				return;
			isDown = true;
			handler.removeCallbacks(timeRun);
			complete();
			// Turns the press time into whole elapsed seconds, e.g. pressed at 1,000,000 ms and
			// released at 1,003,700 ms gives 3. Because the seconds are truncated first, a 1.9 s
			// hold becomes 1 and fails the 1500 check below; in effect at least 2 whole seconds
			// are needed.
			vlong = (new Date().getTime() - vlong) / 1000;
			if (rect.contains(upX, upY)) {
				if (vlong * 1000 >= 1500) {
					// The comment text carries the nickname, title, vid and duration; it is sent
					// to the post owner's uId, and the reply returns as COMM_VOICE.
					WyApi.getInstance().commentVoice(handler, COMM_VOICE, vid, buildImmsg((int) vlong), vDetail.uId);
					recorder.endRecord(true);
					DialogUtil.showT(R.string.voice_upload, true);
				} else {
					recorder.endRecord(false);
					DialogUtil.showT(R.string.record_time_short);
				}
			} else {
				recorder.endRecord(false);
			}
		}

		// Restores the controls and tips after a recording ends. It reads vDetail.vLong, which
		// onTouch checked was loaded before the recording could start.
		private void complete() {
			setEnable(true);
			imgComment.setImageResource(R.drawable.voice_comment);
			imgSwitch.recordComplete();
			tvTips.setText("0/" + vDetail.vLong + "''");
		}

		/**
		 * 录音接近最长时间时提示，10秒后仍未松手则自动结束并发送
		 */
		private Runnable timeRun = new Runnable() {
			// Runs 110 s after the press. It shows the limit warning and schedules an automatic
			// send 10 s later. That inner task saves the press time in start and does nothing if
			// the finger was lifted meanwhile (isDown) or a new recording began (vlong changed).
			// It sends with a fixed duration of 120.
			public void run() {
				if (isDown)
					return;

				DialogUtil.showT(R.string.record_max_time_120);
				final long start = vlong;
				handler.postDelayed(new Runnable() {
					public void run() {
						if (isDown || vlong != start)
							return;
						isDown = true;
						complete();
						WyApi.getInstance().commentVoice(handler, COMM_VOICE, vid, buildImmsg(120), vDetail.uId);
						recorder.endRecord(true);
						DialogUtil.showT(R.string.voice_upload, true);
					}
				}, 10 * 1000);
			}// run
		};
	};

	/**
	 * Joins nickname, title, vid and duration into one pipe-separated comment message. Tabs,
	 * carriage returns and line feeds are then removed, so a title like "a\nb" comes out as "ab"
	 * and the message stays on one line.
	 */
	String buildImmsg(int vlong) {
		String fmt = String.format("<107>|[%s]评论了语音[%s]|%s|@retvid|%d",
				WyApplication.getLoginDetail().nickname, vDetail.vTitle, vid,
				vlong);

		Pattern p = Pattern.compile("\t|\r|\n");
		Matcher m = p.matcher(fmt);

		return m.replaceAll("");
	}

	/**
	 * Uses screen coordinates, matching getRawX/getRawY in the touch handlers; e.g. a 100×80 view
	 * at (20, 900) gives Rect(20, 900, 120, 980).
	 */
	private Rect getRect(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1]
				+ v.getHeight());
	}

	// ================end================================
	private Handler handler = new Handler() {
		// Each reply string in msg.obj goes to its callback, and JSON errors go to the crash
		// handler. A parse failure on GET_VDETAIL is also treated as a removed post: toast, then
		// finish. A SHARE_VOICE reply is not parsed; it only fetches the details again so the
		// share count updates.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMM_VOICE://
				try {
					commCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case RECORD_UPLOAD://
				try {
					recordUploadCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case GET_VDETAIL://
				try {
					getVDetailCallBack(msg.obj);
				} catch (JSONException e) {
					DialogUtil.showT(R.string.voice_removed);
					finish();
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case GET_RECORD_USERS://
				try {
					getUsersCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case DELETE_VOICE://
				try {
					deleteVoiceCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case REPORT_VOICE:
				try {
					reportVoiceCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case GIVE_FLOWER:
				try {
					giveFlowerCallBack(msg.obj);
				} catch (JSONException e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				break;
			case SHARE_VOICE:
				getVDetail();
				break;
			}
		};
	};

	/*----------------------------------------------------------
	 人物切换时的初始化
	 ---------------------------------------------------------*/

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_vdetail);
		// The opening post comes from the "vid" extra. The user list is requested here, and its
		// reply is handled later on the main thread, after setViews has found the views.
		vid = getIntent().getStringExtra("vid");
		WyApi.getInstance().getRecordUsers(handler, GET_RECORD_USERS, vid);
		// step starts at 20 from its field initializer and is scaled to pixels here, e.g. 40 px
		// per animation tick at density 2.
		step = (int) (step * ScreenUtil.getDensity(getBaseContext()));
		setViews();
		setHead();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// While the record panel is visible, back is always consumed. In state 1 (counting down)
		// it does nothing. In state 2 it asks before dropping the unsent recording. In state 0 it
		// slides the panel out toward the side it came from.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& frame.getVisibility() == View.VISIBLE) {// 处理隐藏的退出
			Log.i(LOG_TAG, "recordState ==" + recordState);
			if (recordState == 1) {
			} else if (recordState == 2) {
				// The confirm dialog is built once and shown again on later presses. Confirming
				// stops playback, resets the panel and slides it out.
				if (null != dialog) {
					dialog.show();
				} else {
					dialog = DialogUtil.showDialogTip(VDetailActivity.this, "现在返回将丢失您未发布的语音", new DialogUtil.IDialogClick() {
						@Override
						public void onSure(String res) {
							player.stop();
							showRecordView();
							// moveType 1 means the panel entered from the left, and
							// smoothToHide(1) moves it back left. moveType 2 means it entered from
							// the right, and smoothToHide(0) moves it right.
							if (moveType == 1) {
								smoothToHide(1);
							} else if (moveType == 2) {
								smoothToHide(0);
							}
						}

						@Override
						public void onCancel() {

						}
					});
				}
			} else {
				if (moveType == 1) {
					smoothToHide(1);
				} else if (moveType == 2) {
					smoothToHide(0);
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void setViews() {
		imgComment = (ImageView) findViewById(R.id.image_view_comment);
		imgSwitch = (ImgSwitchView) findViewById(R.id.img_switch_view);
		imgPlay = (ImageView) findViewById(R.id.image_view_play);
		tvTips = (TextView) findViewById(R.id.tv_tips);
		recordView = (RecordView) findViewById(R.id.record_view);
		recordCompleteView = (RecordCompleteView) findViewById(R.id.record_complete_view);
		frame = (FrameLayout) findViewById(R.id.frame);

		imgPlay.setOnClickListener(clickListener);
		findViewById(R.id.image_view_prev).setOnClickListener(clickListener);
		findViewById(R.id.image_view_next).setOnClickListener(clickListener);
		findViewById(R.id.image_view_flower).setOnClickListener(clickListener);
		findViewById(R.id.image_view_share).setOnClickListener(clickListener);
		imgComment.setOnTouchListener(recordTouchListener);

		// Dragging the panel is only possible in recordState 0. It follows the finger only toward
		// the side it entered from: right when moveType is 2, left when it is 1. On lift,
		// touchHideUp decides from the margins whether it slides back or out.
		frame.setOnTouchListener(new View.OnTouchListener() {
			private float downX;
			private float downY;
			private float moveX;
			private float upX;
			private float upY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (recordState != 0)// 0，未开始录制；1正在倒计时；2录制完成
					return true;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					moveX = event.getRawX();
					int dis = (int) (moveX - downX);
					if (moveType == 2 && dis > 0) {
						touchRightToHide(dis);
					} else if (moveType == 1 && dis < 0) {
						touchLeftToHide(dis);
					}

					break;
				case MotionEvent.ACTION_UP:
					upX = event.getRawX();
					upY = event.getRawY();

					// On lift, touchHideUp checks the offset. With a 600 px panel that came from
					// the right, a 200 px drag right gives leftMargin 200 ≤ 300, so it slides
					// back. A 400 px drag slides it out.
					int dis2 = (int) (upX - downX);
					if (moveType == 2 && dis2 >= 0) {
						touchHideUp();
					} else if (moveType == 1 && dis2 <= 0) {
						touchHideUp();
					}
					break;
				}
				return true;
			}
		});

		showRecordView();
		// addCurrPos moves the index by the offset the switcher passes, switches vid, stops
		// playback and fetches details. It relies on the switcher keeping the new index inside
		// recordUserList.
		imgSwitch.setImgSwitchListener(new ImgSwitchView.ImgSwitchListener() {
			@Override
			public int getCurrPos() {
				return currPos;
			}

			@Override
			public void addCurrPos(int postion) {
				currPos += postion;
				vid = recordUserList.get(currPos).vid;
				player.stop();
				getVDetail();
			}

			@Override
			public void clickCenter() {
				toUSpace();
			}

			/*
			 *   手动显示或隐藏录音view
			 */

			@Override
			public void touchMoveUp(int distance) {
				Log.i(LOG_TAG, "touchMoveUp distance==" + distance);
				touchShowUp(distance);
			}

			@Override
			public void touchMoveLeft(int distance) {
				Log.i(LOG_TAG, "touchMoveLeft  distance==" + distance);
				touchLeftToShow(distance);
			}

			@Override
			public void touchMoveRight(int distance) {
				Log.i(LOG_TAG, "touchMoveRight distance==" + distance);
				touchRightToShow(distance);
			}

			/*
			*  把录音view放到侧边，再平滑滑入
			*/
			@Override
			public void showRecordLeft() {
				Log.i(LOG_TAG, "showRecordLeft");
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame
						.getLayoutParams();
				// Places the panel one full width off to the left (leftMargin −w, rightMargin +w).
				// smoothToShow(0) then reduces rightMargin to 0 and sets moveType to 1.
				lp.setMargins(-frame.getWidth(), 0, (frame.getWidth()), 0);
				frame.setLayoutParams(lp);
				smoothToShow(0);
			}

			@Override
			public void showRecordRight() {
				Log.i(LOG_TAG, "showRecordRight");
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame
						.getLayoutParams();
				// Mirror of showRecordLeft: the panel starts one width to the right, and
				// smoothToShow(1) reduces leftMargin to 0 and sets moveType to 2.
				lp.setMargins(frame.getWidth(), 0, -(frame.getWidth()), 0);
				frame.setLayoutParams(lp);
				smoothToShow(1);
			}
		});

		// SimplePlayer is a shared instance; play() registers playerCallback again before each
		// use.
		player = SimplePlayer.getInstance();
		player.setCallback(playerCallback);
		// The recorder callbacks do nothing; the touch handlers follow recording state through
		// isDown instead.
		recorder = new VoiceRecorder(this);
		recorder.setCallback(new VoiceRecorder.IRecordCallback() {

			@Override
			public void recordSuc() {
			}

			@Override
			public void onRestart() {
			}

			@Override
			public void beginRecord() {
			}
		});
	}

	public int getCurrPos() {
		return currPos;
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight, TextView textViewCenter,
			TextView textViewRight) {
		imageViewLeft.setBackgroundResource(R.drawable.top_back);
		imageViewLeft.setVisibility(View.VISIBLE);
		imageViewLeft.setOnClickListener(clickListener);

		imageViewRight.setBackgroundResource(R.drawable.top_more);
		imageViewRight.setVisibility(View.VISIBLE);
		imageViewRight.setOnClickListener(clickListener);

		textViewCenter.setText("语音详情");
		textViewCenter.setVisibility(View.VISIBLE);

		textViewRight.setVisibility(View.GONE);
	}

	/**
	 * Locks or unlocks the header buttons, play, prev/next, flower, share and comment, and passes
	 * the inverted flag to imgSwitch.setSlide. Clickability only affects click handling; the touch
	 * listener on imgComment still gets events, so a hold-to-record gesture continues while the
	 * rest is locked.
	 */
	private void setEnable(boolean isEnable) {
		findViewById(R.id.image_view_head_left).setClickable(isEnable);
		findViewById(R.id.image_view_head_right).setClickable(isEnable);
		imgSwitch.setSlide(!isEnable);
		imgComment.setClickable(isEnable);
		imgPlay.setClickable(isEnable);
		findViewById(R.id.image_view_prev).setClickable(isEnable);
		findViewById(R.id.image_view_next).setClickable(isEnable);
		findViewById(R.id.image_view_flower).setClickable(isEnable);
		findViewById(R.id.image_view_share).setClickable(isEnable);
	}

	// =================回调=================================

	/**
	 * 上传完后加入RecordUser集合
	 * 
	 * @throws JSONException
	 */
	private void recordUploadCallBack(Object obj) throws JSONException {
		// Touch input was turned off in RecordCompleteView's onComplete before the upload, and it
		// is turned back on for every reply. On success, the new post is added at the front of the
		// list with the vid the server returns. It becomes current (currPos 0) and its details are
		// fetched.
		setCanTouch(true);
		String ret = (String) obj;
		if (!TextUtils.isEmpty(ret) && !ret.equals("network_unvailable")) {
			RetMessage retMsg = new RetMessage(ret);
			if (retMsg.AllSuc()) {
				DialogUtil.showT(R.string.upload_success);
				addPoint(1);
				RecordUser user = new RecordUser();
				user.imgUrl = WyApi.getIdent(WyApplication.getUserId());
				user.sex = WyApplication.getLoginDetail().sex;
				user.uid = WyApplication.getUserId();
				user.vid = retMsg.GetMsg();

				recordUserList.add(0, user);
				vid = user.vid;
				getVDetail();
				currPos = 0;
				imgSwitch.setUsers(recordUserList);
			} else {
				DialogUtil.showT(R.string.upload_fail);
			}
		} else {
			DialogUtil.showNetErr();
		}
	}

	/**
	 * Code 1000 counts as success. Any other code, or a missing code (optInt gives 0), shows the
	 * failure toast.
	 */
	private void commCallBack(Object obj) throws JSONException {
		setCanTouch(true);
		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			if (null != jObj && jObj.optInt("code") == 1000) {
				addPoint(1);
			} else {
				DialogUtil.showT(R.string.comment_fail);
			}
		} else {
			DialogUtil.showNetErr();
		}
	}

	/**
	 * Removes the current entry. An empty list closes the screen; otherwise the first remaining
	 * post becomes current and its details load.
	 */
	private void deleteVoiceCallBack(Object obj) throws JSONException {
		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			if (null != jObj && jObj.optInt("code") == 1000) {
				DialogUtil.showT(R.string.delete_success);
				recordUserList.remove(currPos);
				if (recordUserList.size() <= 0) {// 列表清空后退出
					finish();
				} else {
					vid = recordUserList.get(0).vid;
					getVDetail();
					currPos = 0;
					imgSwitch.setUsers(recordUserList);
				}
			} else {
				DialogUtil.showT(R.string.delete_fail);
			}
		} else {
			DialogUtil.showNetErr();
		}
	}

	private void reportVoiceCallBack(Object obj) throws JSONException {
		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			if (null != jObj && jObj.optInt("code") == 1000) {
				DialogUtil.showT(R.string.report_success);
			} else {
				DialogUtil.showT(R.string.report_faile);
			}
		} else {
			DialogUtil.showNetErr();
		}
	}

	/**
	 * The sender's flower balance was already lowered in clickFlower before the request. Here the
	 * post's count goes up only on success and only in the local vDetail, followed by the
	 * animation.
	 */
	private void giveFlowerCallBack(Object obj) throws JSONException {
		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			if (null != jObj && jObj.optInt("code") == 1000) {
				vDetail.flowerNum++;

				TextView tmpTv = (TextView) findViewById(R.id.tv_flower);
				tmpTv.setText("送花(" + vDetail.flowerNum + ")");
				playAnim();
			} else {
				DialogUtil.showT("送花失败");
			}
		} else {
			DialogUtil.showNetErr();
		}
	}

	private Animation anim;

	@SuppressWarnings("deprecation")
	private void playAnim() {
		if (null == imgFlower) {
			View flowerLayout = LayoutInflater.from(this).inflate(R.layout.part_flower, null);
			imgFlower = (ImageView) flowerLayout.findViewById(R.id.image_view_flower_small);

			ViewGroup.LayoutParams imgLp = imgFlower.getLayoutParams();
			RelativeLayout.LayoutParams lp;
			if (null == imgLp) {
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			} else {
				lp = new RelativeLayout.LayoutParams(imgLp);
			}
			Rect rect = getRect(findViewById(R.id.image_view_flower));
			lp.topMargin = rect.top - ScreenUtil.getStateBarHeight(this);
			lp.leftMargin = rect.left + (rect.right - rect.left) / 2 - lp.width / 2;
			imgFlower.setLayoutParams(lp);
			addContentView(flowerLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		// The animation is loaded once with a 1000 ms duration. Each run makes the image visible
		// and hides it again when the animation ends.
		if (null == anim) {
			anim = AnimationUtils.loadAnimation(this, R.anim.flower_up_anim);
			anim.setDuration(1000);
			anim.setFillAfter(false);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					imgFlower.setVisibility(View.GONE);
				}
			});
			imgFlower.setAnimation(anim);
		}
		imgFlower.setVisibility(View.VISIBLE);
		imgFlower.startAnimation(anim);
	}

	/**
	 * Rebuilds the list from the "msg" array and sets currPos to the index whose vid matches the
	 * opened one. If several match, the last wins; if none match, currPos keeps its earlier value.
	 * A failed code or no network closes the screen.
	 */
	private void getUsersCallBack(Object obj) throws JSONException {
		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			if (null != jObj && jObj.optInt("code") == 1000) {
				recordUserList = new ArrayList<RecordUser>();
				JSONArray jArr = jObj.getJSONArray("msg");

				for (int i = 0; i < jArr.length(); i++) {
					RecordUser recordUser = RecordUser.Parse(jArr.getJSONObject(i));
					recordUserList.add(recordUser);
					if (recordUser.vid.equals(vid)) {
						currPos = i;
					}
				}
				imgSwitch.setUsers(recordUserList);
			} else {
				DialogUtil.showT(R.string.voice_removed);
				finish();
			}
		} else {
			DialogUtil.showNetErr();
			finish();
		}
	}

	/**
	 * Unlocks the controls that getVDetail locked, then fills the view. If auto-play is on, the
	 * new post starts playing, which is how playback continues from post to post.
	 */
	private void getVDetailCallBack(Object obj) throws JSONException {
		setEnable(true);

		String resStr = (String) obj;
		if (!TextUtils.isEmpty(resStr) && !resStr.equals("network_unvailable")) {
			JSONObject jObj = new JSONObject(resStr);
			vDetail = VDetail.Parse(jObj);
			setVDetailContent(vDetail);
			if (isAutoPlay) {
				play();
			}
		} else {
			DialogUtil.showNetErr();
			finish();
		}
	}

	// ===================end==============================
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_prev:// 上一条语音
				prevVoice();
				break;
			case R.id.image_view_next:// 下一条语音
				nextVoice();
				break;
			case R.id.image_view_play:// 播放暂停，停止
				isAutoPlay = !isAutoPlay;
				play();
				break;
			case R.id.image_view_flower:
				clickFlower();
				break;
			case R.id.image_view_share:
				if (null == vDetail) {
					break;
				}
				ShareDialog dialog = new ShareDialog(VDetailActivity.this, vid, vDetail.vTitle, vDetail.Vtime,
						vDetail.uId, vDetail.nickname);
				dialog.setOnShareListener(onShareListener);
				SimplePlayer.getInstance().stop();
				isAutoPlay = false;
				break;
			case R.id.image_view_head_left:// 返回
				finish();
				break;
			case R.id.image_view_head_right:// 更多
				showMoreDialog();
				break;
			}
		}// onClick
	};

	/**
	 * When a share succeeds, it is reported to the server. The SHARE_VOICE reply then fetches the
	 * details again so the share count updates.
	 */
	ShareDialog.OnShareListener onShareListener = new ShareDialog.OnShareListener() {

		@Override
		public void onSelect(Platform pf) {
			VDetailActivity.this.pf = pf;
		}

		@Override
		public void onSucceed(String vid) {
			WyApi.getInstance().shareVoice(handler, SHARE_VOICE, vid, "");
		}

		@Override
		public void onError(String errMsg) {
		}

		@Override
		public void onCancel() {
		}
	};

	/**
	 * The local tvTips and imgFlower hide the fields of the same name. This imgFlower is the
	 * flower button, not the floating animation image. On the user's own post, the flower button
	 * uses the other selector and the comment row is hidden.
	 */
	private void setVDetailContent(VDetail vDetail) {

		LinearLayout linearComment = (LinearLayout) findViewById(R.id.linear_comment);
		TextView tvTitle = (TextView) findViewById(R.id.tv_vtitle);
		TextView tvFlower = (TextView) findViewById(R.id.tv_flower);
		TextView tvShare = (TextView) findViewById(R.id.tv_share);
		TextView tvTips = (TextView) findViewById(R.id.tv_tips);
		ImageView imgFlower = (ImageView) findViewById(R.id.image_view_flower);

		tvTitle.setText(vDetail.vTitle);
		recordView.setTitle(vDetail.vTitle);
		tvFlower.setText("送花(" + vDetail.flowerNum + ")");
		tvShare.setText("分享(" + vDetail.shareNum + ")");

		tvTips.setText("0/" + vDetail.vLong + "''");
		if (vDetail.uId == WyApplication.getUserId()) {
			imgFlower.setImageResource(R.drawable.voice_flower_un_selector);
			linearComment.setVisibility(View.GONE);
		} else {
			imgFlower.setImageResource(R.drawable.voice_flower_selector);
			linearComment.setVisibility(View.VISIBLE);
		}
	}

	// ==========================各按钮 点击后的方法逻辑=============================
	/**
	 * 下一个语音
	 */
	private void nextVoice() {
		// Only calls imgSwitch when isSlide() is false; the switcher's addCurrPos then loads the
		// post.
		if (!imgSwitch.isSlide())
			imgSwitch.slideLeft();
	}

	/**
	 * 上一个语音
	 */
	private void prevVoice() {
		if (!imgSwitch.isSlide())
			imgSwitch.slideRight();
	}

	private void toUSpace() {
		if (null != vDetail) {
			Intent intent = new Intent(getBaseContext(), USpaceActivity.class);
			intent.putExtra("EXTRA_UID", vDetail.uId);
			startActivity(intent);
		}
	}

	/**
	 * Logged out opens login. An own post or unloaded details do nothing. With flowers left, one
	 * is deducted locally and the gift request sent. With none but golden above 0, the exchange
	 * dialog opens. Otherwise a tip offers to open MainActivity on TYPE_SAY.
	 */
	private void clickFlower() {
		if (WyApplication.getUserId() <= 0) {// 未登录
			ActivityUtil.toLogin(this, LoginActivity.REQ_SEND_FLOWER);
		} else {
			if (null == vDetail)
				return;
			if (WyApplication.getUserId() == vDetail.uId)
				return;// 自己不能给自己献花

			if (WyApplication.getLoginDetail().flower > 0) {
				WyApplication.getLoginDetail().flower--;
				WyApi.getInstance().operationVoice(handler, GIVE_FLOWER, vid, 6);// 赠送鲜花
			} else if (WyApplication.getLoginDetail().golden > 0) {
				DialogUtil.showExchangeDialog(this, null);
			} else {
				DialogUtil.showDialogTip(VDetailActivity.this, "微点不足，无法兑换鲜花", "赚取微点", null,
						new DialogUtil.IDialogClick() {

							@Override
							public void onSure(String res) {
								Intent intent = new Intent(VDetailActivity.this, MainActivity.class);
								intent.putExtra("type", MainActivity.TYPE_SAY);
								startActivity(intent);
							}

							@Override
							public void onCancel() {
							}
						});
			}
		}
	}

	/**
	 * A paused player resumes, a playing one pauses, and a loading one is left alone. Any other
	 * state starts the current vid from the path built from vid and Vtime, which needs vDetail to
	 * be loaded.
	 */
	private void play() {
		player = SimplePlayer.getInstance();
		player.setCallback(playerCallback);
		int state = player.getState();
		if (state == SimplePlayer.MEDIA_PAUSE) {
			player.play();
		} else if (state == SimplePlayer.MEDIA_PLAY) {
			player.pause();
		} else if (state != SimplePlayer.MEDIA_LOADING) {// 未在加载中
			if (null == vDetail)
				return;
			String videoPath = WyApi.getVoicePath(vid, vDetail.Vtime);
			player.PalyVoice(videoPath);
		}
	}

	/*----------------------------------------------------------
	 			增加语音逻辑  
	 ---------------------------------------------------------*/
	private void getVDetail() {
		// Clearing vDetail makes the null checks in share, flower, comment and play wait until the
		// reply. The controls stay locked until getVDetailCallBack.
		setEnable(false);
		vDetail = null;
		WyApi.getInstance().getVDetail(handler, GET_VDETAIL, vid);
	}

	private void showRecordView() {
		// Each call resets the state to 0 and installs a new listener. onRecording moves to 1, a
		// too-short take returns to 0, and onComplete moves to 2 through showRecordComplete.
		recordState = 0;
		recordView.setVisibility(View.VISIBLE);
		recordCompleteView.setVisibility(View.GONE);

		recordView.setRecordViewListener(new RecordView.RecordViewListener() {

			@Override
			public void onRecording() {
				SimplePlayer.getInstance().stop();
				recordState = 1;
				isAutoPlay = false;
			}// 正在录制

			@Override
			public void onComplete(int vlong) {
				showRecordComplete(vlong);
			}// 录制完成

			@Override
			public void onTimeShot(int vlong) {
				recordState = 0;// 过短 放弃
			}// 时间过短

		});
	}

	/**
	 * In state 2 the recorded take can be recorded again, which returns to state 0, or uploaded.
	 * Uploading sends the take's length with the post's type, forid and title, so it is filed
	 * under the same topic. The panel then resets and slides out.
	 */
	private void showRecordComplete(final int vlong) {
		recordState = 2;
		recordView.setVisibility(View.GONE);
		recordCompleteView.setVisibility(View.VISIBLE);

		recordCompleteView.setTitle(vDetail.vTitle);
		recordCompleteView.setVlong(vlong);
		recordCompleteView.setRecordViewListener(new RecordCompleteView.RecordCompleteListener() {
			@Override
			public void onRecordAgain() {
				SimplePlayer.getInstance().stop();
				showRecordView();
			}

			@Override
			public void onComplete() {
				// The state is reset before the login check. If login is required, the panel stays
				// open in state 0 and back then hides it without the discard prompt.
				recordState = 0;
				SimplePlayer.getInstance().stop();
				if (!WyApplication.isLogin()) {
					ActivityUtil.toLogin(VDetailActivity.this, 0);
					return;
				}

				setCanTouch(false);
				wyApi.addVoice(handler, RECORD_UPLOAD, vlong, vDetail.vType, vDetail.forid, vDetail.vTitle);
				DialogUtil.showT(R.string.voice_upload, true);

				showRecordView();
				if (moveType == 1) {
					smoothToHide(1);
				} else if (moveType == 2) {
					smoothToHide(0);
				}

			}
		});
	}

	/*-----------------------start 手动隐藏显示的相关逻辑--------------------------------------*/

	private int step = 20;

	private void touchShowUp(int distance) {
		// A distance of 0 means the swipe did not move, so nothing changes. Otherwise the margin
		// checks settle the panel in or out, the same way as touchHideUp.
		if (distance == 0) {
			return;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		if (lp.rightMargin > 0 && lp.rightMargin <= frame.getWidth() / 2) {
			smoothToShow(0);
		} else if (lp.rightMargin > 0) {
			smoothToHide(1);
		}

		if (lp.leftMargin > 0 && lp.leftMargin <= frame.getWidth() / 2) {
			smoothToShow(1);
		} else if (lp.leftMargin > 0) {
			smoothToHide(0);
		}

		// Locks the main controls and the comment gesture right away, before the slide finishes;
		// smoothHideDone unlocks them if the panel ends up hidden.
		setEnable(false);
		canCommand = false;
	}

	private void touchHideUp() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		if (lp.rightMargin > 0 && lp.rightMargin <= frame.getWidth() / 2) {
			smoothToShow(0);
		} else if (lp.rightMargin > 0) {
			smoothToHide(1);
		}

		if (lp.leftMargin > 0 && lp.leftMargin <= frame.getWidth() / 2) {
			smoothToShow(1);
		} else if (lp.leftMargin > 0) {
			smoothToHide(0);
		}
	}

	// 向左浮现
	private void touchLeftToShow(int distance) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// Offsets the panel from its resting place by width+distance. E.g. w=600 and distance −150
		// gives leftMargin 450, so 150 px show from the right; on lift, 450 > 300 slides it out,
		// while −400 (leftMargin 200) slides it in.
		lp.setMargins(frame.getWidth() + distance, 0, -(frame.getWidth() + distance), 0);
		frame.setLayoutParams(lp);
		frame.setVisibility(View.VISIBLE);
	}

	// 向右浮现
	private void touchRightToShow(int distance) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// Mirror of touchLeftToShow on the right margin: w=600 and distance 150 give rightMargin
		// 450, so 150 px show from the left.
		lp.setMargins(-(frame.getWidth() - distance), 0, frame.getWidth() - distance, 0);
		frame.setLayoutParams(lp);
		frame.setVisibility(View.VISIBLE);
	}

	// 向左隐藏
	private void touchLeftToHide(int distance) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		// leftMargin = distance with rightMargin its negative shifts the panel sideways by
		// distance. A negative value moves it left, and touchRightToHide uses the same formula for
		// positive values.
		lp.setMargins(distance, 0, -distance, 0);
		frame.setLayoutParams(lp);
		frame.setVisibility(View.VISIBLE);
	}

	// 向右隐藏
	private void touchRightToHide(int distance) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
		lp.setMargins(distance, 0, -distance, 0);
		frame.setLayoutParams(lp);
		frame.setVisibility(View.VISIBLE);
	}

	// 录音view的显示方向（由smoothToShow设为1或2），决定隐藏时的方向
	private int moveType;
	/**
	 * Each tick adds step to leftMargin, capped at the width, and mirrors it into rightMargin. It
	 * posts itself again after delay until the panel is a full width to the right, then runs
	 * smoothHideDone. E.g. w=600 and step=40 take 15 ticks from 0.
	 */
	private Runnable smoothRightToHide = new Runnable() {
		public void run() {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			lp.leftMargin += step;
			if (lp.leftMargin > frame.getWidth()) {
				lp.leftMargin = frame.getWidth();
			}
			lp.rightMargin = -lp.leftMargin;
			frame.setLayoutParams(lp);

			if (lp.leftMargin < frame.getWidth()) {
				handler.postDelayed(this, delay);
			} else {
				handler.post(smoothHideDone);
			}
		}
	};

	/**
	 * Same as smoothRightToHide but grows rightMargin, so the panel leaves to the left.
	 */
	private Runnable smoothLeftToHide = new Runnable() {
		public void run() {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			lp.rightMargin += step;
			if (lp.rightMargin > frame.getWidth()) {
				lp.rightMargin = frame.getWidth();
			}
			lp.leftMargin = -lp.rightMargin;
			frame.setLayoutParams(lp);

			if (lp.rightMargin < frame.getWidth()) {
				handler.postDelayed(this, delay);
			} else {
				handler.post(smoothHideDone);
			}
		}
	};

	/**
	 * Reduces rightMargin by step until 0, clamping overshoot, with leftMargin mirrored; this
	 * slides in a panel placed to the left.
	 */
	private Runnable smoothRightToShow = new Runnable() {
		public void run() {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			lp.rightMargin -= step;
			if (lp.rightMargin < 0) {
				lp.rightMargin = 0;
			}
			lp.leftMargin = -lp.rightMargin;
			frame.setLayoutParams(lp);

			if (lp.rightMargin > 0) {
				handler.postDelayed(this, delay);
			} else {
				handler.post(smoothShowDone);
			}
		}
	};

	/**
	 * Reduces leftMargin by step until 0; this slides in a panel placed to the right.
	 */
	private Runnable smoothLeftToShow = new Runnable() {
		public void run() {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			lp.leftMargin -= step;
			if (lp.leftMargin < 0) {
				lp.leftMargin = 0;
			}
			lp.rightMargin = -lp.leftMargin;
			frame.setLayoutParams(lp);

			if (lp.leftMargin > 0) {
				handler.postDelayed(this, delay);
			} else {
				handler.post(smoothShowDone);
			}
		}
	};

	/**
	 * flag 0 slides out to the right and 1 to the left; other values post nothing. moveType is
	 * left unchanged.
	 */
	protected void smoothToHide(int flag) {
		frame.setVisibility(View.VISIBLE);
		if (flag == 0) {
			handler.post(smoothRightToHide);
		} else if (flag == 1) {
			handler.post(smoothLeftToHide);
		}
	}

	/**
	 * flag 0 slides in from the left and records moveType 1; flag 1 slides in from the right and
	 * records moveType 2. dispatchKeyEvent and the frame drag read moveType later.
	 */
	protected void smoothToShow(int flag) {
		frame.setVisibility(View.VISIBLE);
		if (flag == 0) {
			moveType = 1;
			handler.post(smoothRightToShow);
		} else if (flag == 1) {
			moveType = 2;
			handler.post(smoothLeftToShow);
		}
	}

	/**
	 * 动画移动完毕时的处理
	 */
	private Runnable smoothShowDone = new Runnable() {
		public void run() {
			// The panel is fully shown: the main controls, the switcher and the comment gesture
			// are locked while it covers the post.
			setEnable(false);
			imgSwitch.setSlide(false);
			canCommand = false;
			frame.setVisibility(View.VISIBLE);
		}
	};

	private Runnable smoothHideDone = new Runnable() {
		public void run() {
			// The panel is fully hidden: controls and commenting work again and the frame is
			// removed from layout.
			setEnable(true);
			canCommand = true;
			frame.setVisibility(View.GONE);// 隐藏
		}
	};
	/**
	 * False while the record panel is shown or being dragged in; recordTouchListener ignores all
	 * gestures until smoothHideDone sets it back.
	 */
	private boolean canCommand = true;
	/**
	 * 0 ms between animation ticks, so each step runs on the next pass of the Handler's queue.
	 */
	private int delay = 0;

	/*-----------------------start 显示更多内容的对话框--------------------------------------*/
	private void showMoreDialog() {
		String strOpration;
		// Reads vDetail.uId to choose delete for the user's own post and report for others;
		// getVDetail locks this header button while vDetail is cleared.
		if (WyApplication.getUserId() == vDetail.uId) {// 删除
			strOpration = "删除该语音";
		} else {
			strOpration = "举报该语音";
		}

		DialogUtil.showMoreDialog(this, strOpration, "返回首页", "取消", new DialogUtil.IMoreDialogClick() {

			@Override
			public void onOperation() {
				if (WyApplication.getUserId() <= 0) {// 未登录
					ActivityUtil.toLogin(VDetailActivity.this, LoginActivity.REQ_REPORT);
				} else if (WyApplication.getUserId() == vDetail.uId) {
					DialogUtil.showDialogTip(VDetailActivity.this, "确定删除这条语音吗？", new DialogUtil.IDialogClick() {

						@Override
						public void onSure(String res) {
							// Delete goes through the operation call; its reply, DELETE_VOICE,
							// removes the entry from the list.
							WyApi.getInstance().operationVoice(handler, DELETE_VOICE, vid, 5);
						}

						@Override
						public void onCancel() {
						}
					});
				} else {// 举报并且被举报人不是自己
					DialogUtil.showReportDialog(VDetailActivity.this, new DialogUtil.IDialogClick() {

						@Override
						public void onSure(String res) {
							// The reason entered in the report dialog is sent with surrounding
							// whitespace trimmed.
							WyApi.getInstance().reportVoice(handler, REPORT_VOICE, vid, res.trim());
						}

						@Override
						public void onCancel() {
						}
					});
				}
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onBack() {
				Intent intent = new Intent(VDetailActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

	/*-----------------------end 显示更多内容的对话框--------------------------------------*/

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to the screen, e.g. after login, turns auto-play off and reloads the
		// current post so counts and ownership are fresh.
		isAutoPlay = false;
		getVDetail();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != imgComment) {
			// Passes a synthetic ACTION_CANCEL through recordTouchListener so an ongoing
			// hold-to-comment is discarded and its timer removed. It still goes through onTouch's
			// early checks.
			MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, -1, -1, 0);
			recordTouchListener.onTouch(imgComment, cancelEvent);
			cancelEvent.recycle();
		}
		// Stops playback and both recorders so nothing keeps running while the screen is paused.
		SimplePlayer.getInstance().stop();
		if (null != recorder)
			recorder.endRecord(false);
		if (null != recordView) {
			recordView.endRecord(false);
		}
		isAutoPlay = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the chosen share platform before the base class sees them.
		if (null != pf) {
			pf.callBack(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
