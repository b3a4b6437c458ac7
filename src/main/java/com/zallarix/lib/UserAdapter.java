package com.zallarix.lib;

import android.content.Context;
import com.zallarix.weiyu.utils.TimeUtil;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.lib.modal.UserItem;
import com.zallarix.weiyu.R;

import java.util.List;

public class UserAdapter extends BaseAdapter {
	private List<UserItem> users;

	private LayoutInflater inflater;
	private Context ctx;
	
	public interface IUserCallback{
		public void doContact(final int userid, final int type);
		
		public void toVoiceDetail(String vid);
	}
	
	private IUserCallback icallback;

	public UserAdapter(Context context, List<UserItem> list) {
		ctx = context;
		users = list;
		inflater = LayoutInflater.from(ctx);
	}
	
	public void setClickCallback(IUserCallback icall)
	{
		icallback = icall;
	}
	
	private ImgAsyncLoad asyncTool = new ImgAsyncLoad();
	
	private ListView lv;
	
	public void setListView(ListView pView) {
		lv = pView;
	}
	
	class UViewHolder {
		TextView ageview;
		TextView nickView;
		TextView levelView;
		ImageView identView;
		ImageButton playView;
		Button betweenView;
		TextView signview;
		TextView lbl1view;
		TextView lbl2view;
		TextView lbl3view;
	}

	@Override
	public int getCount() {
		return users.size();
	}
	
	private int ctype = 1;
	public void setContactType(int type)
	{
		ctype = type;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_user_simple, null);
			holder = new UViewHolder();
			
			holder.ageview =  (TextView)convertView.findViewById(R.id.tv_uitem1_age);
			holder.nickView =  (TextView)convertView.findViewById(R.id.tv_uitem1_name);
			holder.levelView = (TextView) convertView.findViewById(R.id.tv_uitem1_level);
			holder.identView =  (ImageView)convertView.findViewById(R.id.img_uitem1_ident);
			holder.playView = (ImageButton)convertView.findViewById(R.id.imgbtn_uitem1_play);
			holder.signview = (TextView) convertView.findViewById(R.id.tv_uitem1_sign);
			holder.betweenView = (Button) convertView.findViewById(R.id.btn_contact_between);
			convertView.setTag(holder);
		} else {
			holder = (UViewHolder) convertView.getTag();
		}
		
		SetHolderItem(holder, users.get(position));

		return convertView;
	}
	
	void SetHolderItem(final UViewHolder holder, final UserItem user)
	{
		holder.ageview.setText(String.valueOf(TimeUtil.age(user.birthday)));
		holder.nickView.setText(user.name);
		holder.signview.setText(user.signature);
		holder.levelView.setText(user.level);
		
		final String tagurl = user.GetIdent();
		holder.identView.setTag(tagurl);
		holder.identView.setImageBitmap(null);
		Bitmap tmpBitmap = asyncTool.loadBitmap(user.GetIdent(), tagurl, user.sex, new ImgAsyncLoad.ImageCallBack() {
			
			@Override
			public void loadSuc(Bitmap bmp, String url) {
				ImageView img = (ImageView) lv.findViewWithTag(url);
				if (img != null) {
					img.setImageBitmap(bmp);
				}
			}
		});
		if (tmpBitmap != null) {
			holder.identView.setImageBitmap(tmpBitmap);
		}else
		{
			if (user.sex == 1) {
				holder.identView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.man_default));
			}else
			{
				holder.identView.setImageDrawable(ctx.getResources().getDrawable(R.drawable.woman_default));
			}
		}
		
		final String vid = user.voiceId;
		
		if (user.sex == 0) {
			holder.ageview.setBackgroundResource(R.drawable.btn_woman);
		} else {
			holder.ageview.setBackgroundResource(R.drawable.btn_man);
		}

		if (user.voiceId.length() == 0) {
			holder.playView.setVisibility(View.GONE);
		} else {
			holder.playView.setVisibility(View.VISIBLE);
			holder.playView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					icallback.toVoiceDetail(vid);
				}
			});
		}
		
		holder.betweenView.setOnClickListener(null);
		if (user.between == 0) {
			holder.betweenView.setVisibility(View.VISIBLE);
			if (ctype == 2) {
				holder.betweenView.setBackgroundResource(R.drawable.addico);
				holder.betweenView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						icallback.doContact(user.userid, 1);
						holder.betweenView.setBackgroundResource(R.drawable.mutual);
					}
				});
			}else
			{
				holder.betweenView.setBackgroundResource(R.drawable.addedico);
			}
			holder.playView.setVisibility(View.GONE);
		}
		else if (user.between == 1) {
			holder.betweenView.setVisibility(View.VISIBLE);
			holder.betweenView.setBackgroundResource(R.drawable.mutual);
			holder.playView.setVisibility(View.GONE);
		}else
		{
			holder.betweenView.setVisibility(View.GONE);
		}
	}
}
