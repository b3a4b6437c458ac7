/*
 * Base screen for the app's activities: onCreate rescales display density to a 320-unit width,
 * onStart restores the logged-in uid from preferences or opens LoginActivity, and onStop saves the
 * uid back. setHead and onResume fill a shared header whose points bar reads the login detail from
 * a lazily built HttpTool, and parseJson classifies server replies.
 */
package com.zallarix.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.HttpTool;
import com.zallarix.weiyu.LoginActivity;
import com.zallarix.weiyu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	
	protected ProgressDialog dlgLoading;
	protected Boolean networkErr = false, lastParse = true;//上次请求的网络状况，以及解析状况
	protected boolean isbusy = false;//结合网络状况，处理所有网络
	protected Boolean isFill = true;//填充数据
	public static float Cur_Density = 1.0f;
	private int maxpoints, progpoint;
	private HttpTool httpTool = null;
	private int curlevel = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//按320宽度计算密度
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float screenWidth = display.getWidth();
		// Density becomes screen width / 320, so a 720 px wide screen gives 2.25; scaledDensity
		// gets the same value, so text size follows the screen width too.
		float newScaledDensity = screenWidth / 320.0f;
		float newDensity = screenWidth / 320.0f;
		getResources().getDisplayMetrics().density = newDensity;
		getResources().getDisplayMetrics().scaledDensity = newScaledDensity;
		super.onCreate(savedInstanceState);
	}

	protected HttpTool GetHttp(){
		if (httpTool==null)
			httpTool = new HttpTool();
		return httpTool;
	}
	
	/**
	 * A null or one-character reply sets networkErr and returns false, a 2 to 4 character reply
	 * returns false, and a reply starting with [ returns true. Otherwise a code of 1000 or 0, or
	 * no code, returns true; a code above 1000 toasts msg and returns false; other codes return
	 * true. Bad JSON or a missing msg sets lastParse to false and returns false.
	 */
	protected Boolean parseJson(String ret) {
		if (ret!=null && ret.length() > 1){
			if (ret.length() < 5)return false;
			try {
				if (ret.startsWith("["))return true;//临时处理
				JSONObject jsonObj = new JSONObject(ret);				
				int retcode = jsonObj.optInt("code", 0);
				if (retcode == 1000)return true;
				if (retcode > 1000){
					UtilTools.showT(this, jsonObj.getString("msg"));
					return false;
				}else if(retcode == 0){
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				lastParse = false;
				return false;
			}
			return true;
		}else networkErr = true;
		return false;
    }
    
    /**
	 * 设置头部前一步－下一步
	 * @param hasprev
	 * @param hasnext
	 * @param name
	 * @param nextName
	 * @param clickListener
	 */
	protected void setHead(boolean hasprev, boolean hasnext
			,String name, String nextName
			,View.OnClickListener clickListener){
		// The layout must contain both header buttons and the title, or findViewById returns null
		// here; one listener serves both buttons.
		Button prev = (Button)findViewById(R.id.btn_header_back);
		if (hasprev)prev.setOnClickListener(clickListener);
		else prev.setVisibility(View.GONE);
		
		Button next = (Button)findViewById(R.id.btn_header_next);
		if (hasnext){
			next.setText(nextName);
			next.setOnClickListener(clickListener);
		}else next.setVisibility(View.GONE);
		
		TextView title = (TextView) findViewById(R.id.tv_header_title);
		title.setText(name);
		setPointLvl();
	}
	
	/**
	 * Does nothing when the layout has no points bar or when no login detail is available.
	 */
	protected void setPointLvl(){
		View v = findViewById(R.id.prog_tab_points);
		if (v != null){
			UserDetail udetail = GetHttp().getLoginDetail();
			if (udetail != null){
				ProgressBar prog = (ProgressBar)v;
				procPoints(udetail.points);
				View tmpv = findViewById(R.id.tv_prog_lvl);
				if (tmpv != null){
					TextView tv = (TextView)tmpv;
					tv.setText(UtilTools.Point2Level(udetail.points));
				}
				prog.setMax(maxpoints);
				if (progpoint < 2)progpoint = 2;
				prog.setProgress(progpoint);
			}
		}
	}
	
	/**
	 * Above 7 points, the bar maximum is the smallest of 10, 20, 40 ... 5120 that is not below
	 * points, so 150 gives 160. Above 5120 the bar is full at 5120, and 7 or fewer points use a
	 * maximum of 10.
	 */
	private void procPoints(int points) {
		if (points > 7){
			int tmp = 0;
			for (int i=0;i<10;i++){
				tmp = (int)(10 * Math.pow(2, i));
				if (points <= tmp){
					maxpoints = tmp;
					progpoint = points;
					break;
				}
			}
			//如果大于5120
			if (points > tmp){
				maxpoints = 5120;
				progpoint = 5120;
			}
		}else{
			maxpoints = 10;
			progpoint = points;
		}
		
	}

    /**
     * 隐藏标题栏
     */
    protected void FullScreem() {
    	// Android requires requestFeature before setContentView, so this must be called first.
    	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);//去标题  	
    }
    
    protected void hideLoading(){
    	if (dlgLoading != null)
    		dlgLoading.dismiss();
    }
    
    /**
     * When false, onStart skips the login check and onStop skips saving the uid.
     */
    protected boolean needlogin = true; 
	@Override
	protected void onStart() {
		super.onStart();
		//检测登陆
		if (needlogin && HttpTool.GetLogin() <= 0){
			Log.e("lwy.weiyu","BaseActivity->restore loguid from preference");
			String uid = UtilTools.getPref("PREF_LOGIN_UID");
			// An empty preference means no stored login; a non-numeric value makes
			// Integer.parseInt throw.
			if (uid.length() == 0){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}else HttpTool.SetLoginUser(Integer.parseInt(uid));
		}
	}
	
	/**
     * 如果停止voice，回收资源
     */
    @Override
    public void onStop(){
    	// Stops shared voice playback whenever the screen stops; the uid written here is what
    	// onStart restores.
    	VoicePlayer.stop();
    	if (needlogin && HttpTool.GetLogin() > 0)//保存登陆用户
    		UtilTools.writePref("PREF_LOGIN_UID",String.valueOf(HttpTool.GetLogin()));
    	super.onStop();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	setPointLvl();
    }
}
