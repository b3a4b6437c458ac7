/*
 * Draws one page of emotion cells, and each cell looks up its icon through an EmotionData window
 * into the shared arrays. For type 2 the last cell always shows the delete icon and empty cells
 * are hidden; for the gif types each cell plays its gif or is hidden when there is none.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.widget.gifview.GifView;

/**
 * @Description 表情适配器
 */
public class EmotionAdapter extends BaseAdapter {

    Context context;
    EmotionData mData;
    int type;

    public EmotionAdapter(Context context, EmotionData data, int type) {
        this.context = context;
        this.mData = data;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every cell, and convertView is not reused.
        if (type == 2) { // 表情
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_emoticon, parent, false);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            int res = mData.getIcon(position);
            imageView.setImageResource(res);
            // The last cell becomes the delete button even if an icon exists at that index, which
            // matches the click handling in EmotPagerAdapter.
            if (position == getCount() - 1) {
                imageView.setImageResource(R.drawable.emoticon_del);
            } else if (res <= 0) {
                // res is 0 past the end of the arrays, so filler cells on the last page keep their
                // place but stay invisible.
                convertView.setVisibility(View.INVISIBLE);
            }
        } else if (type == 0 || type == 1) { // gif动态图
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_gif_emoticon, parent, false);
            GifView gifView = (GifView) convertView.findViewById(R.id.image);
            int res = mData.getIcon(position);
            if (res > 0) {
                gifView.setSrc(res);
            } else {
                convertView.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // Always the full page size rather than the number of remaining items, so every page keeps
        // the same grid.
        return mData.lenght;
    }

    @Override
    public Object getItem(int position) {
        return mData.getAction(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fixed-length window beginning at start in the action and icon arrays, which are held by
     * reference and not copied.
     */
    public static class EmotionData {
        int start = 0;
        int lenght = 0;
        private String[] emotionAction;
        private int[] emotionIcon;

        public EmotionData(int start, int lenght, String[] actions, int[] icons) {
            // Negative arguments are clamped to 0.
            if (lenght < 0) lenght = 0;
            if (start < 0) start = 0;
            this.start = start;
            this.lenght = lenght;
            this.emotionAction = actions;
            this.emotionIcon = icons;
        }

        public int getIcon(int position) {
            // Converts a page-relative position to an array index: start 34 and position 5 read
            // index 39, and an out-of-range index gives 0.
            position += start;
            if (position >= 0 && position < emotionIcon.length) {
                return emotionIcon[position];
            }
            return 0;
        }

        public String[] getActions() {
            return emotionAction;
        }

        public String getAction(int position) {
            // Same mapping as getIcon, but it returns null outside the array.
            position += start;
            if (position >= 0 && position < emotionAction.length) {
                return emotionAction[position];
            }
            return null;
        }
    }

}
