/*
 * Fills one grid page of an emoticon picker and turns taps into text in a chat input. Each cell
 * shows an icon from a window of the shared Emoticons arrays, given by EmoticonsData, and carries
 * a holder with its icon and action string. One touch listener serves every cell: a press shows a
 * preview popup, a move beyond 10 px hides it, and a release without such a move inserts the
 * action's spannable at the EditText cursor. The press position and moved flag live on the adapter
 * and are shared by all its cells.
 */
package com.zallarix.lib;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.zallarix.lib.modal.Emoticons;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.weiyu.R;

//消息聊天界面，输入控件的表情图片adapter
public class EmoticonsAdapter extends BaseAdapter {
	
	Context context = null;
	EditText edit;
    ViewPager viewPager;
    EmoticonsData mData;//数据
    /**
     * Set only by the five-argument constructor; it stays null with the four-argument one.
     */
    EmotPagerAdapter emotPagerAdapter;
	
	public EmoticonsAdapter(Context ctx, EditText edit, ViewPager viewPager, EmoticonsData datas) {
        context = ctx;
        this.edit = edit;
        this.viewPager = viewPager;
        this.mData = datas;
    }
	
    public EmoticonsAdapter(Context ctx, EditText edit, ViewPager viewPager, EmoticonsData datas, EmotPagerAdapter adapter) {
        context = ctx;
        this.edit = edit;
        this.viewPager = viewPager;
        this.mData = datas;
        emotPagerAdapter = adapter;
    }
	
	/**
	 * Stored as each cell's tag; the touch listener reads its drawable for the preview and its
	 * action for the inserted text.
	 */
	public class EmoticonViewHolder{
		String action;
		ImageView image;
		int iconId;
	}
	
	@Override
    public View getView(int index, View contextView, ViewGroup parent) {
		// Every call inflates a new cell; the holder set as its tag is the only way the shared
		// listener learns which emoticon was touched.
		EmoticonViewHolder holder = new EmoticonViewHolder();
		View v = LayoutInflater.from(context).inflate(R.layout.grid_item_emoticon, null);
		
		holder.image = (ImageView)v.findViewById(R.id.image);
		v.setOnTouchListener(onEmoticonTouchListener);
		
		
		holder.iconId = mData.getIcon(index);
		holder.image.setImageResource(mData.getIcon(index));
		holder.action = mData.getAction(index);

		v.setTag(holder);
        return v;
    }

    @Override
    public int getCount() {
        return mData.lenght;
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int id) {
        return id;
    }
	
	private int getEditTextCursorIndex(EditText mEditText) { 
        return mEditText.getSelectionStart(); 
    }
	
	//Emoticon Listener
	float rawX = 0, rawY = 0;
    boolean isMoved = false;
    /**
     * 表情图片上的触摸事件：按下预览，抬起插入输入框
     */
    View.OnTouchListener onEmoticonTouchListener = new View.OnTouchListener() {
    	@Override
        public boolean onTouch(View v, MotionEvent event) {
    		switch (event.getAction()) {
    			case MotionEvent.ACTION_DOWN :
    				// The cell's drawable must be a BitmapDrawable, or this cast throws.
    				ViewUtil.showPopupEmoticon(context, v, ((BitmapDrawable)((EmoticonViewHolder)v.getTag()).image.getDrawable()).getBitmap());
                    // Raw coordinates are screen-relative, so later moves are compared against the
                    // press point on screen.
                    rawX = event.getRawX();
                    rawY = event.getRawY();
                    isMoved = false;
                    break;
    			case MotionEvent.ACTION_UP :
                    // The release goes to the ViewPager whether or not the finger moved.
                    viewPager.onTouchEvent(event);
    				if (!isMoved) {
    					String action = ((EmoticonViewHolder)v.getTag()).action;
    					SpannableString spannableString = Emoticons.getSpannableFace2(v.getContext(), action);
    					edit.getText().insert(getEditTextCursorIndex(edit), spannableString);
    					ViewUtil.dismissPopupEmoticon();
    				}
                    ViewUtil.dismissPopupEmoticon();
                    isMoved = false;
                    break;
                // Nothing in this case clears isMoved, so once the threshold is crossed, the
                // release of that gesture inserts nothing.
                case MotionEvent.ACTION_MOVE :
                    // Either offset exceeding 10 px, in any direction, counts as moved. For
                    // example, a press at (100,200) moved to (85,185) counts as moved, and so
                    // does a move to (115,200).
                    if (Math.abs(rawX - event.getRawX()) > 10 || Math.abs(rawY - event.getRawY()) > 10) {
                        ViewUtil.dismissPopupEmoticon();
                        isMoved = true;
                    }
                    break;

                // Any other action, such as a cancel, hides the preview and resets the flag
                // without inserting.
                default :
                	ViewUtil.dismissPopupEmoticon();
                    isMoved = false;
                    break;

            }
            // Consuming every event keeps the rest of the gesture, up to the release, coming to
            // this cell.
            return true;
        }
    };

	/**
	 * 表情数据区间
	 * */
    public static class EmoticonsData {
    	
    	final private int defaultIcon = R.drawable.ic_launcher;
    	final private String defaultAction = "";
    	int start = 0;
    	int lenght = 0;
    	
    	
    	/**
    	 * Clamps the window inside Emoticons.actions. With 30 actions, start 35 and lenght 20
    	 * become start 29 and lenght 1; a negative start or length becomes 0.
    	 */
    	public EmoticonsData(int start, int lenght) {
    		if (start < 0) {
    			start = 0;
    		}
    		if (lenght < 0) {
    			lenght = 0;
    		}
    		if (start >= Emoticons.actions.length) {
    			start = Emoticons.actions.length - 1;
    		}
    		if (lenght > (Emoticons.actions.length - start)) {
    			lenght = Emoticons.actions.length - start;
    		}
    		this.start = start;
    		this.lenght = lenght;
    	}
    	
    	/**
    	 * The index is relative to the window. With start 20 and lenght 10, index 3 returns
    	 * icons[23], while index 10 maps to 30, outside 20..29, and returns the launcher icon.
    	 */
    	public int getIcon(int index) {
    		index += start;
    		if (index < 0 || index >= (start + lenght)) {
    			return defaultIcon;
    		} else {
    			return Emoticons.icons[index];
    		}
    	}
    	
    	/**
    	 * Returns the whole shared array, not only this window.
    	 */
    	public String[] getActions() {
    		return Emoticons.actions;
    	}
    	
    	/**
    	 * Uses the same window rule as getIcon; positions outside the window give an empty action.
    	 */
    	public String getAction(int index) {
    		index += start;
    		if (index < 0 || index >= (start + lenght)) {
    			return defaultAction;
    		} else {
    			return Emoticons.actions[index];
    		}
    	}
    }
    
}
