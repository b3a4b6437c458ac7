/*
 * Shows raw account data for the logged-in Weibo user. onCreate asks AccountAPI for the uid,
 * writes the reply into tvinfo, then parses the uid and hands it to QueryInfo, whose UsersAPI
 * reply overwrites the same view. The options menu adds a home-timeline fetch and a clear action,
 * which also write into tvinfo. All three requests use the token in LoginActivity.weiboToken, and
 * replies reach the view only through UtilTools.setTextViewContent.
 */
package com.zallarix.weiyu;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WbInfoActivity extends Activity {
	/**
	 * Single output view: each response replaces its whole text instead of adding to it.
	 */
	TextView tvinfo;
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_wb_info);
		tvinfo=(TextView)findViewById(R.id.tv_wbinfo_info);
		AccountAPI aapi=new AccountAPI(LoginActivity.weiboToken);
		aapi.getUid(new RequestListener(){
			@Override
			public void onComplete(String arg0) {
				
				UtilTools.setTextViewContent(WbInfoActivity.this, tvinfo, arg0);
				// The reply is read as a JSON object with a long "uid" field. The user lookup can
				// only start inside this callback, because QueryInfo needs that uid.
				JSONTokener jsToken=new JSONTokener(arg0);
				JSONObject obj=null;
				try {
					obj=(JSONObject)jsToken.nextValue();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					QueryInfo(obj.getLong("uid"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(WeiboException arg0) {
				
			}

			@Override
			public void onIOException(IOException arg0) {
				
			}});
	}
	void QueryInfo(long uid)
	{
    	UsersAPI uapi=new UsersAPI(LoginActivity.weiboToken);
    	uapi.show(uid, new RequestListener(){

			@Override
			public void onComplete(String arg0) {
				UtilTools.setTextViewContent(WbInfoActivity.this, tvinfo, arg0);
			}

			@Override
			public void onError(WeiboException arg0) {
				
			}

			@Override
			public void onIOException(IOException arg0) {
				
			}});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 1 and 2 are the values onOptionsItemSelected branches on, so the two must stay
		// in step.
		menu.add(0,1,0,"最新");
		menu.add(0,2,0,"清除");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		Log.i("lwy.weiyu","menu selected");
		int itemid=item.getItemId();
		if(itemid==2)
		{
			tvinfo.setText("");
		}
		else if(itemid==1)
		{
			StatusesAPI sapi=new StatusesAPI(LoginActivity.weiboToken);
		    // Passed as-is: two zero ids, a count of 20, page 1 and the FEATURE.ALL filter. The
		    // reply replaces tvinfo behind a fixed heading line.
		    sapi.homeTimeline(0, 0,20, 1,false, WeiboAPI.FEATURE.ALL, false, new RequestListener(){

				@Override
				public void onComplete(String arg0) {
					UtilTools.setTextViewContent(WbInfoActivity.this, tvinfo, "有没有看到华丽的分割线\n"+arg0);
				}

				@Override
				public void onError(WeiboException e) {
					Log.i("lwy.weiyu","sapi.onerror:"+e.getMessage());
					
				}

				@Override
				public void onIOException(IOException e) {
					Log.i("lwy.weiyu", "sapi.onioexception"+e.getMessage());
					
				}});
		}
		return super.onOptionsItemSelected(item);
	}
}
