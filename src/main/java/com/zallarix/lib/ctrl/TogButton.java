/*
 * Button that swaps between two background images on each click and keeps the current side in val
 * (0 or 1) for GetValue. SetImgRes supplies both images and shows the first.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class TogButton extends Button {
	private int val;
    private int res0;
    private int res1;
    public TogButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        val = 0;
        setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0) {
            	 Clicked();
            }
        });
    }
    
    public void SetImgRes(int orgid,int togid)
    {
    	res0 = orgid;
    	res1 = togid;
    	setBackgroundResource(orgid);
    }
   
    
    private void Clicked()
    {
    	Log.i("lwy.weiyu", "Togbutton interal click");
    	// A click moves val from 0 to 1 showing res1, and from 1 to 0 showing res0.
    	if(val == 0)
    	{
    		val = 1;
    		setBackgroundResource(res1);
    	}
    	else
    	{
    		val = 0;
    		setBackgroundResource(res0);
    	}
    }
    
    public int GetValue()
    {
    	return val;
    }
}
