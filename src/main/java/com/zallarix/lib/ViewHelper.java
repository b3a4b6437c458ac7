/*
 * Builds a centred "no data" TextView, adds it to the activity's content and registers it as the
 * ListView's empty view.
 */
package com.zallarix.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

public class ViewHelper {

    /**
     * 设置空的ListView视图
     *
     * @param lv  ListView
     * @param ctx 需要转型
     */
    public static void setEmptyLv(ListView lv, Context ctx) {
        // ctx must be an Activity, because it is cast for addContentView.
        TextView emptyView = new TextView(ctx);
        emptyView.setText("暂无数据");
        LayoutParams laypams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setLayoutParams(laypams);
        ((Activity) ctx).addContentView(emptyView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        lv.setEmptyView(emptyView);
    }

}
