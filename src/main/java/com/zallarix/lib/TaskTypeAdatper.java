/*
 * Shows task catalog entries as item_task rows with name, description, point and weidian rewards,
 * and the remaining daily count. Rows are reused when given, and every bind rewrites all five
 * labels.
 */
package com.zallarix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallarix.lib.modal.TaskCatalog;
import com.zallarix.weiyu.R;

import java.util.ArrayList;

public class TaskTypeAdatper extends BaseAdapter {

    private Context ctx;
    private ArrayList<TaskCatalog> arrayList;

    public TaskTypeAdatper(Context ctx, ArrayList<TaskCatalog> list) {
        this.ctx = ctx;
        this.arrayList = list;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View contextView, ViewGroup parent) {

        TaskCatalog tc = arrayList.get(i);

        if (contextView == null) {
            contextView = LayoutInflater.from(ctx).inflate(R.layout.item_task, null);
        }
        setViews(contextView, tc);

        return contextView;
    }

    private void setViews(View contextView, TaskCatalog tc) {

        TextView tvname = (TextView) contextView.findViewById(R.id.tv_task_name);
        tvname.setText(tc.title);
        TextView tvdesc = (TextView) contextView.findViewById(R.id.tv_task_desc);
        tvdesc.setText(tc.desc);
        TextView tvpoint = (TextView) contextView.findViewById(R.id.tv_points);
        // Reward labels prepend fixed text, so 5 points shows as 积分+5.
        tvpoint.setText("积分+" + String.valueOf(tc.points));
        TextView tvwdian = (TextView) contextView.findViewById(R.id.tv_weidian);
        tvwdian.setText("微点+" + String.valueOf(tc.weiDian));
        TextView tvleft = (TextView) contextView.findViewById(R.id.tv_task_left);
        tvleft.setText("今天剩余可获奖励次数：" + String.valueOf(tc.todayLeft));
        // The remaining-count view is tagged by task type, such as task_left_2 for type 2, so it
        // can be looked up with findViewWithTag; a reused row is retagged on each bind.
        tvleft.setTag("task_left_" + tc.taskType);
    }
}
