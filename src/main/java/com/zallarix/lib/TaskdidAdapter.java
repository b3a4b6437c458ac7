/*
 * Lists completed voice tasks with a type label, description, voice length, relative time and a
 * credit status badge. Tapping a row's play area finds that row's play button by its tag inside
 * the parent from the latest getView call. It then hands the button, the voice path and the length
 * to the VoicePlayer instance. playVoice therefore relies on getView having run at least once, so
 * that lv is set.
 */
package com.zallarix.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.modal.TaskDid;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.weiyu.R;

import java.util.List;

public class TaskdidAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TaskDid> list;
    /**
     * Set to the parent on each getView call; playVoice searches it by tag.
     */
    private View lv;
    private Context ctx;

    public TaskdidAdapter(Context context, List<TaskDid> tasks) {
        ctx = context;
        inflater = LayoutInflater.from(context);
        list = tasks;
    }

    /**
     * Adds to the list given at construction, so the caller's list grows too, and sends no change
     * notification.
     */
    public void AppendData(List<TaskDid> append) {
        list.addAll(append);

    }

    @Override
    public int getCount() {

        return list.size();
    }

    @Override
    public Object getItem(int i) {

        return list.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        lv = parent;
        View view = null;

        if (view == null) {
            view = inflater.inflate(R.layout.item_taskdid, null);

            holder.descView = (TextView) view.findViewById(R.id.tv_task_desc);

            holder.timeView = (TextView) view.findViewById(R.id.tv_task_didtime);

            holder.typeView = (TextView) view.findViewById(R.id.tv_task_type);

            holder.playBtn = (Button) view.findViewById(R.id.btn_ctrl_play);

            holder.vlongView = (TextView) view.findViewById(R.id.tv_playctrl_vlong);

            holder.statusView = (TextView) view.findViewById(R.id.tv_task_status);

            holder.playRel = (RelativeLayout) view.findViewById(R.id.inc_part_play);

            view.setTag(holder);
        }

        TaskDid task = list.get(position);

        fillViews(task, holder);

        return view;
    }

    /**
     * 设置视图数据填充
     *
     * @param task
     * @param holder
     */

    void fillViews(TaskDid task, ViewHolder holder) {
        // TaskType 2 shows 我来录制, 3 shows 说说观点, and any other value, 1 included, keeps 猜语音.
        String tmpString = "猜语音";
        if (task.TaskType == 2) {
            tmpString = "我来录制";
        } else if (task.TaskType == 3) {
            tmpString = "说说观点";
        }
        holder.typeView.setText(tmpString);
        holder.descView.setText(task.desc);
        // The length is followed by two single quotes, so 12 shows as 12''.
        holder.vlongView.setText(String.valueOf(task.Vlong) + "''");
        holder.timeView.setText(UtilTools.timeDesc(task.DidDate));
        // This tag is how playVoice finds the button; rows that share a VoiceId share a tag, and
        // the first match wins.
        holder.playBtn.setTag("btn_" + task.VoiceId);

        // CreditStatus 0, 1 and 2 each pick their own badge; any other value shows the complete
        // badge.
        if (task.CreditStatus == 0) {
            holder.statusView.setBackgroundResource(R.drawable.task_credit);
        } else if (task.CreditStatus == 1) {
            holder.statusView.setBackgroundResource(R.drawable.task_got);
        } else if (task.CreditStatus == 2) {
            holder.statusView.setBackgroundResource(R.drawable.task_fail);
        } else {
            holder.statusView.setBackgroundResource(R.drawable.task_complete);
        }

        // 下面播放事件处理
        holder.playRel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                playVoice(task);
            }
        });



    }

    /**
     * 播放语音
     *
     * @param task
     */
    void playVoice(TaskDid task) {

        // findViewWithTag gives null when that row is not currently inside lv.
        Button btn_playButton = (Button) lv.findViewWithTag("btn_" + task.VoiceId);

        final VoicePlayer player = VoicePlayer.getInstance();
        // Reverse is reset to false on every play instead of relying on the player's previous
        // setting.
        player.setReverse(false);
        player.PalyVoice(task.voicePath(), btn_playButton, task.Vlong);
    }


    private class ViewHolder {
        TextView typeView;

        TextView descView;

        Button playBtn;

        TextView timeView;

        TextView vlongView;

        RelativeLayout playRel;

        TextView statusView;
    }

}
