/*
 * A hold-to-talk recording panel. Pressing the record button starts VoiceRecorder, a button
 * animation and a Timer. The Timer raises vlong once a second and posts timeRunnable to the UI
 * thread to update the seconds label. Releasing the button, or a cancelled touch, ends the take. A
 * take under 3 seconds is discarded and reported through onTimeShot; a longer one is kept and
 * reported through onComplete. At 120 seconds the take ends by itself with onComplete(120). The
 * isDone flag lets only one of these paths finish a given take.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.VoiceRecorder;

import java.util.Timer;
import java.util.TimerTask;

public class RecordView extends FrameLayout {
  private RecordViewListener recordViewListener;
  private Context ctx;
  private VoiceRecorder recorder;
  
  public RecordView(Context context) {
    super(context);
    init(context);
  }
  
  public RecordView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  
  private void init(Context context) {
    ctx = context;
    final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_record,
        this, true);
    
    // All recorder callbacks are empty, so this view drives the recorder without reacting to its
    // events.
    recorder = new VoiceRecorder(ctx);
    recorder.setCallback(new VoiceRecorder.IRecordCallback() {
      
      @Override
      public void recordSuc() {
      }
      
      @Override
      public void beginRecord() {

      }
      
      @Override
      public void onRestart() {
      }
    });
    
    vGroup.findViewById(R.id.img_view_close).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Close discards any recording. It is made unclickable while a take is running and
        // clickable again in recordDone.
        recorder.endRecord(false);
      }
    });
    final TextView tvRecord = (TextView) vGroup.findViewById(R.id.tv_record);
    tvRecord.setOnTouchListener(new OnTouchListener() {
      private Timer timer;
      
      private int vlong;
      
      // True whenever no take is in progress; it is set false only after startRecord succeeds.
      private boolean isDone = true;
      
      private Runnable timeRunnable = new Runnable() {
        
        @Override
        public void run() {
          // 距离 120 秒上限还剩 10 秒时提示
          if (vlong == 110) {
            ((TextView) vGroup.findViewById(R.id.tv_time)).setText(vlong + "''");
            DialogUtil.showT(R.string.record_max_time_120);
          } else if (vlong == 120) {
            if (!isDone) {
              isDone = true;
              recordDone();
              recorder.endRecord(true);
              if (recordViewListener != null) {
                recordViewListener.onComplete(120);
              }
            }
          } else if (vlong < 120) {
            ((TextView) vGroup.findViewById(R.id.tv_time)).setText(vlong + "''");
          }
        }
      };
      
      private void down() {
        // Nothing changes unless startRecord returns true. If it fails, isDone stays true, so the
        // following up() does nothing.
        if (recorder.startRecord()) {
          isDone = false;
          tvRecord.setBackgroundResource(R.drawable.dialog_record_btn_);
          vGroup.findViewById(R.id.img_view_close).setClickable(false);
          if (recordViewListener != null) {
            recordViewListener.onRecording();
          }
          vGroup.findViewById(R.id.img_record).setBackgroundResource(R.anim.poprecord_bule);
          AnimationDrawable anim = (AnimationDrawable) vGroup.findViewById(R.id.img_record)
              .getBackground();
          // The frame animation is started only if it is not already running.
          if (!anim.isRunning()) {
            anim.start();
          }
          vlong = 0;
          ((TextView) vGroup.findViewById(R.id.tv_time)).setText(vlong + "''");
          
          tvRecord.setText(R.string.speak_up);
          
          if (timer != null) {
            timer.cancel();
          }
          
          timer = new Timer();
          // The first tick comes 300 ms after the press and then one every 1000 ms. Ticks land at
          // 0.3 s, 1.3 s and 2.3 s, so a 2.5 s hold counts 3 and is kept.
          timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
              vlong++;
              post(timeRunnable);
            }
          }, 300l, 1000l);
        }
      }
      
      private void up() {
        // The guard keeps a release after the 120-second auto stop, or a second up or cancel
        // event, from ending the recorder twice.
        if (!isDone) {
          isDone = true;
          recordDone();
          // A 3-second minimum: vlong 2 discards the take and shows the minimum-time toast, while
          // vlong 3 keeps it.
          if (vlong >= 3) {
            recorder.endRecord(true);
            if (recordViewListener != null) {
              recordViewListener.onComplete(vlong);
            }
          } else {
            recorder.endRecord(false);
            DialogUtil.showT(R.string.record_min_time_3);
            if (recordViewListener != null) {
              recordViewListener.onTimeShot(vlong);
            }
          }
        }
      }
      
      private void recordDone() {
        if (timer != null) {
          timer.cancel();
        }
        // The timer is set to null after cancelling, so the next down() finds nothing stale to
        // cancel.
        timer = null;
        
        ((TextView) vGroup.findViewById(R.id.tv_time)).setText("0''");
        
        tvRecord.setBackgroundResource(R.drawable.dialog_record_btn);
        tvRecord.setText(R.string.speak_down);
        
        vGroup.findViewById(R.id.img_view_close).setClickable(true);
        vGroup.findViewById(R.id.img_record).clearAnimation();
        vGroup.findViewById(R.id.img_record).setBackgroundResource(R.drawable.pop_record4_blue);
      }
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            down();
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            up();
            break;
          default:
            break;
        }
        // Consuming every event keeps this listener receiving the UP or CANCEL that ends the
        // gesture.
        return true;
      }
    });
  }
  
  public void setTitle(String title) {
    TextView tvTitle = (TextView) findViewById(R.id.tv_title);
    tvTitle.setText(title);
  }
  
  /**
   * Passes straight to the recorder; this view's timer and labels are not reset here.
   */
  public void endRecord(boolean suc) {
    recorder.endRecord(suc);
  }
  
  public void setRecordViewListener(RecordViewListener recordViewListener) {
    this.recordViewListener = recordViewListener;
  }

  /**
   * 通知父类事件回调
   */
  public static interface RecordViewListener {
    /**
     * 时间过短
     */
    void onTimeShot(int vlong);
    
    /**
     * 说话中
     */
    void onRecording();
    
    /**
     * 完成
     */
    void onComplete(int vlong);
  }
  
}
