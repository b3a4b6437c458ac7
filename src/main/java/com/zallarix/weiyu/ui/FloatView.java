/*
 * Custom ViewGroup that places its children in rows like wrapped text. onMeasure first asks every
 * child for its natural size. onLayout then walks the children in order, moving an x cursor
 * forward by margin plus width and starting a new row whenever the cursor passes the view's width.
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class FloatView extends ViewGroup {

	public FloatView(Context context) {
		super(context);
	}
	public FloatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    for (int i=0;i<getChildCount();i++){
	    	View v = getChildAt(i);
		    // A spec of 0 is UNSPECIFIED mode with size 0, so each child reports the size it
		    // wants.
		    v.measure(0,0);
	    }

    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

   private static int VIEW_MARGIN = 2;
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      String pos = String.format("%d,%d,%d,%d", l,t,r,b);
      Log.i("lwy.weiyu",pos);
      int childnum = this.getChildCount();
      int totalx = 0, totaly = 0;
      int row=0;
      //  lay children out left to right in the view's own coordinates, wrapping to a new row
      //  when its width is passed
      for (int i=0;i<childnum;i++){
    	  View view = this.getChildAt(i);
    	  // Raw pixel sizes below 2^30 also carry UNSPECIFIED mode bits, so the child is not
    	  // forced to this size.
    	  view.measure(r - l, b - t);
    	  int tmpw = view.getMeasuredWidth();
    	  int tmph = view.getMeasuredHeight();
    	  Log.i("lwy.weiyu", String.format("tmpw:%d,tmph:%d",tmpw,tmph));
    	  totalx += VIEW_MARGIN+tmpw;
    	  totaly = row*(VIEW_MARGIN+tmph) + VIEW_MARGIN+tmph;
    	  // Example with width 100, margin 2 and children 40 wide, 20 high: right edges 42 and 84
    	  // fit on row 0; the third child gives 126 > 100, so it restarts at right edge 42 on row
    	  // 1, with bottom 2*22 = 44.
    	  if ( totalx > r - l ){
    		  totalx = VIEW_MARGIN+tmpw;
    		  row += 1;
    		  totaly = row*(VIEW_MARGIN+tmph) + VIEW_MARGIN+tmph;
    	  }
    	  view.layout(totalx - tmpw, totaly-tmph, totalx, totaly);
      }
      // The bottom of the last child plus one margin becomes this view's own layout-params height,
      // 46 in the example above.
      this.getLayoutParams().height = VIEW_MARGIN + totaly;
   }
}
