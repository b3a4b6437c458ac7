/*
 * Binds UserMessage entries to conversation rows showing avatar, nickname coloured by sex, time, a
 * last-message preview and an unread dot. getView reuses rows through a ViewHolder tag, and
 * fillHolder rebinds every field, including a new click listener that opens USpaceActivity with
 * the entry's userid under "EXTRA_UID". setMsg reduces animated emoticons and voice messages to
 * fixed labels and otherwise runs the text through StringUtil conversions. isLoadFromUrl is
 * forwarded to the avatar loader.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.model.UserMessage;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.Emotion;
import com.zallarix.weiyu.utils.StringUtil;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.List;

public class UMessageAdatpter extends BaseAdapter{

	private List<UserMessage> list;
	private Context ctx;
	private boolean isLoadFromUrl = true;
	
	public UMessageAdatpter(Context context,List<UserMessage> datas) {
		this.list = datas;
		this.ctx = context;
	}
	/**
	 * @param isLoadFromUrl true 有网络联接
	 */
	public void setLoadFromUrl(boolean isLoadFromUrl) {
		this.isLoadFromUrl = isLoadFromUrl;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	class ViewHolder
	{
		ImageView identView;
		TextView msgView;
		TextView timeView;
		TextView nickView;
		ImageView reddot;
	}
	
	@Override
	public View getView(int i, View view, ViewGroup vg) {
		UserMessage um = list.get(i);
		ViewHolder holder;
		if(view==null)
		{
			holder = new ViewHolder();
			// Passing the parent with attach set to false lets the row take layout params from the
			// list without being added to it here.
			view = LayoutInflater.from(ctx).inflate(R.layout.item_imlist, vg, false);
			holder.identView = (ImageView)view.findViewById(R.id.img_ident);
			holder.nickView = (TextView)view.findViewById(R.id.tv_nick);
			holder.msgView = (TextView)view.findViewById(R.id.tv_lastmsg);
			holder.timeView = (TextView)view.findViewById(R.id.tv_time);
			holder.reddot = (ImageView)view.findViewById(R.id.img_unread);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		// The avatar view is tagged with the row position on every bind, so the tag follows
		// recycling.
		holder.identView.setTag(i);
		fillHolder(um,holder);
		return view;
	}
	
	void fillHolder(final UserMessage um,ViewHolder holder)
	{
		holder.timeView.setText(TimeUtil.Date2Str2(um.msgTime));
		setMsg(holder.msgView, um.lastMsg, um.systype);
		holder.nickView.setText(um.name);
		if(um.sex==1){
			holder.nickView.setTextColor(ctx.getResources().getColor(R.color.male_color));
		}else{
			holder.nickView.setTextColor(ctx.getResources().getColor(R.color.female_color));
		}
		
		// Only the value 1 shows the dot; INVISIBLE rather than GONE keeps its space so rows do
		// not shift.
		if(um.unread==1){
			//show
			holder.reddot.setVisibility(View.VISIBLE);
		}else{
			holder.reddot.setVisibility(View.INVISIBLE);
		}
		
		holder.identView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, USpaceActivity.class);
				intent.putExtra("EXTRA_UID",um.userid);
				ctx.startActivity(intent);
			}
		});
		
		// Clearing both image and background keeps a recycled row from showing the previous
		// sender's avatar until the new one loads.
		holder.identView.setImageBitmap(null);
		holder.identView.setBackgroundDrawable(null);
		
		WyApi.getInstance().setImage(holder.identView,UrlString.getUrlBase()+um.identPath(), true,true, isLoadFromUrl, true, true, true, true,um.sex);
	}
	
	void setMsg(TextView tv,String orgStr,int msgCode){
		
		// Checks run in order: a GIF emoticon string wins, then any text starting with "[语音]" is
		// shown as just that label, e.g. "[语音]12" shows "[语音]"; only other text passes msgCode to
		// SpecialMsg and then gets face conversion.
		if(Emotion.isGifStr(orgStr))
		{
			tv.setText("[动态表情]");
		}
		else if(orgStr.startsWith("[语音]")){
			tv.setText("[语音]");
		}
		else
		{
			String msgString = StringUtil.SpecialMsg(msgCode, orgStr);
			tv.setText(StringUtil.convertFace(msgString));
		}
	}
	
	
	
	
	OnClickListener clickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
		}
	};
	

}
