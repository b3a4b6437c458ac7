/*
 * Shows the logged-in user's point and flower balances, both read from the login detail. It offers
 * two actions: earning, which returns to the main screen's say tab, and exchanging through a
 * dialog, after which the balances are redrawn.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.DialogUtil;

public class WeidianActivity extends BaseActivity
{
	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_weidian);
		setHead();
		

	}
	@Override
	public void onResume(){
		super.onResume();
		// Redrawn on every resume, so balances changed elsewhere show up.
		setViews();
	}
	@Override
	protected void setViews()
	{
		TextView tv = (TextView)findViewById(R.id.tv_weidian_num);
		tv.setText("我的微点:"+WyApplication.getLoginDetail().golden);
		TextView tv1 = (TextView)findViewById(R.id.tv_flower_num);
		tv1.setText("我的鲜花:"+WyApplication.getLoginDetail().flower);
		
		findViewById(R.id.rel_earn).setOnClickListener(clickListener);
		findViewById(R.id.rel_exchange).setOnClickListener(clickListener);
		
		
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_earn:
				// Finishes first, then opens the main screen on the say tab to earn points.
				finish();
				Intent intent = new Intent(WeidianActivity.this,MainActivity.class);
				intent.putExtra("type", MainActivity.TYPE_SAY);
				startActivity(intent);
				break;
			case R.id.rel_exchange:
				DialogUtil.showExchangeDialog(WeidianActivity.this, new DialogUtil.IDialogClick() {
					
					@Override
					public void onSure(String res) {
						// After an exchange, the balances are read again from the login detail.
						setViews();
					}
					
					@Override
					public void onCancel() {

						
					}
				});
				break;
			case R.id.image_view_head_left:
				finish();
				break;
			}
			
		}
	};
	/**
	 * Only the back button and the centre title are shown, and the back button reuses
	 * clickListener.
	 */
	@Override
	protected void setHead(ImageView ivLeft, ImageView ivRight,
			TextView tvCenter, TextView tvRight) {
		ivLeft.setBackgroundResource(R.drawable.top_back);
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setOnClickListener(clickListener);
		ivRight.setVisibility(View.GONE);
		tvRight.setVisibility(View.GONE);
		tvCenter.setText("微点");
		tvCenter.setVisibility(View.VISIBLE);
	}
}
