/*
 * Lists SongItem rows that show title and singer, with each row's id taken from songId. Its filter
 * does not narrow the list: every query yields the current list, and publishing reports a change
 * when that list is non-empty and invalidates the views when it is empty.
 */
package com.zallarix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zallarix.lib.modal.SongItem;
import com.zallarix.weiyu.R;

import java.util.List;

public class SongAdapter extends BaseAdapter implements Filterable{

	private List<SongItem> list;
	private Context ctx = null;
	

	public SongAdapter(Context context,List<SongItem> datas) {
		ctx = context;
		list = datas;
		songFilter = new SongFilter();
	}
	
	/**
	 * Swaps in the new list and a filter over it, but sends no change notification itself.
	 */
	public void updateArray(List<SongItem> datas) {
		list = datas;
		songFilter = new SongFilter();
    }
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int id) {
		// Ids follow the song rather than its position.
		return list.get(id).songId;
	}

	@Override
	public View getView(int index, View contextView, ViewGroup arg2) {
		SongItem song = list.get(index);

		// Recycled rows are reused, and both text views are looked up again on every bind.
		if (contextView == null) {
			contextView = LayoutInflater.from(ctx).inflate(R.layout.item_song, null);
		}
		
		TextView titleView = (TextView)contextView.findViewById(R.id.tv_songtitle);
		
		TextView singerView = (TextView)contextView.findViewById(R.id.tv_singer);


		titleView.setText(song.title);
		
		singerView.setText(song.singer);

		return contextView;
	}

	//过滤实现
	@Override
	public Filter getFilter() {
		return songFilter;
	}
	
	private SongFilter songFilter;
	class SongFilter extends Filter{

		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			// No filter implemented we return all the list
			results.values = list;
			results.count = list.size();
			return results;
        }

		@Override
        protected void publishResults(CharSequence constraint,FilterResults results) {
			@SuppressWarnings("unchecked")
            List<SongItem> vals = (List<SongItem>) results.values;
			
            // vals is the adapter's own list, so this tests whether that list is empty.
            if (vals.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

	}
}
