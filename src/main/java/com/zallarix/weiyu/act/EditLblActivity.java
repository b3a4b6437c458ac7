/*
 * Lets the user pick up to three short labels, either by tapping preset labels laid out in three
 * columns or, for type 4, by typing free text. Labels passed in through the intent are loaded
 * first through the same checks as new ones. Every added label goes through addlbl, which keeps
 * lblList and the selected-label row in step. The callback removes a label from lblList when it is
 * closed. Finishing sends the labels to the server on a background thread and returns them to the
 * caller as the activity result.
 */
package com.zallarix.weiyu.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.ctrl.LblCtrl;
import com.zallarix.lib.ctrl.LblCtrl.icloseLblCallback;
import com.zallarix.weiyu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class EditLblActivity extends BaseActivity{
	/**
	 * Intent key for the labels: the caller sends them comma-separated, and the result returns
	 * them joined with '|'.
	 */
	public static final String EXTR_LBL = "EXTR_LBL";
	public static final String EXTR_LTYPE = "EXTR_LTYPE";
	/**
	 * Label type from the intent, 4 if absent; 1 and 2 pick preset arrays, 4 means free-text
	 * entry, and any other value uses commonLbls.
	 */
	private int lblType;
	/**
	 * Selected labels in the order added, capped at three by addlbl and shrunk by iLblCallback.
	 */
	private ArrayList<String> lblList = new ArrayList<String>();
	private LinearLayout selectedLine;
	/**
	 * Preset arrays built by splitting one string on a separator character; commonLbls splits on
	 * spaces instead.
	 */
	private String[] personalityLbls = "\u6e29\u67d4\u3001\u4efb\u6027\u3001\u723d\u6717\u3001\u72ec\u7acb\u3001\u8010\u5fc3\u3001\u5584\u826f\u3001\u4f53\u8d34\u3001\u4e56\u5de7\u3001\u7b80\u6734\u3001\u5355\u7eaf\u3001\u6734\u5b9e\u3001\u6de1\u96c5\u3001\u7a33\u91cd\u3001\u7aef\u5e84\u3001\u6e05\u6f88\u3001\u7eaf\u6d01\u3001\u5927\u65b9\u3001\u5929\u771f\u3001\u6587\u9759\u3001\u5954\u653e\u3001\u77e5\u6027\u3001\u59a9\u5a9a\u3001\u53e6\u7c7b\u3001\u70ed\u60c5\u3001\u6d3b\u6cfc\u3001\u7d20\u96c5\u3001\u7ec6\u817b\u3001\u5b5d\u987a\u3001\u76f4\u7387\u3001\u7406\u667a\u3001\u806a\u654f\u3001\u817c\u8146\u3001\u968f\u548c\u3001\u5f00\u6717\u3001\u81ea\u4fe1\u3001\u4e50\u89c2\u3001\u79ef\u6781\u3001\u5185\u5411\u3001\u968f\u548c\u3001\u5065\u8c08\u3001\u4e50\u89c2 \u3001\u5916\u5411\u3001\u6d3b\u6cfc\u3001\u4e3b\u52a8\u3001\u548c\u853c\u53ef\u4eb2\u3001\u673a\u654f\u3001\u7ec6\u5fc3\u3001\u4ec1\u6148\u3001\u7f9e\u602f\u3001\u5b5c\u5b5c\u4e0d\u5026\u3001\u80f8\u895f\u5bbd\u5e7f\u3001\u5f6c\u5f6c\u6709\u793c\u3001\u4e0d\u62d8\u5c0f\u8282\u3001\u4f18\u96c5\u6f47\u6d12\u3001\u521a\u6bc5\u5927\u5ea6\u3001\u4fa0\u9aa8\u67d4\u60c5\u3001\u4fa0\u809d\u4e49\u80c6\u3001\u8c6a\u723d\u3001\u6709\u4e3b\u89c1\u3001\u61a8\u539a".split("\u3001");
	private String[] industryLbls = "\u8ba1\u7b97\u673a\u3001\u4e92\u8054\u7f51\u3001\u901a\u8baf\u3001IT\u3001\u751f\u4ea7\u3001\u5236\u9020\u4e1a\u3001\u5546\u4e1a\u3001\u670d\u52a1\u4e1a\u3001\u4e2a\u4f53\u7ecf\u8425\u3001\u91d1\u878d\u4e1a\u3001\u94f6\u884c\u3001\u6295\u8d44\u3001\u4fdd\u9669\u3001\u6587\u5316\u3001\u5e7f\u544a\u4e1a\u3001\u4f20\u5a92\u3001\u5a31\u4e50\u3001\u827a\u672f\u3001\u6f14\u827a\u3001\u533b\u7597\u3001\u62a4\u7406\u3001\u5236\u836f\u3001\u5f8b\u5e08\u3001\u6cd5\u52a1\u3001\u6559\u80b2\u3001\u57f9\u8bad\u3001\u516c\u52a1\u5458\u3001\u4e8b\u4e1a\u5355\u4f4d\u3001\u5b66\u751f\u3001\u5efa\u7b51\u4e1a\u3001\u57ce\u5e02\u89c4\u5212\u3001\u5f62\u8c61\u8bbe\u8ba1\u3001\u9020\u578b\u5e08\u3001\u79d1\u7814\u4eba\u5458\u3001\u65c5\u6e38\u4e1a\u3001\u9a7e\u9a76\u5458\u3001\u767d\u9886\u3001\u91d1\u9886\u3001\u84dd\u9886\u3001\u6d77\u5f52\u3001\u521b\u4e1a\u3001\u6280\u672f\u5458\u3001\u623f\u5730\u4ea7\u3001\u5973\u5f3a\u4eba\u3001\u6280\u672f\u5b85\u3001\u4f01\u4e1a\u9ad8\u7ba1\u3001\u6f5c\u529b\u80a1\u3001\u6709\u4e3a\u9752\u5e74".split("\u3001");
	private String[] commonLbls = "\u5fd7\u540c\u9053\u5408 \u7406\u89e3 \u4fe1\u4efb \u5bbd\u5bb9 \u5c0a\u91cd \u8d23\u4efb \u5949\u732e \u614e\u91cd \u5f81\u670d \u4e13\u4e00 \u65e0\u79c1 \u81ea\u7531 \u81ea\u4fe1 \u4e3b\u5bb0 \u75af\u72c2 \u6b23\u8d4f \u8b66\u60d5 \u8010\u6027 \u6ca1\u5fc3\u6ca1\u80ba \u5fe0\u8bda \u4e00\u751f\u4e00\u4e16 \u76f2\u76ee \u4e00\u89c1\u949f\u60c5 \u594b\u4e0d\u987e\u8eab \u9738\u9053 \u7ecf\u8425 \u627f\u8bfa \u75f4\u5fc3\u6ee5\u7231 \u5014\u5f3a\u5fe0\u8d1e \u51b2\u52a8 \u4efb\u6027 \u72b9\u8c6b \u51b7\u6f20 \u81ea\u7531 \u597d\u5947 \u65e0\u5fae\u4e0d\u81f3 \u7ec6\u5fc3 \u4f53\u8d34 \u6d6a\u6f2b \u5916\u8c8c\u534f\u4f1a \u72e0\u5fc3".split(" ");
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		FullScreem();
		setContentView(R.layout.activity_editlbl);
		setHead(true,true,"标签编辑", "完 成", clickedListener);
		// selectedLine must be found before setViews, because setViews calls addlbl, which adds
		// views to it.
		selectedLine = (LinearLayout)findViewById(R.id.line_selected);
		// setViews also sets lblType, so it has to run before the type check below.
		setViews();
		// type 4: free text input instead of preset labels
		if(lblType == 4){
			findViewById(R.id.scroll_lbl).setVisibility(View.GONE);
			editText = (EditText) findViewById(R.id.edit_lbl);
			editText.setVisibility(View.VISIBLE);
			editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			editText.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					switch (actionId) {
					case EditorInfo.IME_ACTION_NEXT:
						addCustomLbl(v);
						break;
					}
					// Returning false leaves the key event for the default editor handling after
					// the label is added.
					return false;
				}
			});
			addBtn = (Button) findViewById(R.id.btn_addlbl);
			addBtn.setVisibility(View.VISIBLE);
			addBtn.setOnClickListener(clickedListener);
		}else{
			initLbls();
		}
	}
	
	void addCustomLbl(TextView v){
		Log.i("lwy.weiyu","EditLblActivity->onEditorAction called in " );
		String tmp = v.getText().toString();
		// Empty input is ignored, and the field is cleared only when a label was submitted.
		if(tmp.length()>=1){
			addlbl(tmp);
			v.setText("");
		}
	}
	
	
	void setViews(){
		lblType = getIntent().getIntExtra(EXTR_LTYPE, 4);
		String lbls = getIntent().getStringExtra(EXTR_LBL);
		if(lbls == null || lbls.length()<=0){return;}
		// Each incoming label passes through addlbl, so invalid ones, duplicates and any beyond
		// the third are dropped, just as with user input.
		for(String str: lbls.split(",")){
			addlbl(str);
		}
	}
	
	EditText editText;
	
	Button addBtn;
	
	private OnClickListener clickedListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_header_next:
				endEdit();
				break;
			case R.id.btn_addlbl:
				addCustomLbl(editText);
				break;
			}
		}
		
	};
	
	void initLbls(){
		LinearLayout line1 = (LinearLayout) findViewById(R.id.line_lbl1);
		LinearLayout line2 = (LinearLayout) findViewById(R.id.line_lbl2);
		LinearLayout line3 = (LinearLayout) findViewById(R.id.line_lbl3);
		String arrtmp[];
		if(lblType == 1){
			arrtmp = personalityLbls;
		}else if(lblType == 2){
			arrtmp = industryLbls;
		}else{
			arrtmp = commonLbls;
		}
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lparam.gravity = Gravity.CENTER_HORIZONTAL;
		lparam.topMargin = 5;
		
		int color1 = Color.rgb(0x79, 0x50, 0x28);
		int color2 = Color.rgb(0x4a, 0x79, 0x28);
		int color3 = Color.rgb(0x28, 0x44, 0x79);
		// spread the labels over three columns
		for(int i = 0; i<arrtmp.length; i++){
			
			// Index modulo 3 picks the column, e.g. index 4 gives 4 % 3 = 1, so it goes to line2
			// with the second colour and background.
			switch (i % 3) {
			case 0:
				line1.addView(creatLbl(arrtmp[i], color1, R.drawable.lbl1_bg), lparam);
				break;
			case 1:
				line2.addView(creatLbl(arrtmp[i], color2, R.drawable.lbl2_bg), lparam);
				break;
			case 2:
				line3.addView(creatLbl(arrtmp[i], color3, R.drawable.lbl3_bg), lparam);
				break;
			}
			
		}
		
		
	}
	
	TextView creatLbl(final String name, int color, int bg){
		TextView tv = new TextView(this);
		tv.setTextSize(16f);
		tv.setGravity(Gravity.CENTER);
		tv.setText(name);
		tv.setPadding(0, 3, 0, 3);
		tv.setBackgroundResource(bg);
		tv.setTextColor(color);
		// The label name is captured, so tapping the view adds that exact text.
		tv.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				addlbl(name);
			}
			
		});
		return tv;
	}
	
	
	
	void addlbl(String name){
		// The whole name must be one to four word characters; "abcde" fails here and shows a
		// message instead of being added.
		Pattern ptm = Pattern.compile("^\\w{1,4}$");
		if(!ptm.matcher(name).find()){
			UtilTools.showT(this, "标签只能包含1-4个字符");
			return;
		}
		// A duplicate is silently ignored, and only then is the three-label cap checked.
		if(lblList.contains(name)){
			return;
		}else{
			if(lblList.size() == 3){
				UtilTools.showT(this, "最多只能选择3个标签");
				return;
			}
			LblCtrl ctrl = new LblCtrl(this);
			ctrl.setText(name);
			ctrl.setCallback(iLblCallback);
			selectedLine.addView(ctrl);
			// The view and the list entry are added together, so the list order matches the
			// displayed order.
			lblList.add(name);
		}
	}
	
	private icloseLblCallback iLblCallback = new icloseLblCallback() {
		
		@Override
		public void removeLbl(String lblname) {
			Log.i("lwy.weiyu", "EditLblActivity->ilblcallback lblname:" + lblname);
			// Only the first entry equal to the name is removed, then the loop stops.
			for(int i = 0; i<lblList.size(); i++){
				if(lblList.get(i).compareTo(lblname)==0){
					lblList.remove(i);
					return;
				}
			}
		}
	};
	
	void endEdit(){
		String pam = "";
		// Builds a string with a leading '|', e.g. ["a","bc"] gives "|a|bc", and the substring
		// below turns it into "a|bc".
		for (String str : lblList) {
			pam += "|"+str;
		}
		// An empty list leaves pam as "", so an empty labels value is sent.
		if(pam.length()>1){
			pam = pam.substring(1);
		}
		String orgstr = pam;
		try {
			// Encodes the '|' separators for the query string, e.g. "a|bc" becomes "a%7Cbc"; if
			// encoding throws, the raw string is sent.
			pam = URLEncoder.encode(pam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// custom labels are sent to the server as type 100
		int parmType = lblType;
		if(parmType == 4){
			parmType = 100;
		}
		final String requlrString = "sets.aspx?&act=setlabels&labels="+pam+"&lbtype="+parmType;
		// The request runs off the main thread, and the activity finishes without waiting for it
		// or checking its result.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				GetHttp().HttpGet(requlrString);
			}
		}).start();
		Intent intent = new Intent();
		intent.putExtra(EXTR_LBL, orgstr);
		// The caller gets the original type, 4 rather than the 100 sent to the server, along with
		// the unencoded labels.
		intent.putExtra(EXTR_LTYPE, lblType);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
}
