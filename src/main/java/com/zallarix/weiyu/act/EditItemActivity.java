/*
 * Edits one profile field. The caller passes a field code and the current text as extras, and
 * onCreate picks a hint from the code and pre-fills the box. The submit button sends the trimmed
 * text to the server on a background thread. The same code and text go back to the caller as the
 * RESULT_OK result, so the caller can update its display without waiting for the request.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zallarix.lib.BaseActivity;
import com.zallarix.weiyu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditItemActivity extends BaseActivity {
	public static final String EXTR_ITEM_TYPE = "EXTR_ITEM_TYPE";
	public static final String EXTR_ITEM_MSG = "EXTR_ITEM_MSG";
	/**
	 * These codes are sent as the fieldid query value. Only signature, hobby, company, school,
	 * place and introduce choose a hint in onCreate; the other codes leave the box without one.
	 */
	public static final int ITEM_SIGNATURE = 2;

	public static final int ITEM_JOB = 3;
	public static final int ITEM_HOBBY = 4;
	public static final int ITEM_COMPANY = 5;
	public static final int ITEM_SCHOOL = 6;
	public static final int ITEM_PLACE = 7;
	public static final int ITEM_INTRODUCE = 8;
	public static final int ITEM_MARRY = 9;
	// 生日
	public static final int ITEM_BIRTHDAY = 21;
	// 籍贯
	public static final int ITEM_PROVCITY = 22;

	private static final int MSG_POST_SUC = 16;

	int itemType;
	/**
	 * Sent as val1 and left at "0" everywhere in this file.
	 */
	String parm1 = "0";
	/**
	 * Keeps the text as typed, before URL encoding, for the result intent.
	 */
	String itemstr = "";
	private EditText editItem;

	private Handler asynHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POST_SUC:

				break;
			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_header_next:
				String words = editItem.getText().toString().trim();
				if (words == null || words.equals("")) {
					Toast.makeText(EditItemActivity.this, "输入内容不能为空!",
							Toast.LENGTH_SHORT).show();

				} else {
					postEdit(words);
					// setRes and finish run straight after the request thread starts, so the
					// screen closes before the server replies.
					setRes();
					finish();
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		FullScreem();
		setContentView(R.layout.activity_edititem);

		itemType = getIntent().getIntExtra(EXTR_ITEM_TYPE, 0);
		String desc = getIntent().getStringExtra(EXTR_ITEM_MSG);
		editItem = (EditText) findViewById(R.id.edit_spaceitem);

		if (itemType == ITEM_HOBBY)
			editItem.setHint(R.string.hobby_default);
		else if (itemType == ITEM_SCHOOL)
			editItem.setHint(R.string.school_default);
		else if (itemType == ITEM_COMPANY)
			editItem.setHint(R.string.company_default);
		else if (itemType == ITEM_PLACE)
			editItem.setHint(R.string.place_default);
		else if (itemType == ITEM_INTRODUCE)
			editItem.setHint(R.string.introduce_default);
		else if (itemType == ITEM_SIGNATURE)
			editItem.setHint(R.string.signature_default);

		if (desc != null && desc.length() > 0)
			editItem.setText(desc);

		setHead(true, true, "资料编辑", "提交", clickListener);
	}

	void postEdit(String words) {
		// Saved before encoding, so the caller gets the plain text and not the percent-encoded
		// form.
		itemstr = words;
		try {
			words = URLEncoder.encode(words, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// isbusy stops a second request while one is running and is cleared on the worker thread
		// once the GET returns. While it is set, no request is sent, but the caller still closes
		// the screen and returns the result.
		if (!isbusy) {
			isbusy = true;
			final String posturl = String.format(
					"user.aspx?act=completeinfo&fieldid=%s&val1=%s&val2=%s",
					itemType, parm1, words);
			new Thread(new Runnable() {
				public void run() {
					GetHttp().HttpGet(posturl);
					asynHandle.sendEmptyMessage(MSG_POST_SUC);
					isbusy = false;
				}
			}).start();
		}
	}

	private void setRes() {
		Intent intent = new Intent();
		intent.putExtra(EXTR_ITEM_TYPE, itemType);
		intent.putExtra(EXTR_ITEM_MSG, itemstr);
		setResult(RESULT_OK, intent);
	}
}
