/*
 * Lets the user pick a recording type and opens RecordingActivity with that type in RECORD_TYPE.
 * The REG_STEPS extra marks the registration flow when it is 1; otherwise the free choice button
 * is relabeled and yields type 0. The activity registers itself with ActivityUtil on create and
 * pops itself when the header back button is pressed.
 */
package com.zallarix.weiyu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.tool.ActivityUtil;

public class PreRecordActivity extends BaseActivity {
	public static final String RECORD_TYPE = "RECORD_TYPE";
	public static final String REG_STEPS = "REG_STEPS";
	private int regStatus = 0;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pre_record);
		RadioGroup group = (RadioGroup) findViewById(R.id.grp_pre_record);
		// Defaults to -1 when the extra is missing, which counts as not registering.
		regStatus = getIntent().getIntExtra(REG_STEPS, -1);
		if(regStatus != 1){
			//不是注册的时候显示随意录制, 这里根据注册的位置决定
			RadioButton butt = (RadioButton) findViewById(R.id.rd_none);
			butt.setText("随意录制");
		}
		SetHeader();
		
		RadioButton tmpb = (RadioButton) findViewById(R.id.rd_introduce);
		tmpb.setOnClickListener(clickListener);
		tmpb = (RadioButton) findViewById(R.id.rd_joke);
		tmpb.setOnClickListener(clickListener);
		tmpb = (RadioButton) findViewById(R.id.rd_none);
		tmpb.setOnClickListener(clickListener);
		tmpb = (RadioButton) findViewById(R.id.rd_song);
		tmpb.setOnClickListener(clickListener);
		
		ActivityUtil.pushOne(this);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Introduce maps to 1, song to 2, joke to 3; the free button maps to 4 only during
			// registration, else stays 0.
			int checkedId = v.getId();
			int vtype = 0;
			switch(checkedId){
				case R.id.rd_introduce:
									  vtype = 1;
									  break;
				case R.id.rd_song: 
									  vtype = 2;
									  break;
				case R.id.rd_joke:
									  vtype = 3;
									  break;
				default:
					if(regStatus == 1){
						//只有在注册的时候才设置为4
						vtype = 4;
					}										
			}
			
			RadioChecked(vtype);
		}		
	};
	
	/**
	 * The argument is the record type from the click listener, not a view id. EDIT_MODAL becomes 3
	 * unless it is already 1.
	 */
	void RadioChecked(int checkedId){
			Intent intent = new Intent(getApplicationContext(),RecordingActivity.class);
			intent.putExtra(RECORD_TYPE, checkedId);
			if(MacroDef.EDIT_MODAL != 1){
				MacroDef.EDIT_MODAL = 3;
			}
			startActivity(intent);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pre_record, menu);
		return true;
	}
	
	/**
	 * Back finishes and pops the entry pushed in onCreate.
	 */
	void SetHeader(){
		Button tmpButton = (Button)findViewById(R.id.btn_header_back);
		Button nextButton = (Button)findViewById(R.id.btn_header_next);
		TextView tmptv = (TextView)findViewById(R.id.tv_header_title);
		nextButton.setVisibility(View.GONE); //直接单击往下
		tmpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				ActivityUtil.popOne();
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),LabelBasicActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		
		tmptv.setText("录制语音");	
	}

}
