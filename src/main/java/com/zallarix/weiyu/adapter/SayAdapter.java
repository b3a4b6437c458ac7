/*
 * Lists a fixed header row followed by one row per SayItem. Position 0 always uses the header
 * layout with three recording buttons; position n above 0 maps to list item n-1, so the count is
 * one more than the list size and an empty list still shows the header. getViewTypeCount returns
 * 2, so the recycled view handed to getView was built for the same type, which is what makes
 * casting its tag to the matching holder valid.
 */
package com.zallarix.weiyu.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.SayItem;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DeviceUtil;

import java.util.List;

public class SayAdapter extends BaseAdapter{

	/**
	 * These values must stay distinct and below getViewTypeCount, since the list uses them to
	 * index its recycled-view pools.
	 */
	private final int ITEM_VIEW_TYPE_1 = 0;
	private final int ITEM_VIEW_TYPE_2 = 1;
	
	private Activity context;

	private List<SayItem> list;
	
	private static final String LOG_TAG = "SayAdapter";

 	public SayAdapter(Activity context, List<SayItem> list) {
		super();
		this.context = context;
		this.list = list;
	}

	
	@Override
	public int getItemViewType(int position) {
		
		if(position == 0)
			return ITEM_VIEW_TYPE_1;
		else{
			return ITEM_VIEW_TYPE_2;
		}
		
	}
	
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getCount() {
		// The extra slot is the header, e.g. 3 items give a count of 4, with positions 1 to 3
		// showing items 0 to 2.
		return list.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// The header has no backing item, so position 0 yields null.
		return (position == 0?null:list.get(position-1));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int type = getItemViewType(position);
		
		ViewHolder1 holder1 = null;
		ViewHolder2 holder2 = null;
		
		// Only the holder matching this position's type is created or fetched; the other stays
		// null and is never used in the binding switch below.
		if(convertView==null){
			switch (type) {
			case ITEM_VIEW_TYPE_1:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_say_1, null);
				holder1 = new ViewHolder1();
				holder1.imgRecord = (ImageView) convertView.findViewById(R.id.item_image_view_record);
				holder1.imgSong = (ImageView) convertView.findViewById(R.id.item_image_view_song);
				holder1.imgJoke = (ImageView) convertView.findViewById(R.id.item_image_view_joke);
				convertView.setTag(holder1);			
				break;
				
			case ITEM_VIEW_TYPE_2:
				convertView = LayoutInflater.from(context).inflate(R.layout.item_say_2, null);
				holder2 = new ViewHolder2();
				holder2.tvPoint = (TextView) convertView.findViewById(R.id.item_tv_point);
				holder2.tvTitle = (TextView) convertView.findViewById(R.id.item_tv_title);
				holder2.tvWeiDian = (TextView) convertView.findViewById(R.id.item_tv_weidian);
				convertView.setTag(holder2);
				
				break;
			}
	
		}else{
			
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
			setListen(holder1);
			break;

		case ITEM_VIEW_TYPE_2:
			// Subtracting one skips the header slot to reach the backing item.
			setContent(holder2,list.get(position-1));
			break;
		}
		
		
		return convertView;
	}

	private void setContent(ViewHolder2 holder,SayItem sayItem){
		// Only the title comes from the item; the other two labels are filled with constant text.
		holder.tvTitle.setText(sayItem.vTitle);
		holder.tvWeiDian.setText("微点："+1);
		holder.tvPoint.setText("积分："+3);
	}
	
	
	/**
	 * Listeners are reattached on every bind; each button opens its recording screen only when the
	 * network is connected and otherwise does nothing.
	 */
	private void setListen(ViewHolder1  holder){
		
		holder.imgRecord.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DeviceUtil.isNetworkConnected(context)){
					ActivityUtil.toSuiyiRecord(context);
				}
				
			}
		});
		
		holder.imgSong.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DeviceUtil.isNetworkConnected(context)){
					ActivityUtil.toMusicRecord(context);
				}
			}
		});
		
		holder.imgJoke.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DeviceUtil.isNetworkConnected(context)){
					ActivityUtil.toJokeRecord(context);
				}
			}
		});
		
	}
	
	
	
	class ViewHolder1{
		ImageView imgRecord;
		ImageView imgSong;
		ImageView imgJoke;
	}
	
	class ViewHolder2{

		TextView tvTitle;
		TextView tvWeiDian;
		TextView tvPoint;
	}
	
}
