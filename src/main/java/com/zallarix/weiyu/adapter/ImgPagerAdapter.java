/*
 * Supplies a ViewPager with one zoomable image page per URL string in the list. instantiateItem
 * inflates a page, marks the first and last positions as edges, attaches the current click
 * listener, starts loading a "_b.jpg" variant of the URL, and stores the page in a slot array
 * indexed by position so destroyItem can remove it. The array is sized once from the list in the
 * constructor, so positions past that original size have no slot.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.widget.ZoomImageView;
import com.zallarix.weiyu.widget.ZoomImageView.OnImageClickListener;

import java.util.List;

public class ImgPagerAdapter extends PagerAdapter{

	private List<String> imgs;
	private View[] views;
	private Context context;

	public OnImageClickListener onImageClickListener;
	
	
	public ImgPagerAdapter(Context context,List<String> imgs) {
		super();
		this.context = context;
		this.imgs = imgs;
		views = new View[imgs.size()];
	}

	@Override
	public void destroyItem(View arg0, int position, Object arg2) {
		((ViewPager) arg0).removeView(views[position]);
		views[position]= null;
	}


	@Override
	public int getCount() {
		return imgs.size();
	}

	@Override
	public Object instantiateItem(View arg0, int position) {

		View view = LayoutInflater.from(context).inflate(R.layout.pager_item_img, null);
		ZoomImageView imgView = (ZoomImageView) view.findViewById(R.id.img_view_big);
		if(position==0){
			imgView.setMostLeft(true);
		}else{
			imgView.setMostLeft(false);
		}
		if(position==getCount()-1){
			imgView.setMostRight(true);
		}else{
			imgView.setMostRight(false);
		}
		// The listener is read when a page is built, so it must be set before pages are
		// instantiated; pages already built keep whatever listener they got.
		imgView.setOnImageClickListener(onImageClickListener);
		// Every ".jpg" in the string is replaced, e.g. "p/a.jpg" becomes "p/a_b.jpg"; a URL
		// without ".jpg" is passed unchanged.
		WyApi.getInstance().setBigImage(imgView,imgs.get(position).replace(".jpg", "_b.jpg"),true, (ImageView)view.findViewById(R.id.img_load));
		views[position] = view;
		((ViewPager) arg0).addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as its key object, so identity comparison
		// is enough.
		return (arg0 == arg1);
	}

	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.onImageClickListener = onImageClickListener;
	}
	

}
