package com.zallarix.weiyu;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class VoiceListActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_list);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_voice_list, menu);
		return true;
	}
	
}
