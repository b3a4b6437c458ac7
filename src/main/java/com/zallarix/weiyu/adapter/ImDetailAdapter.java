/*
 * Feeds a chat ListView from a shared list of ImMessage objects. getItemViewType maps each message
 * to one of fifteen row kinds: time stamp, text, photo, asking-photo, voice, commented voice,
 * location and gif emotion. Each kind except the time stamp comes in a left form for other senders
 * and a right form for the current user. getView inflates the matching layout, and a per-kind
 * ViewHolder binds only that kind's widgets, fills them and wires their clicks. Voice playback
 * goes through the SimplePlayer instance, and player callbacks call notifyDataSetChanged so
 * setPlayAnim can redraw the row marked by currPlayPos.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.BaiduMapActivity;
import com.zallarix.weiyu.activity.BigImgActivity;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.model.ImMessage;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.Emotion;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.gifview.GifView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面IM消息对话 adapter
 */
public class ImDetailAdapter extends BaseAdapter {
	private final static String LOG_TAG = ImDetailAdapter.class.getSimpleName();

	/**
	 * The caller's list is kept by reference, so rows reflect later changes once
	 * notifyDataSetChanged runs, and getImgs scans it whole on each photo tap.
	 */
	private List<ImMessage> list;
	private Context ctx;
	/**
	 * Index into list of the voice row last clicked for playback, with -1 meaning none; being an
	 * index, it needs addCurrPlayPos when messages are prepended.
	 */
	private int currPlayPos = -1;

	/**
	 * Must equal the length of layouts and exceed every TYPE_ value, since getView uses the type
	 * as an index into layouts and the ListView recycles views per type.
	 */
	private final static int TYPE_COUNT = 15;
	private final static int TYPE_TIME = 0;
	// 文字
	private static final int TYPE_TEXT_LEFT = 1;
	private static final int TYPE_TEXT_RIGHT = 2;
	// 图像
	private final static int TYPE_PHOTO_LEFT = 3;
	private final static int TYPE_PHOTO_RIGHT = 4;
	/**
	 * Asking-photo rows reuse the photo layouts and differ only in that setViewsContent makes
	 * tvDes visible.
	 */
	private final static int TYPE_ASK_PHOTO_LEFT = 5;
	private final static int TYPE_ASK_PHOTO_RIGHT = 6;
	// 心声
	private final static int TYPE_VOICE_LEFT = 7;
	private final static int TYPE_VOICE_RIGHT = 8;
	/**
	 * Commented-voice rows reuse the voice layouts and additionally bind linearComm and tvTip.
	 */
	private final static int TYPE_COMM_VOCIE_LEFT = 9;
	private final static int TYPE_COMM_VOCIE_RIGHT = 10;
	private final static int TYPE_LOCATION_LEFT = 11;
	private final static int TYPE_LOCATION_RIGHT = 12;

	private final static int TYPE_GIF_EMOTION_LEFT = 13;
	private final static int TYPE_GIF_EMOTION_RIGHT = 14;

	/**
	 * Indexed by view type, so entries must stay in the same order as the TYPE_ constants.
	 */
	private final int[] layouts = new int[] { R.layout.item_chat_time,
			R.layout.item_chat_text_left, R.layout.item_chat_text_right,
			R.layout.item_chat_img_left, R.layout.item_chat_img_right,
			R.layout.item_chat_img_left, R.layout.item_chat_img_right,
			R.layout.item_chat_voice_left, R.layout.item_chat_voice_right,
			R.layout.item_chat_voice_left, R.layout.item_chat_voice_right,
			R.layout.item_chat_location_left,
			R.layout.item_chat_location_right, R.layout.item_chat_gif_left,
			R.layout.item_chat_gif_right };

	private SimplePlayer player; // 播声音

	public ImDetailAdapter(List<ImMessage> datas, Context context) {
		super();
		this.list = datas;
		this.ctx = context;
		player = SimplePlayer.getInstance();
		// Redraws all rows whenever playback stops, starts or begins loading so setPlayAnim can
		// move the animation; pause leaves the rows as they are.
		player.setCallback(new SimplePlayer.IPlayCallback() {

			@Override
			public void stop() {
				notifyDataSetChanged();
			}

			@Override
			public void playing() {
				notifyDataSetChanged();
			}

			@Override
			public void pause() {

			}

			@Override
			public void loading() {
				notifyDataSetChanged();
			}
		});

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position itself serves as the id, so ids shift when messages are inserted ahead of a
		// row.
		return arg0;
	}

	@Override
	public int getItemViewType(int position) {
		// Messages are classified by sysType, then given a side by comparing sendUser with the
		// current user id, where equal selects the RIGHT variant. Any sysType not listed, other
		// than -1, becomes a gif row when Emotion.isGifStr accepts the content, and a text row
		// otherwise. Example: sysType 103 sent by someone else gives TYPE_VOICE_LEFT (7).
		int result = TYPE_TIME;
		ImMessage msg = list.get(position);
		switch (msg.sysType) {
		case -1:
			result = TYPE_TIME;
			break;
		case 104:
			result = msg.sendUser == WyApplication.getUserId() ? TYPE_LOCATION_RIGHT
					: TYPE_LOCATION_LEFT;
			break;
		case 105:
			result = msg.sendUser == WyApplication.getUserId() ? TYPE_PHOTO_RIGHT
					: TYPE_PHOTO_LEFT;
			break;
		case 106:
			result = msg.sendUser == WyApplication.getUserId() ? TYPE_ASK_PHOTO_RIGHT
					: TYPE_ASK_PHOTO_LEFT;
			break;
		case 102:
		case 103:
			result = msg.sendUser == WyApplication.getUserId() ? TYPE_VOICE_RIGHT
					: TYPE_VOICE_LEFT;
			break;
		case 107:
			result = msg.sendUser == WyApplication.getUserId() ? TYPE_COMM_VOCIE_RIGHT
					: TYPE_COMM_VOCIE_LEFT;
			break;
		default:
			if (Emotion.isGifStr(msg.content)) {
				result = msg.sendUser == WyApplication.getUserId() ? TYPE_GIF_EMOTION_RIGHT
						: TYPE_GIF_EMOTION_LEFT;
			} else {

				result = msg.sendUser == WyApplication.getUserId() ? TYPE_TEXT_RIGHT
						: TYPE_TEXT_LEFT;
			}
			break;
		}

		return result;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuse relies on convertView coming from a row of the same type, which the ListView
		// provides because getViewTypeCount reports all fifteen types.
		View v = convertView;
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (v == null) {
			v = LayoutInflater.from(ctx).inflate(layouts[type], null);
			holder = new ViewHolder(type);
			holder.findViews(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// Content and listeners are rebound on every call, since a recycled holder still carries
		// the previous message's data and click targets.
		holder.setViewsContent(position);
		holder.setViewsListener(position);
		return v;
	}

	// 适配器list最前面插入消息循环用
	public void addCurrPlayPos(int size) {
		// Shifts the playing index by the number of messages inserted at the front so the
		// animation stays on the same message, while -1 stays -1. Example: with row 3 playing and
		// 20 older messages prepended, the index becomes 23.
		if (currPlayPos >= 0)
			currPlayPos += size;
	}

	/**
	 * Holds the widgets of one row kind. Only the fields that findViews sets for its type are
	 * non-null, and setViewsContent and setViewsListener switch on the same type so they touch
	 * only those fields.
	 */
	private class ViewHolder {
		private int type; // a instance of this class per type
		
		private TextView tvTip;
		private FrameLayout frameVoice;
		private LinearLayout linearPhoto;
		private LinearLayout linearComm;
		private LinearLayout linearLocation;

		private ImageView imgView;
		private ImageView imgIdent;
		private ImageView imgWrong;
		private ImageView imgVoice;
		private ImageView imgLocation;

		private ProgressBar progSend;

		private TextView tvContent;
		private TextView tvTime;
		private TextView tvDes;
		private TextView tvVlong;
		private TextView tvLocation;
		
		private GifView gifView;

		public ViewHolder(int type) {
			this.type = type;
		}

		public void setViewsListener(final int position) {

			View.OnClickListener onClickListener = new View.OnClickListener() {
				// msg and pos are captured when the listener is built; a new listener is made on
				// every getView, so they follow the row's current position.
				ImMessage msg = list.get(position);
				int pos = position;

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					// Avatar taps open a profile and finish the chat screen, so both casts require
					// ctx to be an ImDetailActivity.
					case R.id.img_ident_left: {
						ActivityUtil.toUSpace(ctx, msg.sendUser);
						((ImDetailActivity) ctx).finish();
					}
						break;
					case R.id.img_ident_right: {
						ActivityUtil.toMySpace((ImDetailActivity) ctx, 256);
						((ImDetailActivity) ctx).finish();
					}
						break;
					case R.id.linear_photo:
						// Only messages with state 1 open the viewer. The viewer gets every image
						// URL in list order, and the start index is the first occurrence of this
						// message's URL in that list.
						if (list.get(pos).state == 1) {
							Intent ii = new Intent(ctx, BigImgActivity.class);
							ArrayList<String> imgsList = getImgs();
							ii.putStringArrayListExtra("EXTRA_LIST", imgsList);
							ii.putExtra("EXTRA_POSITION", imgsList
									.indexOf(getImgPath(msg.content)));
							ctx.startActivity(ii);
						}
						break;
					case R.id.linear_voice_comm: {
						Intent i = new Intent(ctx, VDetailActivity.class);
						String vid = msg.forguid;
						i.putExtra("vid", vid);
						ctx.startActivity(i);
					}
						break;
					// Both voice frames go through clickVoice, so commented-voice rows also play
					// on tap.
					case R.id.fram_voice_left:
					case R.id.fram_voice_right:
						clickVoice(pos);
						break;
					case R.id.linear_location: {
						Intent intent = new Intent(ctx, BaiduMapActivity.class);
						// Location content is split on | into coordinates and address, then the
						// coordinates are split on -. Example: for "12.5-40.25|Main St", x is
						// 12.5, y is 40.25 and the address is Main St.
						String[] strArr = msg.content.split("\\|");
						String[] strLoc = strArr[0].split("-");
						intent.putExtra("EXTRA_POINT_X",
								Double.parseDouble(strLoc[0]));
						intent.putExtra("EXTRA_POINT_Y",
								Double.parseDouble(strLoc[1]));
						intent.putExtra("EXTRA_ADDRESS", strArr[1]);
						intent.putExtra("SEND_TO_USER",
								((ImDetailActivity) ctx).getHernick());
						intent.putExtra("TYPE", 1);
						ctx.startActivity(intent);
					}
						break;

					case R.id.gif_view:
						// A tap replays the gif animation once.
						gifView.setStartOnce();
						break;
					}

				}
			};

			// Time and text rows get no row-level listener, and text rows receive only the avatar
			// listener below.
			switch (type) {
			case TYPE_LOCATION_LEFT:
			case TYPE_LOCATION_RIGHT:
				linearLocation.setOnClickListener(onClickListener);
				break;
			case TYPE_TIME:
				break;
			case TYPE_TEXT_LEFT:
				break;
			case TYPE_TEXT_RIGHT:
				break;
			case TYPE_PHOTO_LEFT:
			case TYPE_PHOTO_RIGHT:
			case TYPE_ASK_PHOTO_LEFT:
			case TYPE_ASK_PHOTO_RIGHT:
				linearPhoto.setOnClickListener(onClickListener);
				break;
			case TYPE_VOICE_LEFT:
			case TYPE_VOICE_RIGHT:
				frameVoice.setOnClickListener(onClickListener);
				break;
			case TYPE_COMM_VOCIE_LEFT:
			case TYPE_COMM_VOCIE_RIGHT:
				linearComm.setOnClickListener(onClickListener);
				frameVoice.setOnClickListener(onClickListener);
				break;
			case TYPE_GIF_EMOTION_LEFT:
			case TYPE_GIF_EMOTION_RIGHT:
				gifView.setOnClickListener(onClickListener);
				break;
			}

			// imgIdent is null only for time rows, which have no avatar.
			if (imgIdent != null)
				imgIdent.setOnClickListener(onClickListener);
		}

		/**
		 * Collects the full image URLs of all photo and asking-photo messages (sysType 105 and
		 * 106) with non-empty content, keeping list order.
		 */
		private ArrayList<String> getImgs() {
			ArrayList<String> imgList = new ArrayList<String>();
			for (ImMessage im : list) {
				if (im.sysType == 105 || im.sysType == 106) {
					if (!TextUtils.isEmpty(im.content))
						imgList.add(getImgPath(im.content));
				}
			}
			return imgList;
		}

		protected void clickVoice(int pos) {
			if (list.get(pos).state == 1) { // 只处理成功发送的消息
				// A tap on a different row moves currPlayPos there and starts its vpath. Tapping
				// the current row again restarts it when the player is idle and stops it
				// otherwise.
				if (pos != currPlayPos) {
					currPlayPos = pos;
					player.PalyVoice(list.get(pos).vpath);
				} else {
					if (player.getState() == SimplePlayer.MEDIA_IDLE)
						player.PalyVoice(list.get(pos).vpath);
					else
						player.stop();
				}
			}

		}

		/**
		 * Every kind except time sets the avatar first. RIGHT kinds other than commented voice
		 * also call setState, since only their layouts bind progSend and imgWrong.
		 */
		public void setViewsContent(int position) {
			ImMessage msg = list.get(position);
			switch (type) {
			case TYPE_LOCATION_LEFT:
				setIndent(msg);
				setLocation(msg);
				break;
			case TYPE_LOCATION_RIGHT:
				setIndent(msg);
				setLocation(msg);
				setState(msg);
				break;
			case TYPE_TIME:
				tvTime.setText(TimeUtil.Date2Str(msg.sendDate));
				break;
			case TYPE_TEXT_LEFT:
				setIndent(msg);
				Emotion.setTextWithEmotion(
						tvContent,
						msg.content,
						(int) ctx.getResources().getDimension(
								R.dimen.chat_tv_emotion_height));
				break;
			case TYPE_TEXT_RIGHT:
				setIndent(msg);
				Emotion.setTextWithEmotion(
						tvContent,
						msg.content,
						(int) ctx.getResources().getDimension(
								R.dimen.chat_tv_emotion_height));
				setState(msg);
				break;
			case TYPE_PHOTO_LEFT:
				setIndent(msg);
				setImage(msg);
				break;
			case TYPE_PHOTO_RIGHT:
				setIndent(msg);
				setImage(msg);
				setState(msg);
				break;
			case TYPE_ASK_PHOTO_LEFT:
				setIndent(msg);
				setImage(msg);
				// Only the asking-photo kinds reach this call, so plain photo rows keep tvDes as
				// their layout defines it.
				tvDes.setVisibility(View.VISIBLE);
				break;
			case TYPE_ASK_PHOTO_RIGHT:
				setIndent(msg);
				setImage(msg);
				tvDes.setVisibility(View.VISIBLE);
				setState(msg);
				break;
			case TYPE_VOICE_LEFT:
				setIndent(msg);
				// Reads currPlayPos and the player state, which change between rebinds triggered
				// by the player callbacks.
				setPlayAnim(position);
				setWqy(msg);
				break;
			case TYPE_VOICE_RIGHT:
				setIndent(msg);
				setPlayAnim(position);
				setState(msg);
				setWqy(msg);
				break;
			case TYPE_COMM_VOCIE_LEFT:
				setIndent(msg);
				setPlayAnim(position);
				checkOther(msg);
				setWqy(msg);
				linearComm.setVisibility(View.VISIBLE);
				break;
			case TYPE_COMM_VOCIE_RIGHT:
				setIndent(msg);
				setPlayAnim(position);
				checkOther(msg);
				setWqy(msg);
				linearComm.setVisibility(View.VISIBLE);
				break;
			case TYPE_GIF_EMOTION_LEFT:
				setIndent(msg);
				setGif(msg);
				break;
			case TYPE_GIF_EMOTION_RIGHT:
				setIndent(msg);
				setGif(msg);
				setState(msg);
				break;
			}
		}
		
		/**
		 * Looks up only the widgets used by this holder's type. Photo and asking-photo share the
		 * same ids, as do voice and commented voice, apart from tvTip and linearComm.
		 */
		public void findViews(View v) {
			switch (type) {
			case TYPE_TIME:
				tvTime = (TextView) v.findViewById(R.id.tv_chat_time);
				break;
			case TYPE_TEXT_LEFT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				tvContent = (TextView) v.findViewById(R.id.tv_content_left);
				break;
			case TYPE_TEXT_RIGHT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				tvContent = (TextView) v.findViewById(R.id.tv_content_right);
				imgWrong = (ImageView) v.findViewById(R.id.img_wrong);
				progSend = (ProgressBar) v.findViewById(R.id.prog_send);
				break;
			case TYPE_PHOTO_LEFT:
			case TYPE_ASK_PHOTO_LEFT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				imgView = (ImageView) v.findViewById(R.id.img_photo_left);
				tvDes = (TextView) v.findViewById(R.id.tv_ask_left);
				linearPhoto = (LinearLayout) v.findViewById(R.id.linear_photo);
				break;
			case TYPE_PHOTO_RIGHT:
			case TYPE_ASK_PHOTO_RIGHT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				imgView = (ImageView) v.findViewById(R.id.img_photo_right);
				tvDes = (TextView) v.findViewById(R.id.tv_ask_right);
				imgWrong = (ImageView) v.findViewById(R.id.img_wrong);
				progSend = (ProgressBar) v.findViewById(R.id.prog_send);
				linearPhoto = (LinearLayout) v.findViewById(R.id.linear_photo);
				break;
			case TYPE_VOICE_LEFT:
				frameVoice = (FrameLayout) v.findViewById(R.id.fram_voice_left);
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				imgVoice = (ImageView) v.findViewById(R.id.img_voice_left);
				tvVlong = (TextView) v.findViewById(R.id.tv_vlong_left);
				break;
			case TYPE_VOICE_RIGHT:
				frameVoice = (FrameLayout) v.findViewById(R.id.fram_voice_right);
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				imgVoice = (ImageView) v.findViewById(R.id.img_voice_right);
				tvVlong = (TextView) v.findViewById(R.id.tv_vlong_right);
				imgWrong = (ImageView) v.findViewById(R.id.img_wrong);
				progSend = (ProgressBar) v.findViewById(R.id.prog_send);
				break;
			case TYPE_COMM_VOCIE_LEFT:
				frameVoice = (FrameLayout) v.findViewById(R.id.fram_voice_left);
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				imgVoice = (ImageView) v.findViewById(R.id.img_voice_left);
				tvVlong = (TextView) v.findViewById(R.id.tv_vlong_left);
				tvTip = (TextView) v.findViewById(R.id.tv_voice_tip);
				linearComm = (LinearLayout) v.findViewById(R.id.linear_voice_comm);
				break;
			case TYPE_COMM_VOCIE_RIGHT:
				frameVoice = (FrameLayout) v.findViewById(R.id.fram_voice_right);
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				imgVoice = (ImageView) v.findViewById(R.id.img_voice_right);
				tvVlong = (TextView) v.findViewById(R.id.tv_vlong_right);
				tvTip = (TextView) v.findViewById(R.id.tv_voice_tip);
				linearComm = (LinearLayout) v.findViewById(R.id.linear_voice_comm);
				break;
			case TYPE_LOCATION_LEFT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				linearLocation = (LinearLayout) v
						.findViewById(R.id.linear_location);
				imgLocation = (ImageView) v.findViewById(R.id.img_location_left);
				tvLocation = (TextView) v.findViewById(R.id.tv_location_left);
				break;
			case TYPE_LOCATION_RIGHT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				linearLocation = (LinearLayout) v
						.findViewById(R.id.linear_location);
				imgLocation = (ImageView) v
						.findViewById(R.id.img_location_right);
				tvLocation = (TextView) v.findViewById(R.id.tv_location_right);
				imgWrong = (ImageView) v.findViewById(R.id.img_wrong);
				progSend = (ProgressBar) v.findViewById(R.id.prog_send);
				break;
			case TYPE_GIF_EMOTION_LEFT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_left);
				gifView = (GifView) v.findViewById(R.id.gif_view);
				break;
			case TYPE_GIF_EMOTION_RIGHT:
				imgIdent = (ImageView) v.findViewById(R.id.img_ident_right);
				gifView = (GifView) v.findViewById(R.id.gif_view);
				imgWrong = (ImageView) v.findViewById(R.id.img_wrong);
				progSend = (ProgressBar) v.findViewById(R.id.prog_send);
				break;
			}
			
		}

		private void setGif(ImMessage msg){
			gifView.setSrc(Emotion.getGifId(msg.content));
		}
		
		private void setState(ImMessage msg) {
			// State 0 shows the progress bar, state 2 shows the error icon, and any other value
			// hides both.
			if (msg.state == 0) {
				progSend.setVisibility(View.VISIBLE);
				imgWrong.setVisibility(View.GONE);
			} else if (msg.state == 2) {
				progSend.setVisibility(View.GONE);
				imgWrong.setVisibility(View.VISIBLE);
			} else {
				progSend.setVisibility(View.GONE);
				imgWrong.setVisibility(View.GONE);
			}
		}

		private void setIndent(ImMessage msg) {
			// Cleared first so a recycled row does not keep the previous sender's avatar while
			// WyApi loads this one.
			imgIdent.setImageDrawable(null);
			imgIdent.setBackgroundDrawable(null);
			WyApi.getInstance().setImage(
					imgIdent,
					UrlString.getUrlBase() + WyApi.getIdent(msg.sendUser), true,
					true, true, msg.sex);
		}

		private void setImage(ImMessage msg) {
			String res = msg.content;
			if (res == null) {
				imgView.setImageResource(R.drawable.loading);
			} else {
				// Characters 8-11 and 12-15 of content are hex width and height, scaled by the
				// screen density truncated to int. Example: "0064" and "004B" at density 2.0 give
				// 200 by 150, while at 1.5 the density truncates to 1, giving 100 by 75. A parse
				// failure is passed to the crash handler and the previous size is kept.
				String path = getImgPath(res);
				ViewGroup.LayoutParams lp = imgView.getLayoutParams();
				try {
					lp.width = Integer.parseInt(res.substring(8, 12), 16)
							* (int) ScreenUtil.getDensity(ctx);
					lp.height = Integer.parseInt(res.substring(12, 16), 16)
							* (int) ScreenUtil.getDensity(ctx);
				} catch (Exception e) {
					WyApplication.getCrashHandler().handleException(e);
				}
				imgView.setLayoutParams(lp);
				// Removes the previous bitmap before loading so a recycled view does not show
				// another message's photo.
				imgView.setImageBitmap(null);
				WyApi.getInstance().setBigImage(imgView, path, false, null);
			}
		}

		private String getImgPath(String content) {
			if (content == null)
				return "";
			else {
				// The first eight hex characters are a time in seconds, scaled to milliseconds for
				// Date; for example "00000010" gives 16 s, or 16000 ms. WyApi.getImgPath builds
				// the rest of the path from that Date and the content.
				long imgTime = Long.parseLong(content.substring(0, 8), 16);
				Date dt = new Date(imgTime * 1000);
				String path = UrlString.getUrlBase()
						+ WyApi.getImgPath(dt, content);
				return path;
			}
		}

		/** 显示位置消息中 "|" 之后的地址文字 */
		private void setLocation(ImMessage msg) {
			String res = msg.content;
			int index = res.indexOf("|");
			// Text after the first | is shown. With no |, or with | at index 0, the whole content
			// is shown.
			if (index > 0) {
				res = "" + res.substring(index + 1);
			}
			tvLocation.setText(res);
		}

		/** 评论心声的提示文字 */
		void checkOther(ImMessage immsg) {
			if (immsg.sysType == 107) {
				// 如果是自己回复的，把[xx]替换掉
				if (immsg.sendUser == WyApplication.getUserId()) {
					// Edits msg.content in place, and the rewrite stays the same across rebinds
					// because the next pass finds the ] of the added [我]. Example: "[abc]nice"
					// becomes "[我]nice", and a second pass produces "[我]nice" again.
					int i = immsg.content.indexOf("]");
					immsg.content = immsg.content.substring(i + 1);
					immsg.content = "[我]" + immsg.content;
				}
				Emotion.setTextWithEmotion(
						tvTip,
						immsg.content,
						(int) ctx.getResources().getDimension(
								R.dimen.chat_tv_emotion_height));
			}

		}

		// 设置语音时长和播放路径
		void setWqy(ImMessage msg) {
			String content = msg.content;
			// Only sysType 102 messages of exactly 16 characters whose state is not 0 are parsed.
			// Other voice messages show whatever vlong and vpath they already hold.
			if (msg.sysType == 102 && content.length() == 16
					&& msg.state != 0) {
				// 从消息内容解析语音时长和路径
				String tmp = content.substring(8, 11);
				// Three hex digits give the length in seconds; for example "00F" gives 15, which
				// is displayed as 15''.
				msg.vlong = Integer.parseInt(tmp, 16);
				msg.vpath = WyApi.getVoicePath(content, msg.sendDate);
			}
			tvVlong.setText(msg.vlong + "''");
		}

		/**
		 * 根据播放情况和播放目标 设置 播放动画
		 * 
		 * @param pos
		 */
		void setPlayAnim(int pos) {
			// Only the current play row animates: playing uses the side-specific animation and
			// loading uses a shared one. Each animation starts only if it is not already running,
			// since the row is rebound on every player callback.
			if (currPlayPos == pos) {
				int state = player.getState();
				if (state == SimplePlayer.MEDIA_PLAY) {
					if (frameVoice.getId() == R.id.fram_voice_left) {
						imgVoice.setBackgroundResource(R.anim.playing_chat_left);
					} else if (frameVoice.getId() == R.id.fram_voice_right) {
						imgVoice.setBackgroundResource(R.anim.playing_chat_right);
					}
					AnimationDrawable anim = (AnimationDrawable) imgVoice
							.getBackground();
					if (!anim.isRunning())
						anim.start();
					return;
				} else if (state == SimplePlayer.MEDIA_LOADING) {
					imgVoice.setBackgroundResource(R.anim.loading);
					AnimationDrawable anim = (AnimationDrawable) imgVoice
							.getBackground();
					if (!anim.isRunning())
						anim.start();
					return;
				}
			}
			// Every other row falls back to a static side-specific icon, and so does the current
			// row when it is neither playing nor loading. This replaces any animated background a
			// recycled view still carries.
			imgVoice.clearAnimation();
			if (frameVoice.getId() == R.id.fram_voice_left) {
				imgVoice.setBackgroundResource(R.drawable.play_left_3);
			} else if (frameVoice.getId() == R.id.fram_voice_right) {
				imgVoice.setBackgroundResource(R.drawable.play_right_3);
			}

		}

	}
}
