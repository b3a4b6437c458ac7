/*
 * Shows a report form where the user picks one of four categories and types a reason, then sends
 * both to the backend. The reported user id, report type and an identifier come from the launching
 * intent. postReport builds a GET query from them and runs it on a background thread. The reply
 * returns to the UI thread through handler, and postCallback either closes the screen or reopens
 * the form. The inherited isbusy flag blocks a second submit while a request is in flight.
 */
package com.zallarix.weiyu.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;

public class ReportActivity extends BaseActivity {

	public final static String EXTRA_RTYPE="EXTRA_RTYPE";
	public final static String EXTRA_UID="EXTRA_UID";
	public final static String EXTRA_FORGUID="EXTRA_FORGUID";
	
	private final static int MSG_POST_SUC=0x10;
	private int rtype=0;
	/**
	 * -1 means no category is picked, and postReport refuses to send until a radio click sets a
	 * value from 0 to 3.
	 */
	private int catalog=-1;//未选择
	private RadioGroup group1,group2;
	private RadioButton radio;
	private int ruid=0;
	private String forguid="";
	private EventLisener listener=new EventLisener();
	/**
	 * Built on the main thread, so postCallback runs there and may touch views even though the
	 * reply was fetched on a worker thread.
	 */
	private final Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_POST_SUC)
				postCallback((String)msg.obj);
		}
	};
	class EventLisener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_header_next:
				postReport();
				break;
			// The four radios sit in two RadioGroups, and a group only keeps its own buttons
			// exclusive. Clearing the other group keeps one choice across both; e.g. tapping
			// radio_r3 after radio_r1 sets catalog to 2 and unchecks radio_r1.
			case R.id.radio_r1:
				catalog=0;
				group2.clearCheck();
				break;
			case R.id.radio_r2:
				group2.clearCheck();
				catalog=1;
				break;
			case R.id.radio_r3:
				catalog=2;
				group1.clearCheck();
				break;
			case R.id.radio_r4:
				group1.clearCheck();
				catalog=3;
				break;
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report);
		setHead();

		this.rtype=getIntent().getIntExtra(EXTRA_RTYPE, 0);
		this.ruid=getIntent().getIntExtra(EXTRA_UID, 0);
		this.forguid=getIntent().getStringExtra(EXTRA_FORGUID);//举报的标识
		group1=(RadioGroup)this.findViewById(R.id.rdgroup1);
		group2=(RadioGroup)this.findViewById(R.id.rdgroup2);
		radio=(RadioButton)this.findViewById(R.id.radio_r1);
		radio.setOnClickListener(listener);
		
		radio=(RadioButton)this.findViewById(R.id.radio_r2);
		radio.setOnClickListener(listener);
		
		radio=(RadioButton)this.findViewById(R.id.radio_r3);
		radio.setOnClickListener(listener);
		
		radio=(RadioButton)this.findViewById(R.id.radio_r4);
		radio.setOnClickListener(listener);
	}
	
	void setHead()
	{
		Button prev=(Button)this.findViewById(R.id.btn_header_back);
    	Button next=(Button)this.findViewById(R.id.btn_header_next);
    	TextView title=(TextView)this.findViewById(R.id.tv_header_title);
    	next.setText("提交");
    	
    	prev.setOnClickListener(listener);
    	next.setOnClickListener(listener);
    	title.setText("举报");
	}
	
	/**
	 * Returns true only when a request was started, and false when no category is chosen or a
	 * request is already running.
	 */
	boolean postReport()
	{
		if(catalog==-1)
		{
			UtilTools.showT(ReportActivity.this, "请选择举报类型");
		}
		else
		{		
			if(!isbusy)
			{
				isbusy=true;
				final EditText edit=(EditText)this.findViewById(R.id.txt_report);
				// Only the free-text reason is URL-encoded; the ids and codes go into the query
				// through %d, and forguid is inserted as given.
				final String reason=UtilTools.urlEncode(edit.getText().toString());
				// The reason stays locked while the request runs; postCallback unlocks it only on
				// failure.
				edit.setEnabled(false);
				final String url=String.format("sets.aspx?act=report&beuser=%d&rtype=%d&reason=%s&forguid=%s&catalog=%d", ruid,rtype,reason,forguid,catalog);
				new Thread(new Runnable(){
					@Override
					public void run() {
		    	        // The blocking HTTP call stays off the UI thread, and its reply string
		    	        // travels as the Message object.
		    	        handler.sendMessage(handler.obtainMessage(MSG_POST_SUC, GetHttp().HttpGet(url)));
					}
				}).start();
	    		return true;
			}
		}
		return false;
	}

	/** Closes the screen only when the backend took the report; else the user may submit again. */
	void postCallback(String ret)
	{
		if(new RetMsg(ret).AllSuc())
		{
    		UtilTools.showT(ReportActivity.this, "举报成功");
    		// The 2000 ms delay lets the toast show before the screen closes; isbusy stays true,
    		// so no second report can start meanwhile.
    		new Handler().postDelayed(new Runnable() {	
    			@Override
	    	    public void run() {
    				finish();
    			}
    		}, 2000);
		}
		else
		{
			UtilTools.showT(ReportActivity.this, "举报失败，请重试");
			isbusy=false;
			this.findViewById(R.id.txt_report).setEnabled(true);
		}
	}
}
