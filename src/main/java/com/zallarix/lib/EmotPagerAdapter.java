/*
 * Drives an emoticon panel under an EditText: Emoticons.actions is split into 7×4 grid pages held
 * in a ViewPager with a row of dot indicators, and the adapter switches between that panel and the
 * soft keyboard. isEmoticonMode records the target state at once, while the view change waits for
 * AsyncTool.delayShort, after which an optional ShowChangeListener is told. showInputRunnable,
 * handed to ViewUtil.setEditInputTouch, falls back to keyboard mode.
 */
package com.zallarix.lib;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallarix.lib.modal.Emoticons;
import com.zallarix.lib.tool.AsyncTool;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.weiyu.R;

import java.util.ArrayList;

public class EmotPagerAdapter extends PagerAdapter {    
	
	/**
	 * Changed synchronously by showEmoticonsView, ahead of the delayed view change, so
	 * switchEmotKeyb sees the new mode even while a switch is still pending.
	 */
	public boolean isEmoticonMode = false;
    private ArrayList<View> pageViews;  
    ViewPager viewPager;  
    private ImageView[] imageViews;// 图标  
    EditText edit;
    Context context;
    ViewGroup group;
    /**
     * Captured once in the constructor and passed to ViewUtil.showEmoticonsView on every switch.
     */
    int inputType = 0;
    View emoticonsView;
    ShowChangeListener showChangeListener;
    
    public EmotPagerAdapter(Context context, EditText edit, View emoticonsView) {   
        this.context = context;
        this.edit = edit;
        this.emoticonsView = emoticonsView;
        // showInputRunnable is a field initializer, which Java runs before the constructor body,
        // so it is already set here.
        ViewUtil.setEditInputTouch(context, edit, showInputRunnable);
        inputType = edit.getInputType();
        setEmoticons();
    }   
    
    public void setEmoticons(){
    	Log.i("lwy.weiyu", " setEmoticons Called");
    	View v = emoticonsView;
    	// emoticonsView must contain view_pager and view_group; setAdapter runs only after the
    	// pages exist because getCount reads pageViews.
    	viewPager = (ViewPager) v.findViewById(R.id.view_pager);
    	group = (ViewGroup) v.findViewById(R.id.view_group);
    	setEmoticonsPages();
    	viewPager.setAdapter(this);   
    	showEmoticonsView(false);
    	
    }
    
    private void setEmoticonsPages(){
    	LayoutInflater inflater = LayoutInflater.from(context);   
        pageViews = new ArrayList<View>();   
        Log.i("lwy.weiyu","EmotPagerAdatper init pager");

        final int colCount = 7;
        final int rowCount = 4;
        final int totalCount = colCount * rowCount;
        // Pages = ceil(actions / 28), so 60 emoticons give 3 pages with the last holding 60 - 56 =
        // 4; an empty actions array gives 0 pages, and get(count-1) then fails.
        final int count = ((Emoticons.actions.length / totalCount) + ((Emoticons.actions.length % totalCount > 0 )?1:0));
        // 滑动界面添加的图片
        for (int i = 0; i < count; ++i) {   
        	pageViews.add(inflater.inflate(R.layout.pager_item_emoticons, null)); 
        }
        // Every page except the last gets a full 28 emoticons, starting at i * 28.
        for(int i = 0; i<count -1; ++i){
        	GridView gridView = (GridView)pageViews.get(i).findViewById(R.id.grid);
        	EmoticonsAdapter.EmoticonsData emoticonsData = new EmoticonsAdapter.EmoticonsData(i * totalCount, totalCount);
        	setEmoticonPage(gridView, emoticonsData);
        }
        GridView gridView = (GridView)pageViews.get(count-1).findViewById(R.id.grid);
        EmoticonsAdapter.EmoticonsData emoticonsData = new EmoticonsAdapter.EmoticonsData((count-1) * totalCount, Emoticons.actions.length - (count - 1) * totalCount );
        setEmoticonPage(gridView, emoticonsData);
  
        imageViews = new ImageView[pageViews.size()];   
        // 小圆点图标
        for (int i = 0; i < pageViews.size(); i++) {   
            ImageView imageView = new ImageView(context);  
            // Dot size and padding scale with Cur_Density and are truncated to pixels, so a
            // density of 1.0 gives 14 px dots with 2 px padding.
            int minwid = (int)(14 * BaseActivity.Cur_Density);
            int pagerSize = (int)(2.5*BaseActivity.Cur_Density);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(minwid,minwid));   
            imageView.setPadding(pagerSize, pagerSize, pagerSize, pagerSize);   
            imageViews[i] = imageView;   
            // The first dot starts dark because the pager opens on page 0.
            if (i == 0) {   
                imageViews[i].setImageResource(R.drawable.bg_oval_black);   
            } else {   
                imageViews[i].setImageResource(R.drawable.bg_oval_gray);   
            }   
            group.addView(imageViews[i]);   
        }   
        viewPager.setOnPageChangeListener(onPageChangeListener);   
    }

    private void setEmoticonPage(GridView gridView, EmoticonsAdapter.EmoticonsData emoticonsData) {
        EmoticonsAdapter emoticonsAdapter = new EmoticonsAdapter(context, edit, viewPager, emoticonsData, this);
        gridView.setAdapter(emoticonsAdapter);
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override   
        public void onPageSelected(int arg0) {   
            // Marks the selected page's dot dark and every other dot gray.
            imageViews[arg0].setImageResource(R.drawable.bg_oval_black);   
            for (int i = 0; i < imageViews.length; i++) {   
                if (arg0 != i) {   
                    imageViews[i].setImageResource(R.drawable.bg_oval_gray);   
                }   
            } 
        }   
           
        @Override   
        public void onPageScrolled(int arg0, float arg1, int arg2) {   
               
        }   
   
        @Override   
        public void onPageScrollStateChanged(int arg0) {   
               
        }   
    };
    
    /**
     * Pages are built once and kept in pageViews, so paging only attaches and detaches them; each
     * page object is its own view, which isViewFromObject compares by identity.
     */
    @Override   
    public void destroyItem(View arg0, int arg1, Object arg2) {   
        ((ViewPager) arg0).removeView(pageViews.get(arg1));   
    }   
   
    @Override   
    public void finishUpdate(View arg0) {   
    }   
   
    @Override   
    public int getCount() {   
        return pageViews.size();   
    }   
  
    @Override   
    public Object instantiateItem(View arg0, int arg1) {   
        ((ViewPager) arg0).addView(pageViews.get(arg1), 0);   
        return pageViews.get(arg1);   
    }   
   
    @Override   
    public boolean isViewFromObject(View arg0, Object arg1) {   
        return arg0 == (arg1);   
    }   
   
	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
		
	}

	
	/**
	 * Hides both the keyboard and the panel and leaves isEmoticonMode false.
	 */
	public void hideAll(){
		ViewUtil.hideSoftkey(edit);
		showEmoticonsView(false);
	}
	
	public void switchEmotKeyb(){
		if(isEmoticonMode){
			showInput();
		} else {
			showEmoticon();
		}
    }
	
	/**显示键盘*/
	public void showInput(){         
		showEmoticonsView(false);
		// The panel is hidden first, and the keyboard is raised only after the short delay,
		// followed by onShowInput.
		AsyncTool.delayShort(new Runnable(){

			@Override
			public void run() {
				ViewUtil.showInput(edit);
				if (showChangeListener != null)
					showChangeListener.onShowInput();
			}
			
		});
	}
	
	/**软键盘触发事件,显示表情*/
	public void showEmoticon(){
		ViewUtil.hideSoftkey(edit);
	    // showEmoticonsView(true) hides the keyboard again and defers once more, so the panel
	    // appears after two delays, while onShowEmoticon fires after the first delay.
	    AsyncTool.delayShort(new Runnable(){

			@Override
			public void run() {
				showEmoticonsView(true);
				if (showChangeListener != null)
					showChangeListener.onShowEmoticon();
			}
			
		});
	}
	
	public void showEmoticonsView(final boolean isShow){
		ViewUtil.hideSoftkey(edit);
		isEmoticonMode = isShow;
	    // isShow is final so that the deferred runnable can read it.
	    AsyncTool.delayShort(new Runnable(){

			@Override
			public void run() {
				ViewUtil.showEmoticonsView(emoticonsView, edit, inputType, isShow);
			}
			
		});
	}
	
	/**
	 * Optional callbacks fired after a switch; with no listener set, none are sent.
	 */
	public interface ShowChangeListener{
		public void onShowInput();
		public void onShowEmoticon();
	}
	
	public void setShowChangeListener(ShowChangeListener showChangeListener){
		this.showChangeListener = showChangeListener;
	}
	
	Runnable showInputRunnable = new Runnable(){

		@Override
		public void run() {
			// Acts only outside emoticon mode: it hides the panel, lets ViewUtil.checkAndShowInput
			// raise the keyboard, and then notifies onShowInput.
			if(!isEmoticonMode){
				showEmoticonsView(false);
				ViewUtil.checkAndShowInput(edit);
				if (showChangeListener != null)
					showChangeListener.onShowInput();
		    }
		}
		
	};

   
}
