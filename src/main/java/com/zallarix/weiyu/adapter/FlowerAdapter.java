/*
 * Lists flower gifts as rows that show a user avatar, a count line, a voice title and a play
 * control. Rows are recycled through a ViewHolder stored as the view tag, and setContent rebinds
 * every field for each position. The context must be a FlowerActivity, whose getType chooses
 * between the 来自 and 送给 wording. Tapping an avatar opens either the logged-in user's own space or
 * the item user's space. One PlayListener is handed to each row's ItemPlay; it keeps the position
 * currently playing and redraws the whole list whenever the play state changes.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.FlowerActivity;
import com.zallarix.weiyu.model.FlowerItem;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.ItemPlay;

import java.util.List;

public class FlowerAdapter extends BaseAdapter{
 
	private List<FlowerItem> list;
	private Context context;
	/**
	 * Passed on to WyApi.setImage for every avatar, and changed with setLoadFromUrl.
	 */
	private boolean isLoadFromUrl = true;
	private static final String LOG_TAG = "FlowerAdapter";

	public FlowerAdapter(Context context, List<FlowerItem> list) {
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only a freshly inflated row has its views looked up; recycled rows reuse the holder
		// stored in their tag.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_flower, null);
			ViewHolder holder = new ViewHolder();
			holder.imageHead=(ImageView) view.findViewById(R.id.item_image_head);
			holder.imageView=(ImageView) view.findViewById(R.id.item_image);
			holder.imgFlower=(ImageView) view.findViewById(R.id.item_img_flower);
			holder.tvMsg=(TextView) view.findViewById(R.id.item_tv_msg);
			holder.tvTitle=(TextView) view.findViewById(R.id.item_tv_title);
			holder.itemPlay = (ItemPlay)view.findViewById(R.id.item_play);
			view.setTag(holder);
		}
		ViewHolder holder=(ViewHolder) view.getTag();
		setContent(holder, position);
		return view;
	}

	private void setContent(ViewHolder holder, int position) {
		// The click listener is set again on each bind, so a recycled row's avatar opens the
		// current item's user.
		final FlowerItem flowerItem=list.get(position);
		holder.imageHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A matching id while logged in opens the user's own space; any other case,
				// including a logged-out user, opens the item user's space.
				if (WyApplication.isLogin() && WyApplication.getUserId() == flowerItem.uId) {
					ActivityUtil.toMySpace(context);
				}
				else {
					ActivityUtil.toUSpace(context , flowerItem.uId);
				}
			}
		});
		
		StringBuilder builder = new StringBuilder();
		// Example: with type 0, 3 flowers and nick A give "x3 来自A".
		builder.append("x"+ flowerItem.flowerNum + " ");
		// The cast requires the adapter to be created with a FlowerActivity; type 0 uses 来自 and
		// any other value uses 送给.
		if (((FlowerActivity)context).getType()==0) {
			builder.append("来自"+ flowerItem.unick);
		} else {
			builder.append("送给"+ flowerItem.unick);
		}
		// Sex 1 gets the male images and color, and every other value gets the female set.
		if (flowerItem.sex == 1) {
			holder.imageView.setImageResource(R.drawable.item_image_listen_male);
			holder.imgFlower.setImageResource(R.drawable.flower_male);
			holder.tvMsg.setTextColor(context.getResources().getColor(R.color.male_color));
			holder.tvMsg.setText(builder);
		} else {
			holder.imageView.setImageResource(R.drawable.item_image_listen_female);
			holder.imgFlower.setImageResource(R.drawable.flower_female);
			holder.tvMsg.setTextColor(context.getResources().getColor(R.color.female_color));
			holder.tvMsg.setText(builder);
		}
		holder.tvTitle.setText(flowerItem.vTitle);
		holder.itemPlay.setPlayListener(playListener);
		// The shared playListener and the row position link this row to the single current-play
		// position kept below.
		holder.itemPlay.setPlay(flowerItem.sex, WyApi.getVoicePath(flowerItem.vId,flowerItem.Vtime),position);
		
        // Clearing the image and background before the load keeps a recycled row from showing the
        // previous item's avatar.
        holder.imageHead.setTag(position);
        holder.imageHead.setImageBitmap(null);
        holder.imageHead.setBackgroundDrawable(null);
        
    	// The URL is the configured base plus the item's relative imgUrl, and the item's sex is
    	// passed along as well.
    	WyApi.getInstance().setImage(holder.imageHead,
                new StringBuilder(String.valueOf(UrlString.getUrlBase())).append(flowerItem.imgUrl).toString(), 
                true,true,isLoadFromUrl,
                true, true, true, true,
                flowerItem.sex);
	}
	
	class ViewHolder  {
		ImageView imageHead;
		ImageView imageView;
		ImageView imgFlower;
		TextView tvMsg; 
		TextView tvTitle;
		ItemPlay itemPlay;
	 }
 
	public void setLoadFromUrl(boolean isLoadFromUrl) {
		this.isLoadFromUrl = isLoadFromUrl;
	} 
	
	protected int currPlayPos;  //全局变量，过滤播放和停止状态
	/**
	 * One listener shared by all rows: ItemPlay reports the playing position through
	 * setCurrPlayPos and reads it back with getCurrPlayPos.
	 */
	ItemPlay.PlayListener playListener = new ItemPlay.PlayListener() {
		
		@Override
		public void setCurrPlayPos(int pos) {
			currPlayPos=pos;
		}
		
		@Override
		public void playStateChange() {
			// Rebinds every visible row, so rows other than the tapped one can also update their
			// play state.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCurrPlayPos() {
			return currPlayPos;
		}
	};

}
