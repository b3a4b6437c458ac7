/*
 * Renders one chat message inside a LinearLayout, picking its child views from the message content
 * and its sysType when setOrgMsg is called. Voice content gets an inflated play part, and a tap on
 * it goes to the shared VoicePlayer. Photo types decode a hex header into a timestamp and size,
 * load the image through ImgAsyncLoad and show a thumbnail that opens an 800-pixel popup dialog on
 * tap. Plain text becomes a TextView with face images for "#n" tags and tappable "[...]" names
 * that start another activity. orgMsg, isMe, the current thumbnail and the popup dialog are shared
 * between these steps, so setOrgMsg must run before any of them.
 */
package com.zallarix.lib.ctrl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.ImgAsyncLoad;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.ImMessage;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CumsgCtrl extends LinearLayout {
	private Context ctx;
	private ImMessage orgMsg;
	private Boolean isMe = false;		//是否我发出的消息
	private float density = (float) 1.6;
	
	private int width = 0;
	private int height = 0;
	/**
	 * Matches '#' followed by digits, e.g. "#12" in "hi #12", which addSpanable turns into a face
	 * image.
	 */
	private static Pattern regex = Pattern.compile("#(\\d+)");
	/**
	 * Non-greedy, so "[a] and [b]" yields two matches, "[a]" and "[b]", rather than one match
	 * spanning both.
	 */
	private static Pattern regName = Pattern.compile("\\[(.*?)\\]");
	private AlertDialog dlgpop;
	/**
	 * Set when a thumbnail tap starts opening the popup and cleared before the dialog is shown, so
	 * a second tap during that call is ignored.
	 */
	private boolean isprocessing = false;
	private ImgAsyncLoad asyncLoad = new ImgAsyncLoad();
	private ImageView ivClickedView;
	private ImageView ivpopBig;

	public CumsgCtrl(Context context) {
		super(context);
		ctx = context;
		density = ctx.getResources().getDisplayMetrics().density;
		
	}
	
	public CumsgCtrl(Context context,AttributeSet sets) {
		super(context,sets);
		ctx = context;
		density = ctx.getResources().getDisplayMetrics().density;
	}

	//设置原始数据
	public void setOrgMsg(ImMessage img,Boolean isme,View root){
		// The "[语音]" prefix is checked before sysType, so such content always gets a voice part
		// whatever its type, and any sysType not listed falls through to text with spans. Views
		// are only ever added here, so calling this twice on one control stacks both renderings.
		isMe = isme;
		orgMsg = img;
		
		if(orgMsg.content.startsWith("[语音]")){
			addPlay();
		}else if(orgMsg.sysType==102){		//我求音
			setWqy();
		}else if(orgMsg.sysType==103){
			setWqy();
		}else if(orgMsg.sysType==104){
			setLocation();
		}else if(orgMsg.sysType==105){
			setPhoto();
		}else if(orgMsg.sysType==106){
			setAskPhoto();
		}else{
			addSpanable();
		}
		
	}
	
	/**
	 * Only 16-character content is decoded: characters 8 to 10 are read as a hex duration, e.g.
	 * "00a" gives vlong 10, and the voice path is built from the content and send date before the
	 * play part is added. Any other length shows a plain text line instead.
	 */
	void setWqy(){
		String content = orgMsg.content;
		if(content.length()==16){
			String tmp = content.substring(8,11);
			orgMsg.vlong = Integer.parseInt(tmp,16);
			orgMsg.vpath = UtilTools.voicePath(content,orgMsg.sendDate);
			Log.i("lwy.weiyu","CumsgCtrl->wyq vpath:" + orgMsg.vpath);
			addPlay();
		}else{
			addCommonView("语音消息");
		}
	}
	
	/**
	 * Keeps the text after the first '|', e.g. "a|b" becomes "位置:b"; with no '|', or one at index
	 * 0, the raw content is shown.
	 */
	void setLocation(){
		String res = orgMsg.content;
		int index = res.indexOf("|");
		if(index>0){
			res = "位置:" + res.substring(index + 1);
		}
		addCommonView(res);
	}
	
	void setPhoto(){
		// The content starts with 16 hex characters: 8 for a send time in seconds, then 4 each for
		// width and height, e.g. "0000003c" gives 60 s, which becomes 60000 ms for Date.
		String res = orgMsg.content;
		String tmp = res.substring(0,8);
		long timestamp = Long.parseLong(tmp,16);
		
		// A size that does not parse leaves width and height at their earlier values, 0 on a new
		// control.
		try{
			width = Integer.parseInt(res.substring(8,12),16);
			height = Integer.parseInt(res.substring(12,16),16);
		}catch(Exception ee){
			
		}
		
		Date dt = new Date(timestamp*1000);
		final String path = UtilTools.getImgPath(dt, res);
		// The bitmap may come back at once from loadBitmap or later through loadSuc, and both
		// paths end in addImageView.
		Bitmap cachebmp = asyncLoad.loadBitmap(path,"",3,new ImgAsyncLoad.ImageCallBack(){

				@Override
				public void loadSuc(Bitmap bmp, String tagName) {
					addImageView(bmp,path);
				}
			});
			
		if(cachebmp!=null){
			addImageView(cachebmp,path);
		}
	}
	
    /**
     * Sums each digit's position in the lowercase alphabet times 16 to the power of its distance
     * from the end, e.g. "1f" gives 1*16 + 15 = 31.
     */
    long Hex2Long(String org){
		String hexs = "0123456789abcdef";
		long data = 0;
		for(int i=org.length()-1;i>=0;i--){
			data += (long) (hexs.indexOf(org.charAt(i)) * (int) Math.pow(16, org.length()-1-i));
		}
		return data;
    }
	
	void setAskPhoto(){
		// Centring and vertical orientation stack the prompt text above the photo that setPhoto
		// adds next.
		setGravity(Gravity.CENTER);
		setOrientation(VERTICAL);
		addCommonView("给你发了张照片哦，\n求一张你的萌照。");
		setPhoto();
	}
	
	void addSpanable(){
		
		SpannableString spanable = new SpannableString(orgMsg.content);
		TextView tv = new TextView(ctx);
		// Every face is drawn 32 pixels tall.
		int spanheight = (int) (32 *  1.0f);
		int spanwidth;
		int tmpInd = 0;
		
        Matcher matcher = regex.matcher(orgMsg.content);
        
        while(matcher.find()){
        	String iconName = matcher.group();
        	// "#12" maps to drawable face_12. If no such drawable exists, or the digit run is too
        	// long for an int, the tag stays as text.
        	int resid;
        	try { resid = ctx.getResources().getIdentifier(ctx.getPackageName()+":drawable/face_"+Integer.parseInt(iconName.substring(1)),
        			null,null); } catch (NumberFormatException e) { continue; }
        	if(resid<=0)continue;
        	
        	Drawable face = ctx.getResources().getDrawable(resid);
        	// A null drawable stops the loop, so any later tags in the same message stay as text.
        	if(face==null)break;
        	
        	// Width keeps the drawable's aspect ratio with integer division, e.g. a 64x48 face
        	// gives 64*32/48 = 42.
        	spanwidth = face.getIntrinsicWidth() * spanheight /  face.getIntrinsicHeight();
        	face.setBounds(0, 0, spanwidth, spanheight);
        	ImageSpan imgspan = new ImageSpan(face);

        	// The span goes where this match starts, so repeated tags map to successive
        	// occurrences.
        	tmpInd = matcher.start();
        	
        	spanable.setSpan(imgspan, tmpInd,tmpInd+iconName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        	tmpInd += iconName.length();
        }
        
        // Second pass: each "[...]" name gets an underline and a click span. Both passes match
        // against the original content, so their indexes line up in the same SpannableString.
        matcher = regName.matcher(orgMsg.content);
        final int forid = orgMsg.forid;
        final String forguid = orgMsg.forguid;
        int loopIndex = 0;
        while(matcher.find()){
        	String flagname = matcher.group();
        	// Only the first name in a message opens the user space (type 1) with forid; every
        	// later one opens the detail screen (type 2) with forguid.
        	int gotype = loopIndex==0? 1:2;
        	final int i = gotype;
        	ClickableSpan cspan = new ClickableSpan(){

				@Override
				public void onClick(View widget) {
					gotoActivity(i,forid,forguid);
				}
        	};
        	tmpInd = matcher.start();
        	loopIndex += 1;
        	
        	spanable.setSpan(new UnderlineSpan(), tmpInd,tmpInd+flagname.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	spanable.setSpan(cspan, tmpInd,tmpInd+flagname.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		
		tv.setText(spanable);
		
		// LinkMovementMethod is what delivers taps on the text to the ClickableSpans.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(tv,lparms);
	}
	
	/**
	 * Type 1 passes forId under EXTRA_UID, type 2 passes forGuid under EXTRA_VID_KEY; any other
	 * type starts nothing.
	 */
	void gotoActivity(int goType,int forId,String forGuid){
		if(goType == 1){
			Intent intent = new Intent(ctx,USpaceActivity.class);
			intent.putExtra("EXTRA_UID",forId);
			ctx.startActivity(intent);
		}else if(goType == 2){
			Intent intent = new Intent(ctx,VDetailActivity.class);
			intent.putExtra("EXTRA_VID_KEY",forGuid);
			ctx.startActivity(intent);
		}
	}
	
	/**
	 * The layout side follows isMe. With attachToRoot true, inflate returns this control itself,
	 * so the click listener covers the whole message view and findViewById searches all of its
	 * children.
	 */
	void addPlay(){
		View partView;
		if(isMe)
		   partView = LayoutInflater.from(ctx).inflate(R.layout.part_playright,this,true);
		else
		   partView = LayoutInflater.from(ctx).inflate(R.layout.part_playleft,this,true);
		Button playBtn = (Button) partView.findViewById(R.id.btn_im_play);
		TextView vlongTv = (TextView) partView.findViewById(R.id.tv_im_vlong);
		
		// Shows the duration with two apostrophes, e.g. vlong 10 becomes 10''.
		vlongTv.setText(new StringBuilder(String.valueOf(orgMsg.vlong)).append("''").toString());
		
		partView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				playIm(playBtn);
			}
		});
	}
	
	/**
	 * Playback goes through the single shared VoicePlayer, which gets isMe, the message's voice
	 * path, the duration and the button.
	 */
	void playIm(Button btn){
		Log.i("lwy.weiyu","cusmsgctrl -> playim called");
		VoicePlayer player = VoicePlayer.getInstance();
		player.setReverse(isMe);
		player.PalyVoice(orgMsg.voicePath(),btn,orgMsg.vlong);
	}
	
	/**
	 * Wraps plain text in a new TextView appended after any views already added.
	 */
	void addCommonView(CharSequence chars){
		TextView tView = new TextView(ctx);
		tView.setText(chars);
		addCommonView(tView);
	}
	
	//添加普通的TextView
	void addCommonView(TextView tvView) {
		RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(tvView,lparms);
	}
	
	//添加图片项
	void addImageView(){
		// Appends a placeholder showing the loading1 drawable; the bitmap overload does not remove
		// it.
		ImageView imgView = new ImageView(ctx);
		imgView.setImageResource(R.drawable.loading1);
		RelativeLayout.LayoutParams lparms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(imgView,lparms);
	}
	
	//添加图片控件，点击后加载大图
	void addImageView(Bitmap bmp,final String imgurl){
		
		
		// Only one thumbnail is kept, so a bitmap from loadSuc that arrives after a cached one
		// replaces it rather than adding a second view.
		if(ivClickedView!=null)
			removeView(ivClickedView);
		
		ivClickedView = new ImageView(this.ctx);
		ivClickedView.setImageBitmap(bmp);
		
		ivClickedView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// isprocessing blocks a second tap until alertBigImg has built and shown its
				// dialog.
				if(!isprocessing){
					isprocessing = true;
					alertBigImg(imgurl);
				}
			}});
		
		 LinearLayout.LayoutParams lparms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		 addView(ivClickedView,lparms);
	}
	
	
	//弹窗显示大图，大图未加载时先显示小图
	void alertBigImg(final String imgurl){
		
		// Requests garbage collection before a large bitmap is loaded.
		this.clearResource();
		
		// Any popup still open from an earlier tap is dismissed, so only one dialog shows.
		if(dlgpop!=null)dlgpop.dismiss();
		
		// The large image path adds a _b suffix, e.g. "p/12.jpg" becomes "p/12_b.jpg"; replace
		// changes every ".jpg" in the string.
		final String bigurl = imgurl.replace(".jpg", "_b.jpg");
		
		View popContent = LayoutInflater.from(this.ctx).inflate(R.layout.pop_bigimg,null,true);
		ivpopBig = (ImageView) popContent.findViewById(R.id.img_popbig);
		// The popup image is fixed at 800 by 800 pixels.
		ivpopBig.getLayoutParams().height = 800;
		ivpopBig.getLayoutParams().width = 800;
		
		ImgAsyncLoad asyncLoad = new ImgAsyncLoad();
		Bitmap bigbmp = asyncLoad.loadBitmap(bigurl,"",2,new ImgAsyncLoad.ImageCallBack(){

				@Override
				public void loadSuc(Bitmap bmp, String tagName) {
					ivpopBig.setImageBitmap(bmp);
				}});
		
		// Until the large bitmap arrives the thumbnail's drawable is shown, and loadSuc swaps in
		// the large one later.
		if(bigbmp!=null){
			ivpopBig.setImageBitmap(bigbmp);
		}else{
			ivpopBig.setImageDrawable(ivClickedView.getDrawable());
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
		dlgpop = builder.create();
		dlgpop.setView(popContent, 0,0,0,0);
		
		ivpopBig.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				hideBigpop();
			}});
		
		// Cleared before show, so the thumbnail accepts taps again once the dialog is built.
		isprocessing = false;
		
		dlgpop.show();
	}
	
	void clearResource(){
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	void hideBigpop(){
		// Nulling dlgpop after dismissing means a later alertBigImg skips a dialog that is already
		// gone.
		if(dlgpop!=null){
			dlgpop.dismiss();
			dlgpop = null;
		}
	}
	
}
