/*
 * Turns a flat item list into rows for a list view, where each list row is a horizontal
 * LinearLayout holding getNumColumns item views. Subclasses supply the column count, the item
 * count and the item views. getCount and getView are final, so the row mapping always applies. The
 * last row is filled out with invisible cells so its items line up with full rows. Columns after
 * the first get a left margin that is computed once from the screen width.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.ScreenUtil;

/**
 * @Description 网格gridview适配器
 */
public abstract class  GridAdapter extends BaseAdapter {  
    protected Context context; 
    /**
     * Cached gap between items in pixels; -1 means it has not been computed yet.
     */
    private int space = -1 ;
    
    public abstract int getNumColumns(); 
      
    public abstract int getItemCount();  
      
    public abstract View getItemView(int pos, View convertView, ViewGroup parent);  
      
    public abstract int getHorizontalSpace();
    
    public GridAdapter(Context context) {  
        this.context = context;  
      
    }  


    @Override
    public final int getCount() {
		// Rows needed for all items: 7 items in 3 columns give ceil(2.33) = 3 rows.
		return (int) Math.ceil(getItemCount() * 1f / getNumColumns());
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
    	return makeRow(position, convertView, parent);
	}
	
	private View makeRow(int row, View convertView, ViewGroup parent) {
		LinearLayout ll = null;
		// A recycled row keeps its child views, which are refreshed below instead of being
		// rebuilt.
		if (convertView == null) {
			ll = new LinearLayout(context);
		} else {
			ll = (LinearLayout) convertView;
		}
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(params);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setGravity(Gravity.CENTER);
		for (int i = 0; i < getNumColumns(); i++) {
			// Flat index of this cell; row 2 of a 3-column grid covers cells 6, 7 and 8.
			int pos = getNumColumns() * row + i;
			View view = ll.getChildAt(i);
            if (view == null) {
            	// Cells past the end still need a view of the same shape, so row is passed as the
            	// position; row stays below the item count whenever there is at least one column.
            	view = getItemView(pos >= getItemCount() ? row : pos, null, ll);
            	ViewGroup.LayoutParams vgParams = view.getLayoutParams();  
            	if (vgParams == null) {
            		vgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            	}  else {
                	// Existing params are rebuilt as LinearLayout params so that setMargins can be
                	// applied.
                	vgParams = new LinearLayout.LayoutParams(vgParams);
            	}
            	// Only new children get the margin; recycled rows keep the margins set when they
            	// were first built.
            	if (i != 0 ) {
            		((LinearLayout.LayoutParams) vgParams).setMargins(calculateSpace(parent), 0, 0, 0);
            	}
            	view.setLayoutParams(vgParams);
                ll.addView(view, i);
            } else {
            	view = getItemView(pos >= getItemCount() ? row : pos, view, ll);
            }
            // 行末不足一行的位置占位但不显示
            if (pos >= getItemCount()) {
            	view.setVisibility(View.INVISIBLE);  
            } else {
            	view.setVisibility(View.VISIBLE);
            }
		}
		return ll;
	}
      
    private int calculateSpace(ViewGroup parent) {
    	int s = 0 ;
    	if (space != -1) {
    		s = space ;
    	} else {
    		space = ScreenUtil.getScreenWidth(parent.getContext());
    		// Gap = (screen width - item width * columns) / (columns + 1): a 1080px screen with
    		// 300px items in 3 columns gives (1080 - 900) / 4 = 45px. The result is kept, so later
    		// changes to the column count or screen width are not picked up.
    		space -=  parent.getResources().getDimension(R.dimen.attention_item_width) * getNumColumns();
    		space = space/(getNumColumns()+1);
    		s = space ;
    	}
    	return s;
    }
    
    
}
