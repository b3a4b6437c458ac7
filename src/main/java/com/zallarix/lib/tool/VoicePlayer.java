/*
 * Plays one voice clip at a time through the shared SimplePlayer and mirrors its state on one
 * button and an optional progress bar. PalyVoice stops whatever is playing, resets the old views
 * and then starts the new path; tapping the same path while the player is busy only stops it. The
 * player's callback switches the button to the animation on playing and back on pause or stop.
 * progRun drives the bar from elapsed time.
 */
package com.zallarix.lib.tool;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.ProgressBar;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.SimplePlayer;

/**
 * 旧界面的语音播放，播放由程序的SimplePlayer完成（下载、缓存、播放）。
 * 播放中按钮显示R.anim.playing动画，进度条按语音长度走；停止后按钮恢复play_icon。
 * 再点正在播放（或加载中）的同一语音则停止。
 */
public class VoicePlayer {
	private static VoicePlayer instance;
	private SimplePlayer player = SimplePlayer.getInstance();
	private Handler handler = new Handler();
	/**
	 * "" means no path is selected, so the next PalyVoice call never counts as a repeat tap.
	 */
	private String path = "";
	private Button btn;
	private ProgressBar prog;
	private int vlong;
	private boolean reverse = false;
	private long startTime;

	public static VoicePlayer getInstance() {
		if (instance == null)
			instance = new VoicePlayer();
		return instance;
	}

	/** 停止播放（没有用过播放器时什么也不做） */
	public static void stop() {
		if (instance != null)
			instance.player.stop();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	/** 按钮、进度条恢复未播放的样子 */
	public void initView() {
		handler.removeCallbacks(progRun);
		if (btn != null) {
			btn.setBackgroundResource(R.drawable.play_icon);
			btn.setScaleX(1f);
		}
		if (prog != null)
			prog.setProgress(0);
	}

	/** true：动画左右翻转（自己的聊天气泡） */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	public void PalyVoice(String path, Button btn, int vlong) {
		PalyVoice(path, btn, vlong, null, false);
	}

	/** btn、prog可以为null；最后一个参数不使用 */
	public void PalyVoice(String path, Button btn, int vlong, ProgressBar prog, boolean b) {
		// A repeat tap means the same path while the player is not idle; the comparison runs
		// before stop(), which would change the state.
		boolean same = path.equals(this.path) && player.getState() != SimplePlayer.MEDIA_IDLE;
		player.stop();
		// This runs before btn and prog are replaced, so it resets the previous clip's views.
		initView();
		if (same) {
			// Clearing the path makes the next tap on this clip start playing again instead of
			// stopping.
			this.path = "";
			return;
		}
		this.path = path;
		this.btn = btn;
		this.vlong = vlong;
		this.prog = prog;
		// The callback is set again on every play because the SimplePlayer is a shared singleton.
		player.setCallback(callback);
		player.PalyVoice(path);
	}

	private SimplePlayer.IPlayCallback callback = new SimplePlayer.IPlayCallback() {
		public void loading() {
		}

		public void playing() {
			startTime = System.currentTimeMillis();
			if (btn != null) {
				btn.setBackgroundResource(R.anim.playing);
				// A scaleX of -1 mirrors the animation horizontally; initView puts it back to 1.
				btn.setScaleX(reverse ? -1f : 1f);
				((AnimationDrawable) btn.getBackground()).start();
			}
			if (prog != null) {
				// The maximum is counted in tenths of a second: vlong 6 gives 60; a length of 0
				// still gives 1.
				prog.setMax(Math.max(1, vlong * 10));
				handler.post(progRun);
			}
		}

		public void pause() {
			initView();
		}

		public void stop() {
			initView();
		}
	};

	/** 每0.1秒走一格，直到语音长度 */
	private Runnable progRun = new Runnable() {
		public void run() {
			// Elapsed milliseconds divided by 100; 2,350 ms after playing() gives 23.
			int pos = (int) ((System.currentTimeMillis() - startTime) / 100);
			prog.setProgress(pos);
			// Ticking stops once the position reaches the maximum, or earlier when initView
			// removes the callback.
			if (pos < prog.getMax())
				handler.postDelayed(this, 100);
		}
	};
}
