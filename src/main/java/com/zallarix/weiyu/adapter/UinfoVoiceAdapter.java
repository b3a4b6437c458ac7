/*
 * Binds a user's space page as one list: position 0 is a profile header built from the UserDetail
 * and a map of counts, and every later position is one of that user's voice recordings.
 * setUdetail, setNums and setContact store shared state and call notifyDataSetChanged, so getView
 * rebinds rows from that state. Voice rows must not be bound before setUdetail has run, because
 * they read udetail.sex and udetail.uid. Each play request raises a per-user listen count in
 * ReferStorage. At count 3 the play is refused and a share dialog opens, and a share reply sets
 * the count to 4 so plays are allowed again.
 */
package com.zallarix.weiyu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.IdentActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.model.SimpleVoice;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DeviceUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.widget.AlphaImageView;
import com.zallarix.weiyu.widget.ItemPlay;
import com.zallarix.weiyu.widget.ShareDialog;
import com.share.sdk.platform.Platform;

import java.util.HashMap;
import java.util.List;

public class UinfoVoiceAdapter extends BaseAdapter{
	/**
	 * The header is type 0 and voices are type 1, so with TYPE_COUNT 2 the ListView keeps a
	 * separate pool of recycled views for each layout.
	 */
	private static final int TYPE_VLIST = 1;
	private static final int TYPE_UDETAIL = 0;
	private static final int TYPE_COUNT = 2;
	private Activity ctx;
	private List<SimpleVoice> list;
	private UserDetail udetail;
	private HashMap<String,Integer> numsMap;
	/**
	 * Any value other than -1 or 0 is drawn with the unfollow style in setUDetail.
	 */
	private int contactType = -1;//-1 隐藏 0 关注 1取消关注
	private IContactClick icallback;
	/**
	 * Adapter position of the row treated as playing, with -1 meaning none; every row's
	 * PlayListener reads and writes this one field.
	 */
	private int currPlayPos = -1;
	/**
	 * Message code passed to WyApi.shareVoice, so the reply reaches the Handler built in
	 * setPlayListener.
	 */
	private static final  int SHARE_VOICE = 255;
	public UinfoVoiceAdapter(Activity context,List<SimpleVoice> datas){
		this.ctx = context;
		this.list = datas;
	}
	public void setNums(HashMap<String,Integer> nums){
		this.numsMap = nums;
		notifyDataSetChanged();
	}
	public void setContact(int ct,IContactClick icontact){
		contactType = ct;
		this.icallback = icontact;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		// One extra slot for the header, so an empty voice list still yields a count of 1.
		return list.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Positions are shifted by the header, e.g. position 3 returns list.get(2).
		return position == 0? udetail:list.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public int getItemViewType(int position) {
		return position == 0?TYPE_UDETAIL:TYPE_VLIST;
	}
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if(type == TYPE_UDETAIL){
			UDetailHolder uHolder;
			if(convertView == null){
				LayoutInflater layoutInflater = LayoutInflater.from(ctx);
				convertView = layoutInflater.inflate(R.layout.part_space_top, null);
				uHolder = new UDetailHolder();
				uHolder.findViews(convertView);
				convertView.setTag(uHolder);
			}else{
				uHolder = (UDetailHolder) convertView.getTag();
			}
			// The header is rebound on every call, so changes to udetail, numsMap or contactType
			// show up after notifyDataSetChanged.
			uHolder.setUDetail();
			uHolder.setNum();
			return convertView;
		}else if(type == TYPE_VLIST){
			final SimpleVoice voice = list.get(position - 1);// -1 for udetail
			ViewHolder holder;
			// A recycled view without a tag is inflated again rather than cast to a ViewHolder.
			if(convertView == null || convertView.getTag() == null){
				LayoutInflater layoutInflater = LayoutInflater.from(ctx);
				convertView = layoutInflater.inflate(R.layout.item_onlyvoice, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView.findViewById(R.id.tv_voice_time);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_voice_title);
				holder.imgPlay = (ImageView) convertView.findViewById(R.id.img_play);
				holder.itemPlay = (ItemPlay) convertView.findViewById(R.id.item_play);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvTitle.setText(voice.vTitle);
			holder.tvTime.setText(TimeUtil.Date2Str(voice.vTime));
			// Sex 1 selects the male listen icon; any other value, including unset, selects the
			// female one.
			if(udetail.sex == 1){
				holder.imgPlay.setImageResource(R.drawable.item_image_listen_male);
			}else{
				holder.imgPlay.setImageResource(R.drawable.item_image_listen_female);
			}
			setPlayListener(holder,position);
		}
		return convertView;
	}
	private class ViewHolder{
		TextView tvTitle,tvTime;
		ImageView imgPlay;
		ItemPlay itemPlay;
	}
	private void setPlayListener(final ViewHolder holder,final int position){
		// A new Handler is built for each bind on the thread calling getView, and it receives the
		// share reply for this row's voice.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHARE_VOICE:
					//语音被分享，不再强制分享
					ReferStorage.writeListenCount(udetail.uid, 4);
					break;
				}
			}
		};
		// Same header offset as in getView.
		final SimpleVoice voice = list.get(position - 1);
		ItemPlay.PlayListener playListener = new ItemPlay.PlayListener() {
			private void toShare() {
				// Playback is stopped before the share dialog appears.
				SimplePlayer.getInstance().stop();
				// The cast requires the hosting Activity to be a USpaceActivity.
				ShareDialog dialog = new ShareDialog((USpaceActivity) ctx,voice.voiceId,voice.vTitle,voice.vTime,udetail.uid,udetail.nickname);
				dialog.setOnShareListener(new ShareDialog.OnShareListener() {
					@Override
					public void onSucceed(String vid) {
						WyApi.getInstance().shareVoice(handler,SHARE_VOICE, vid, "");
					}
					@Override
					public void onSelect(Platform pf) {
						((USpaceActivity)ctx).pf = pf;
					}
					@Override
					public void onError(String msg) {}
					@Override
					public void onCancel() {}
				});
			}
			@Override
			public void setCurrPlayPos(int pos) {
				// Trace: stored counts 0, 1 and 2 allow the play and write 1, 2 and 3. At 3 the
				// play is refused, currPlayPos is left unchanged and sharing is forced. Once the
				// share reply writes 4, later plays pass again and write 5, 6 and so on.
				int count = ReferStorage.readListenCount(udetail.uid);
				if(count == 3){
					//对前三遍试听进行强制分享，不再给开放试听
					toShare();
					DialogUtil.showT(R.string.force_to_share);
				}else{
					currPlayPos = pos;
					ReferStorage.writeListenCount(udetail.uid, count+1);
				}
			}
			@Override
			public void playStateChange() {
				// A full rebind lets each visible ItemPlay re-read getCurrPlayPos and redraw its
				// state.
				notifyDataSetChanged();
			}
			@Override
			public int getCurrPlayPos() {
				return currPlayPos;
			}
		};
		holder.itemPlay.setPlayListener(playListener);
		// The adapter position (header included) is passed, so it uses the same numbering as
		// currPlayPos.
		holder.itemPlay.setPlay(udetail.sex,WyApi.getVoicePath(voice.voiceId, voice.vTime), position);
	} 
	private class UDetailHolder{
		TextView tvNick,tvProvcity,tvGz,tvFens,tvSendFlower,tvReceiveFlower,tvDetail,tvLel;
		ImageView imgIdent;
		Button btnMail,btnGz,btnWeiDian;
		
		public void findViews(View convertView) {
			tvNick = (TextView) convertView.findViewById(R.id.tv_nickdesc);
			tvProvcity = (TextView) convertView.findViewById(R.id.tv_provcity);
			tvDetail = (TextView) convertView.findViewById(R.id.tv_todetail);
			tvSendFlower = (TextView) convertView.findViewById(R.id.tv_tosend_flower);
			tvReceiveFlower = (TextView) convertView.findViewById(R.id.tv_toreceive_flower);
			tvGz = (TextView) convertView.findViewById(R.id.tv_togz);
			tvFens = (TextView) convertView.findViewById(R.id.tv_tofensi);
			tvLel = (TextView) convertView.findViewById(R.id.tv_lvl);
			imgIdent = (ImageView) convertView.findViewById(R.id.img_ident);
			btnMail = (Button) convertView.findViewById(R.id.btn_send_mail);
			btnGz = (Button) convertView.findViewById(R.id.btn_add_gz);
			btnWeiDian = (Button) convertView.findViewById(R.id.btn_weidian);
		}
		
		public void setUDetail(){
			// With udetail null, the header keeps its inflated defaults and gets no click
			// listeners.
			if(udetail != null){
				if(DeviceUtil.isNetworkConnected(ctx)){
					// The avatar is fetched only while a network connection is reported.
					WyApi.getInstance().getHttpImage(udetail.identPath(),true,udetail.sex);
				}
				tvNick.setText(udetail.getNickdesc());
				tvProvcity.setText(udetail.province+udetail.city);
				// This branch is the logged-in user's own space: the edit-profile label, the
				// points button and a tappable avatar, with no follow or mail button.
				if(WyApplication.getUserId() == udetail.uid){
					tvDetail.setText("完善\n资料");
					btnMail.setVisibility(View.GONE);
					btnGz.setVisibility(View.GONE);
					btnWeiDian.setVisibility(View.VISIBLE);
					btnWeiDian.setText("微点："+udetail.golden);
					btnWeiDian.setOnClickListener(clickListener);
					((AlphaImageView)imgIdent).setIsCanTouch(true);
					imgIdent.setOnClickListener(clickListener);
				}else{
					btnGz.setOnClickListener(clickListener);
					btnMail.setOnClickListener(clickListener);
					if(contactType == -1){
						btnGz.setVisibility(View.INVISIBLE);
					}else if(contactType == 0){
						btnGz.setText("关注ta");
						btnGz.setTextColor(ctx.getResources().getColor(R.color.white));
						btnGz.setBackgroundResource(R.drawable.send_button_selector);
						Drawable drawable = ctx.getResources().getDrawable(R.drawable.btn_add);
						drawable.setBounds(0, 0, (int)drawable.getMinimumWidth(), (int)drawable.getMinimumHeight());
						btnGz.setCompoundDrawables(drawable, null, null, null);
					}else{
						btnGz.setText("取消关注");
						btnGz.setTextColor(ctx.getResources().getColor(R.color.cancel_gz));
						btnGz.setBackgroundResource(R.drawable.radius_gray_selector);
						btnGz.setCompoundDrawables(null, null, null, null);
					}
					tvDetail.setText("详细\n资料");
					btnMail.setVisibility(View.VISIBLE);
					btnWeiDian.setVisibility(View.GONE);
					// Follow stays invisible rather than gone while contactType is -1, so it keeps
					// its place in the layout.
					btnGz.setVisibility(contactType == -1 ? View.INVISIBLE : View.VISIBLE);
					((AlphaImageView)imgIdent).setIsCanTouch(false);
				}
				
				tvSendFlower.setOnClickListener(clickListener);
				tvReceiveFlower.setOnClickListener(clickListener);
				
				tvGz.setOnClickListener(clickListener);
				tvFens.setOnClickListener(clickListener);
				
				tvDetail.setOnClickListener(clickListener);
				
				// The avatar is applied 100 ms later on the view's thread, and udetail is read
				// when the Runnable runs, not when it is posted.
				imgIdent.postDelayed(new Runnable() {
					@Override
					public void run() {
						WyApi.getInstance().setImage(imgIdent, udetail.identPath(),true,true,true,udetail.sex);
					}
				}, 100);
				
			}
		}
		public void setNum() {
			if(numsMap != null){
				// The density is truncated to an int before scaling. Density 2.0 gives 32 px
				// digits, but 1.5 becomes 1 and gives 16 px.
				int spanSize = (int)ScreenUtil.getDensity(ctx);
				// A missing key yields the text "null" through String.valueOf.
				String gzNum = String.valueOf(numsMap.get("gznum"));
				Spannable wordtoSpan = new SpannableString(gzNum+"\n关注");
				// Only the number is enlarged; the newline and label keep the view's own text
				// size.
				wordtoSpan.setSpan(new AbsoluteSizeSpan(spanSize*16), 0,gzNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvGz.setText(wordtoSpan);
				
				String fensiNum = String.valueOf(numsMap.get("fsnum"));
				wordtoSpan = new SpannableString(fensiNum+"\n粉丝");
				wordtoSpan.setSpan(new AbsoluteSizeSpan(spanSize*16), 0,fensiNum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvFens.setText(wordtoSpan);
				
				// This reads udetail, so numsMap should only be set once setUdetail has supplied a
				// non-null user.
				if(udetail.sex == 1){
					tvLel.setBackgroundResource(R.drawable.grade_bg_male);
				}else{
					tvLel.setBackgroundResource(R.drawable.grade_bg_female);
				}
				tvLel.setText(StringUtil.Point2Level(udetail.points));
			}
			
		}
	}
	public void setUdetail(UserDetail ud){
		this.udetail = ud;
		notifyDataSetChanged();
	}
	
	/**
	 * One listener shared by all header views; it dispatches on the clicked view's id and reads
	 * udetail when clicked.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_ident:
				Intent intent = new Intent(ctx,IdentActivity.class);
				ctx.startActivity(intent);
				break;
			case R.id.tv_todetail:
				ActivityUtil.toDetailInfo(ctx, udetail.uid);
				break;
			case R.id.tv_togz:
				// 0 opens the list of users this user follows and 1 opens their fans, matching
				// tv_togz and tv_tofensi.
				ActivityUtil.toAttention(ctx, 0,udetail.uid);
				break;
			case R.id.tv_tofensi:
				ActivityUtil.toAttention(ctx, 1,udetail.uid);
				break;
			case R.id.tv_tosend_flower:
				// Flower list mode 1 is sent flowers and 0 is received flowers.
				ActivityUtil.toFlower(ctx, 1,udetail.uid);
				break;
			case R.id.tv_toreceive_flower:
				ActivityUtil.toFlower(ctx, 0,udetail.uid);
				break;
			case R.id.btn_send_mail:
				ActivityUtil.toImdetail(ctx, udetail.uid,udetail.nickname,udetail.sex);
				break;
			case R.id.btn_weidian:
				ActivityUtil.toWeidian(ctx);
				break;
			case R.id.btn_add_gz:
				// The follow click is forwarded only if setContact supplied a callback; the button
				// is shown only when contactType is not -1.
				if(icallback != null){
					icallback.click();
				}
				break;
			}
		}
	};
	public interface IContactClick{
		public void click();
	}
}
