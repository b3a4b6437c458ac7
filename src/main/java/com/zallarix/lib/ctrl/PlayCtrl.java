/*
 * A play button for a voice URL: SetData stores the URL and shows the length, and each tap steps
 * playStatus between idle, loading and playing. A MediaPlayer is created on the first tap and
 * prepared asynchronously, then started from onPrepared. It is reset on completion, on error and
 * on a cancelling tap, so it can take a new data source next time. toggleStatus maps each status
 * to a static icon or a started frame animation, and detaching from the window releases the
 * player.
 */
package com.zallarix.lib.ctrl;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;

import java.io.IOException;

//播放控件
public class PlayCtrl extends RelativeLayout {
	
    private int vlong = 0; 				//播放内容的长度
    private String voiceUrl = "";		//语音播放连接
    private MediaPlayer mediaPlayer;	//播放器
    private Button btn_play;			//播放控制按钮
    private int playStatus = 0;			//0:播放操作按钮 1:loading状态 2:playing状态
    public int MSG_VOICE_LOADED = 0x10;
    public int MSG_VOICE_PLAYED = 0x11;
    
    //刷新主线程的播放状态，暂时不用
    private Handler playHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
		}
    	
    };
    
    private Thread playThread;
    
    private Runnable voiceRunnable = new Runnable(){

		@Override
		public void run() {
			
		}
    	
    };
    
	public PlayCtrl(Context context) {
		this(context,null);
	}
	
	public PlayCtrl(Context context,AttributeSet attrs){
		super(context,attrs);
		
		LayoutInflater.from(context).inflate(R.layout.old_part_play,this,true);
		btn_play = (Button) findViewById(R.id.btn_ctrl_play);
		btn_play.setOnClickListener(listener);
	}
	
	//点击事件处理
	private OnClickListener listener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_ctrl_play:
				playclick();
				break;
			}
		}
		
	};
	
	void playclick(){
		if(playThread==null) playThread = new Thread(voiceRunnable);
		
		if(playStatus==0){
			// Only URLs ending in ".wav" start playback; for any other URL a tap while idle does
			// nothing.
			if(voiceUrl.endsWith(".wav")){
				// Created when needed; on completion, stopPlay returns the control to idle.
				if(mediaPlayer==null){
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

						@Override
						public void onPrepared(MediaPlayer mp) {
							// The status becomes playing only once the source is ready, and
							// playback starts right after.
							playStatus = 2;
							toggleStatus();
							mp.start();
						}});
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){

						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							onPlayFailed();
							// Returning true marks the error as handled, so the completion
							// listener is not called as well.
							return true;
						}});
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlay();
						}});
				}
				// The status and icon show loading while the source is prepared in the
				// background.
				playStatus = 1;
				toggleStatus();
				
				try{
					// If this fails, the player is reset and the control returns to idle, so the
					// next tap can try again.
					mediaPlayer.setDataSource(voiceUrl);
					Log.i("lwy.weiyu","playctrl- after setDataSource");
					mediaPlayer.prepareAsync();
				}catch(IllegalArgumentException e){
					e.printStackTrace();
					onPlayFailed();
				}catch(IllegalStateException e){
					e.printStackTrace();
					onPlayFailed();
				}catch(IOException e){
					e.printStackTrace();
					onPlayFailed();
				}
			}
		}else if(playStatus==1){
			// Tapping while loading cancels preparation and returns to idle.
			if(mediaPlayer!=null) mediaPlayer.reset();
			playStatus = 0;
			toggleStatus();
		}else if(playStatus == 2){
			mediaPlayer.stop();
			// reset after stop puts the player back in its idle state, where setDataSource is
			// allowed again on the next tap.
			mediaPlayer.reset();
			playStatus = 0;
			toggleStatus();
		}
	}
	
	void stopPlay(){
		if(mediaPlayer.isPlaying())mediaPlayer.stop();
		mediaPlayer.reset();
		playStatus = 0;
		toggleStatus();
	}
	
	private void onPlayFailed(){
		mediaPlayer.reset();
		playStatus = 0;
		toggleStatus();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The player is released and nulled, so a later tap builds a new one, and the status
		// returns to idle.
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playStatus = 0;
		toggleStatus();
	}
	
	public void ToPlaying(){
		// Changes only the icon; playStatus is left as it is, so the next tap still follows the
		// current state.
		btn_play.setBackgroundResource(R.anim.playing);
		AnimationDrawable anim = (AnimationDrawable) btn_play.getBackground();
		anim.start();
	}
	
	void toggleStatus(){
		if(playStatus==0){
			btn_play.setBackgroundResource(R.drawable.play_icon);
		}else if(playStatus == 1){
			// The AnimationDrawable background is started explicitly after it is set.
			btn_play.setBackgroundResource(R.anim.loading);
			AnimationDrawable anim = (AnimationDrawable) btn_play.getBackground();
			anim.start();
		}else if(playStatus == 2){
			btn_play.setBackgroundResource(R.anim.playing);
			AnimationDrawable anim = (AnimationDrawable) btn_play.getBackground();
			anim.start();
		}
	}
	
	//赋数据，播放长度，语音地址
	public void SetData(int vlong,String voice){
		// Only the stored values and the length text change; playStatus and the player are
		// untouched.
		this.vlong = vlong;
		voiceUrl = voice;
		
		TextView tvLong = (TextView) findViewById(R.id.tv_playctrl_vlong); 
		tvLong.setText(String.valueOf(vlong));
	}
	
	//重置播放按钮
	public void ResetPlay(){
		// Like ToPlaying, this sets only the icon and leaves playStatus and the player as they
		// are.
		btn_play.setBackgroundResource(R.drawable.play_icon);
	}
}
