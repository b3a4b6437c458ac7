/*
 * Lets the user build a list of at most three custom labels, each shown as an LblCtrl chip in
 * selectedLine and mirrored in lblList. Labels can be preloaded as a comma-separated EXTRA_LBLS
 * string and added from the edit box via the keyboard's Next action or the add button; a chip's
 * callback removes its name from lblList. The done button sends the joined list to the server and
 * returns the same string to the caller under EXTRA_LBLS without waiting for the reply.
 */
package com.zallarix.weiyu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.LblCtrl;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CustomLabelActivity extends BaseActivity {

	static final int MSG_POST_LBL = 170;

	public static String EXTRA_LBLS = "EXTRA_LBLS";

	LinearLayout selectedLine;
	EditText editText;

	/**
	 * Holds the names of the chips currently shown, in insertion order and without duplicates.
	 */
	ArrayList<String> lblList = new ArrayList<String>();

	Button addBtn;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_custom_label);

		setHead(true, true, "个性标签", clickListener);
		setViews();

		String lbls = getIntent().getStringExtra(EXTRA_LBLS);
		if (lbls != null && lbls.length() > 0) {
			// Each preloaded piece goes through addlbl, so invalid ones raise a toast and anything
			// past the third is dropped.
			String[] lblsarr = lbls.split(",");
			for (String tmp : lblsarr) {
				addlbl(tmp);
			}
		}
	}

	@Override
	protected void setViews() {
		editText = (EditText) findViewById(R.id.edit_lbl);
		editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					addCustomLbl(v);
				}
				// Returning false leaves the keyboard's default Next handling in place.
				return false;
			}
		});

		addBtn = (Button) findViewById(R.id.btn_addlbl);
		addBtn.setVisibility(View.VISIBLE);
		addBtn.setOnClickListener(clickListener);

		selectedLine = (LinearLayout) findViewById(R.id.line_selected);
	}

	void addCustomLbl(TextView v) {
		String tmp = v.getText().toString();
		// Empty input is ignored; non-empty input is cleared even when addlbl rejects it.
		if (tmp.length() >= 1) {
			addlbl(tmp);
			v.setText("");
		}
	}

	void addlbl(String name) {
		// Accepts 1 to 4 word characters; Java's default \w is ASCII letters, digits and
		// underscore, so e.g. "ab_1" passes and "abcde" or "a b" fails.
		Pattern ptm = Pattern.compile("^\\w{1,4}$");

		if (!ptm.matcher(name).find()) {
			DialogUtil.showT("标签只能包含1-4个字符");
		} else {
			// A name already present is silently skipped, keeping lblList free of duplicates.
			if (lblList.contains(name)) {
			} else {
				// Checked for equality with 3 because the list only grows one entry at a time
				// through this branch.
				if (lblList.size() == 3) {
					DialogUtil.showT("最多只能选择3个标签");
				} else {
					LblCtrl ctrl = new LblCtrl(this);
					ctrl.setText(name);
					ctrl.setCallback(icallback);
					selectedLine.addView(ctrl);
					lblList.add(name);
				}
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_addlbl:
				addCustomLbl(editText);
				break;
			case R.id.image_view_head_left:
				CustomLabelActivity.this.finish();
				break;
			case R.id.image_view_head_right:
				doneClick();
				break;
			}
		}
	};

	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The server reply is not used.
			case MSG_POST_LBL:
				break;
			}
		};
	};

	LblCtrl.icloseLblCallback icallback = new LblCtrl.icloseLblCallback() {

		@Override
		public void removeLbl(String lblname) {
			// Removes the first equal name; since addlbl prevents duplicates that is the only
			// match.
			for (int i = 0; i < lblList.size(); i++) {
				if (lblList.get(i).compareTo(lblname) == 0) {
					lblList.remove(i);
					break;
				}
			}
		}
	};

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	void doneClick() {
		// The same joined string is both sent and handed back, so the caller sees exactly what was
		// posted.
		String labels = StringUtil.fromArray(lblList);

		UrlString pam = new UrlString("sets.aspx");
		pam.putParame("act", "setlabels");
		// Label type 100 is used for every custom label set from this screen.
		pam.putParame("lbtype", 100);
		pam.putParame("labels", labels);
		wyApi.httpGet(asyncHandler, MSG_POST_LBL, pam);
		
		Intent intent = new Intent();
		intent.putExtra(EXTRA_LBLS, labels);
		setResult(RESULT_OK, intent);
		finish();
	}
}
