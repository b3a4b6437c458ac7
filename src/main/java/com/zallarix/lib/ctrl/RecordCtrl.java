/*
 * Runs a record/playback panel as a small state machine held in ctrState: 0 ready, 1 recording, 2
 * stopped. A main-button tap starts a worker thread that posts progress ticks to a UI-thread
 * Handler for up to 30 seconds. A second tap, or the worker reaching its limit, stops recording
 * through the same recordClick path. Views are looked up in onFinishInflate, so clicks and
 * messages assume inflation has already happened.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zallarix.weiyu.R;

public class RecordCtrl  extends FrameLayout {

	private Button btn_big;
	private Button btn_play;
	private Button btn_retry;
	private ProgressBar prg_barBar;
	private View lineView;
	private static final int MSG_SET_PROG = 1;
	private static final int MSG_END_RECORD = 2;
	private static final int MSG_END_PLAYING = 3;
	/**
	 * Read by every click handler and by the end-of-record message; playCtrlClick also tests for
	 * 3.
	 */
	private int ctrState = 0;
	
	private OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_recorder_main:
					recordClick();
					break;
				case R.id.btn_record_play:
					playCtrlClick();
					break;
				case R.id.btn_record_retry:
					retryClick();
					break;	
				default:
					break;
			}			
		}
	};
	
	/**
	 * Built with no Looper argument, so it binds to the thread that creates the view, normally the
	 * UI thread, and the worker's messages touch views there.
	 */
	private Handler handerProg = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Log.i("lwy.weiyu", "handerMessage called from handerProg");
			switch(msg.what)
			{
				case MSG_SET_PROG:
					prg_barBar.setProgress(msg.arg1);
					break;
				// A stop from the worker goes through recordClick. ctrState is still 1 at that
				// point only when the time limit ended the recording, so the stop branch runs once.
				case MSG_END_RECORD:
					recordClick();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Set by recordClick on the UI thread and polled by the worker at each loop pass.
	 */
	private Boolean bRecordStop = false;
	private Thread progThread;
	private Runnable recordRun = new Runnable(){
		@Override
		public void run() {
			int curtime;
			// Progress rises 10 per one-second sleep, so 300 gives 30 passes: the bar shows 0, 10,
			// ..., 290 and the loop ends after about 30 seconds.
			int totaltime = 300;//run 30s
			curtime = 0;
			while(curtime<totaltime & !(bRecordStop)){
				Message msgMessage = handerProg.obtainMessage();
				msgMessage.what = MSG_SET_PROG;
				msgMessage.arg1 = curtime;
				handerProg.sendMessage(msgMessage);
				curtime +=10;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Posted on every loop exit, whether the time limit or the stop flag ended it.
			Message msgMessage = handerProg.obtainMessage();
			msgMessage.what = MSG_END_RECORD;
			handerProg.sendMessage(msgMessage);
		}				
	};
	
	public RecordCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The child views exist only after this inflate, and each findViewById below depends on
		// it.
		LayoutInflater.from(getContext()).inflate(R.layout.layout_recoder_ctrl, this);
		
		btn_big = (Button)findViewById(R.id.btn_recorder_main);
		btn_big.setOnClickListener(clickListener);
		
		btn_play = (Button)findViewById(R.id.btn_record_play);
		btn_play.setOnClickListener(clickListener);
		
		btn_retry = (Button)findViewById(R.id.btn_record_retry);
		btn_retry.setOnClickListener(clickListener);
		
		prg_barBar = (ProgressBar)findViewById(R.id.progress_recorder);
		lineView = findViewById(R.id.line_player);
	}
	
	void playCtrlClick()
	{
		if(ctrState==2)
		{
			btn_play.setText("停止");
			ctrState = 2;
		}
		else if(ctrState == 3)
		{
			ctrState = 2;
			btn_play.setText("播放");
			prg_barBar.setProgress(0);
		}
	}
	
	void retryClick()
	{
		// Back to state 0, so the next main-button tap starts a new recording; the progress bar
		// keeps its last value.
		ctrState = 0;
		btn_big.setVisibility(View.VISIBLE);
		btn_big.setText("开始录音");
		lineView.setVisibility(View.GONE);
	}
	
	void recordClick()
    {
    	if(ctrState ==0)
    	{
    		// Cleared first so a flag left true by the previous stop does not end the new run at
    		// once.
    		bRecordStop = false; 
    		btn_big.setText("点击停止");
    		//start thread & progressbar
    		progThread = new Thread(recordRun);
    		progThread.start();
    		ctrState = 1;
    		Log.i("lwy.weiyu", "record cicked");
    	}
    	else if(ctrState == 1)
    	{
    		// Set before the interrupt so the worker, once woken, sees it and leaves its loop.
    		bRecordStop = true;
    		ctrState = 2;
    		btn_big.setVisibility(View.GONE);
    		lineView.setVisibility(View.VISIBLE);
    		Log.i("lwy.weiyu", "record stop clicked");
    		try {
				// Wakes the worker from its sleep, then waits for its loop check to finish.
				progThread.interrupt();
				progThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
}
