/*
 * Label chip for the label editing page. Tapping anywhere on it hides its text and hands its label
 * to the callback for removal. The callback must be set before the first tap, because the click
 * handler calls it directly.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;

//标签编辑页面用的标签控件，带删除功能
public class LblCtrl extends LinearLayout {

    private View view;
    private TextView tvlbl;
    /**
     * Label reported on removal; setText keeps it equal to the shown text.
     */
    private String lblname = "";
    private icloseLblCallback icloseCallback;

    public interface icloseLblCallback {
        public void removeLbl(String lblname);

    }

    public void setCallback(icloseLblCallback icall) {
        icloseCallback = icall;
    }

    public LblCtrl(Context context) {
        super(context);
        initView(context);
    }

    public LblCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            tvlbl.setVisibility(View.GONE);
            icloseCallback.removeLbl(lblname);
        }
    };

    void initView(Context context) {
        // Inflating with attachToRoot true returns this layout, so the click listener covers the
        // whole chip.
        view = LayoutInflater.from(context).inflate(R.layout.part_lbl, this, true);
        view.setOnClickListener(clickListener);
        tvlbl = (TextView) view.findViewById(R.id.tv_lbl);
    }

    public void setText(String lbl) {
        this.lblname = lbl;
        tvlbl.setText(lbl);
    }
}
