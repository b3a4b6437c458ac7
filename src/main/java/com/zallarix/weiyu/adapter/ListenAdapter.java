/*
 * Binds ListenItem records to list rows, reusing inflated rows through a ViewHolder kept in each
 * row's tag. getView gets or creates the holder, then setContent fills the type-prefixed title,
 * counts, sex-based styling, the play widget and the avatar for that position. All rows share one
 * PlayListener whose currPlayPos records the playing position, and a play-state change calls
 * notifyDataSetChanged so visible rows are rebound against that value. isLoadFromUrl is forwarded
 * to the avatar loader.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.ListenItem;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.ItemPlay;
import com.zallarix.weiyu.widget.ItemPlay.PlayListener;

import java.util.List;

public class ListenAdapter extends BaseAdapter{

	private Context context;
	private List<ListenItem> list;
	private static final String LOG_TAG = "ListenAdapter";
	
	/**
	 * Defaults to true; the value is passed as-is into each avatar setImage call.
	 */
	private boolean isLoadFromUrl = true;


 	public ListenAdapter(Context context, List<ListenItem> list) {
		super();
		this.context = context;
		this.list = list;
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
	
	public void setLoadFromUrl(boolean isLoadFromUrl) {
		this.isLoadFromUrl = isLoadFromUrl;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row already carries its holder in the tag, so the findViewById lookups run
		// only once per inflated row.
		ViewHolder holder = null;
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_listen, null);
			holder = new ViewHolder();
			holder.imageHead = (ImageView) convertView.findViewById(R.id.item_image_head);
			holder.imageListen = (ImageView) convertView.findViewById(R.id.item_image_listen);
			holder.tvAgeSex = (TextView) convertView.findViewById(R.id.item_tv_age_sex);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.item_tv_title);
			holder.tvFlower = (TextView) convertView.findViewById(R.id.item_tv_flower);
			holder.tvShare = (TextView) convertView.findViewById(R.id.item_tv_share);
			holder.itemPlay = (ItemPlay) convertView.findViewById(R.id.item_play);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		setContent(holder, position);
		
		return convertView;
	}

	/**
	 * 设置当前播放的那条
	 * 播放一条就把其余停止了
	 * 
	 */
	private int currPlayPos = -1;
	/**
	 * One instance is shared by every row, so a position set by one row is what all the others
	 * read back.
	 */
	private PlayListener playListener = new PlayListener() {
		
		@Override
		public void setCurrPlayPos(int position) {
			currPlayPos = position;
		}
		
		@Override
		public void playStateChange() {
			notifyDataSetChanged();
		}
		
		@Override
		public int getCurrPlayPos() {
			return currPlayPos;
		}
	};
	
	
	private void setContent(ViewHolder holder,int position){
		final ListenItem li = list.get(position);
		holder.imageHead.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping your own avatar while logged in opens your own space; when not logged
				// in, every avatar opens the other user's space.
				if(WyApplication.isLogin()&&WyApplication.getUserId()==li.uId){
					ActivityUtil.toMySpace(context);
				}else{
					ActivityUtil.toUSpace(context, li.uId);
				}
			}
		});
		
		
		String title = li.vTitle;
		// The prefix depends on vType: 2 gives "[笑话]", 3 gives "[歌曲]", and any other value,
		// including 0 or 1, gives "[话题]".
		if(li.vType==2){
			title = "[笑话]"+title;
		}else if(li.vType==3){
			title = "[歌曲]"+title;
		}else{
			title = "[话题]"+title;
		}
		holder.tvTitle.setText(title);
		
		holder.tvFlower.setText("送花："+li.flowerNum);
		holder.tvShare.setText("分享："+li.shareNum);
		
		// Only sex 1 gets the male text, colour and icon; every other value falls to the female
		// styling.
		if(li.sex==1){
			holder.tvAgeSex.setText(li.age+" 男");
			holder.tvAgeSex.setTextColor(WyApplication.getInstance().getResources().getColor(R.color.male_color));
			holder.imageListen.setImageResource(R.drawable.item_image_listen_male);
		}else{
			holder.tvAgeSex.setText(li.age+" 女");
			holder.tvAgeSex.setTextColor(WyApplication.getInstance().getResources().getColor(R.color.female_color));
			holder.imageListen.setImageResource(R.drawable.item_image_listen_female);
		}
		
		holder.itemPlay.setPlayListener(playListener);
		// The row position is passed along so the play widget can compare it with the shared
		// currPlayPos.
		holder.itemPlay.setPlay(li.sex,WyApi.getVoicePath(li.vId,li.Vtime), position);
		holder.imageHead.setTag(position);
		
		// Clearing both image and background stops a recycled row from showing the previous item's
		// avatar while the new one loads.
		holder.imageHead.setImageBitmap(null);
		holder.imageHead.setBackgroundDrawable(null);
		
		WyApi.getInstance().setImage(holder.imageHead, UrlString.getUrlBase()+li.imgUrl, true, true, isLoadFromUrl, true, true,true,true, li.sex);
		
	}
	
	
	
	class ViewHolder{
		ImageView imageHead;
		ImageView imageListen;
		TextView tvAgeSex;
		TextView tvTitle;
		TextView tvFlower;
		TextView tvShare;
		ItemPlay itemPlay;
	}
	
	
}
