/*
 * Records microphone audio as 8 kHz mono 16-bit PCM on a worker thread and turns it into a WAV
 * file. startRecord sets audioState to 1 and starts audioStart, which streams raw samples to
 * ORG_RECORD_NAME until endRecord sets audioState back to 0. On a successful end, audioStart plays
 * a cue and converts the raw file to WAV_NAME, then sets wavDone and notifies lock. isbusy blocks
 * a new start until the thread finishes. encWav separately compresses a WAV file with Speex.
 */
package com.zallarix.weiyu.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.PowerManager;
import android.util.Log;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
* 录音功能类 
*/
public class VoiceRecorder
{
	public static String ORG_RECORD_NAME = FileManager.getOrgRecordPath();
	public static String WAV_NAME = FileManager.getRecordPath();

	private static int sampleRate = 8000;
	private static int chanel = AudioFormat.CHANNEL_IN_MONO;
	private static int encodeBytes = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * audioStart replaces this with five times the minimum buffer size.
	 */
	private static int bufferSize = 640;
	public static Object  lock = new Object();
	/** True once the last recording has ended and its WAV is written; set under lock, cleared as a recording starts. */
	public static volatile boolean wavDone = false;
	
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
	
	private IRecordCallback icallback;
	private HashMap<Integer, Integer> soundMap;
	private AudioRecord audioRecord;
	private SoundPool spPool;
	private Context ctx;
	private boolean endsuc = true;
	/**
	 * The recording thread polls this in its loop; it is volatile so that endRecord's write of 0
	 * is seen and stops the loop.
	 */
	volatile int audioState = 0;
	public boolean isbusy = false;

	public VoiceRecorder(Context context)
	{
		ctx = context;
		spPool = GetSPool();
		powerManager = (PowerManager) WyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
	}
	
	public void setCallback(IRecordCallback callback){
		icallback = callback;
	}

	/**
	 * icallback is used without a null check, so setCallback must come first; returns false while
	 * busy or mid-recording.
	 */
	public boolean startRecord()
	{
		if (isbusy)
		{
			return false;
		}
		endsuc = true;
		if (audioState != 0)
		{
			Log.e("com.zallarix.weiyu2", "voicetool 非0 状态开始了录制");
			return false;
		}
		isbusy = true;
		wavDone = false;
		// Plays sound ID 1 at full volume on both channels, with priority 0, no loop and normal
		// rate.
		spPool.play(1, 1, 1, 0, 0, 1); //音频流播放
		audioState = 1;
		new Thread(recordRunnable).start();

		keepScreen();
		icallback.beginRecord();
		return true;
	}
	
	public void endRecord(boolean allright){
		
		closeScreen();
		// endsuc is written before the volatile audioState, so the recording thread that sees 0
		// also sees the new endsuc, which decides whether the stop cue plays and the WAV is made.
		endsuc = allright;
		audioState = 0;
		if(allright){
			icallback.recordSuc();		
		}
	}

	private Runnable recordRunnable = new Runnable() {
		@Override
		public void run() {
			audioStart();
		}
	};

	void audioStart()
	{
		bufferSize=AudioRecord.getMinBufferSize(sampleRate,chanel,encodeBytes)*5;
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, chanel, encodeBytes, bufferSize);
			
		byte[] buffer = new byte[bufferSize];
		
		try
		{
			Thread.sleep(300);// 录制延迟0.3秒 防止空录
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		audioRecord.startRecording();
		
		File file = new File(ORG_RECORD_NAME);
		if(file.exists()){
			file.delete();
		}
		FileOutputStream fos = null;
		try
		{
			file.createNewFile();

			fos = new FileOutputStream(file);
	
			// If endRecord runs during the 300 ms delay, the loop is skipped and the raw file
			// stays empty.
			while(audioState == 1){
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);  
			    if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {  
			    	Log.e("com.zallarix.weiyu2", "read error");
			    }  
			    // Only positive counts are written, because read reports errors as negative codes.
			    if (bufferReadResult > 0)
			    	fos.write(buffer, 0, bufferReadResult);
			}
			
			fos.close();
			fos = null;
				
			if(endsuc)
				spPool.play(2, 1, 1, 0, 0, 1);
			
			audioRecord.stop();
			audioRecord.release();

			// A cancelled recording skips conversion, yet wavDone is still set below.
			if (endsuc)
				AudioHelper.copyWaveFile(ORG_RECORD_NAME, WAV_NAME, sampleRate,
						bufferSize);

			audioState = 0;
			// Marks the WAV file written and wakes threads waiting on lock for it.
			synchronized (lock) {
				wavDone = true;
				lock.notifyAll();
			}
		} 
		catch (IOException e)
		{
			// On an I/O error the stream and recorder are closed, but wavDone stays false and
			// threads waiting on lock are not woken.
			e.printStackTrace();
			if (fos != null) {
				try { fos.close(); } catch (IOException e2) { }
			}
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
				audioRecord.release();
			}
		}
		isbusy = false;
	}

	private SoundPool GetSPool()
	{
		if (spPool == null)
		{
			// Allows up to 2 simultaneous streams on the music stream; the returned sound IDs are
			// kept in soundMap under keys 0 and 1.
			spPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 3);
			soundMap = new HashMap<Integer, Integer>();
			soundMap.put(Integer.valueOf(0), spPool.load(ctx, R.raw.play,Integer.valueOf(1)));
			soundMap.put(Integer.valueOf(1), spPool.load(ctx, R.raw.stop, Integer.valueOf(1)));
		}
		return spPool;
	}
	
	public static String encWav(String wavfileName)
	{
		Speex spx = new Speex();
		FileInputStream fis = null;
		DataInputStream dis;
		FileOutputStream fos = null;
		String outfile = FileManager.getSpeexRecordPath();
		try
		{
			fis = new FileInputStream(wavfileName);
			int filelen = (int) fis.getChannel().size();
			byte[] preenc = new byte[filelen];

			// The output buffer is one fifth of the input, e.g. 64,000 bytes in gives 12,800;
			// wavEnc returns how many bytes it filled.
			byte[] encoded = new byte[filelen / 5];
			dis = new DataInputStream(fis);
			dis.read(preenc);
			dis.close();
			Log.i("com.zallarix.weiyu2",
					"before encode filelen:  " + String.valueOf(filelen));
			int len = spx.wavEnc(preenc, encoded, preenc.length);
			Log.i("com.zallarix.weiyu2",
					"after encode  " + String.valueOf(len));
			
			fos = new FileOutputStream(outfile);
			fos.write(encoded, 0, len);
			fos.close();
			Log.i("com.zallarix.weiyu2", "encode suc");
		} catch (IOException e)
		{
			e.printStackTrace();
			// An empty string tells the caller that encoding failed; otherwise the Speex file path
			// is returned.
			outfile = "";
		} finally
		{
			try { if (fis != null) fis.close(); } catch (IOException e) { }
			try { if (fos != null) fos.close(); } catch (IOException e) { }
		}
		
		return outfile;
	}

	private void closeScreen(){
		 if (wakeLock != null) {
		        wakeLock.release();
		 }
		 wakeLock = null;
	}
	
	private void keepScreen(){
		if (wakeLock != null) {
		  wakeLock.release();
		}
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"Recorder_" + System.currentTimeMillis());
		wakeLock.acquire();

	}
	
	/**
	 * 录音回调
	 *
	 */
	public static interface IRecordCallback{
		
		public void onRestart();
		public void beginRecord();
		
		/**
		 * 录制成功了
		 */
		public void recordSuc();
	}
}
