package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.utils.http.UrlString;

public class EditInfoActivity extends BaseActivity {

	public static final int INFO_HOBBY = 4;
	public static final int INFO_COMPANY = 5;
	public static final int INFO_SCHOOL = 6;
	public static final int INFO_PLACE = 7;

	public static final String EXTRA_EDIT_TYPE = "EXTRA_EDIT_TYPE";
	public static final String EXTRA_EDIT_DESC = "EXTRA_EDIT_DESC";
	
	static final int MSG_POST_RET = 0x100;

	/**
	 * Defaults to 0 when the extra is missing, which matches no case in switchType.
	 */
	private int editType;
	private String headTitle = "编辑资料";

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				EditInfoActivity.this.finish();
				break;
			case R.id.image_view_head_right:
				// The result is set inside endEdit before finish so the caller receives it.
				endEdit();
				EditInfoActivity.this.finish();
				break;
			}
		}
	};

	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The server reply is ignored, so a failed update is not reported here.
			case MSG_POST_RET:
				
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate here, so anything the base class looks up in
		// onCreate can find its views.
		setContentView(R.layout.activity_edit_info);
		super.onCreate(savedInstanceState);
		editType = getIntent().getIntExtra(EXTRA_EDIT_TYPE, 0);
		// Must run before setHead so headTitle holds the field-specific title.
		switchType();
		setViews();
		setHead(true, R.drawable.top_back, true, R.drawable.top_done,
				headTitle, clickListener);
	}

	void switchType() {
		switch (editType) {
		case INFO_HOBBY:
			headTitle = "兴趣";
			break;
		case INFO_COMPANY:
			headTitle = "公司";
			break;
		case INFO_SCHOOL:
			headTitle = "学校";
			break;
		case INFO_PLACE:
			headTitle = "故乡";
			break;
		}
	}

	void endEdit() {
		Intent intent = new Intent();
		EditText edit = (EditText) findViewById(R.id.edit_item);
		String content = edit.getText().toString();
		intent.putExtra(EXTRA_EDIT_TYPE, editType);
		intent.putExtra(EXTRA_EDIT_DESC, content);
		// The request is sent before the result is set; postRequest skips sending when logged out,
		// yet the caller still gets RESULT_OK with the new text.
		postRequest(content);
		setResult(RESULT_OK, intent);
	}
	
	void postRequest(String content){
		if (WyApplication.isLogin()) {
			UrlString pam = new UrlString("user.aspx");
			pam.putParame("act", "completeinfo");
			// The field is identified by the same type code the caller passed in, e.g. 5 for
			// company.
			pam.putParame("fieldid", editType);
			pam.putParame("val1", 0);
			pam.putParame("val2", content);
			wyApi.httpGet(asyncHandler, MSG_POST_RET, pam);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_info, menu);
		return true;
	}

	/**
	 * Left empty; the header comes from the setHead overload called in onCreate.
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	@Override
	protected void setViews() {
		((EditText) findViewById(R.id.edit_item)).setText(getIntent().getCharSequenceExtra(EXTRA_EDIT_DESC));
	}

}
