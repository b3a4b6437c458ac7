/*
 * Bottom reply bar that switches between typed text and hold-to-talk voice, tracked by replyType.
 * Text goes out through sendCheck and voice through the hold button's touch handler, and both
 * reach the host via IReplyCallback, which must be set with setCallback before anything is sent.
 * An EmotPagerAdapter built in the constructor handles the emoticon panel and the switch back to
 * the keyboard. ClickEvent, when set, is told about text-box and emoticon taps.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.EmotPagerAdapter;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.lib.tool.VoiceTool;
import com.zallarix.weiyu.R;

import java.util.Date;

public class ReplyCtrl extends LinearLayout {

	private Button btn_tog;
	private Button btn_hold;
	private Button btn_send;
	private Button btn_face;
	/**
	 * 1 means text mode, 2 voice mode; only changeViews flips it.
	 */
	private int replyType = 1; 
	private EditText txt_content;
	protected View parentView;
	private VoiceTool vTool;
	private IReplyCallback iCallback;
	
	private EventListener listener = new EventListener();
	private Context ctx;
	/**
	 * Null means the current press did not start a recording, so UP and CANCEL skip stopping one.
	 */
	private Date startTime;
	private EmotPagerAdapter emotAdapter;
	protected View emoticonsLayout;
	
	public ClickEvent clickEvent;
	
	class EventListener implements OnClickListener, OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){ 
				btn_hold.setText("松开结束");
				btn_hold.setTextColor(getResources().getColor(R.color.btn_speak_down_color));
				if(vTool == null){
					vTool = new VoiceTool(ctx);
				}
				startTime = null;
				// If the recorder is busy, nothing starts and startTime stays null, so the
				// matching UP sends nothing.
				if(vTool.isbusy==false){
					ViewUtil.popupRecording(getContext(), (View)parentView.getParent());								
					vTool.startRecord();
					startTime = new Date();
				}
			}else if(event.getAction() == MotionEvent.ACTION_CANCEL && startTime != null)
			{
				// A gesture taken away by the system or a parent discards the recording.
				btn_hold.setText("按住说话");
				btn_hold.setTextColor(getResources().getColor(R.color.btn_speak_up_color));
				ViewUtil.dismissPoprecording();
				vTool.endRecord(false);
				startTime = null;
			}else if(event.getAction() == MotionEvent.ACTION_UP)
			{
				btn_hold.setText("按住说话");
				btn_hold.setTextColor(getResources().getColor(R.color.btn_speak_up_color));
    			ViewUtil.dismissPoprecording();
    			if(startTime == null){
    				return false;
    			}
    			Date now = new Date();
        		// Press length decides the outcome: 1500 ms is discarded with a toast, and 4500 ms
        		// is kept and reported as (int)ms/1000, where the cast applies to ms first, giving
        		// 4 seconds.
        		long ms = now.getTime()-startTime.getTime();
				if(ms<2000){
					vTool.endRecord(false);
					UtilTools.showT(ctx, "语音太短");
				}
				else{
					vTool.endRecord(true);
					// Waits up to 3 seconds for the recorder to notify on its lock before the WAV
					// file is encoded; after the timeout, encoding goes ahead anyway.
					synchronized (vTool.lock) {
			            try { 
			            	vTool.lock.wait(3000);
			            } catch (InterruptedException e) {
			              e.printStackTrace();
			            }
		          } 
					String spx = UtilTools.EncodeWav(VoiceTool.WAV_NAME);
					iCallback.sendVoice(spx, (int)ms/1000);
				}
			}
			
				// Returning false lets the Button's own touch handling consume the gesture, so
				// later events such as UP still reach this listener.
				return false;
		}

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_change:
					changeViews();
					// After changeViews, a value of 1 means the bar just moved from voice to text,
					// so the keyboard comes back and the box takes focus.
					if (replyType == 1) {
						if (clickEvent != null) {
							clickEvent.clickTextReply();
						}

						emotAdapter.showInput();
						txt_content.requestFocus();
					}
					break;
				case R.id.btn_send:
					sendCheck();
					break;
				case R.id.btn_emotion:
					if (clickEvent != null) {
					clickEvent.clickEmotion();
					}
				// Emoticons are inserted into the text box, so voice mode is left first.
				if(replyType==2)
					changeViews();
				callEmotion(txt_content);
				break;
			}
		}
	};
	
	public ReplyCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		parentView = LayoutInflater.from(context).inflate(R.layout.old_part_reply, this,true);
		btn_tog = (Button) findViewById(R.id.btn_change);
		
		btn_tog.setOnClickListener(listener);
		btn_hold = (Button)findViewById(R.id.btn_speak);
        btn_hold.setOnTouchListener(listener);
		btn_send = (Button)findViewById(R.id.btn_send);
		btn_send.setOnClickListener(listener);
		
        btn_face = (Button)findViewById(R.id.btn_emotion);
        btn_face.setOnClickListener(listener);
        
        txt_content = (EditText) findViewById(R.id.txt_reply);
        txt_content.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				String str = txt_content.getText().toString();
				if (str == null || "".equals(str)) {
					btn_send.setEnabled(false);
				} else {
					btn_send.setEnabled(true);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
        emoticonsLayout = (RelativeLayout) findViewById(R.id.emoticon_layout);
		emotAdapter = new EmotPagerAdapter(ctx, txt_content, emoticonsLayout);
		
		// Any editor action sends; returning false leaves the default action handling to the
		// framework.
		txt_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				sendCheck();
				return false;
			}
		});
		txt_content.setOnClickListener(listener);
		
		txt_content.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_UP:
						// The input type is 0 while the EditText handles the tap, so it places the
						// cursor without the framework raising the keyboard. The saved type is
						// then restored and the cursor moved to the end.
						int inType = txt_content.getInputType();
						txt_content.setInputType(0);
						boolean res = txt_content.onTouchEvent(event);
						txt_content.setInputType(inType);
						txt_content.setSelection(txt_content.getText().length());
						if (clickEvent != null) {
							clickEvent.clickTextReply();
						}
						// The keyboard is shown through the adapter only when ViewUtil reports it
						// hidden.
						if(emotAdapter!=null){
							if(!ViewUtil.isKeyShow()){
							emotAdapter.showInput();
							}
						}
						return res;
				}

				return txt_content.onTouchEvent(event);
			}
		});
		
	}
	
	public void callEmotion(EditText txt_content)
    {
    	// Creates the adapter and opens the panel if there is none yet; otherwise toggles the
    	// panel from isEmoticonMode.
    	if(emotAdapter==null)
        {
    	    emotAdapter = new EmotPagerAdapter(ctx, txt_content, emoticonsLayout);
    	    emotAdapter.showEmoticon();
        }else
             emotAdapter.showEmoticonsView(!emotAdapter.isEmoticonMode);
    }
    
    public void setCallback(IReplyCallback ireply)
    {
    	iCallback = ireply;
    }
	
	void sendCheck()
	{
		if(replyType == 1)//send word
		{
			String words = txt_content.getText().toString().trim();
			if (words.length() > 0) {
				// The limit applies to the trimmed length: 141 characters is refused with a toast
				// and the text stays in the box.
				if (words.length() > 140) {
					UtilTools.showT(ctx, "最多只能发送140个字");
				} else {
					iCallback.sendWords(words);
					txt_content.setText("");
					btn_send.setEnabled(false);
					if(emotAdapter!=null)
					ViewUtil.dismissPopupEmoticon();
					txt_content.requestFocus();
				}
			}
		}
		else//send voice
			iCallback.sendVoice("", 1);
	}
    
	void changeViews() {
    	if(replyType ==1){//change to voice
    		btn_tog.setBackgroundResource(R.drawable.btn_change_board_selector);
    		btn_hold.setVisibility(VISIBLE);
    		txt_content.setVisibility(GONE);
    		btn_send.setVisibility(GONE);
    		emotAdapter.showEmoticonsView(false);
    		ViewUtil.hideSoftkey(txt_content);
    		replyType = 2;
    		// Created here as well as on first press, so the recorder exists as soon as voice mode
    		// is shown.
    		if(vTool == null){
				vTool = new VoiceTool(ctx);
			}
    	}else if(replyType ==2){//to text
    		btn_tog.setBackgroundResource(R.drawable.btn_change_voice_selector);
    		btn_hold.setVisibility(GONE);
    		txt_content.setVisibility(VISIBLE);
    		btn_send.setVisibility(VISIBLE);
    		replyType = 1;
    	}
    }
	
    public interface IReplyCallback
    {
    	void sendWords(String words); 
    	void sendVoice(String path, int length);
    }
    
	public void clear() {
		if (vTool != null) {
			// Ends any recording in progress with false, the value also used to discard short or
			// cancelled recordings.
			vTool.endRecord(false);
		}
	}
	
	public void hideEmotion(){
		if(emotAdapter!=null)
			emotAdapter.showEmoticonsView(false);
		}

	public boolean isEmotion() {
		return emotAdapter != null ? emotAdapter.isEmoticonMode : false;
	}

	public void setClickEvent(ClickEvent clickEvent) {
		this.clickEvent = clickEvent;
	}

	public interface ClickEvent {
		void clickTextReply();
		void clickEmotion();
	}

}
