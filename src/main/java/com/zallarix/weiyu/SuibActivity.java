/*
 * Shows a list of voice clips fetched from the backend. Each row can be played in place or can
 * open the poster's space. onCreate does the request on a background thread and builds the list on
 * the UI thread through SetList. PlayClick resets the last played row's button, found by its
 * "btn_" plus VoiceID tag, and LoadAndPlay then animates the current row's button and hands the
 * clip to the shared VoicePlayer. prevVid carries the last played id from one click to the next.
 */
package com.zallarix.weiyu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.lib.VoiceAdapter;
import com.zallarix.lib.WyApplication;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.act.USpaceActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuibActivity extends Activity
{

	private ListView lv;
	private List<VoiceItem> list = null;
	private Runnable delayRun = new Runnable()
	{
		
		@Override
		public void run()
		{
			Log.i("lwy.weiyu", "SuibActivity delay called");
		}
	};
	
	private HashMap<String, SoftReference<Drawable>> identCache = new HashMap<String, SoftReference<Drawable>>();
	
	private View.OnClickListener ckListener = new View.OnClickListener()
	{
	
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btn_header_back:
					finish();
					break;
			}
		}
	};
	
	/**
	 * Empty until the first clip is played, so the first click has no previous button to reset.
	 */
	private String prevVid = "";
	private MediaPlayer mediaPlayer = null;
	private VoiceItem curVoice = null;
	private Thread downAndTran = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_suib);
		//Set header
		SetHead();
		lv = (ListView) findViewById(R.id.list_suib);
		// The list is fetched off the main thread; the rest runs on it once the reply is in.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final String ret = new HttpTool().HttpGet("voice.aspx?act=recvoice&sorttype=3");
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						SetList(ret);
						// With a network error the list stays null and the screen closes. A parse
						// error keeps whatever items were parsed before it.
						if (list == null)
							finish();
						else
						{
							Handler handler = new Handler();
							handler.postDelayed(delayRun, 1 * 1000);
						}
					}
				});
			}
		}).start();
	}
	
	void SetHead()
	{
		Button prev = (Button) findViewById(R.id.btn_header_back);
		Button next = (Button) findViewById(R.id.btn_header_next);
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		next.setVisibility(View.GONE);
		title.setText("随便听听");
		// Labelled as login, but through ckListener it only finishes this screen.
		prev.setText("登录");
		prev.setBackgroundResource(R.drawable.btn_normal);
		prev.setOnClickListener(ckListener);
	}
	
	void SetList(String ret)
	{
		// A reply of 0 or 1 characters counts as a network error and leaves list null.
		if (ret.length() <= 1)
		{
			ShowToast("网络错误");
		}
		else
		{
			list = new ArrayList<VoiceItem>();
			try
			{
				JSONArray jsarrayArray = new JSONArray(ret);
				for (int i = 0; i < jsarrayArray.length(); i++)
				{
					JSONObject json = jsarrayArray.getJSONObject(i);
					list.add(VoiceItem.Parse(json));
				}
			}
			catch (JSONException e)
			{
				ShowToast("解析错误");
			}
			Log.i("lwy.weiyu", "length of voicelist:" + list.size());
			
			// Playing goes to PlayClick; toDetail opens USpaceActivity with the poster's UserId as
			// "EXTRA_UID".
			VoiceAdapter adapter = new VoiceAdapter(SuibActivity.this, lv, list, new VoiceAdapter.PlayCallback()
			{
				@Override
				public void Playing(VoiceItem voice)
				{
					// 播放
					PlayClick(voice);
				}
				
				@Override
				public void toDetail(VoiceItem voice)
				{
					Intent intent = new Intent(WyApplication.getInstance(), USpaceActivity.class);
					intent.putExtra("EXTRA_UID", voice.UserId);
					startActivity(intent);
				}
			});
			lv.setAdapter(adapter);
			
			// A text view is added next to the list in its parent and set as its empty view, so it
			// shows when no items were parsed.
			TextView emptyView = new TextView(getApplicationContext());
			WindowManager.LayoutParams layout_param = new WindowManager.LayoutParams();
			layout_param.width = ListView.LayoutParams.FILL_PARENT;
			layout_param.height = ListView.LayoutParams.WRAP_CONTENT;
			layout_param.horizontalMargin = 0.5f;
			emptyView.setText("暂无数据");
			emptyView.setLayoutParams(layout_param);
			((ViewGroup) lv.getParent()).addView(emptyView, layout_param);
			lv.setEmptyView(emptyView);
		}
	}
	
	void ShowToast(String msg)
	{
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	public void PlayClick(VoiceItem voice)
	{
		curVoice = voice;
		if (prevVid.length() > 0)
		{
			// The tag lookup finds only rows that currently have a view; when none is found,
			// nothing is reset.
			Button prevButton = (Button) lv.findViewWithTag("btn_" + prevVid);
			if (prevButton != null)
			{
				prevButton.setBackgroundResource(R.drawable.play_icon);
			}
		}
		
		LoadAndPlay();
		
		// Recorded after LoadAndPlay, so the next click resets this row's icon.
		prevVid = curVoice.VoiceID;
	}
	
	private void LoadAndPlay()
	{
		String vid = curVoice.VoiceID;
		// If the chosen row has no view with this tag, nothing is played.
		Button curButton = (Button) lv.findViewWithTag("btn_" + vid);
		if (curButton != null)
		{
			HttpTool httpTool = new HttpTool();
			String vname = "http://voice.example/" + curVoice.VoicePath();
			
			// The button shows the playing animation until the player resets the icon.
			curButton.setBackgroundResource(R.anim.playing);
			AnimationDrawable animDrawer = (AnimationDrawable) curButton.getBackground();
			animDrawer.start();
			// The player fetches the voice by its path from the backend and resets the icon when it stops.
			VoicePlayer.getInstance().PalyVoice(curVoice.VoicePath(), curButton, curVoice.Vlong);
		}
	}
	
}
