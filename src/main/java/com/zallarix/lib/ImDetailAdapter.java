/*
 * Renders a chat conversation, choosing one of two row layouts by whether the message sender
 * equals myId. Each row shows the sender's avatar, the message content through CumsgCtrl and a
 * relative send time; tapping the avatar opens USpaceActivity for that sender. setDraw and
 * setRootview supply the id, avatars and root view that rows use; until they are called, myId is 0
 * and those references are null.
 */
package com.zallarix.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.lib.ctrl.CumsgCtrl;
import com.zallarix.lib.modal.ImMessage;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.USpaceActivity;

import java.util.List;

public class ImDetailAdapter extends BaseAdapter {
	private List<ImMessage> list = null;
	private Context ctx = null;
	
	private int myId;

	private Drawable mydraw;

	private Drawable herdraw;
	
	private View rootView;
	public ImDetailAdapter(List<ImMessage> datas,Context context) {
		list = datas;
		ctx = context;
	}
	
	/**
	 * Call this before rows are bound, since getView compares every sender with myId.
	 */
	public void setDraw(int myid, int herid,Drawable drawme,Drawable drawHer){
		myId = myid;
		mydraw = drawme;
		herdraw = drawHer;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View parentView, ViewGroup parent) {
		ViewHolder holder;
		final ImMessage im = list.get(pos);
		Boolean isme = im.sendUser == myId;
		// A new row is built unless the recycled view holds a tag keyed by the sender id; holders
		// themselves are stored under the layout id, as below.
		if(parentView == null ||parentView.getTag(im.sendUser)==null){
			if(isme){
				parentView = LayoutInflater.from(ctx).inflate(R.layout.item_im, null);
			}else{
				parentView = LayoutInflater.from(ctx).inflate(R.layout.item_im_reverse, null);
			}
			
			holder = new ViewHolder();
			holder.timeView = (TextView)parentView.findViewById(R.id.tv_imtime);
			holder.identView = (ImageView)parentView.findViewById(R.id.img_ident);
			holder.msgView = (CumsgCtrl) parentView.findViewById(R.id.im_content);
			
			if(isme)
				parentView.setTag(R.layout.item_im,holder);
			else
				parentView.setTag(R.layout.item_im_reverse,holder);
		}else{
			if(isme){
				// The holder is read back under the layout id that matches this row's side.
				holder = (ViewHolder) parentView.getTag(R.layout.item_im);
			}else{
				holder = (ViewHolder) parentView.getTag(R.layout.item_im_reverse);
			}
		}
		
		setViews(im, holder,isme);
		
		return parentView;
	}
	
	void setViews(final ImMessage imdetail,ViewHolder holder,Boolean isme){	
		if(imdetail.sendUser == myId)
			holder.identView.setImageDrawable(mydraw);
		else
			holder.identView.setImageDrawable(herdraw);

		// A fresh listener per bind captures this message, so a reused row opens the sender it
		// currently shows.
		holder.identView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toSpace(imdetail.sendUser);
			}
		});
		
		// rootView is passed as it is, so it is null if setRootview has not been called.
		holder.msgView.setOrgMsg(imdetail,isme,rootView);
		
		holder.timeView.setText(UtilTools.timeDesc(imdetail.sendDate));
	}
	
	void toSpace(int uid){
		Intent intent = new Intent(ctx,USpaceActivity.class);
		intent.putExtra("EXTRA_UID", uid);
		ctx.startActivity(intent);
	}
	
	public void setRootview(View parent){
		rootView = parent;
	}
	
	class ViewHolder{
		CumsgCtrl msgView;
		TextView timeView;
		ImageView identView;
	}
	
}
