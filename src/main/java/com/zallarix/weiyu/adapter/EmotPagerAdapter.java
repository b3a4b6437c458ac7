/*
 * Splits one set of emotions into grid pages for a ViewPager and sends each page's taps back to
 * the chat screen. The type passed in picks the grid size and which Emotion arrays are paged. Each
 * page gets an EmotionData window that starts where the previous page ended, and an EmotionAdapter
 * draws it. Clicks go to the EmotionListener, while long presses show one shared preview view
 * added to the hosting ImDetailActivity, which is hidden again on a touch release or through
 * hidePopEmotion. The isLongClick flag is shared by the listeners of every page so that the item
 * click following a long press is ignored.
 */
package com.zallarix.weiyu.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.utils.Emotion;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.widget.gifview.GifView;

/**
 * @Description 表情pager适配器
 */
public class EmotPagerAdapter extends PagerAdapter {

    private int column; // 列数
    private int row;    // 行数
    /**
     * Cells per page, row times column. For type 2 the last cell of each page is a delete button,
     * so only totalCount - 1 emoticons fit on a page.
     */
    private int totalCount;
    private int type; // 0,1-gif 2-emot
    private Context context;
    /**
     * Created on the first long press and reused afterwards; it stays attached to the activity
     * content and is only shown or hidden.
     */
    private View popupView;
    private String [] emotionAction;    // 表情对应名称
    private int [] emotionIcon;         // 表情图标 gif或者静态的，根据type判断
    /**
     * Set by a long press and cleared by the next item click, which it suppresses.
     */
    private boolean  isLongClick ;
    private EmotionListener emotionListener;

    public EmotPagerAdapter(Context context,int type){
        this.context = context;
        setType(type);
    }

    /**
     * 返回此表情页面的类型；
     * @return 0,1是gif表情类型，2是emoticon表情类型；
     */
    public int getType(){
    	return type;
    }
    
    /**
     * 设置类型，区分是 gif表情还是emoticon
     *
     * @param type
     */
    private void setType(int type) {
        // Only 0, 1 and 2 set a grid size; type also indexes Emotion.actionsAll and
        // Emotion.iconsIds directly, so it must be a valid index into both.
        switch (type) {
            case 0:
            case 1:
                row = 2;
                column = 4;
                break;
            case 2:
                row = 3;
                column = 6;
                break;
        }
        totalCount = row * column;
        this.type = type;
        emotionAction = Emotion.actionsAll[type];
        emotionIcon = Emotion.iconsIds[type];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Rounded estimate that the checks below raise by one page when it is too small. Example
        // for type 2 (18 cells, 17 emoticons): 40 emoticons give round(2.22) = 2, and since 36 < 2
        // + 40, 3 pages are returned.
        int count = Math.round((float) emotionAction.length / totalCount);
        // emoticon页每页最后一格是删除按钮
        if (type == 2 && totalCount * count < count + emotionAction.length) {
            count++;
        } else if (type != 2 && totalCount * count < emotionAction.length) {
            count++;
        }
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.pager_item_emotion, null);
        GridView gridView = (GridView) view.findViewById(R.id.grid);
        gridView.setNumColumns(column);
        gridView.setSelector(R.drawable.emotion_selector);
        // Index of this page's first item in the shared arrays. Emoticon pages hold one fewer item
        // because of the delete cell, so page 2 starts at 2 * 18 - 2 = 34 instead of 36.
        int curPos = position * totalCount;
        if (type == 2)
            curPos = position * totalCount - position;
        // The window is always totalCount long, so on the last page it can reach past the arrays;
        // EmotionData then returns 0 or null for those cells.
        final EmotionAdapter.EmotionData emotionData = new EmotionAdapter.EmotionData(curPos, totalCount, emotionAction, emotionIcon);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions here are relative to this page; EmotionData adds the page start
                // when looking up actions and icons.
                if (type == 2 && position == totalCount - 1) { // 删除按钮
                    if (emotionListener != null) {
                        emotionListener.deleteEmotion();
                    }

                } else {
                    // Ignores one click after a long press, so releasing a previewed item does not
                    // also select or send it.
                    if (isLongClick) {
                        isLongClick = false;
                    } else {
                        if (type == 2) {
                            // Past the end of the arrays getAction returns null, and such empty
                            // cells are not reported.
                            if (emotionListener != null && emotionData.getAction(position) != null) {
                                emotionListener.selectEmotion(emotionData.getAction(position));
                            }
                        } else if (type == 0 ||
                        		type == 1) {
                            if (emotionListener != null) {
                                // Gif types call sendEmotion while emoticons call selectEmotion,
                                // so the listener can handle the two differently.
                                emotionListener.sendEmotion(emotionData.getAction(position));
                            }
                        }
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                if (type == 2 && position == totalCount - 1) { // 删除按钮
                } else {
                    isLongClick = true;
                    if (type == 2) {
                        // getIcon returns 0 for cells beyond the arrays, so empty cells show no
                        // preview.
                        if (emotionData.getIcon(position) > 0) {
                            Rect rect = ScreenUtil.getRect(view);
                            showPopEmotion(emotionData.getIcon(position), rect);
                        }
                    } else if (type == 0 ||
                    		type == 1) {
                        if (emotionData.getIcon(position) > 0) {
                            Rect rect = ScreenUtil.getRect(view);
                            showPopGif(emotionData.getIcon(position), rect);
                        }
                    }
                }
                // Returning false leaves the long press unconsumed; isLongClick handles the click
                // that can follow it.
                return false;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Lifting the finger on the page hides the preview shown by a long press.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    hidePopEmotion();
                }
                return false;
            }
        });
        EmotionAdapter adapter = new EmotionAdapter(context, emotionData, type);
        gridView.setAdapter(adapter);
        // The grid itself is added and returned, so isViewFromObject and destroyItem work on that
        // same object.
        container.addView(gridView);
        return gridView;
    }

    /**
     * 长按表情时弹出
     *
     * @param resId
     * @param rect
     */
    private void showPopEmotion(int resId, Rect rect) {
        // The preview is inflated and attached only once; the cast requires the adapter's context
        // to be an ImDetailActivity.
        if (popupView == null) {
            popupView = LayoutInflater.from(context).inflate(R.layout.view_popup_emoticon, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ImDetailActivity) context).addContentView(popupView, params);
        }
        ImageView imageView = (ImageView) popupView.findViewById(R.id.image);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sized to the pressed cell plus 20dp of extra height, with 10dp of bottom padding.
        params.width = rect.width();
        params.height = (int) (rect.height() + 20 * ScreenUtil.getDensity(context));
        imageView.setPadding(0, 0, 0, (int) (10 * ScreenUtil.getDensity(context)));
        imageView.setLayoutParams(params);
        imageView.setImageResource(resId);
        // Padding places the preview above the cell: with density 2 and a 100px cell at top 500,
        // the height is 140 and the top padding is 500 - 140 - 50 = 310.
        popupView.setPadding(rect.left, rect.top - params.height - rect.height() / 2, 0, 0);
        popupView.setVisibility(View.VISIBLE);
    }

    /**
     * gif表情长按弹出
     *
     * @param resId
     * @param rect
     */
    private void showPopGif(int resId, Rect rect) {
        if (popupView == null) {
            // popupView is shared with showPopEmotion; type is fixed at construction, so only one
            // of the two layouts is ever inflated for a given adapter.
            popupView = LayoutInflater.from(context).inflate(R.layout.view_popup_gif, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ImDetailActivity) context).addContentView(popupView, params);
        }
        GifView gifImageView = (GifView) popupView.findViewById(R.id.gif_view);
        gifImageView.setSrc(resId, true, true);
        FrameLayout fram = (FrameLayout) popupView.findViewById(R.id.fram);
        ViewGroup.LayoutParams params = fram.getLayoutParams();
        if (params == null)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.width = rect.width();
        params.height = (int) (rect.height() + 20 * ScreenUtil.getDensity(context));
        fram.setPadding(0, 0, 0, (int) (10 * ScreenUtil.getDensity(context)));
        fram.setLayoutParams(params);
        // Same placement as in showPopEmotion, applied to the frame that wraps the gif.
        popupView.setPadding(rect.left, rect.top - params.height - rect.height() / 2, 0, 0);
        popupView.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the host can also close the preview; it does nothing before the first long press.
     */
    public void hidePopEmotion() {
        if (popupView != null) {
            // Only the gif layout has gif_view, and its animation is stopped before the popup is
            // hidden.
            View view = popupView.findViewById(R.id.gif_view);
            if (view != null) {
                ((GifView) view).setStop();
            }
            popupView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }


    /**
     * Callbacks for the three outcomes of a tap: the delete cell, an emoticon from type 2, or a
     * gif from types 0 and 1. Each call is null-checked, so with no listener set, taps do nothing.
     */
    public interface EmotionListener {
        void deleteEmotion();

        void selectEmotion(String emotionAction);

        void sendEmotion(String emotionAction);
    }

    public void setEmotionListener(EmotionListener emotionListener) {
        this.emotionListener = emotionListener;
    }
}
