/*
 * A panel shown after a voice recording ends, where the user can play it back, record it again or
 * confirm it. One click listener drives the shared SimplePlayer instance. The player reports back
 * through playCallback, which swaps the play button image. While playing, playCallback also runs a
 * one-second Timer whose ticks post timeRefash to the UI thread to advance a "played/total"
 * seconds label. setVlong must supply the recording length, which is the total shown and the upper
 * limit of the count. RecordCompleteListener tells the host which of the two choices was made.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.SimplePlayer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordCompleteView extends FrameLayout {
  private RecordCompleteListener recordCompleteListener;
  private Context ctx;
  private SimplePlayer player;
  /**
   * Recording length in seconds, set by setVlong; the playback counter is displayed against it and
   * never goes above it.
   */
  private int vlong;
  
  public RecordCompleteView(Context context) {
    super(context);
    init(context);
  }
  
  public RecordCompleteView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }
  
  private void init(Context context) {
    ctx = context;
    ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
        R.layout.dialog_record_complete, this, true);
    
    // The player comes from getInstance, and its callback is registered again on every play press,
    // so this view's playCallback gets the state events once playback starts.
    player = SimplePlayer.getInstance();
    player.setCallback(playCallback);
    
    OnClickListener onClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (v.getId()) {
          case R.id.img_view_close:
            player.stop();
            break;
          case R.id.img_play:
            player = SimplePlayer.getInstance();
            player.setCallback(playCallback);
            // The play button works as a toggle: paused resumes, playing pauses, loading is
            // ignored, and any other state starts playback.
            int state = player.getState();
            if (state == SimplePlayer.MEDIA_PAUSE) {
              player.play();
            } else if (state == SimplePlayer.MEDIA_PLAY) {
              player.pause();
            } else if (state == SimplePlayer.MEDIA_LOADING) {
              // 加载中不处理
            } else {
              // 本地录音
              player.PalyVoice("[local]");
            }
            break;
          // Both choices stop playback before control goes to the host.
          case R.id.tv_cancel:
            player.stop();
            if (recordCompleteListener != null) {
              recordCompleteListener.onRecordAgain();
            }
            break;
          case R.id.tv_complete:
            player.stop();
            if (recordCompleteListener != null) {
              recordCompleteListener.onComplete();
            }
            break;
          default:
            break;
        }
      }
    };
    vGroup.findViewById(R.id.img_view_close).setOnClickListener(onClickListener);
    vGroup.findViewById(R.id.img_play).setOnClickListener(onClickListener);
    vGroup.findViewById(R.id.tv_cancel).setOnClickListener(onClickListener);
    vGroup.findViewById(R.id.tv_complete).setOnClickListener(onClickListener);
  }
  
  public void setTitle(String title) {
    TextView tvTitle = (TextView) findViewById(R.id.tv_title);
    tvTitle.setText(title);
  }
  
  public void setVlong(int vlong) {
    this.vlong = vlong;
    TextView tvTitle = (TextView) findViewById(R.id.tv_vlong);
    // Resets the label to zero of the total; vlong 15 shows 0/15''.
    tvTitle.setText("0/" + vlong + "''");
  }
  
  public void setRecordViewListener(RecordCompleteListener recordCompleteListener) {
    this.recordCompleteListener = recordCompleteListener;
  }

  /**
   * 通知父类事件回调
   */
  public static interface RecordCompleteListener {
    /**
     * 重新录制语音
     */
    void onRecordAgain();
    
    void onComplete();
  }
  
  private SimplePlayer.IPlayCallback playCallback = new SimplePlayer.IPlayCallback() {
    
    @Override
    public void stop() {
      findViewById(R.id.img_play).setBackgroundResource(R.drawable.pop_record_play);
      
      // On stop the counter timer is cancelled and the label goes back to 0 of the total.
      if (timer != null) {
        timer.cancel();
      }
      currPos = 0;
      TextView tv_vlong = (TextView) findViewById(R.id.tv_vlong);
      tv_vlong.setText(currPos + "/" + vlong + "''");
    }
    
    @Override
    public void playing() {
      findViewById(R.id.img_play).setBackgroundResource(R.drawable.pop_record_play_);
      
      // Cancels any earlier timer so that resuming after a pause does not leave two timers ticking
      // together and counting at double speed.
      if (timer != null) {
        timer.cancel();
      }
      timer = new Timer();
      // The first tick runs at once and then one runs every 1000 ms on the timer thread. Ticks
      // post only while the state is PLAY, so a pause halts the count without cancelling the
      // timer. post moves the label update onto the UI thread.
      timer.scheduleAtFixedRate(new TimerTask() {
        
        @Override
        public void run() {
          if (SimplePlayer.MEDIA_PLAY == player.getState()) {
            post(timeRefash);
          }
        }
      }, new Date(), 1000l);
    }
    
    @Override
    public void pause() {
      findViewById(R.id.img_play).setBackgroundResource(R.drawable.pop_record_play);
    }
    
    @Override
    public void loading() {
      
    }
  };
  
  /**
   * Seconds played so far; it is kept across a pause and reset to 0 only by stop.
   */
  int currPos;
  
  Runnable timeRefash = new Runnable() {
    
    @Override
    public void run() {
      // Clamped to the total: with vlong 5, a sixth tick still shows 5/5''.
      currPos++;
      if (currPos > vlong) {
        currPos = vlong;
      }
      TextView tv_vlong = (TextView) findViewById(R.id.tv_vlong);
      tv_vlong.setText(currPos + "/" + vlong + "''");
    }
  };
  
  Timer timer;
}
