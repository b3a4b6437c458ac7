/*
 * Shows one of several info pages (help, about Weiyu, about the company, update preview, feedback)
 * in a shared layout, picked by the EXTRA_TYPE int. onCreate reads the type, lets setViews add the
 * matching content and set title and haveNext, then builds the header from those values, so
 * setViews must run first. For feedback, the header's right button calls doneClick, which sends
 * the text without reading the reply and closes the page two seconds later.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.http.UrlString;

public class FragActivity extends BaseActivity {
	public static final int INFO_HELP = 16;
	public static final int INFO_WEIYU = 17;
	public static final int INFO_ZALLARIX = 18;
	public static final int INFO_PREVIEW = 21;
	public static final int INFO_FEEDBACK = 22;
	static final int MSG_NO_RESPONSE = 256;

	// 启动类型
	public static String EXTRA_TYPE = "EXTRA_TYPE";

	// 元素
	RelativeLayout parentView;
	EditText txtFeed;

	// 变量
	boolean haveNext = false;
	String title;
	int infoType;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		infoType = getIntent().getIntExtra(EXTRA_TYPE, -1);
		// -1 is the default when no type was passed; a toast is shown and finish is requested.
		if (infoType == -1) {
			DialogUtil.showT("缺乏类型");
			this.finish();
		}
		setContentView(R.layout.activity_fragments);
		parentView = (RelativeLayout) findViewById(R.id.rel_forinfo);
		setViews();
		setHead(true, haveNext, title, clickListener);
	}

	@Override
	protected void setViews() {
		// Help and preview only set a title. An unknown type leaves title null. haveNext becomes
		// true only for feedback, the only type doneClick acts on.
		switch (infoType) {
		case INFO_HELP:
			title = "用户帮助";
			break;
		case INFO_WEIYU:
			aboutWy();
			title = "关于微雨";
			break;
		case INFO_ZALLARIX:
			aboutDy();
			title = "关于多益";
			break;
		case INFO_PREVIEW:
			title = "更新预告";
			break;
		case INFO_FEEDBACK:
			feedBack();
			title = "用户反馈";
			haveNext = true;
			break;
		}
	}

	/**
	 * Left empty because onCreate builds the header through the other setHead overload.
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	void aboutWy() {
		View v = LayoutInflater.from(this).inflate(R.layout.part_aboutwy, null);
		parentView.addView(v);
	}

	void aboutDy() {
		View v = LayoutInflater.from(this).inflate(R.layout.part_aboutdy, null);
		parentView.addView(v);
	}

	void feedBack() {
		txtFeed = (EditText) findViewById(R.id.edit_feed);
		txtFeed.setVisibility(View.VISIBLE);
	}

	void doneClick() {
		// isbusy blocks repeat taps until the delayed close runs.
		if (isbusy || infoType != INFO_FEEDBACK) {
			return;
		}
		String feed = txtFeed.getText().toString();
		// Text shorter than 3 characters is rejected, e.g. "ok" (2) gets a prompt and nothing is
		// sent.
		if (feed.length() < 3) {
			DialogUtil.showT("请填写正确的反馈内容");
		} else {
			isbusy = true;
			UrlString pam = new UrlString("sets.aspx");
			pam.putParame("act", "feedback");
			pam.putParame("feed", feed);
			// The reply goes to asyncHandler, which ignores it, so the thanks toast appears
			// whatever the request's outcome.
			wyApi.httpGet(asyncHandler, MSG_NO_RESPONSE, pam);
			DialogUtil.showT("您的反馈已提交，谢谢");
			asyncHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isbusy = false;
					FragActivity.this.finish();
				}
			}, 2000);
		}
	}

	// 反馈请求的结果不做处理
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NO_RESPONSE:
				break;
			} 
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.image_view_head_right:
				doneClick();
				break;
			}
		}
	};

}
