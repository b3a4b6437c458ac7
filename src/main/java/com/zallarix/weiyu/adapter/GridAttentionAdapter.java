/*
 * Supplies the cells of a three-column grid of followed users, each showing name, sex, age, region
 * and an avatar, with an optional delete badge. getItemView inflates or reuses a cell, and its
 * ViewHolder binds the user at that position and attaches one click listener to both the cell body
 * and the badge. A cancel request sends the server's reply to a Handler. On success the cell fades
 * and shrinks for 300 ms, then the user is dropped from the shared list and the grid is refreshed.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.AttenFenInfo;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.List;

public class GridAttentionAdapter extends GridAdapter {
	private List<AttenFenInfo> list;
	private boolean isShowDelete;
	/**
	 * Passed to setImage on each bind; setLoadFromUrl triggers no refresh, so a change shows only
	 * when cells are next bound.
	 */
	private boolean isLoadFromUrl=true;
	private static final String LOG_TAG = GridAttentionAdapter.class
			.getSimpleName();

	public GridAttentionAdapter(Context c, List<AttenFenInfo> list) {
		super(c);
		this.list = list;
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids of later items shift down after a removal.
		return arg0;
	}

	@Override
	public int getItemCount() {
		return this.list.size();
	}

	@Override
	public int getNumColumns() {
		return 3;
	}

	@Override
	public int getHorizontalSpace() {
		return (int) (context.getResources().getDimension(R.dimen.grid_space));
	}

	@Override
	public View getItemView(int position, View convert, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// A fresh cell gets its holder stored as the view tag, so findViews runs once per inflated
		// view and reused views skip the lookups.
		if (convert == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.grid_item_attention, parent, false);
			holder = new ViewHolder();
			view.setTag(holder);
			holder.findViews(view);
		} else {
			view = convert;
			holder = (ViewHolder) view.getTag();
		}
		// Both steps rerun on reuse because a recycled view may still hold another user's text and
		// listener.
		holder.setContent(position);
		holder.setListener(position);
		return view;
	}

	public void showDelete(boolean isShowDelete) {
		this.isShowDelete = isShowDelete;
		// The refresh makes setContent run again for shown cells, which is what applies the new
		// badge visibility.
		notifyDataSetChanged();
	}
	
	public void setLoadFromUrl(boolean isLoadFromUrl){
		this.isLoadFromUrl=isLoadFromUrl;
	}

	class ViewHolder {
		TextView tvName;
		TextView tvAge;
		TextView tvAddress;
		TextView tvSex;
		ImageView imgHead;
		ImageView imgDelete;
		LinearLayout linear;
		FrameLayout frame;

		public void findViews(View v) {
			tvName = (TextView) v.findViewById(R.id.tv_name);
			tvSex = (TextView) v.findViewById(R.id.tv_sex);
			tvAge = (TextView) v.findViewById(R.id.tv_age);
			tvAddress = (TextView) v.findViewById(R.id.tv_address);
			imgHead = (ImageView) v.findViewById(R.id.image_head);
			imgDelete = (ImageView) v.findViewById(R.id.img_view_delete);
			linear = (LinearLayout) v.findViewById(R.id.linear_item);
			frame = (FrameLayout) v.findViewById(R.id.frame_item);
		}

		public void setListener(final int position) {
			// Captured at bind time and used for navigation and for the list removal after a
			// successful cancel.
			final AttenFenInfo user = list.get(position);
			View.OnClickListener listener = new View.OnClickListener() {

				private static final int CANCEL_ATTENTION = 255;
				
				// A new Handler comes with each listener built during binding, so replies are
				// handled on the thread that binds the views.
				private Handler handler=new Handler() {

					public void handleMessage(Message msg) {

						if (msg.what == CANCEL_ATTENTION) {
							String ret = (String) msg.obj;
							// An empty reply or the network-unavailable marker is ignored and the
							// cell stays.
							if (TextUtils.isEmpty(ret)) {
								return;
							}
							if(ret.equals("network_unvailable")){
								return;
							}
							RetMessage retM = new RetMessage(ret);
							if (retM.AllSuc()) {
								removeAnim(frame);
								// The 300 ms delay matches the animation duration, so the item
								// leaves the list only after the shrink finishes.
								postDelayed(new Runnable() {

									@Override
									public void run() {
										// Clearing the animation restores the frame, otherwise a
										// recycled cell could stay invisible at scale zero.
										frame.clearAnimation();
										// The list may have shrunk since the cell was bound, so
										// the user captured at bind time is removed rather than
										// whatever now sits at that position.
										list.remove(user);
										notifyDataSetChanged();
									}
								}, 300);

							}

						}
					};

				};

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.linear_item:
						// With the badge showing, tapping the body also cancels the follow;
						// otherwise it opens the logged-in user's own space when the uid matches,
						// or that user's space.
						if (imgDelete.getVisibility() == View.VISIBLE) {
						// The uid is read by position at click time, not from the user captured at
						// bind time.
						WyApi.getInstance().cancelAttention(handler,CANCEL_ATTENTION, (list.get(position)).uid);
						
						} else {

							if (WyApplication.isLogin()
									&& WyApplication.getUserId() == user.uid) {
								ActivityUtil.toMySpace(context);
							} else {
								ActivityUtil.toUSpace(context, user.uid);
							}
						}
						break;
					case R.id.img_view_delete:
						
						WyApi.getInstance().cancelAttention(handler,CANCEL_ATTENTION, (list.get(position)).uid);
							break;
					default:
						break;
					}
				}

				void removeAnim(View view) {

					AnimationSet animSet = new AnimationSet(true);
					AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
					// Scales both axes from 1 to 0 around the cell's centre (pivot 0.5 of its own
					// size).
					ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f,
							0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					animSet.addAnimation(scaleAnim);
					animSet.addAnimation(alphaAnim);
					animSet.setDuration(300);
					animSet.setFillAfter(true);
					animSet.setFillEnabled(false);

					view.startAnimation(animSet);
				}

			};
			linear.setOnClickListener(listener);
			imgDelete.setOnClickListener(listener);
		}

		public void setContent(int position) {
			AttenFenInfo user = list.get(position);
			tvName.setText(user.nickname);
			tvAge.setText(user.age + "岁");
			tvAddress.setText(user.province + " " + user.city);
			if (!isShowDelete) {
				imgDelete.setVisibility(View.GONE);
			} else {
				imgDelete.setVisibility(View.VISIBLE);
			}
			// Sex 0 renders as female with the female colour; any other value renders as male.
			if (user.sex == 0) {
				tvSex.setText("女");
				tvName.setTextColor(context.getResources().getColor(
						R.color.female_color));
				tvAge.setTextColor(context.getResources().getColor(
						R.color.female_color));
			} else {
				tvSex.setText("男");
				tvName.setTextColor(context.getResources().getColor(
						R.color.male_color));
				tvAge.setTextColor(context.getResources().getColor(
						R.color.male_color));
			}
			// Clearing first keeps a recycled cell from showing the previous user's avatar while
			// the new image loads.
			imgHead.setImageDrawable(null);
			imgHead.setBackgroundDrawable(null);
			
			WyApi.getInstance().setImage(
					imgHead,
					UrlString.getUrlBase() + WyApi.getIdent(user.uid), true,
					true, isLoadFromUrl, true, true, true, true,user.sex );
		}
	}

}
