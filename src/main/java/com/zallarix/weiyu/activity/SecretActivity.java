/*
 * Shows a fixed user's profile page: onCreate sends three async requests for labels, profile
 * details and voice list, all for the same uid herid. Each reply comes back through asyncHandler
 * as a JSON string and goes to its own callback, which fills only its own views, so the replies
 * may arrive in any order. The voice-list reply stores the first voice in vintroduce and only then
 * wires the play button and ItemPlay. Playback goes through the shared SimplePlayer singleton,
 * which onPause stops.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.SimpleVoice;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.model.UserLabel;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.AlphaImageView;
import com.zallarix.weiyu.widget.ItemPlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecretActivity extends BaseActivity {
	/**
	 * Message codes for asyncHandler; each names the request whose reply a message carries.
	 */
	static final int MSG_GOT_DETAIL =0xff;
	static final int MSG_GOT_LBLS =0x100;
	static final int MSG_VLIST_SUC=0x101;
	/**
	 * Profile id used by every request and by the mail button in this screen.
	 */
	int herid=1000000;
	UserDetail uDetail;
	SimpleVoice vintroduce;
	ImageView imgPlay;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_secretory);
		setViews();
		UrlString pam = new UrlString("user.aspx");
		pam.putParame("act", "alllabels");
		pam.putParame("uid", herid);
		// The three requests are independent; none waits for another's reply.
		wyApi.httpGet(asyncHandler, MSG_GOT_LBLS, pam);
		wyApi.getUserInfo(asyncHandler, MSG_GOT_DETAIL, herid);
		wyApi.getOneUserVList(asyncHandler, MSG_VLIST_SUC, herid, 1);
	}

	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	@Override
	protected void setViews() {
		setHead(true, false, "个人空间", clickListener);
		AlphaImageView img = (AlphaImageView) findViewById(R.id.img_ident);
		img.setIsCanTouch(false);
		findViewById(R.id.btn_add_gz).setVisibility(View.INVISIBLE);
		findViewById(R.id.btn_send_mail).setOnClickListener(clickListener);
	}

	/*****************************************************  Operations *********************************************************/
	private int currPos=-1;

	/**
	 * Needs vintroduce to be set, so it is only reached through bindPlay after a voice was parsed.
	 * The listener keeps the selected position in currPos, and each state change replays the same
	 * voice path at that position.
	 */
	private void setPlayer()
	{   //设置音乐播放Item
		ItemPlay itemPlay=(ItemPlay)findViewById(R.id.item_play);
		itemPlay.setPlayListener(new ItemPlay.PlayListener() {
			@Override
			public void setCurrPlayPos(int position) {
				 currPos=position;
			}
			
			@Override
			public void playStateChange() {
				itemPlay.setPlay(0, WyApi.getVoicePath(vintroduce.voiceId, vintroduce.vTime),currPos);
			}
			
			@Override
			public int getCurrPlayPos() {
				return currPos;
			}
		});
		// Initial bind uses position 0 rather than currPos, which starts at -1.
		itemPlay.setPlay(0, WyApi.getVoicePath(vintroduce.voiceId, vintroduce.vTime),0);
	}
	
	@Override
	public void onPause()
	{
		// Stops the shared player so the voice does not keep playing after the screen leaves the
		// foreground.
		super.onPause();
		SimplePlayer player=SimplePlayer.getInstance();
		player.stop();
	}

	private Handler asyncHandler = new Handler() {
		// msg.obj is turned into a string for every code, so each request must post a non-null
		// result.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GOT_DETAIL:
				udetailCallback(msg.obj.toString());
				break;
			case MSG_GOT_LBLS:
				lblCallback(msg.obj.toString());
				break;
			case MSG_VLIST_SUC:
				vListCallback( msg.obj.toString());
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
			case R.id.btn_send_mail:
				// Opens a chat with the same herid shown on this page.
				ActivityUtil.toImdetail(SecretActivity.this, herid, "微雨小助手", 0);
				break;
			// This id gets clickListener only in bindPlay, so playClick can rely on vintroduce and
			// imgPlay being set.
			case R.id.img_play:
				playClick();
				break;
			}
		}
	};

	

	/**
	 * Bad JSON closes the screen at once. A parsed but unfilled profile shows its error and closes
	 * after 2000 ms, which leaves the toast time to be read.
	 */
	void udetailCallback(String ress) {
		JSONObject json;
		try {
			json = new JSONObject(ress);
		} catch (JSONException e) {
			e.printStackTrace();
			DialogUtil.showT(R.string.no_user);
			finish();
			return;
		}

		uDetail = UserDetail.parse(json);
		
		if (!uDetail.isfill) {
			DialogUtil.showT(uDetail.errMsg);
			asyncHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 2000);

		} else {
			// Stamps the uid locally before the views are filled.
			uDetail.uid = herid;
			setDetailViews();
		}
	}

	/**
	 * sex 1 picks the male drawables and any other value picks the female ones.
	 */
	void setDetailViews() {
		TextView tvtmp = (TextView) findViewById(R.id.tv_nickdesc);
		tvtmp.setText(uDetail.getNickdesc());
		tvtmp = (TextView) findViewById(R.id.tv_provcity);
		tvtmp.setText(uDetail.province + uDetail.city);
		tvtmp = (TextView) findViewById(R.id.tv_lvl);
		if (uDetail.sex == 1) {
			tvtmp.setBackgroundResource(R.drawable.grade_bg_male);
		} else {
			tvtmp.setBackgroundResource(R.drawable.grade_bg_female);
		}
		tvtmp.setText(StringUtil.Point2Level(uDetail.points));
		final ImageView iView = (ImageView) findViewById(R.id.img_ident);
		boolean iscache = WyApi.getInstance().setImage(iView, uDetail.identPath(), false,
				true, true, true, true, true, true, uDetail.sex);
		// The oval background is only set when setImage returns true.
		if (iscache) {
			if (uDetail.sex == 1) {
				iView.setBackgroundResource(R.drawable.bg_oval_male);
			} else {
				iView.setBackgroundResource(R.drawable.bg_oval_female);
			}
		}
		tvtmp = (TextView) findViewById(R.id.tv_hobby);
		tvtmp.setText(uDetail.hobby);
		tvtmp = (TextView) findViewById(R.id.tv_place);
		tvtmp.setText(uDetail.places);
		tvtmp = (TextView) findViewById(R.id.tv_company);
		tvtmp.setText(uDetail.company);
		tvtmp = (TextView) findViewById(R.id.tv_school);
		tvtmp.setText(uDetail.university);
	}

	/**
	 * Groups labels by ltype into one comma-joined string per type. Types 1 to 4 go to four text
	 * views. If parsing fails partway, entries never filled stay null and are skipped. For
	 * example, type 1 labels "a" and "b" build ",a,b", and the leading comma is then cut to give
	 * "a,b".
	 */
	void lblCallback(String ress) {
		UserLabel[] lbls = null;
		JSONArray jsarr;
		try {
			jsarr = new JSONArray(ress);
			lbls = new UserLabel[jsarr.length()];
			for (int i = 0; i < jsarr.length(); i++) {
				JSONObject jsobj = jsarr.getJSONObject(i);
				lbls[i] = new UserLabel(jsobj.getInt("ltype"),
						jsobj.getString("linfo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (lbls != null) {
			String[] lblsarr = { "", "", "", "", "" };
			for (UserLabel ul : lbls) {
				if (ul == null) continue;
				int lblType = ul.lblType;
				String s = lblsarr[lblType];
				lblsarr[lblType] = s + "," + ul.lblInfo;
			}
			// The length check leaves an empty slot untouched, since substring(1) on "" would
			// throw.
			if (lblsarr[1].length() > 1) {
				lblsarr[1] = lblsarr[1].substring(1);
			}
			if (lblsarr[2].length() > 1) {
				lblsarr[2] = lblsarr[2].substring(1);
			}
			if (lblsarr[3].length() > 1) {
				lblsarr[3] = lblsarr[3].substring(1);
			}
			if (lblsarr[4].length() > 1) {
				lblsarr[4] = lblsarr[4].substring(1);
			}
			TextView tvXingge = (TextView) findViewById(R.id.tv_xingge);
			TextView tvGexing = (TextView) findViewById(R.id.tv_gexing);
			TextView tvZhiye = (TextView) findViewById(R.id.tv_zhiye);
			TextView tvAiqing = (TextView) findViewById(R.id.tv_aiqing);
			tvXingge.setText(lblsarr[1]);
			tvZhiye.setText(lblsarr[2]);
			tvAiqing.setText(lblsarr[3]);
			tvGexing.setText(lblsarr[4]);
		}
	}
	
	
	
	/**
	 * Only the first entry of the voice list is used; an empty list leaves vintroduce null and the
	 * play controls unbound.
	 */
	void vListCallback(String ress)
	{
		JSONArray jsarr;
		try {
			jsarr = new JSONArray(ress);
			if(jsarr.length()>0)
			{
				JSONObject json=jsarr.getJSONObject(0);
				vintroduce=SimpleVoice.parse(json);
				bindPlay();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	
	
	
	/**
	 * Only stop and loading change the icon: stop restores the play image and loading shows
	 * tip_bg.
	 */
	SimplePlayer.IPlayCallback iPlayCallback = new SimplePlayer.IPlayCallback() {
		@Override
		public void stop() {   imgPlay.setImageResource(R.drawable.red_play);		}

		@Override
		public void playing() {  }

		@Override
		public void pause() { }

		@Override
		public void loading() {   imgPlay.setImageResource(R.drawable.tip_bg); }
	};

	void bindPlay() {
		if (vintroduce != null) {
			imgPlay = (ImageView) findViewById(R.id.img_play);
			imgPlay.setOnClickListener(clickListener);
			setPlayer();
		}
	}

	/**
	 * Toggles on the singleton's state: a playing voice is stopped and the icon reset. Otherwise
	 * this screen's callback is installed before playback starts, so icon changes reach imgPlay.
	 */
	void playClick() {
		SimplePlayer player = SimplePlayer.getInstance();
		if (player.isPlaying()) {
			player.stop();
			imgPlay.setImageResource(R.drawable.red_play);
		} else {
			player.setCallback(iPlayCallback);
			player.PalyVoice(WyApi.getVoicePath(vintroduce.voiceId,vintroduce.vTime));
		}
	}
}
