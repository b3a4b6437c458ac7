/*
 * Selectable label for the label editing page. Taps toggle the selection and restyle the label,
 * and every instance records its text in one static list capped at three entries. clearSelect
 * empties that list, and getlabls returns it as it stands.
 */
package com.zallarix.weiyu.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.utils.DialogUtil;

import java.util.ArrayList;

//标签编辑页面用的标签控件，带选择功能
public class LblText extends TextView {
    private boolean selected = false;
    /**
     * Static, so it is shared by every LblText and survives between screens until clearSelect is
     * called.
     */
    static ArrayList<String> selLbl = new ArrayList<String>();

    public LblText(Context context, boolean issel) {
        super(context);
        selected = issel;
        togStyle();
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Deselecting removes the text. Selecting adds it only while fewer than three are
                // chosen; for example, with three chosen, a fourth tap shows a toast and leaves
                // the label unselected and unchanged.
                if (selected) {
                    String tmp = getText().toString();
                    if (selLbl.contains(tmp)) {
                        selLbl.remove(tmp);
                    }
                } else {
                    if (selLbl.size() == 3) {
                        DialogUtil.showT(R.string.select_max_3);
                        return;
                    } else {
                        String tmp = getText().toString();
                        selLbl.add(tmp);
                    }
                }
                selected = !selected;
                togStyle();
            }
        });
    }

    /**
     * Colour and background follow the selected flag.
     */
    void togStyle() {
        if (selected) {
            this.setTextColor(getResources().getColor(R.color.white));
            this.setBackgroundResource(R.drawable.lbl_text_bg_selector);
        } else {
            this.setTextColor(getResources().getColor(R.color.lbl_gray));
            this.setBackgroundResource(R.drawable.lbl_text_bg);
        }
    }

    public static void clearSelect() {
        selLbl.clear();
    }

    public static ArrayList<String> getlabls() {
        return selLbl;
    }

}
