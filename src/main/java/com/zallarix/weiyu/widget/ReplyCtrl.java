/*
 * Provides a chat reply bar that switches between typed text, hold-to-talk voice recording, an
 * emotion picker panel and an attachment panel, and passes each user action to an OnReplyListener.
 * Click and touch handlers route to the click* methods, which set which controls are visible and
 * then call the show/hide methods. Each show method first hides the other panels and calls the
 * listener's before* hook. It then reveals its own panel after SHOW_DELAY ms and sets the matching
 * isShow flag only inside that delayed runnable. The emotion pager is built lazily on the first
 * showEmotion call. Voice recording state lives inside the touch listener attached to btnSpeak.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.adapter.EmotPagerAdapter;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.Emotion;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.VoiceRecorder;

import java.util.Date;

public class ReplyCtrl extends LinearLayout {
	private final static String LOG_TAG = ReplyCtrl.class.getSimpleName();
	/**
	 * Milliseconds the show methods wait before revealing a panel; until the delayed runnable
	 * runs, the matching isShow flag stays false.
	 */
	private static int SHOW_DELAY = 300;
	
	private LinearLayout linearEmotion;
	private LinearLayout linearAdd;
	private EditText etContent; //回复文本框
	private ImageView[] imageViews; //emotion小圆点
	private InputMethodManager im;
	private ViewPager viewPager; //表情包
	private LinearLayout viewGroup; //存放emotion小圆点
	private ImageView imgChange; //切换表情/语音
	private Button btnSend; //发送按钮
	private Button btnSpeak; //录制语音
	private EmotPagerAdapter emotAdapter;
	private OnReplyListener onReplyListener;
	private boolean isShowEmotion; //是否显示表情文本框
	private boolean isShowAdd; //是否显示添加控件
	private boolean isShowInput; //是否显示文本框
	/**
	 * Holds the most recently posted emotion-show runnable so hideEmotion and showAdd can cancel
	 * it before it fires.
	 */
	private Runnable showEmotionRun;
	
	private Context ctx;
	private View parentView; //ReplyCtrl主view
	private int replyType = 1; //1是回复文本，2是语音
	
	public ReplyCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ctx=context;
		im = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Passing true attaches the inflated layout to this view, so every findViewById below
		// searches the bar's own children.
		parentView=LayoutInflater.from(context).inflate(R.layout.part_reply, this, true);
		
		linearEmotion = (LinearLayout)parentView.findViewById(R.id.linear_emotion);
		linearAdd = (LinearLayout)parentView.findViewById(R.id.linear_add);
		
		parentView.findViewById(R.id.img_emotion).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.img_add).setOnClickListener(onClickListener);
		imgChange = (ImageView)parentView.findViewById(R.id.img_change);
		imgChange.setOnClickListener(onClickListener);
		btnSend = (Button)parentView.findViewById(R.id.btn_send);
		btnSend.setOnClickListener(onClickListener);
		
		parentView.findViewById(R.id.img_ask_photo).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.img_photo).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.img_camera).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.img_location).setOnClickListener(onClickListener);
		
		parentView.findViewById(R.id.btn_ling).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.btn_love).setOnClickListener(onClickListener);
		parentView.findViewById(R.id.btn_default).setOnClickListener(onClickListener);
		
		etContent = (EditText)parentView.findViewById(R.id.txt_reply);
		// On finger release the text box takes focus and the bar switches to keyboard mode,
		// closing the emotion and add panels; returning false lets the EditText still place the
		// cursor itself.
		etContent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					etContent.requestFocus();
					clickTxtReply();
					break;
				}
				return false;
			}
		});
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows Send when there is any text and the mode-switch icon when the box is
				// empty; whitespace-only text still shows Send.
				String str = etContent.getText().toString();
				if (null==str || "".equals(str)) {
					btnSend.setVisibility(View.GONE);
					imgChange.setVisibility(View.VISIBLE);
				} else {
					imgChange.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		btnSpeak = (Button)parentView.findViewById(R.id.btn_speak);
		btnSpeak.setOnTouchListener(onTouchListener);
	}
	
	public void setOnReplyListener(OnReplyListener onReplyListener) {
		this.onReplyListener = onReplyListener;
	}
	
	public interface OnReplyListener {
		void beforeShowEmotion(); //显示表情之前
		void beforeShowAdd(); //显示图片添加之前
		void beforeShowInput(); //键盘录入之前
		void sendText(String text); //发送文本
		void sendVoice(int voiceTime); //发送语音
		void sendGifEmotion(String type); //发送gif表情
		void sendPhoto(); //选择照片
		void sendAskPhoto(); //选择文艺照片
		void sendCameraPhoto(); //相机拍照
		void sendLocation(); //发送地理位置
	}
	
	
	/**
	 * The three tab buttons select emotion sets 0, 1 and 2, and the adapter is rebuilt only when
	 * the chosen set differs from the current one.
	 */
	private OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_emotion:
				clickEmotion();
				break;
			case R.id.img_add:
				clickAdd();
				break;
			case R.id.txt_reply:
				clickTxtReply();
				break;
			case R.id.img_change: //切换录音输入与文本输入
				clickChange();
				break;
			case R.id.btn_send:
				clickSend(); //发送文本
				break;
			case R.id.img_ask_photo:
				clickAskPhoto();
				break;
			case R.id.img_photo:
				clickPhoto();
				break;
			case R.id.img_camera:
				clickCamera();
				break;
			case R.id.img_location:
				clickLocation();
				break;
			case R.id.btn_ling:
				if (emotAdapter.getType()!=0)
					setViewPagerAdapter(0);
				break;
			case R.id.btn_love:
				if (emotAdapter.getType()!=1)
					setViewPagerAdapter(1);
				break;
			case R.id.btn_default:
				if (emotAdapter.getType()!=2) 
					setViewPagerAdapter(2);
				break;
			}
		}
	};
	/**
	 * Hold-to-talk handler; isDown true means no recording is in progress, and returning true
	 * keeps the whole gesture on the touched view.
	 */
	private OnTouchListener onTouchListener=new OnTouchListener() {
		private boolean isDown = true; //按钮已松开
		// Fires 110 s after recording starts and warns about the limit. If the button is still
		// held 10 s later, the recording is ended and sent as exactly 120 s. up() cancels only
		// this outer runnable, so the inner one checks isDown and the start time to do nothing
		// after release.
		Runnable timeRun = new Runnable() {
			public void run() {
				if(!isDown)
				{
					DialogUtil.showT(R.string.record_max_time_120);
					final long start = vlong;
					postDelayed(new Runnable() {
						public void run() {
							if(!isDown && vlong == start){
								isDown = true;
								btnSpeak.setText(ctx.getResources().getString(R.string.speak_down));
								btnSpeak.setBackgroundResource(R.drawable.btn_blue);
								dilog.dismiss();
								vlong = 120;
								if (onReplyListener!=null) onReplyListener.sendVoice((int)vlong);
								record.endRecord(true);
							}
						}
					}, 1000 * 10);
				}
			}
		};
		// Screen bounds of btnSpeak, computed on the first move or release and reused afterwards.
		private Rect rect;
		private int upX;
		private int upY;
		private int moveX;
		private int moveY;
		RecordDialog dilog;
		// While recording this holds the start time in milliseconds; up() replaces it with the
		// duration in whole seconds.
		private long vlong;
		private VoiceRecorder record;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(v.getId()==btnSpeak.getId())
					down(event);
				break;
			case MotionEvent.ACTION_UP:
				if (v.getId()==btnSpeak.getId())
					up(event);
				else if (v.getId()==etContent.getId()){
					etContent.requestFocus();
					clickTxtReply();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(v.getId()==btnSpeak.getId())
					move(event);
				break;
			// A cancelled gesture goes through up() too, but only ACTION_UP can send, so a cancel
			// always ends the recording with endRecord(false).
			case MotionEvent.ACTION_CANCEL:
				if (v.getId()==btnSpeak.getId())
					up(event);
				break;
			}
			return true;
		}
		// Creates the recorder once, with empty callbacks. Only when startRecord succeeds does it
		// mark recording, stop playback, restyle the button, open the dialog in state 0, stamp the
		// start time and schedule timeRun.
		private void down(MotionEvent event) {//按下	
			if(record==null){
				record=new VoiceRecorder(ctx);
				record.setCallback(new VoiceRecorder.IRecordCallback() {
					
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
			if(record.startRecord()){
				isDown = false;
				SimplePlayer.getInstance().stop();
				btnSpeak.setText(ctx.getResources().getString(R.string.speak_up));
				btnSpeak.setBackgroundResource(R.drawable.btn_blue_);
				dilog = new RecordDialog(ctx);
				dilog.setState(0);
				dilog.show();
				vlong = new Date().getTime();
				postDelayed(timeRun, 1000 * 110);//110 = 120 - 10
			}
		}
		// While recording, the dialog shows state 0 when the finger is over the button and state 1
		// when it has moved off, since releasing outside discards the recording.
		private void move(MotionEvent event) {
			if (!isDown) {
				moveX = (int) event.getRawX();
				moveY = (int) event.getRawY();
				if (rect==null) rect = getRect(btnSpeak);
				if (rect.contains(moveX, moveY))
				{
					dilog.show();
					dilog.setState(0);
				} else {
					dilog.show();
					dilog.setState(1);
				}
			}
		}
		// Uses screen coordinates to match getRawX/getRawY; for example, a 200x80 button at (100,
		// 1800) gives Rect(100, 1800, 300, 1880).
		private Rect getRect(View v) {
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		}
		private void up(MotionEvent event) {// 松开
			upX = (int) event.getRawX();
			upY = (int) event.getRawY();
			// Does nothing unless a recording is running, so a stray release or a second up()
			// after the 120 s auto-send has no effect.
			if (!isDown) {
				isDown = true;
				// Cancelling timeRun stops the 110 s warning from firing after an early release.
				removeCallbacks(timeRun);
				btnSpeak.setText(ctx.getResources().getString(R.string.speak_down));
				btnSpeak.setBackgroundResource(R.drawable.btn_blue);
				dilog.dismiss();	
				// The duration is truncated to whole seconds: 2700 ms becomes 2.
				vlong = new Date().getTime() - vlong;//录音时间
				vlong = vlong/1000;
				if (rect==null) rect = getRect(btnSpeak);
				// Sends only when the finger is lifted inside the button's bounds; any other end
				// discards the recording.
				if(event.getAction()==MotionEvent.ACTION_UP && rect.contains(upX, upY)){
					// This test uses the truncated seconds, so it is true only for 0 or 1: a 1.9 s
					// hold gives 1, and 1000 < 1500 rejects it, while a 2.0 s hold gives 2000 and
					// is sent.
					if (vlong * 1000 < 1500) {
						record.endRecord(false);
						DialogUtil.showT(R.string.record_time_short);
					} else {
						if (onReplyListener!=null) onReplyListener.sendVoice((int)vlong);
						record.endRecord(true);
					}			
				} else {
					record.endRecord(false);
				}
			}
		}
	};
	
	/**
	 * A second tap closes the panel. Opening it forces text mode, shows Send or the voice icon
	 * according to the current text, and then calls showEmotion.
	 */
	private void clickEmotion() {
		if (isShowEmotion()) { //已显示再次点击影藏
			hideEmotion();
		} else {
			btnSpeak.setVisibility(View.GONE);
			replyType = 1;
			etContent.setVisibility(View.VISIBLE);
			if (etContent.getText().length() > 0) {
				imgChange.setVisibility(View.GONE);
				btnSend.setVisibility(View.VISIBLE);
			} else {
				btnSend.setVisibility(View.GONE);
				imgChange.setVisibility(View.VISIBLE);
				imgChange.setImageResource(R.drawable.chat_voice);
			}
			showEmotion();
		}
	}
	
	/**
	 * Closes both panels before raising the keyboard, so only one input surface is active.
	 */
	private void clickTxtReply() {
		hideAdd();
		hideEmotion();
		showInput();
	}
	
	/**
	 * Works like clickEmotion, but for the attachment panel.
	 */
	private void clickAdd() {
		if (isShowAdd()) { //已显示再次点击影藏
			hideAdd();
		} else {
			btnSpeak.setVisibility(View.GONE);
			replyType = 1;
			etContent.setVisibility(View.VISIBLE);
			if (etContent.getText().length() > 0) {
				imgChange.setVisibility(View.GONE);
				btnSend.setVisibility(View.VISIBLE);
			} else {
				btnSend.setVisibility(View.GONE);
				imgChange.setVisibility(View.VISIBLE);
				imgChange.setImageResource(R.drawable.chat_voice);
			}
			showAdd();
		}
	}
	
	/**
	 * Switching to voice hides the text box and every panel and the keyboard. Switching back
	 * restores the text box, focuses it and raises the keyboard.
	 */
	private void clickChange() { //切换录音输入与文本输入
		if (replyType==1) {
			replyType = 2;
			imgChange.setImageResource(R.drawable.chat_keybord);
			etContent.setVisibility(View.GONE);
			btnSpeak.setVisibility(View.VISIBLE);
			hideAdd();
			hideEmotion();
			hideInput();
		} else {
			replyType = 1;
			imgChange.setImageResource(R.drawable.chat_voice);
			btnSpeak.setVisibility(View.GONE);
			etContent.setVisibility(View.VISIBLE);
			etContent.requestFocus();
			showInput();
		}
	}
	
	/**
	 * Delivers the untrimmed text only when it is not blank and a listener is set. The box is
	 * cleared in every case, which makes the text watcher bring back the mode-switch icon.
	 */
	private void clickSend() {
		String text=etContent.getText().toString();
		if (null!=onReplyListener && !TextUtils.isEmpty(text.trim())) onReplyListener.sendText(text);
		etContent.setText("");
	}
	
	private void clickPhoto() {
		if (null!=onReplyListener) onReplyListener.sendPhoto();
	}
	
	private void clickAskPhoto() {
		if (null!=onReplyListener) onReplyListener.sendAskPhoto();
	}
	
	private void clickCamera() {
		if (null!=onReplyListener) onReplyListener.sendCameraPhoto();
	}
	
	private void clickLocation() {
		
		if (null!=onReplyListener) onReplyListener.sendLocation();
	}
	
	/**
	 * Runs only when emotAdapter is still null. The page listener highlights the indicator dot
	 * whose index matches the selected page, and the set opens on type 2.
	 */
	private void initEmotion() {
		viewPager = (ViewPager)parentView.findViewById(R.id.view_pager_emotion);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int pos) {
				for (int i=0; i<imageViews.length; i++) {
					if (pos != i)
						imageViews[i].setImageResource(R.drawable.bg_oval_gray);
					else
						imageViews[i].setImageResource(R.drawable.bg_oval_blue);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		setViewPagerAdapter(2);
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Releasing a touch on the pager hides the emotion preview popup, and returning
				// false still lets the pager swipe.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					emotAdapter.hidePopEmotion();
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds a new adapter for the given set each time it is called, then rebuilds the page dots
	 * and tab highlighting to match.
	 */
	private void setViewPagerAdapter(int type) {
		emotAdapter = new EmotPagerAdapter(ctx, type);
		emotAdapter.setEmotionListener(new EmotPagerAdapter.EmotionListener() {
			@Override
			public void sendEmotion(String emotionAction) {
				if (null != onReplyListener) onReplyListener.sendGifEmotion(emotionAction);
			}
			@Override
			public void selectEmotion(String emotionAction) {
				// Inserts the emotion code at the cursor, re-renders the text with emotion images
				// sized by edit_emotion_height, and puts the cursor after the insert; a
				// 3-character code inserted at index 2 leaves the cursor at 5.
				int index = etContent.getSelectionEnd();
				String content = etContent.getText().toString();
				content=content.substring(0, index) + emotionAction + content.substring(index);
				Emotion.setTextWithEmotion(etContent, content, (int)ctx.getResources().getDimension(R.dimen.edit_emotion_height));
				etContent.setSelection(index+emotionAction.length());
			}
			@Override
			public void deleteEmotion() {
				// Acts as backspace. If the text from the last '#' before the cursor is recognised
				// by Emotion.rerurnIconId, that whole code is removed; otherwise only one
				// character is removed.
				int index = etContent.getSelectionStart();
				if (index > 0) {
					String content = etContent.getText().toString();
					String before = content.substring(0, index);
					String afters = content.substring(index);
					String subString = "";
					int lastIndex = before.lastIndexOf("#");
					int id = 0;
					if (lastIndex >= 0) {
						subString = before.substring(lastIndex);
						id = Emotion.rerurnIconId(subString, 2);
					}
					// For example, with "ok#ab" before the cursor and "#ab" recognised, the result
					// is "ok"; if it is not recognised, the result is "ok#a".
					if (lastIndex >= 0 && id > 0)
						before = before.substring(0, lastIndex);
					else
						before = before.substring(0, before.length() - 1);
					content = before + afters;
					Emotion.setTextWithEmotion(etContent, content, (int)ctx.getResources().getDimension(R.dimen.edit_emotion_height));
					etContent.setSelection(before.length());
				}
			}
		});
		viewPager.setAdapter(emotAdapter);
		
		// One dot per adapter page; removeAllViews drops the dots of the previous set first.
		imageViews = new ImageView[emotAdapter.getCount()];
		viewGroup = (LinearLayout)parentView.findViewById(R.id.view_group);
		viewGroup.removeAllViews();
		for (int i=0; i<imageViews.length; i++) {
			ImageView imageView = new ImageView(ctx);
			int w = (int)ctx.getResources().getDimension(R.dimen.emotion_img);
			// Each dot is w*2 wide and w tall, with w/2 padding on each side.
			imageView.setLayoutParams(new LayoutParams(w*2, w));
			imageView.setPadding(w/2, 0, w/2, 0);
			imageViews[i] = imageView;
			if (i==0) imageViews[i].setImageResource(R.drawable.bg_oval_blue);
			else imageViews[i].setImageResource(R.drawable.bg_oval_gray);
			viewGroup.addView(imageViews[i]);
		}
		// Highlights the tab of the set now shown and gives the other two a white background.
		if (emotAdapter.getType() == 0) {
			findViewById(R.id.btn_ling).setBackgroundResource(R.drawable.emoticon_tab_bg);
			findViewById(R.id.btn_love).setBackgroundResource(R.color.white);
			findViewById(R.id.btn_default).setBackgroundResource(R.color.white);
		} else if (emotAdapter.getType() == 1) {
			findViewById(R.id.btn_ling).setBackgroundResource(R.color.white);
			findViewById(R.id.btn_love).setBackgroundResource(R.drawable.emoticon_tab_bg);
			findViewById(R.id.btn_default).setBackgroundResource(R.color.white);
		} else if (emotAdapter.getType() == 2) {
			findViewById(R.id.btn_ling).setBackgroundResource(R.color.white);
			findViewById(R.id.btn_love).setBackgroundResource(R.color.white);
			findViewById(R.id.btn_default).setBackgroundResource(R.drawable.emoticon_tab_bg);
		}
	}
	
	/**
	 * Does nothing once the flag is set. The pager is built right after posting the reveal, so it
	 * exists before the delayed runnable makes the panel visible.
	 */
	public void showEmotion() {
		if (!isShowEmotion()) {
			if (isShowAdd()) {
				hideAdd();
			}
			if (isShowInput()) {
				hideInput();
			}
			if (null!=onReplyListener) onReplyListener.beforeShowEmotion();
			postDelayed(showEmotionRun = new Runnable() { 
				public void run() {
					linearEmotion.setVisibility(View.VISIBLE);
					isShowEmotion = true;
				}
			}, SHOW_DELAY);
			if(null == emotAdapter) {
				initEmotion();
			}
		}
	}
	
	/**
	 * Cancels any pending reveal first, so a panel that was scheduled but is not yet visible never
	 * appears.
	 */
	public void hideEmotion() {
		removeCallbacks(showEmotionRun);
		if (isShowEmotion()) {
			linearEmotion.setVisibility(View.GONE);
			isShowEmotion = false;
		}
	}
	
	public void showAdd() {
		if (!isShowAdd()) {
			// Cancels a pending emotion reveal, whose flag would still be false and so would be
			// missed by the check below.
			removeCallbacks(showEmotionRun);
			if (isShowEmotion()) {
				hideEmotion();
			}
			if (isShowInput()) {
				hideInput();
			}
			if (null!=onReplyListener) onReplyListener.beforeShowAdd();
			postDelayed(new Runnable() {
				public void run() {
					linearAdd.setVisibility(View.VISIBLE);
					isShowAdd = true;
				}
			}, SHOW_DELAY);
		}
	}
	
	public void hideAdd() {
		if (isShowAdd()) {
			linearAdd.setVisibility(View.GONE);
			isShowAdd = false;
		}
	}

	public boolean isShowEmotion() {
		return isShowEmotion;
	}

	public boolean isShowAdd() {
		return isShowAdd;
	}

	public boolean isShowInput() {
		return isShowInput;
	}

	/**
	 * The keyboard is requested only after the delay, and isShowInput becomes true at that point.
	 */
	public void showInput() {
		if (!isShowInput()) {
			if (isShowAdd()) {
				hideAdd();
			}
			if (isShowEmotion()) {
				hideEmotion();
			}
			if (null!=onReplyListener) onReplyListener.beforeShowInput();
			postDelayed(new Runnable() {
				public void run() {
					im.showSoftInput(etContent, 0);
					isShowInput = true;
				}
			}, SHOW_DELAY);
		}
	}
	
	public void hideInput() {
		if (isShowInput()) {
			// Uses the text box's window token to close the keyboard; it runs only while the flag
			// says the keyboard is shown.
			im.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			isShowInput = false;
		}
	}
}
