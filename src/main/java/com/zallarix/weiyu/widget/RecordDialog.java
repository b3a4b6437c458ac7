/*
 * A dialog shown while recording that cannot be closed by the back key or by touching outside it;
 * hiding it is left to the caller. setState(0) shows the normal recording hint with a frame
 * animation, and setState(1) shows the release-to-cancel hint with a fixed icon. Any other value
 * changes nothing.
 */
package com.zallarix.weiyu.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;

public class RecordDialog extends Dialog {
  private Context ctx;
  private ImageView imgRecord;
  private TextView tips;
  private Runnable startAnim;
  
  /**
   * Each state removes the pending start runnable first. In state 0 this keeps repeated calls from
   * stacking animation starts; in state 1 it keeps a delayed start from replacing the cancel icon.
   * State 0 starts the animation 100 ms later, once the new frame drawable has been set as the
   * background.
   */
  public void setState(int sta) {
    if (sta == 0) {
      tips.setText("手指上滑，取消发送");
      imgRecord.clearAnimation();
      imgRecord.setImageDrawable(null);
      imgRecord.removeCallbacks(startAnim);
      imgRecord.postDelayed(startAnim = new Runnable() {
        @Override
        public void run() {
          imgRecord.setBackgroundResource(R.anim.poprecord);
          AnimationDrawable anim = (AnimationDrawable) imgRecord.getBackground();
          anim.start();
        }
      }, 100);
    } else if (sta == 1) {
      tips.setText("松开手指，取消发送");
      imgRecord.clearAnimation();
      imgRecord.removeCallbacks(startAnim);
      // Clears the animated background so only the cancel icon shows.
      imgRecord.setBackgroundResource(0);
      imgRecord.setImageResource(R.drawable.vdetail_cancel_send);
    }
  }
  
  public RecordDialog(Context context) {
    super(context, R.style.record_pop_dialog);
    this.ctx = context;
    init();
  }
  
  private void init() {
    ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.popup_record, null,
        false);
    imgRecord = (ImageView) vGroup.findViewById(R.id.img_recording);
    tips = (TextView) vGroup.findViewById(R.id.tv_popup);
    setContentView(vGroup);
    setCancelable(false);
    setCanceledOnTouchOutside(false);
  }
}
