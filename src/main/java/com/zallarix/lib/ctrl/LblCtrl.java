/*
 * Shows a removable label: setText puts the text into an inflated layout, and a tap on its close
 * icon hides the control and reports the label text to the registered callback.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;

//贴标签控件
public class LblCtrl extends LinearLayout {

	private View view;
	private TextView tvlbl;
	
	/**
	 * Must be set through setCallback before the close icon is tapped, since the click handler
	 * calls it with no null check.
	 */
	private icloseLblCallback icloseCallback;
	private String lblname = "";
	
	public LblCtrl(Context context) {
		super(context);
		
		initView(context);
	}

	public LblCtrl(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		initView(context);
	}

	
	public interface icloseLblCallback{
		void removeLbl(String lblname);
	}
	
	public void setCallback(icloseLblCallback icall){
		icloseCallback = icall; 
	}
	
	//初始化视图
	void initView(Context context){
		// clickListener is a field initialiser, so it is already set when the constructors call
		// this method.
		view = LayoutInflater.from(context).inflate(R.layout.old_part_lbl, this,true);
		View v = view.findViewById(R.id.img_close);
		v.setOnClickListener(clickListener);
		
		tvlbl = (TextView) view.findViewById(R.id.tv_lbl);
	}
	
	public void setText(String lbl){
		this.lblname = lbl;
		tvlbl.setText(lbl);
	}
	
	//事件监听
	private OnClickListener clickListener = new OnClickListener(){

	
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			   
			case R.id.img_close:
				// inflate with attachToRoot true returned this control, so view is the control
				// itself and the whole label is hidden.
				view.setVisibility(View.GONE);
				icloseCallback.removeLbl(lblname);
				break;
			}
		}};
}
