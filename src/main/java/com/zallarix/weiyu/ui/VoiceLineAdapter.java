/*
 * Shows a list of voice items in rows that share one layout, giving each row a background by its
 * place in the list and icon backgrounds by whether the logged-in user owns the voice or has acted
 * on it. update() starts a background thread that gets one detail record per voice, first from the
 * local database and then over HTTP, and posts the list to a Handler on the thread that built the
 * adapter. The handler swaps in the new list and redraws the rows, and getView reads it by
 * position. A swipe on a row shows or hides its delete and publish buttons.
 */
package com.zallarix.weiyu.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.lib.modal.DoDetail;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.network.HttpTool;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.VMeListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceLineAdapter extends BaseAdapter{
	private Context ctx;
	private List<VoiceItem> arr;
	private List<DoDetail> doDetailList;
	private boolean isDoDetailSuc = false;
	
	public VoiceLineAdapter(Context ctx, List<VoiceItem> arr){
		super();
		this.ctx = ctx;		
		this.arr = arr;
		this.doDetailList = new ArrayList<DoDetail>();
	}
	
	@Override
	public int getCount() {
		return arr.size();
	}

	@Override
	public Object getItem(int position) {
		return arr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private class ViewHolder{
		TextView tvLong, tvTitile, tvLove, tvPlay, tvPoint;
		Button btnDel, btnPub;
		RelativeLayout component;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.item_voice, null);
			// The row is inflated with no parent, so it gets no layout params from the XML; fixed
			// AbsListView params with the item height are set instead.
			int h = (int) ctx.getResources().getDimension(R.dimen.item_voice_height);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, h);
			convertView.setLayoutParams(lp);
			
			holder = new ViewHolder();		
			holder.tvLong = (TextView) convertView.findViewById(R.id.tv_playctrl_vlong);
			holder.tvLove = (TextView) convertView.findViewById(R.id.tv_lovenum);
			holder.tvPlay = (TextView) convertView.findViewById(R.id.tv_playnum);
			holder.tvTitile = (TextView) convertView.findViewById(R.id.tv_voicetitle);
			holder.tvPoint = (TextView) convertView.findViewById(R.id.tv_point);
//			加上操作部分	
			holder.component = (RelativeLayout) convertView.findViewById(R.id.operate_component);
			holder.btnDel = (Button) convertView.findViewById(R.id.btn_del);
			holder.btnPub = (Button) convertView.findViewById(R.id.btn_not_pub);
			// The position is stored only when the row is inflated; the click handlers in
			// setOpearate read it back.
			holder.btnDel.setTag(pos);
			holder.btnPub.setTag(pos);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		// The row background depends on where it sits: one alone gets selector0; with three rows,
		// position 0 gets selector1, position 1 gets selector2 and position 2 gets selector3.
		if(pos == 0 && getCount() == 1){
			convertView.setBackgroundResource(R.drawable.item_voice_selector0);
		}else if(pos == 0){
			convertView.setBackgroundResource(R.drawable.item_voice_selector1);
		}else if(pos == getCount() -1){
			convertView.setBackgroundResource(R.drawable.item_voice_selector3);
		}else{
			convertView.setBackgroundResource(R.drawable.item_voice_selector2);
		}
		// Setting a background can replace the view's padding with the drawable's own, so padding
		// is applied again after it.
		int padding = (int) ctx.getResources().getDimension(R.dimen.item_voice_padding);
		convertView.setPadding(padding, padding, padding, padding);
		
		VoiceItem voice = arr.get(pos);
		holder.tvLong.setText(voice.Vlong+"''");
		holder.tvLove.setText(voice.LoveNum+"");
		holder.tvPlay.setText(voice.PlayNum+"");
		holder.tvTitile.setText(voice.VoiceTile);
		holder.tvPoint.setText(voice.PointNum +"");
		if(voice.UserId == HttpTool.GetLogin()){
			holder.tvLove.setBackgroundResource(R.drawable.userhearticonbg);
			holder.tvPlay.setBackgroundResource(R.drawable.usermusiciconbg);
			holder.tvPoint.setBackgroundResource(R.drawable.userstariconbg);
		}else if(isDoDetailSuc){
			if(doDetailList.get(pos).zan == 1){
					holder.tvLove.setBackgroundResource(R.drawable.userhearticonbg);
			}else{
				holder.tvLove.setBackgroundResource(R.drawable.userhearticonbg_dj);
			}
			
			if(doDetailList.get(pos).god == 1){
				holder.tvPlay.setBackgroundResource(R.drawable.usermusiciconbg);
			}else{
				holder.tvPlay.setBackgroundResource(R.drawable.usermusiciconbg_dj);
			}
			
			if(doDetailList.get(pos).shanfen == 1){
				holder.tvPoint.setBackgroundResource(R.drawable.userstariconbg);
			}else{
				holder.tvPoint.setBackgroundResource(R.drawable.userstariconbg_dj);
			}
			
		}
		
		if(ctx instanceof VMeListActivity){
		}
		
		return convertView;
	}
	
	private float downX;
	private float upX;
	private void setOpearate(View convertView){
		convertView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN keeps this listener receiving the gesture, so
				// ACTION_UP arrives.
				boolean flag = false;
                // 获得当前点击大项,
	            ViewHolder holder = (ViewHolder) v.getTag();
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	downX = event.getX();
	                flag = true;
	                break;
	            case MotionEvent.ACTION_UP: {
	                upX = event.getX();
	                // 判断滑动的距离
	                if (Math.abs(upX - downX) > 20) {
	                    // ctx must be a VMeListActivity here because of the cast; its getPub value
	                    // picks the button label.
	                    if(((VMeListActivity)ctx).getPub() == 1)holder.btnPub.setText("不公开");
	                    else holder.btnPub.setText("公开");
	                    holder.component.setVisibility(View.VISIBLE);
	                    flag = true;
	                } else {
	                    // 隐藏对应的操作组件
	                    holder.component.setVisibility(View.GONE);
	                }
	                break;
	            }
		        }
	            return flag;
			}
		});
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.btnPub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position read here is the one tagged when the row was inflated.
				int pos = (Integer) v.getTag();
				holder.component.setVisibility(View.GONE);
				Toast.makeText(ctx, "不公开 按钮  pos===" +pos, 0).show();
			}
		});
		holder.btnDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				((VMeListActivity)ctx).delVoice(pos);
				Toast.makeText(ctx, "del btn  pos===" +pos, 0).show();
			}
		});
	}
		
	public void update(){
		// getView stops using the details it has until the handler accepts a new list.
		isDoDetailSuc = false;
		new Thread(runnable).start();
	}
	
	private static final int MSG_DO_DETAIL_SUC = 0x10;
	/**
	 * A voice whose detail can't be loaded is left out, so the list comes back shorter. For
	 * example, 5 voices with one failure give 4 entries, which the handler rejects.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if(arr != null){			
				HttpTool httpTool = new HttpTool();
				String url;
				String res;
				RetMsg ret;
				// Each run fills its own list, handed to the UI thread with the message: runs of
				// update() may overlap while the list view reads doDetailList.
				List<DoDetail> list = new ArrayList<DoDetail>();
				// The loop goes over a copy, so it sees fixed contents even if arr changes on the
				// UI thread during the network calls.
				for(VoiceItem vi : new ArrayList<VoiceItem>(arr)){
					DoDetail dd = new DoDetail();
					dd.userid = HttpTool.GetLogin();
					dd.vid = vi.VoiceID;
					// The database is tried first, and HTTP is used only when nothing is stored. A
					// fetched result is saved, so the next update finds it locally.
					boolean localSuc = dd.loadFromDB();
					if(localSuc){
						list.add(dd);
					}else{
						url = "voice.aspx?act=dodetail&vid="+vi.VoiceID;
						res = httpTool.HttpGet(url);
						ret = new RetMsg(res);
						if(ret.AllSuc()){
							JSONObject jsobj;
							try {
								jsobj = new JSONObject(ret.GetMsg());
								dd = DoDetail.ParseJson(jsobj);
								// ParseJson returns a new object, so the user and voice ids are
								// set again before saving. They are the same fields loadFromDB
								// relies on above.
								dd.userid = HttpTool.GetLogin();
								dd.vid = vi.VoiceID;
								dd.saveToDB();
								list.add(dd);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				Message msg = Message.obtain();
				msg.what = MSG_DO_DETAIL_SUC;
				msg.obj = list;
				handler.sendMessage(msg);
			}			
		}
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the adapter, so
	 * handleMessage runs there and not on the worker thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DO_DETAIL_SUC:
				// Taken only when it holds a detail for every voice shown, as getView reads it by
				// position.
				@SuppressWarnings("unchecked")
				List<DoDetail> list = (List<DoDetail>) msg.obj;
				// A list whose size differs from the current voice count is dropped, leaving
				// isDoDetailSuc false.
				if (list.size() == arr.size()) {
					doDetailList = list;
					isDoDetailSuc = true;
				}
				// The rows are redrawn even when the list is dropped.
				notifyDataSetChanged();
				break;
			}
		}
	};
}
