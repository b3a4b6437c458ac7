/*
 * A tap-to-toggle recorder with a three-tap cycle: one tap starts a take, the next stops it, and
 * after a kept take a further tap resets for a new one. curStatus tracks idle, busy and done, and
 * isrecorded marks that a kept take exists. A daemon Timer counts seconds on a background thread
 * and sends messages to asyncHandler, which updates the UI. Takes under 3 seconds are discarded,
 * and at 120 seconds recording stops by itself. setCallback supplies the callback shared with
 * VoiceRecorder, and startClick and stopClick call its onRestart.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.VoiceRecorder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 点击控制录音
 */
public class RecorderCtrl extends RelativeLayout {
  /**
   * Values for curStatus; togViews is the only place that changes it.
   */
  private static final int RECORD_IDLE = 1, RECORD_BUSY = 2, RECORD_DONE = 3;
  private Context ctx;
  private int curStatus = RECORD_IDLE;
  private int vlong = 0;
  private TextView tv_start;
  private TextView tv_time;
  private Timer timer;
  private VoiceRecorder.IRecordCallback iRecordCallback;
  /**
   * True after a take of 3 seconds or more is kept; the next tap then resets instead of recording.
   */
  private boolean isrecorded = false;
  private VoiceRecorder recorder;
  
  public RecorderCtrl(Context ctx) {
    super(ctx);
  }
  
  public RecorderCtrl(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    ctx = context;
    ViewGroup relView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.part_reocrder,
        this);
    relView.findViewById(R.id.rel_recorder).setOnClickListener(clickListener);
    tv_start = (TextView) relView.findViewById(R.id.tv_record_start);
    tv_time = (TextView) relView.findViewById(R.id.tv_record_vlong);
    
    recorder = new VoiceRecorder(ctx);
  }
  
  public int getVlong() {
    return vlong;
  }
  
  private static final int MSG_SECOND_ELIPSE = 0xaa, MSG_TIME_FULL = 0xab;
  
  /**
   * The no-argument Handler is bound to the looper of the thread that builds the view, so
   * handleMessage can touch the TextViews while the timer thread only sends codes.
   */
  private Handler asyncHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // 秒钟刷新显示
        case MSG_SECOND_ELIPSE:
          tv_time.setText(String.valueOf(vlong) + "  ''");
          
          if (vlong == 110) {
            DialogUtil.showT(R.string.record_max_time_120);
          }
          break;
        // Stops only if still busy, since the user may have tapped stop before this message was
        // handled.
        case MSG_TIME_FULL:// 录音满了120秒
          tv_time.setText(String.valueOf(vlong) + "  ''");
          if (curStatus == RECORD_BUSY) {
            stopClick();
          }
          break;
        default:
          break;
      }
    }
  };
  
  private View.OnClickListener clickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      
      switch (v.getId()) {
        case R.id.rel_recorder:
          if (curStatus == RECORD_BUSY) {
            stopClick();
          } else {
            startClick();
          }
          break;
        default:
          break;
      }
    }
  };
  
  void startClick() {
    // After a kept take, this tap only restores the idle labels and reports onRestart; recording
    // starts on the tap after it.
    if (isrecorded) {
      tv_start.setText("开始录制");
      tv_time.setVisibility(4);
      isrecorded = false;
      iRecordCallback.onRestart();
    } else {
      if (recorder.startRecord()) {
        // The first tick comes after 300 ms and then one every 1000 ms on a daemon thread. Tick
        // 120 cancels the timer itself and sends MSG_TIME_FULL instead of a per-second refresh.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            vlong++;
            if (vlong >= 120) {
              timer.cancel();
              asyncHandler.sendEmptyMessage(MSG_TIME_FULL);
            } else {
              asyncHandler.sendEmptyMessage(MSG_SECOND_ELIPSE);
            }
          }
        }, 300l, 1000l);
        
        tv_time.setVisibility(0);
        // togViews(RECORD_BUSY) sets vlong to 0 right after scheduling, which is safe because the
        // first tick is 300 ms away.
        togViews(RECORD_BUSY);
      }
    }
  }
  
  void stopClick() {
    timer.cancel();
    timer = null;
    // A 3-second minimum: 3 or more keeps the take and moves to done; less discards it, shows a
    // toast, returns to idle and reports onRestart.
    if (vlong >= 3) {
      recorder.endRecord(true);
      togViews(RECORD_DONE);
      isrecorded = true;
    } else {
      recorder.endRecord(false);
      DialogUtil.showT(R.string.record_min_time_3);
      togViews(RECORD_IDLE);
      iRecordCallback.onRestart();
    }
  }
  
  /**
   * Visibility 0 is VISIBLE and 4 is INVISIBLE, so the time label keeps its space when hidden.
   */
  void togViews(int toStatus) {
    if (toStatus == RECORD_IDLE) {
      tv_start.setVisibility(0);
      tv_start.setText("开始录制");
      tv_time.setVisibility(4);
    } else if (toStatus == RECORD_BUSY) {
      vlong = 0;
      tv_start.setText("结束录音");
      
      tv_time.setText("0  ''");
      tv_time.setVisibility(0);
    } else if (toStatus == RECORD_DONE) {
      tv_start.setText("重新录制");
    }
    
    curStatus = toStatus;
  }
  
  public void setCallback(VoiceRecorder.IRecordCallback irecord) {
    iRecordCallback = irecord;
    recorder.setCallback(irecord);
  }
  
  /**
   * Acts only while busy. Unlike stopClick it skips the 3-second rule, lets the caller decide
   * whether the take counts, and always returns to idle without setting isrecorded.
   */
  public void stopRecord(boolean isRight) {
    if (curStatus == RECORD_BUSY) {
      recorder.endRecord(isRight);
      togViews(RECORD_IDLE);
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
  }
}
