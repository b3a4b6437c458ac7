/*
 * Feeds a ListView whose row 0 is a header for one voice post and whose later rows show the
 * comment list, each comment shifted down by one row. The header shows the author, age,
 * description, counts, a play control and action icons. getView picks one of two layouts by
 * position, reuses holders stored in view tags, and fills them through setItemDetailView or
 * setItemCommView. One shared click listener routes header taps by view id to playback, to other
 * activities or to doVoice. doVoice counts an action once, records it in doDetail, saves it and
 * sends a request whose reply goes to the Handler given at construction. The gots array, set by
 * lightIcon, is the shared state that blocks repeat actions.
 */
package com.zallarix.lib;

import android.content.Intent;
import com.zallarix.weiyu.utils.TimeUtil;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.modal.CommItem;
import com.zallarix.lib.modal.DoDetail;
import com.zallarix.lib.modal.VoiceDetail;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.ImActivity;
import com.zallarix.weiyu.act.InfoActivity;
import com.zallarix.weiyu.act.ReportActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class VDetailAdatper extends BaseAdapter {

	/**
	 * Comment rows: list index i is shown at row i + 1, because row 0 is the header.
	 */
	private List<CommItem> comms;

	/**
	 * May be null; while it is, setItemDetailView leaves the header unfilled. setVoiceDetail
	 * replaces it.
	 */
	private VoiceDetail voiceDetail;
	/**
	 * Flags for which of the three actions the current user has done. They are read when the
	 * header is drawn, then written and saved by doVoice.
	 */
	private DoDetail doDetail;
	private VDetailActivity activity;

	private final int ITEM_VIEW_TYPE_1 = 0;
	private final int ITEM_VIEW_TYPE_2 = 1;
	/**
	 * Becomes true once the logged-in user is found to be the poster. After that doVoice returns
	 * at once, and nothing here sets it back to false.
	 */
	private boolean ismyvoice = false;
	private Handler comHandler;
	/**
	 * Used only by playComms to find a comment's play button by its tag.
	 */
	private ListView lv;
	/**
	 * Index 0 is fen, 1 is god and 2 is zan. lightIcon sets an entry to true, and doVoice checks
	 * it so each action is counted at most once per adapter.
	 */
	private boolean[] gots = new boolean[3];
	
	/**
	 * These op codes are sent as opetype in the request URL; header playback sends 1 instead.
	 */
	static int OPE_GOD = 2;
	static int OPE_ZAN = 3;
	static int OPE_FEN = 4;

	/**
	 * Stores the references as given. The list is shared with the caller, so getCount and getView
	 * see any changes the caller makes to it.
	 */
	public VDetailAdatper(VDetailActivity activity, List<CommItem> list, ListView lview,
			VoiceDetail voiceDetail, DoDetail doDetail, Handler comHandler) {
		this.lv = lview;
		this.comms = list;
		this.activity = activity;
		this.voiceDetail = voiceDetail;
		this.doDetail = doDetail;
		this.comHandler = comHandler;
	}

	/**
	 * Row 0 gets the header type and every other row the comment type. The value must stay below
	 * getViewTypeCount(), because ListView uses it to keep recycled views apart.
	 */
	public int getItemViewType(int position) {
		if (position == 0) {
			return ITEM_VIEW_TYPE_1;
		} else {
			return ITEM_VIEW_TYPE_2;
		}
	}

	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// The extra one is the header row, so an empty comment list still yields one row.
		return comms.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return comms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setVoiceDetail(VoiceDetail voiceDetail){
		this.voiceDetail = voiceDetail;
	}
	
	public void setDoDetail(DoDetail doDetail){
		this.doDetail = doDetail;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;

		// A recycled convertView always comes from the same view type, so its tag already holds
		// the matching holder class.
		if (convertView == null) {
			switch (type) {
			case ITEM_VIEW_TYPE_1:
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_voice_detail,
						null);
				holder1 = new ViewHolder1();
				holder1.descView = (TextView) convertView.findViewById(R.id.tv_vdetail_desc);
				holder1.playProgress = (ProgressBar) convertView
						.findViewById(R.id.prog_playprogress);
				holder1.rel = (RelativeLayout) convertView.findViewById(R.id.rel_ellipse_play);
				holder1.vlongView = (TextView) convertView.findViewById(R.id.tv_inc_time);
				holder1.vPlay = (Button) convertView.findViewById(R.id.btn_inc_play);
				holder1.agevView = (TextView) convertView.findViewById(R.id.tv_vdetail_age);
				holder1.nickView = (TextView) convertView.findViewById(R.id.tv_vdetail_nick);
				holder1.timeView = (TextView) convertView.findViewById(R.id.tv_vdetail_vtime);
				holder1.tvReport = (TextView) convertView.findViewById(R.id.tv_report);
				holder1.mSend = (Button) convertView.findViewById(R.id.btn_vdetail_send);
				holder1.fenImage = (ImageView) convertView.findViewById(R.id.img_fen);
				holder1.zanImage = (ImageView) convertView.findViewById(R.id.img_zan);
				holder1.shareImage = (ImageView) convertView.findViewById(R.id.img_share);
				holder1.godImage = (ImageView) convertView.findViewById(R.id.img_god);
				
				holder1.tvZan = (TextView) convertView.findViewById(R.id.tv_zannum);
				holder1.tvFen = (TextView) convertView.findViewById(R.id.tv_fennum);
				holder1.tvGod = (TextView) convertView.findViewById(R.id.tv_godnum);
				
				convertView.setTag(holder1);
				break;
			case ITEM_VIEW_TYPE_2:
				convertView = LayoutInflater.from(activity).inflate(R.layout.item_voice_comm, null);
				holder2 = new ViewHolder2();
				holder2.nickView = (TextView) convertView
						.findViewById(R.id.tv_comsimple_nickname);
				holder2.commView = (TextView) convertView
						.findViewById(R.id.tv_comsimple_comcontent);
				holder2.timeView = (TextView) convertView.findViewById(R.id.tv_comsimple_ctime);
				holder2.vlongView = (TextView) convertView.findViewById(R.id.tv_comsimple_vlong);
				holder2.playButton = (Button) convertView.findViewById(R.id.btn_comsimple_play);
				holder2.relview = (RelativeLayout) convertView.findViewById(R.id.rel_playctrl_comsimple);
				convertView.setTag(holder2);
				break;
			}
		} else {
			switch (type) {
			case ITEM_VIEW_TYPE_1:
				holder1 = (ViewHolder1) convertView.getTag();
				break;
			case ITEM_VIEW_TYPE_2:
				holder2 = (ViewHolder2) convertView.getTag();
				break;
			}
		}

		switch (type) {
		case ITEM_VIEW_TYPE_1:
			setItemDetailView(holder1, voiceDetail);
			break;
		case ITEM_VIEW_TYPE_2:
			// Shifts the row to a list index past the header. For example, row 3 shows
			// comms.get(2).
			setItemCommView(holder2, comms.get(position - 1));
			break;
		}

		return convertView;
	}

	/**
	 * Fills the header from voiceDetail and returns without change when it is null. The lightIcon
	 * calls also set gots, which then blocks doVoice.
	 */
	void setItemDetailView(ViewHolder1 holder1, VoiceDetail voiceDetail) {
		if (voiceDetail == null) {
			return;
		}

		// The duration gets two apostrophes appended; for example, Vlong 12 shows as 12''.
		holder1.vlongView.setText(String.valueOf(voiceDetail.Vlong) + "''");
		holder1.agevView.setText(String.valueOf(TimeUtil.age(voiceDetail.Birthday)));
		
		// Sex 1 uses the man background; any other value uses the woman background.
		if(voiceDetail.Sex == 1){
			holder1.agevView.setBackgroundResource(R.drawable.btn_man);
		}else{
			holder1.agevView.setBackgroundResource(R.drawable.btn_woman);
		}
		
		holder1.descView.setText(voiceDetail.VoiceDesc);
		
		// Lets a long description scroll inside its own TextView instead of being clipped.
		holder1.descView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		// Shows the post time as month-day and 24-hour hour:minute.
		SimpleDateFormat smf = new SimpleDateFormat("MM-dd HH:mm");
		holder1.timeView.setText(smf.format(voiceDetail.Vtime));
		
		holder1.tvZan.setText(String.valueOf(voiceDetail.ZanNum));
		holder1.tvFen.setText(String.valueOf(voiceDetail.CaiNum));
		holder1.tvGod.setText(String.valueOf(voiceDetail.ShenqNum));
		
		holder1.nickView.setText(voiceDetail.NickName);
		holder1.nickView.setOnClickListener(clickedListener);
		holder1.mSend.setOnClickListener(clickedListener);
		holder1.tvReport.setOnClickListener(clickedListener);
		// Each icon carries its count TextView as its tag, so doVoice can read the shown number
		// and raise it.
		holder1.fenImage.setTag(holder1.tvFen);
		holder1.fenImage.setOnClickListener(clickedListener);
		holder1.zanImage.setTag(holder1.tvZan);
		holder1.zanImage.setOnClickListener(clickedListener);
		holder1.shareImage.setOnClickListener(clickedListener);
		holder1.godImage.setTag(holder1.tvGod);
		holder1.godImage.setOnClickListener(clickedListener);
		// Stores the play button and progress bar under id keys, so the click handler can pass
		// them to VoicePlayer.
		holder1.rel.setTag(R.id.btn_inc_play,holder1.vPlay);
		holder1.rel.setTag(R.id.prog_playprogress, holder1.playProgress);
		holder1.rel.setOnClickListener(clickedListener);

		// On the user's own voice all three icons light up, which also fills gots, and the report
		// link is hidden. For anyone else the send button is made visible.
		if (voiceDetail.PostUser == HttpTool.GetLogin()) {
			ismyvoice = true;
			lightIcon(holder1.fenImage, 0);
			lightIcon(holder1.godImage,1);
			lightIcon(holder1.zanImage,2);
			holder1.tvReport.setVisibility(View.INVISIBLE);
		} else {
			holder1.mSend.setVisibility(View.VISIBLE);
		}
		
		// A flag of 1 means the user already did that action; lighting the icon also marks gots so
		// a later tap is ignored.
		if(doDetail!= null){
			if(doDetail.shanfen == 1){
				lightIcon(holder1.fenImage,0);
			}
			if(doDetail.god == 1){
				lightIcon(holder1.godImage,1);
			}
			if(doDetail.zan ==1){
				lightIcon(holder1.zanImage,2);
			}
		}
	}

	/**
	 * One listener is shared by all header views and branches on the clicked view's id.
	 */
	OnClickListener clickedListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			// Plays the voice with the tagged button and progress bar. It then reports the play
			// with opetype 1 through a NetreqThread whose result goes to comHandler with code 19.
			case R.id.rel_ellipse_play:
				VoicePlayer vPlayer = VoicePlayer.getInstance();
				vPlayer.setReverse(false);
				vPlayer.PalyVoice(voiceDetail.VoicePath(), (Button) v.getTag(R.id.btn_inc_play),
						voiceDetail.Vlong,(ProgressBar)v.getTag(R.id.prog_playprogress),true);
				String playUrl = "voice.aspx?act=opevoice&opetype=" + 1 + "&vid="
						+ activity.getVoiceId();
				new NetreqThread(comHandler, 19, playUrl, activity.GetHttp())
						.start();
				break;
			case R.id.tv_vdetail_nick:
				// Opens the poster's user space, passing the poster id.
				intent = new Intent(activity,USpaceActivity.class);
				intent.putExtra("EXTRA_UID", voiceDetail.PostUser);
				activity.startActivity(intent);
				break;
			case R.id.tv_report:
				// Opens the report screen for this voice with report type 2, passing the voice id
				// and the poster id.
				intent = new Intent(activity,ReportActivity.class);
				intent.putExtra("EXTRA_FORGUID", activity.getVoiceId());
				intent.putExtra("EXTRA_RTYPE", 2);
				intent.putExtra("EXTRA_UID", voiceDetail.PostUser);
				activity.startActivity(intent);
				break;
			case R.id.btn_vdetail_send:
				intent = new Intent(activity,ImActivity.class);
				intent.putExtra("IM_UID", voiceDetail.PostUser);
				intent.putExtra("IM_TONICK", voiceDetail.NickName);
				activity.startActivity(intent);
				break;
			// The three action icons differ only in the op code they pass to doVoice.
			case R.id.img_fen:
				ImageView imFen = (ImageView) v; 
				doVoice(imFen,OPE_FEN);
				break;
			case R.id.img_zan:
				ImageView imZan = (ImageView) v; 
				doVoice(imZan,OPE_ZAN);
				break;
			case R.id.img_god:
				ImageView imGod = (ImageView) v; 
				doVoice(imGod,OPE_GOD);
				break;
			case R.id.img_share:
				// Opens the share screen with the voice id, description and title.
				intent = new Intent(activity,InfoActivity.class);
				intent.putExtra(InfoActivity.EXTRA_TYPE, InfoActivity.INFO_SHARE);
				intent.putExtra(InfoActivity.EXTRA_SHARE_VID, voiceDetail.vid);
				intent.putExtra(InfoActivity.EXTRA_VOICE_DESC, voiceDetail.VoiceDesc);
				intent.putExtra(InfoActivity.EXTRA_VOICE_TITLE, voiceDetail.voiceTile);
				activity.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Does nothing on the user's own voice, when voiceDetail is null, or when the action is
	 * already marked in gots. Otherwise it lights the icon and takes the count from the shown text
	 * plus one; for example, "7" becomes 8, stored in voiceDetail and shown again. An op code
	 * other than the three still saves and sends.
	 */
	void doVoice(ImageView imageView, int opeType) {
		if(ismyvoice)
			return;
		
		Log.i("lwy.weiyu", "Vdetailactivity-> dovoice called");
		if(voiceDetail == null){
			Log.i("lwy.weiyu", "Vdetailactivity-> dovoice called and voicedetail is null");
			return;
		}
		
		if(opeType == OPE_FEN){
			if(gots[0])
				return;
			doDetail.shanfen = 1;
			lightIcon(imageView,0);
			TextView tv = (TextView)imageView.getTag();
			voiceDetail.CaiNum = Integer.parseInt(tv.getText().toString()) + 1;
			tv.setText(String.valueOf(voiceDetail.CaiNum));
		}else if(opeType == OPE_GOD){
			if(gots[1])
				return;
			doDetail.god = 1;
			lightIcon(imageView,1);
			TextView tv = (TextView)imageView.getTag();
			voiceDetail.ShenqNum = Integer.parseInt(tv.getText().toString()) + 1;
			tv.setText(String.valueOf(voiceDetail.ShenqNum));
		}else if(opeType == OPE_ZAN){
			if(gots[2])
				return;
			doDetail.zan = 1;
			lightIcon(imageView,2);
			TextView tv = (TextView)imageView.getTag();
			voiceDetail.ZanNum = Integer.parseInt(tv.getText().toString()) + 1;
			tv.setText(String.valueOf(voiceDetail.ZanNum));
		}
		
		// Fills in the user and voice ids before saving, so the stored record belongs to this user
		// and voice. The server request is sent afterwards.
		doDetail.userid = HttpTool.GetLogin();
		doDetail.vid = voiceDetail.vid;
		doDetail.saveToDB();
		
		// For a zan tap, this builds a URL with opetype=3 and the voice's vid; the reply goes to
		// comHandler with code 17.
		String urlString = "voice.aspx?act=opevoice&opetype=" + String.valueOf(opeType) + "&vid="
				+ voiceDetail.vid;
		new NetreqThread(comHandler, 17, urlString, activity.GetHttp())
				.start();
	}
	
	
	
	/**
	 * Marks gots[index] and swaps in the "on" image; index 0 is fen, 1 is god and 2 is zan. Any
	 * index outside 0..2 throws on the array write.
	 */
	void lightIcon(ImageView imageView,int index){
		gots[index] = true;
		if(index == 0)
			imageView.setImageResource(R.drawable.fen_on);
		else if(index == 1)
			imageView.setImageResource(R.drawable.god_on);
		else if(index == 2)
			imageView.setImageResource(R.drawable.zan_on);
	}

	/**
	 * A comment with haveVoice 0 shows its formatted text and hides the play box. Any other value
	 * shows the play box with the duration and hides the text.
	 */
	void setItemCommView(ViewHolder2 holder, final CommItem comm) {
		if (comm == null) {
			return;
		}

		holder.nickView.setText(comm.ComName + ":");
		if (comm.haveVoice == 0) {
			holder.relview.setVisibility(View.GONE);
			holder.commView.setVisibility(View.VISIBLE);
			
			//得到格式化后的文字
			holder.commView.setText(UtilTools.ImgSpanable2(comm.Content));
			
		} else {
			holder.relview.setVisibility(View.VISIBLE);
			holder.vlongView.setText(String.valueOf(comm.vlong) + "''");
			holder.commView.setVisibility(View.GONE);
		}
		holder.timeView.setText(UtilTools.ToShort(comm.PostTime));
		// The tag is unique per comment Guid, so playComms can find the button of whichever row
		// now shows this comment.
		holder.playButton.setTag("btn_" + comm.Guid);
		holder.playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playComms(comm);
			}
		});
		
		holder.relview.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				playComms(comm);
			}
		});
	}

	/**
	 * findViewWithTag returns null when the comment's row is not currently in the ListView, so btn
	 * can be null here.
	 */
	void playComms(CommItem comment) {
		Button btn = (Button) lv.findViewWithTag("btn_" + comment.Guid);
		VoicePlayer.getInstance().setReverse(false);
		VoicePlayer.getInstance().PalyVoice(comment.comVoice(), btn, comment.vlong);
	}

	/**
	 * Header row views, looked up once per inflated header view and then reused.
	 */
	private class ViewHolder1 {
		private TextView agevView;
		private TextView nickView;
		private TextView timeView;
		private TextView vlongView;
		private Button vPlay;
		private ImageView zanImage, godImage, fenImage, shareImage;
		private TextView descView, tvReport, tvZan, tvFen, tvGod;
		private Button mSend;
		private ProgressBar playProgress;
		private RelativeLayout rel;
	}

	/**
	 * Comment row views, looked up once per inflated comment view and then reused.
	 */
	private class ViewHolder2 {
		private TextView nickView;
		private TextView timeView;
		private TextView commView;
		private TextView vlongView;
		private Button playButton;
		private RelativeLayout relview;
	}

}
