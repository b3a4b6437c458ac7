/*
 * A Button that sets the loading animation as its background and starts it on every draw;
 * super.onDraw is not called, so the button's own text is not drawn.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.zallarix.weiyu.R;

//加载中动画按钮
public class LoadingCtrl extends Button {

	public LoadingCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onDraw(Canvas canvas){
		Trigger();
	}
	
	public void Trigger(){
		this.setBackgroundResource(R.anim.loading);
		AnimationDrawable drawable = (AnimationDrawable) this.getBackground();
		drawable.start();
	}
}
