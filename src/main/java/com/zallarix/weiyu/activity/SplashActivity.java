/*
 * Launch screen: if another task root exists it closes at once. Otherwise it goes fullscreen
 * portrait, opens MainActivity after 2 s and finishes itself after 3 s. At start it also launches
 * the push service and, when logged in, registers the device on a background thread.
 */
package com.zallarix.weiyu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;

public class SplashActivity extends Activity {
	static final int MSG_NO_RESPONSE = 255;
	/**
	 * Has no handleMessage, so it only runs the posted Runnables; messages sent to it are dropped.
	 */
	private Handler handler = new Handler() {
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// A second launch into an existing task just closes this instance, so the app is not
		// restarted.
		if (!isTaskRoot()) {
			finish();
		} else {
			ActivityUtil.addActivity(this);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			setContentView(R.layout.activity_splash);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(SplashActivity.this,
							MainActivity.class);
					startActivity(intent);
				}
			}, 2000);

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 3000);
			initGlobal();
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the pending start and finish Runnables if the screen is destroyed before they run.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	void alphaAnimation() {
		AlphaAnimation animation = new AlphaAnimation(1, (float) 0.5);
		animation.setDuration(5000);
		findViewById(R.id.tv_splash).startAnimation(animation);
	}

	void initGlobal() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// setPackage limits the service intent to this app's package.
				Intent pushService = new Intent("com.zallarix.apn.NotifyService").setPackage(getPackageName());
				startService(pushService);
				if (WyApplication.isLogin())
					WyApi.getInstance().bandDevice(handler, MSG_NO_RESPONSE);
			}
		}).start();
	}
}
