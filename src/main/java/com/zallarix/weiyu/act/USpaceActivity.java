/*
 * Shows another user's profile page from the server: the user details, up to five public voice
 * posts, the user's labels and whether the viewer already follows this user. Background threads do
 * the requests. NetreqThread fetches the details and the follow changes, and voicesRun runs three
 * requests in a row. Each thread posts its result to the handler, which runs on the UI thread and
 * fills the views according to the message code. The handler's details path sets uDetail, which
 * setViews, setHead, the click handlers and postContact all read. ctype holds the follow state:
 * contactCallback sets it, and addCallback flips it.
 */
package com.zallarix.weiyu.act;

import android.app.AlertDialog;
import com.zallarix.weiyu.utils.TimeUtil;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.ImgAsyncLoad;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.modal.UserLabel;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.LabelGroup;
import com.zallarix.weiyu.ui.VoiceLineAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USpaceActivity extends BaseActivity {
	
	/**
	 * Intent key for the id of the user whose space is shown; if the extra is missing, uid stays
	 * 0.
	 */
	public static final String EXTRA_UID = "EXTRA_UID";
	
	/**
	 * Codes that handle dispatches on. One code serves both adding and removing a contact, because
	 * the reply only triggers a flip of ctype.
	 */
	private static final int MSG_VLIST_COMPLETE = 16; //voice list complete
	private static final int MSG_LABEL_SUC = 17; //label list complete
	private static final int MSG_UINFO_SUC = 18; // user info complete
	private static final int MSG_CONTACT_SUC = 19; //contact list complete
	private static final int MSG_ADD_CONTACT = 20; //for addcontact and removecontact
	
	private int uid = 0;
	/**
	 * Follow state: 0 shows the add button, and any other value shows the added button (see
	 * toggleCviews).
	 */
	private int ctype = 0;
	private UserDetail uDetail;
	private List<VoiceItem> items;
	private VoiceLineAdapter adapter;
	private EventListener listener = new EventListener();
	private Button btnContact;
	private Button btnAdded;
	/**
	 * Filled on the background thread before MSG_LABEL_SUC is sent, so setLabels only reads it
	 * after it has been assigned.
	 */
	private UserLabel[] lbls; //all labels
	private ListView lvVoices;
	/**
	 * Index of the last tapped voice. It stays -1 until a tap, so onActivityResult ignores results
	 * that arrive before then.
	 */
	private int currPos = -1;

	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_space);
		
		// Read before initData, because the details URL is built from uid.
		uid =getIntent().getIntExtra(EXTRA_UID, 0);
		
		// Starts the details request first. Its reply is handled on the UI thread only after
		// onCreate returns, so the fields set below already exist by then.
		this.initData();
		items = new ArrayList<VoiceItem>();
		adapter = new VoiceLineAdapter(this, items);
		lvVoices = (ListView) findViewById(R.id.lv_voices);
		lvVoices.setOnItemClickListener(listener);
		lvVoices.setAdapter(adapter);
		lvVoices.setFocusable(false);
		Button menubtn =(Button) findViewById(R.id.btn_sayhi);
		menubtn.setOnClickListener(listener);
		btnContact = (Button) findViewById(R.id.btn_add);
		btnContact.setOnClickListener(listener);
		btnAdded = (Button) findViewById(R.id.btn_added);
		btnAdded.setOnClickListener(listener);
		menubtn =(Button) findViewById(R.id.btn_report);
		menubtn.setOnClickListener(listener);
		
		// The voice list, labels and contact check are fetched one after another on a single
		// background thread.
		new Thread(voicesRun).start();
	}
	
	private Handler handle = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_VLIST_COMPLETE:
				// Null when the voice request failed or could not be parsed; the list is still
				// cleared so the empty state can show.
				JSONArray jsarr = (JSONArray) msg.obj; 
				items.clear();
				if(jsarr!=null){
					for(int i=0; i< jsarr.length(); i++){
						try {
							// An entry that fails to parse is skipped on its own and does not stop
							// the rest.
							VoiceItem voiceItem = VoiceItem.Parse(jsarr.getString(i));
							// Each voice is stamped with the profile owner's id, since the voice
							// request is made for that user.
							voiceItem.UserId = uid;
							items.add(voiceItem);
						} catch (JSONException e) {
							e.printStackTrace();
							
						}
					}
				}
				// With no voices, the list is hidden and the empty text is shown instead; the
				// break skips the height adjustment.
				if(adapter.getCount()==0){
					lvVoices.setVisibility(View.GONE);
					findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
					break;
				}
				ViewUtil.ajustVoiceItemHeight(lvVoices);
				adapter.update();
				// Exactly five items equals the perpage of the request, which means more may
				// exist, so the "more" link appears. For example, four voices show no link.
				if(adapter.getCount()==5){
					TextView tvmore =(TextView) findViewById(R.id.tv_morevoice);
					tvmore.setVisibility(View.VISIBLE);
					tvmore.setOnClickListener(listener);
				}
				break;
			case MSG_LABEL_SUC:
				setLabels();
				break;
			case MSG_UINFO_SUC:
				// Sets uDetail, or calls finish, depending on the response.
				uinfoCallback(msg.obj.toString());
				// no user details: the activity is already finishing
				if(uDetail == null)
					break;
				// All three of these read uDetail, so they must run after uinfoCallback has set
				// it.
				setViews();
				getIdent();
				setHead();
				break;
			case MSG_CONTACT_SUC:
				contactCallback(msg.obj.toString());
				break;
			case MSG_ADD_CONTACT:
				addCallback(msg.obj.toString());
				break;
			}
		}
	};
	
	private Runnable voicesRun = new Runnable(){
		@Override
		public void run(){
			String ret;

			// Asks for the first page of at most five public voices by this user.
			ret = GetHttp().HttpGet("voice.aspx?act=personvoice&page=1&perpage=5&pub=1&uid="+String.valueOf(uid));
			JSONArray jsarr= null;
			
			// Only builds the array when parseJson accepts the response; otherwise jsarr stays
			// null.
			if(parseJson(ret)){
					try {
						jsarr = new JSONArray(ret);
						Log.i("app.weiyu", "uspaceactivity-> got voicenum " + String.valueOf(jsarr.length()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			// Sent even when jsarr is null, so the handler can clear the list and show the empty
			// state.
			Message msg = Message.obtain();
			msg.what = MSG_VLIST_COMPLETE;
			msg.obj = jsarr;
			handle.sendMessage(msg);
			
			//get labels
			ret = GetHttp().HttpGet("user.aspx?act=alllabels&uid="+String.valueOf(uid));
			// The label message is only sent when every entry parses. A JSONException on any entry
			// skips MSG_LABEL_SUC, so no labels appear.
			if(parseJson(ret)){
				try {
					JSONArray jsarr1 = new JSONArray(ret);
					lbls = new UserLabel[jsarr1.length()];
					for(int i=0; i<jsarr1.length(); i++){
						JSONObject jsobj = jsarr1.getJSONObject(i);
						lbls[i] = new UserLabel(jsobj.getInt("ltype"), jsobj.getString("linfo"));
					}

					handle.sendEmptyMessage(MSG_LABEL_SUC);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		//for checkcontact
		ret = GetHttp().HttpGet("user.aspx?act=checkcontact&guestid="+String.valueOf(uid));
		// The raw response is handed over, and contactCallback parses it on the UI thread.
		handle.sendMessage(handle.obtainMessage(MSG_CONTACT_SUC, ret));
		}
	};
	
	@Override
	protected void onResume(){
		super.onResume();
		// Refreshes the rows when returning, for example after onActivityResult copied new counts
		// from the detail screen.
		if(adapter != null)
			adapter.update();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only acts when a voice was tapped and its index still falls inside items.
		if(currPos < 0 || currPos > items.size()-1)
			return;
		switch(requestCode){
		case 1: //userspace -> vdetail
			// Each count keeps its current value when the detail screen did not return that extra.
			items.get(currPos).LoveNum = data.getIntExtra("EXTRA_ZAN", items.get(currPos).LoveNum);
			items.get(currPos).PlayNum = data.getIntExtra("EXTRA_SHENQU", items.get(currPos).PlayNum);
			items.get(currPos).PointNum = data.getIntExtra("EXTRA_CAI", items.get(currPos).PointNum);
			break;
		}
	}
	
	
	void getIdent(){
		// Loads the avatar asynchronously; the callback places the bitmap in the ident image view.
		ImgAsyncLoad itool = new ImgAsyncLoad(true);
		itool.loadBitmap(uDetail.getIdent(), "", uDetail.sex, new ImgAsyncLoad.ImageCallBack() {
			
			@Override
			public void loadSuc(Bitmap bmp, String tagName) {
				ImageView ident = (ImageView) findViewById(R.id.img_uitem1_ident);
				ident.setImageBitmap(bmp);
			}
		});

	}
	
	private void contactCallback(String retString){
		if(parseJson(retString)){
			try {
				JSONObject jsobj =new JSONObject(retString);
				// The "msg" field of the reply carries the follow state as an int.
				ctype = jsobj.getInt("msg");
				toggleCviews(ctype);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Places labels into four rows of at most three each. Types 1 to 3 go to their own rows, and
	 * everything else goes to row 4, including any type 1 to 3 label whose row is already full.
	 * For example, with four type-1 labels, three go to row 1 and the fourth goes to row 4. num
	 * counts every placed label and is passed to createLabel.
	 */
	private void setLabels(){
		int num = 0;
		LabelGroup lbl1 = (LabelGroup) findViewById(R.id.line_lbl1);
		LabelGroup lbl2 = (LabelGroup) findViewById(R.id.line_lbl2);
		LabelGroup lbl3 = (LabelGroup) findViewById(R.id.line_lbl3);
		LabelGroup lbl4 = (LabelGroup) findViewById(R.id.line_lbl4);
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for(UserLabel ul : lbls){
			if( ul.lblType==1 && lbl1.getChildCount() <3){
				lbl1.addView(ViewUtil.createLabel(num++, ul.lblInfo), lparams);
			}else if(ul.lblType==2 && lbl2.getChildCount() <3){
				lbl2.addView(ViewUtil.createLabel(num++, ul.lblInfo), lparams);
			}else if(ul.lblType==3 && lbl3.getChildCount() <3){
				lbl3.addView(ViewUtil.createLabel(num++, ul.lblInfo), lparams);
			}else if(lbl4.getChildCount() <3){
				lbl4.addView(ViewUtil.createLabel(num++, ul.lblInfo), lparams);
			}
		}
	}
	
	/**
	 * Each optional row appears only when its text is non-empty. The divider above a row is shown
	 * only if its group is already visible, meaning an earlier row in that group appeared.
	 * Otherwise the group itself is made visible, and no divider is shown. For example, an empty
	 * job with a set signature shows the group without the divider.
	 */
	private void setViews(){
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_job_signature);
		
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.layout_job);
		TextView tv = (TextView) findViewById(R.id.tv_job);
		if(uDetail.job.length()>0 ){
			tv.setText(uDetail.job);
			linearLayout.setVisibility(View.VISIBLE);
			relativeLayout.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout relativeLayout1 = (RelativeLayout) findViewById(R.id.layout_signature);
		TextView tv1 = (TextView) findViewById(R.id.tv_signature);
		View line = findViewById(R.id.line_above_signature);
		if(uDetail.signature.length()>0){
			tv1.setText(uDetail.signature);
			relativeLayout1.setVisibility(View.VISIBLE);
			if(linearLayout.getVisibility() == View.VISIBLE){
				line.setVisibility(View.VISIBLE);
			}else{
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// linearLayout now refers to the about-me group. Its header tvAbout becomes visible
		// together with the first row shown in that group.
		linearLayout = (LinearLayout) findViewById(R.id.layout_about_me);
		RelativeLayout relativeLayout2 = (RelativeLayout) findViewById(R.id.rel_hobby);
		TextView tv2 = (TextView) findViewById(R.id.tv_hobby);
		TextView tvAbout = (TextView) findViewById(R.id.tv_about_me);
		if(uDetail.hobby.length()>0){
			tvAbout.setVisibility(View.VISIBLE);
			tv2.setText(uDetail.hobby);
			linearLayout.setVisibility(View.VISIBLE);
			relativeLayout2.setVisibility(View.VISIBLE);
		}
		
		RelativeLayout relativeLayout3 = (RelativeLayout) findViewById(R.id.rel_school);
		TextView tv3 = (TextView) findViewById(R.id.tv_school);
		line = findViewById(R.id.line_above_school);
		if(uDetail.university.length() >0){
			tv3.setText(uDetail.university);
			relativeLayout3.setVisibility(View.VISIBLE);
			if(linearLayout.getVisibility() == View.VISIBLE)
				line.setVisibility(View.VISIBLE);
			else{
				tvAbout.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
		
		RelativeLayout relativeLayout4 = (RelativeLayout) findViewById(R.id.rel_company);
		TextView tv4 = (TextView) findViewById(R.id.tv_company);
		line = findViewById(R.id.line_above_company);
		if(uDetail.company.length() >0){
			tv4.setText(uDetail.company);
			relativeLayout4.setVisibility(View.VISIBLE);
			if(linearLayout.getVisibility() == View.VISIBLE)
				line.setVisibility(View.VISIBLE);
			else{
				tvAbout.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
		
		RelativeLayout relativeLayout5 = (RelativeLayout) findViewById(R.id.rel_place);
		TextView tv5 = (TextView) findViewById(R.id.tv_place);
		line = findViewById(R.id.line_above_place);
		if(uDetail.places.length()>0){
			tv5.setText(uDetail.places);	
			relativeLayout5.setVisibility(View.VISIBLE);
			if(linearLayout.getVisibility() == View.VISIBLE)
				line.setVisibility(View.VISIBLE);
			else{
				tvAbout.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
		
		RelativeLayout relativeLayout6 = (RelativeLayout) findViewById(R.id.rel_introduce);
		TextView tv6 = (TextView) findViewById(R.id.tv_introduce);
		line = findViewById(R.id.line_above_introduce);
		if(uDetail.introduce.length()>0){
			tv6.setText(uDetail.introduce);	
			relativeLayout6.setVisibility(View.VISIBLE);
			if(linearLayout.getVisibility() == View.VISIBLE)
				line.setVisibility(View.VISIBLE);
			else{
				tvAbout.setVisibility(View.VISIBLE);
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
		
		TextView tv7 = (TextView) findViewById(R.id.tv_uitem1_age);
		// The displayed age is computed from the birthday by TimeUtil.
		tv7.setText(String.valueOf(TimeUtil.age(uDetail.birthday)) );
		// Only sex 0 changes the age badge background; any other value keeps the layout's default.
		if(uDetail.sex == 0)
			tv7.setBackgroundResource(R.drawable.btn_woman);
		
		TextView tv8 = (TextView) findViewById(R.id.tv_uitem1_name);
		tv8.setText(uDetail.nickname);

		TextView tv9 = (TextView) findViewById(R.id.tv_uitem1_label1);
		tv9.setText(String.format("%s,%s,%s", uDetail.star, uDetail.marry, uDetail.province));
		
		TextView tv10 = (TextView) findViewById(R.id.tv_uitem1_level);
		tv10.setText(UtilTools.Point2Level(uDetail.points).toString());
		
		TextView tv11 = (TextView) findViewById(R.id.tv_uitem1_gold);
		tv11.setText(String.valueOf("微点：" + uDetail.golden));
		
		TextView tv12 = (TextView) findViewById(R.id.tv_uitem1_points);
		tv12.setText(String.valueOf("积分：" + uDetail.points));
		
		// When viewing one's own profile, the bottom menu is hidden and the scroll view's bottom
		// margin is set to 3.
		if(HttpTool.GetLogin() == uDetail.uid){
			findViewById(R.id.rel_menu).setVisibility(View.INVISIBLE);
			
			View scroll = findViewById(R.id.scollView);
			RelativeLayout.LayoutParams lpm =(RelativeLayout.LayoutParams) scroll.getLayoutParams();
			lpm.setMargins(0, 0, 0, 3);
			scroll.setLayoutParams(lpm);
		}
	}
	
	/**
	 * Sets uDetail only when parseJson accepts the reply, and finishes otherwise. A blank nickname
	 * shows a notice that the user was dealt with for suspected violations, then finishes.
	 */
	void uinfoCallback(String ret){
		if(parseJson(ret)){
			uDetail = UserDetail.parse(ret);
			uDetail.uid = uid;
			if(uDetail.nickname.length()==0){
				UtilTools.showT(USpaceActivity.this, "该用户因涉嫌违规，已被处理");
				finish();
			}
		}else
			finish();
	}
	
	private void initData(){
		
		String url = "user.aspx?act=userdetails&uid=" + String.valueOf(uid);
		// NetreqThread delivers the reply to handle as MSG_UINFO_SUC.
		new NetreqThread(handle, MSG_UINFO_SUC, url, GetHttp()).start();
		
	}
	
	/**
	 * One listener serves both the voice list taps and the screen's buttons.
	 */
	class EventListener implements View.OnClickListener, AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parentView, View itemView , int pos ,long id){
			// Remembered so that onActivityResult knows which item to update.
			currPos = pos;
			ListView lv = (ListView)parentView;
			VoiceItem voiceItem = (VoiceItem) lv.getItemAtPosition(pos);
			Intent intent = new Intent(USpaceActivity.this, VDetailActivity.class);
			intent.putExtra("EXTRA_VID_KEY", voiceItem.VoiceID);
			// Request code 1 matches the case handled in onActivityResult.
			startActivityForResult(intent, 1);
		}

		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()){
			case R.id.tv_morevoice:
				Intent morevoice = new Intent(USpaceActivity.this, VListActivity.class);
				// Passes the id from uDetail, which uinfoCallback set to the same value as uid.
				morevoice.putExtra("EXTRA_UID", uDetail.uid);
				startActivity(morevoice);
				break;
			case R.id.btn_sayhi:
				 // The button can be tapped before the details arrive, so it does nothing while
				 // uDetail is null.
				 if(uDetail == null)
					break;
				 intent = new Intent(USpaceActivity.this, ImActivity.class);
				 intent.putExtra("IM_UID", uDetail.uid);
				 intent.putExtra("IM_TONICK", uDetail.nickname);
				 startActivity(intent);
				break;
			case R.id.btn_add:
				// Both buttons call the same method, and ctype decides whether it adds or removes.
				reverseContact();
				break;
			case R.id.btn_added:
				reverseContact();
				break;
			case R.id.btn_report:
    			intent =new Intent(USpaceActivity.this, ReportActivity.class);
       			intent.putExtra("EXTRA_RTYPE", 1);
    			intent.putExtra("EXTRA_UID", uid);
    			startActivity(intent);
				break;
			}
		}
		
	}
	
	void setHead(){
		Button prev = (Button) findViewById(R.id.btn_header_back);
		Button next = (Button) findViewById(R.id.btn_header_next);
		TextView title =(TextView) findViewById(R.id.tv_header_title);
		// Hides the next button and wires the back button to close this screen; the title is the
		// user's nickname.
		next.setVisibility(View.GONE);
		prev.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		title.setText(uDetail.nickname);
	}
	
	/**
	 * Ignores the reply body and just flips ctype. For example, 0 becomes 1, which swaps the add
	 * button for the added button.
	 */
	void addCallback(String ret){
		if(ctype == 0)
			ctype=1;
		else
			ctype=0;
		toggleCviews(ctype);
	}
	
	/**
	 * Value 0 shows the add button, and anything else shows the added button; the two are never
	 * both visible after this call.
	 */
	void toggleCviews(int curtype){
		btnContact =(Button) findViewById(R.id.btn_add);
		if(curtype==0){
			btnContact.setVisibility(View.VISIBLE);
			btnAdded.setVisibility(View.GONE);
		}else{
			btnContact.setVisibility(View.GONE);
			btnAdded.setVisibility(View.VISIBLE);
		}
	}
	
	void reverseContact(){
		//already a contact: confirm before removing; otherwise add directly
		if(ctype !=0){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("微雨提示");
			builder.setMessage("确定要取消关注?");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog , int which){
					// Removal sends totype 10, while adding sends totype 1 directly without a
					// dialog.
					postContact(10);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else
			postContact(1);
	}
	
	/**
	 * Sends the follow change for the profile owner; the reply comes back as MSG_ADD_CONTACT,
	 * whose handling flips ctype.
	 */
	void postContact(int totype){
		String url="user.aspx?act=addcontact&ctype=" + String.valueOf(totype) +"&guestid=" + String.valueOf(uDetail.uid);
		new NetreqThread(handle, MSG_ADD_CONTACT, url, GetHttp()).start();
	}
}
