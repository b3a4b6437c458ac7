/*
 * A progress bar that can make itself taller for a moment in two ways. heighter triples its layout
 * height and restores it two seconds later. heighterAnim plays a two-second vertical scale
 * animation around its own center.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;

public class PointProgressBar extends ProgressBar {
  public PointProgressBar(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }
  
  public PointProgressBar(Context context) {
    super(context);
  }
  
  /**
   * Keeps the starting height so the delayed runnable can put it back: a height of 10 becomes 30
   * for 2000 ms, then returns to 10. The view must already have layout params.
   */
  public void heighter() {
    final ViewGroup.LayoutParams lp = getLayoutParams();
    final int height = lp.height;
    lp.height = height * 3;
    setLayoutParams(lp);
    postDelayed(new Runnable() {
      @Override
      public void run() {
        lp.height = height;
        setLayoutParams(lp);
      }
    }, 2000l);
  }
  
  public void heighterAnim() {
    // Only Y scales, from 1 to 6, about the view's vertical midpoint. With fillAfter false the bar
    // snaps back to normal size when the 2000 ms run ends.
    ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 6, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    anim.setDuration(2000l);
    anim.setFillAfter(false);
    setAnimation(anim);
    startAnimation(anim);
  }
}
