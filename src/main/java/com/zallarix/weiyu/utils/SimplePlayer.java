/*
 * Plays voice clips through one static MediaPlayer behind a singleton. PalyVoice either plays a
 * cached file at once or asks WyApi to download it; the download result comes back through handler
 * to downCallBack. Both paths end in toPlayState, which prepares the file and calls play. state
 * moves between MEDIA_IDLE, MEDIA_LOADING, MEDIA_PLAY and MEDIA_PAUSE, and each change is reported
 * to the optional IPlayCallback. While playing, a proximity listener switches between speaker and
 * earpiece and a wake lock keeps the screen on; stop and pause undo both.
 */
package com.zallarix.weiyu.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.File;
import java.io.IOException;

/** 
 * 播放类 
 * 
 */ 
public class SimplePlayer { 
	private static SimplePlayer instance;
	private static MediaPlayer media;
	/**
	 * Current download tag: the handler acts only on messages whose what equals it, and stop
	 * removes pending messages and increments it, so a message carrying an older value is ignored.
	 */
	private static int downLoad = 1;
	private String cacheName = "";
	private IPlayCallback icallback;
	private int state;
	
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	
    private AudioManager audioManager;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    
    public static int MEDIA_IDLE = 16;
    public static int MEDIA_LOADING = 17;
    public static int MEDIA_PLAY = 18;
    public static int MEDIA_PAUSE = 19;
    
	/**
	 * Created without a Looper argument, so it binds to the thread that first calls getInstance,
	 * and that thread must have a Looper.
	 */
	private Handler handler = new Handler() { 
		@Override
		public void handleMessage(Message msg) { 
			if(msg.what == downLoad){ 
				downCallBack(msg.obj);
			}
		}
	};

	private SimplePlayer() {
		// media is static and built only once; its completion listener calls stop, so state and
		// callbacks return to idle when a clip ends.
		if (media == null) {
			media = new MediaPlayer();
			media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stop();
				}
			});
			media.setScreenOnWhilePlaying(true);//设置屏幕常亮
		}
		state = MEDIA_IDLE;
		
		audioManager = (AudioManager) WyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) WyApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        powerManager = (PowerManager) WyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
	}

	public void setCallback(IPlayCallback callback){
		icallback = callback;
	}
	
	public static SimplePlayer getInstance() {
		if (instance == null) {
			instance = new SimplePlayer();
		}
		return instance;
	}

	public void PalyVoice(String voicePath){
		state = MEDIA_IDLE;
		if(media != null){
			if(media.isPlaying()){
				stop();
			}
		}
		
		// vid is the last path segment, e.g. "a/b/c.spx" gives "c.spx"; when the last '/' is
		// missing or at index 0, the current record name is used instead.
		int ind = voicePath.lastIndexOf("/");
		String vid = FileManager.getRecordName(); 
		if(ind>0){
			vid = voicePath.substring(ind+1);
		}
		File cachefile;
		if(voicePath.startsWith("[local]"))
			cachefile = new File(FileManager.getRecordPath());
		else
			cachefile = new File(FileManager.getVlocalPath(vid));
		
		// A missing or empty "[local]" file is neither played nor downloaded; state stays
		// MEDIA_IDLE and no callback runs.
		if(cachefile.exists()&& cachefile.length()>0)
		{
			cacheName = cachefile.getAbsolutePath();
			toPlayState();
		}else if(!voicePath.startsWith("[local]"))
		{
			if(icallback != null){
				icallback.loading();
			}
			state = MEDIA_LOADING;
			WyApi.getInstance().getVoice(handler, downLoad, voicePath ,false);
		}
	}
	
	private void downCallBack(Object obj){
		// obj is the downloaded file path; an empty string or the "network_unvailable" marker
		// counts as a failure, and the message shown depends on whether the network is up.
		cacheName = (String) obj;
		//加载声音发生错误的时候
		if(TextUtils.isEmpty(cacheName) || cacheName.equals("network_unvailable")){
			stop();
			if(DeviceUtil.isNetworkConnected(WyApplication.getInstance()))
				DialogUtil.showT(R.string.voice_removed);
			else
				DialogUtil.showNetErr();
		}else{
			toPlayState();
		}
	}
	
	/**
	 * A prepare failure goes to the crash handler and stops playback instead of playing.
	 */
	void toPlayState(){
		//开始播放
		try {
			// reset returns the player to its Idle state, which setDataSource requires, so a new
			// clip can be loaded after an earlier one.
			media.reset();
        	media.setDataSource(cacheName);	
			media.prepare();
		} catch (Exception e) {
			WyApplication.getCrashHandler().handleException(e);
			stop();
			return;
		}
		play();
	}

	public void stop(){
		closeScreen();
		mSensorManager.unregisterListener(sensorEventListener);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		handler.removeMessages(downLoad);
		downLoad++;
		state = MEDIA_IDLE;
		if(icallback != null){
			icallback.stop();
		}
		//停止
		if(media != null){
			if(media.isPlaying()){
				media.stop();
				closeScreen();
			}
		}
	}
	
	public void pause(){
		closeScreen();
		mSensorManager.unregisterListener(sensorEventListener);
		state = MEDIA_PAUSE;
		if(icallback != null){
			icallback.pause();
		}
		
		if(media != null){
			if(media.isPlaying()){
				media.pause();
			}
		}
	}
	
	public void play(){
		state = MEDIA_PLAY;
		if(icallback != null){
			icallback.playing();
		}
		//播放音乐
		if(media != null){
			if(!media.isPlaying())
			{   //添加距离感应器监听
				mSensorManager.registerListener(sensorEventListener,
				            mSensor, SensorManager.SENSOR_DELAY_NORMAL);
				// The listener skips the first sensor event after each start, so only later
				// readings switch the audio mode.
				isFirstPlay = true;
				media.start();
				keepScreen();
			}
		}
	}
	
	public boolean isPlaying(){
		 return media.isPlaying();
	}
	
	public int getState(){
		return state;
	}
	
	private boolean isFirstPlay;
	
	//监听接口
	SensorEventListener sensorEventListener = new SensorEventListener() {  
	        @Override  
	        public void onSensorChanged(SensorEvent event) { 
	        	if(isFirstPlay){
	        		isFirstPlay = false; //第一次播放 不管
	        		return;
	        	}
	            float range = event.values[0]; 
	            // A reading equal to the maximum range counts as nothing near and selects normal
	            // mode (speaker); anything closer selects in-call mode (earpiece).
	            if (range == mSensor.getMaximumRange()) { 
	            	DialogUtil.showT("当前是扬声器模式");
	                audioManager.setMode(AudioManager.MODE_NORMAL);  
	            } else { 
	            	DialogUtil.showT("当前是听筒模式");
	                audioManager.setMode(AudioManager.MODE_IN_CALL);
	            } 
	        }  
	        @Override  
	        public void onAccuracyChanged(Sensor sensor, int accuracy) {}  
	    };
	
	private void replay(){
		if(TextUtils.isEmpty(cacheName) || cacheName.equals("network_unvailable")){
			
		}else
		{
			media.reset();
			try {
				media.setDataSource(cacheName);
				media.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			media.start();
		}
	}
	
	private void closeScreen(){
		 if (wakeLock != null) {
		        wakeLock.release();
		 }
		 wakeLock = null;
	}
	
	private void keepScreen(){
		// Any earlier lock is released first, so at most one is held; closeScreen nulls the field,
		// so a second call does nothing.
		if (wakeLock != null) {
		  wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Simple_" + System.currentTimeMillis());
		wakeLock.acquire();

	}
	

	/**
	 * 语音播放 的生命周期回调
	 *
	 */
	public static interface IPlayCallback
	{
		public void loading();
		public void playing();
		public void pause();
		public void stop();
	}
}
