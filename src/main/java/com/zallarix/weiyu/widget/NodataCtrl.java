/*
 * Empty-state panel with a GIF, a title and an action button, built only through the XML
 * constructor. Button taps go to the optional listener. The setters ignore empty input, so the
 * layout's defaults stay in place.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.widget.gifview.GifView;

//无数据View
public class NodataCtrl extends LinearLayout {

    private static final String LOG_TAG = "NodataCtrl";
    private NodataListener nodataListener;
    private GifView gifView;
    private TextView tv;
    private Button btn;
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the button id is handled, since this listener is attached only to the button.
            switch (v.getId()) {
                case R.id.btn_nodata:
                    if (nodataListener != null) {
                        nodataListener.onClick();
                    }
                    break;
            }

        }
    };

    public interface NodataListener {
        public void onClick();
    }

    public NodataCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.part_nodata, this, true);
        tv = (TextView) findViewById(R.id.tv_nodata_title);
        btn = (Button) findViewById(R.id.btn_nodata);
        gifView = (GifView) findViewById(R.id.img_nodata);
        btn.setOnClickListener(onClickListener);
    }

    /**
     * 插入图片
     */
    public void setImage(int resId) {
        // A resource id of zero or less is skipped, keeping the layout's image.
        if (resId > 0) {
            gifView.setSrc(resId, true, false);
        }
    }

    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            tv.setText(title);
        }
    }

    public void setBottom(String bottomStr) {
        if (!TextUtils.isEmpty(bottomStr)) {
            btn.setText(bottomStr);
        }
    }

    /**
     * Hides the button entirely, so it no longer takes layout space.
     */
    public void setNobottom() {
        btn.setVisibility(View.GONE);
    }

    public void stopPlay() {
        gifView.setStop();
    }

    public void setNodataListener(NodataListener nodataListener) {
        this.nodataListener = nodataListener;
    }

}
