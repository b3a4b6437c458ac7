package com.zallarix.lib;

import android.content.Context;
import com.zallarix.weiyu.utils.TimeUtil;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.lib.modal.UMessage;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.VDetailActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UMsgAdatper extends BaseAdapter {
	private List<UMessage> list;

	private LayoutInflater inflater;
	private Context ctx;

	private ImgAsyncLoad asyncTool;

	private ListView lv;

	public UMsgAdatper(List<UMessage> msgs, ListView lView, Context context) {
		asyncTool = new ImgAsyncLoad();
		lv = lView;
		list = msgs;
		ctx = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_mail, null);
			// item_mail
			holder.ageview =  (TextView)convertView.findViewById(R.id.tv_uitem1_age);
			holder.nickView =  (TextView)convertView.findViewById(R.id.tv_uitem1_name);
			holder.levelView = (TextView) convertView.findViewById(R.id.tv_uitem1_level);
			holder.identView =  (ImageView)convertView.findViewById(R.id.img_uitem1_ident);
			holder.playView = (ImageButton)convertView.findViewById(R.id.imgbtn_uitem1_play);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_umail_time);
			holder.msgView = (TextView) convertView.findViewById(R.id.tv_umail_msg);
			holder.unreadView = (TextView) convertView.findViewById(R.id.tv_unread);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		setItem(list.get(position), holder);
		return convertView;
	}

	private void setItem(final UMessage uMessage, ViewHolder holder) {
		holder.ageview.setText(String.valueOf(TimeUtil.age(uMessage.birthday)));
		holder.nickView.setText(uMessage.name);
		
		// the async callback looks the avatar view up by this tag
		holder.identView.setTag(uMessage.GetIdent());
		holder.identView.setImageBitmap(null);
		Bitmap tmpbmp = asyncTool.loadBitmap(uMessage.GetIdent(),
				uMessage.GetIdent(), uMessage.sex,
				new ImgAsyncLoad.ImageCallBack() {

					@Override
					public void loadSuc(Bitmap bmp, String tagName) {
						
						ImageView iView =(ImageView)lv.findViewWithTag(tagName);
						if (iView != null) {
							iView.setImageBitmap(bmp);
						}
					}
				});

		if (tmpbmp != null) {
			holder.identView.setImageBitmap(tmpbmp);
		} else {
			if (uMessage.sex == 1) {
				holder.identView.setImageResource(R.drawable.man_default);
			} else {
				holder.identView.setImageResource(R.drawable.woman_default);
			}
		}

		
		holder.levelView.setText(uMessage.level);
		final String vid = uMessage.voiceId;
		
		if (uMessage.sex == 0) {
			holder.ageview.setBackgroundResource(R.drawable.btn_woman);
		} else {
			holder.ageview.setBackgroundResource(R.drawable.btn_man);
		}

		if (uMessage.voiceId.length() == 0) {
			holder.playView.setVisibility(View.GONE);
		} else {
			holder.playView.setVisibility(View.VISIBLE);
			holder.playView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ToVoiceDetail(vid);
				}
			});
		}
		
		if (uMessage.lastMsg.startsWith("[语音]")) {
			holder.msgView.setText("[语音]");
		}else
		{
			String msgString = uMessage.lastMsg;
			holder.msgView.setText(UtilTools.ImgSpanable(UtilTools.SpecialMsg(uMessage.systype, msgString)));
			holder.msgView.setBackgroundDrawable(null);
		}
		String timeStr =  convertTime(uMessage.msgTime);
		holder.timeView.setText(timeStr);
		if (uMessage.unread > 0)
		{
			holder.unreadView.setVisibility(View.VISIBLE);
			String strnum = String.valueOf(uMessage.unread);
			if (uMessage.unread > 99) {
				strnum = "99";
			}
			holder.unreadView.setText(strnum);
		}else
		{
			holder.unreadView.setVisibility(View.INVISIBLE);
		}
	}

	String convertTime(Date dt) {
		Date now = new Date();
		String s = null;
		if (now.getYear() == dt.getYear() && now.getMonth() == dt.getMonth() && now.getDate() == dt.getDate()) {
			SimpleDateFormat smf = new SimpleDateFormat("HH:mm");
			s = smf.format(dt);
		}else
		{
			SimpleDateFormat smf = new SimpleDateFormat("MM-dd");
			s = smf.format(dt);
		}
		return s;
	}
	
	void ToVoiceDetail(String vid)
	{
		Intent intent = new Intent(ctx, VDetailActivity.class);
		intent.putExtra("EXTRA_VID_KEY", vid);
		ctx.startActivity(intent);
	}

	private class ViewHolder {
		public TextView levelView;
		
		public ImageView identView;
		
		public ImageButton playView;
		public TextView ageview;
		public TextView nickView;
		public TextView timeView;
		public TextView msgView;
		public TextView unreadView;
	}
}
