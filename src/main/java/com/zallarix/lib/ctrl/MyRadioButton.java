/*
 * A RadioButton that draws one of two drawables from its MyRadioButton attributes on top of its
 * normal content. On each draw it picks the image for the checked state and sets the text colour
 * to match.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioButton;

import com.zallarix.weiyu.R;

public class MyRadioButton extends RadioButton {
 
   private Paint paint = null;
   private Drawable drawable,drawable_on;
	
	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray tarray = context.obtainStyledAttributes(attrs,R.styleable.MyRadioButton);
		// drawable is used when unchecked and drawable_on when checked; if the chosen one is null,
		// nothing extra is drawn.
		drawable = tarray.getDrawable(0);
		drawable_on = tarray.getDrawable(1);
	}

	
	Bitmap GetBitmap(){
		Drawable cmidDrawable;
		Bitmap bitmap = null;
		
		if(this.isChecked()){
			cmidDrawable = drawable_on;
			this.setTextColor(Color.rgb(1, 162, 237));
		}else{
			cmidDrawable = drawable;
			this.setTextColor(Color.rgb(252, 252, 252));
		}
		
		  // Only BitmapDrawable and NinePatchDrawable are handled, and any other type returns
		  // null. A nine-patch is rendered at its intrinsic size into a new bitmap, and it keeps
		  // alpha only if it is not opaque.
		  if (cmidDrawable instanceof BitmapDrawable){
			  bitmap = ((BitmapDrawable) cmidDrawable).getBitmap();
		  }else if (cmidDrawable instanceof NinePatchDrawable) {
			  Config config = cmidDrawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565;
			  bitmap = Bitmap.createBitmap(cmidDrawable
					.getIntrinsicWidth(), cmidDrawable
					.getIntrinsicHeight(), config);
			  Canvas canvas = new Canvas(bitmap);
			  cmidDrawable.setBounds(0, 0, cmidDrawable
					.getIntrinsicWidth(), cmidDrawable
					.getIntrinsicHeight());
			  cmidDrawable.draw(canvas);
		  } 
		return bitmap;
	}
	
	   protected void onDraw(Canvas canvas){
		   super.onDraw(canvas);
		   Bitmap bmp = GetBitmap();

		   Log.i("lwy.weiyu","myradiobutton 重绘");
		   if(bmp!=null){
			   Log.i("lwy.weiyu","myradiobutton 获得新的图片内容");
			   if(paint==null)paint = new Paint();
			   paint.setARGB(255, 66, 66, 66);
			   paint.setAntiAlias(true);  
			   
		
			   // Centres the image horizontally 2 pixels from the top, e.g. a 120-pixel button and
			   // a 48-pixel image give x = 36.
			   int imagex = (this.getWidth()-bmp.getWidth())/2;
			   canvas.drawBitmap(bmp,imagex,2,paint);
			   paint.setARGB(255, 255, 255, 255);
		   }
	   }

}
