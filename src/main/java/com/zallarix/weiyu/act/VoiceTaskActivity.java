/*
 * Runs a recording task flow: it fetches a task of the type given in the intent, records up to 60
 * seconds with VoiceTool, then uploads the WAV file with the task parameters. After a successful
 * upload it fetches the next task. The task fetch, the upload and the progress timer run on worker
 * threads and report to the UI through handler messages. audioState and isbusy decide what a click
 * on the record button does. tooLong marks a recording that was stopped at the time limit, so the
 * next click uploads it instead of starting a new one.
 */
package com.zallarix.weiyu.act;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.TaskInfo;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.lib.tool.VoiceTool;
import com.zallarix.network.HttpTool;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;

import java.io.File;
import java.util.HashMap;

public class VoiceTaskActivity extends BaseActivity {

    public static final String  EXTRA_TTYPE        = "EXTRA_TTYPE";
    /**
     * Length limit in seconds; it is the progress bar's maximum and the point where the handler
     * stops recording.
     */
    private static final int    VOICE_MAX_LEN      = 60;
    public static int           MSG_GOTTASK        = 16;
    private static int          MSG_UPDATE_PROGRESS = 17;
    private static int          MSG_DID_SUC        = 18;
    private static int          MSG_NO_TASK        = 19;

    VoiceTool                   vtool;
    TaskInfo                    curtask;
    int                         tasktype;
    int                         audioState;
    Button                      btnRecord;
    TextView                    tvSeconds;
    TextView                    tv_title;
    ProgressBar                 progBar;
    private PopupWindow         dlgpop;

    /**
     * Set when the timer reaches the limit; the next click while idle uploads that recording.
     */
    boolean tooLong = false;
    /**
     * Seconds recorded so far, taken from the timer's messages.
     */
    int vlong = 0;
    /**
     * Blocks starting a recording during a task fetch or an upload, and for 3 s after a manual
     * stop (less when the upload fails).
     */
    boolean isbusy = false;

    /**
     * Created on the UI thread, so the view updates below run there while the worker threads only
     * send messages.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_GOTTASK) {
                setViews();
                hideLoading();
                // Runs after setViews because it uses the progress bar and seconds label that
                // setViews looks up.
                InitProgess();
                isbusy = false;
            }
            if (msg.what == MSG_UPDATE_PROGRESS) {
                vlong = msg.arg1;
                progBar.setProgress(vlong);
                // For example, the message for second 60 stops recording and sets tooLong.
                if (vlong >= VOICE_MAX_LEN) {
                    isbusy = false;
                    tooLong = true;
                    StopRecord();
                }
                tvSeconds.setText(UtilTools.formatSecond(vlong));
            }
            if (msg.what == MSG_DID_SUC) {
                hideLoading();
                // On success the upload thread itself goes on to fetch the next task.
                if (new RetMsg((String) msg.obj).AllSuc())
                    UtilTools.showT(VoiceTaskActivity.this, "任务提交成功，马上进入下一条");
                else {
                    // Not taken: the task stays for a new recording.
                    UtilTools.showT(VoiceTaskActivity.this, "任务提交失败，请重试");
                    isbusy = false;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        FullScreem();
        setContentView(R.layout.activity_voicetask);
        tasktype = getIntent().getIntExtra(EXTRA_TTYPE, 0);
        if (tasktype == 0)
            finish();
        String taskname = "我来录制";
        if (tasktype == 3)
            taskname = "说说观点";
        setHead(true, false, taskname, "下一条", clickListener);
        tv_title = ((TextView) findViewById(R.id.tv_recording_desc));
        tv_title.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The first task is fetched off the UI thread, and the record button gets its listener
        // only when MSG_GOTTASK arrives.
        vtool = new VoiceTool(this);
        new Thread(runer).start();
    }

    @Override
    public void onBackPressed() {
        // Stops the recorder and joins the timer thread before the screen closes.
        if (audioState == 1)
            StopRecord();
        super.onBackPressed();
    }

    /**
     * Runs on each MSG_GOTTASK, showing the new task's title and looking the views up again.
     */
    void setViews() {
        tv_title.setText(curtask.title);
        btnRecord = (Button) findViewById(R.id.btn_record_start);
        btnRecord.setOnClickListener(clickListener);
        progBar = (ProgressBar) findViewById(R.id.prog_recording);
        tvSeconds = (TextView) findViewById(R.id.tv_record_time1);
    }

    void recordClick() {
        // audioState: 0 = idle, 1 = recording
        if (audioState == 0) {
            // tooLong is cleared before toggleRecordBtn(1), because state 1 does nothing while
            // tooLong is set.
            if (tooLong) {
                uploadTask();
                tooLong = false;
                toggleRecordBtn(1);
                return;
            }
            if (isbusy) {
                return;
            } 
            isbusy = true;
            tooLong = false;

            tvSeconds.setText("00:00");
            progBar.setProgress(0);
            // The button stays disabled until the timer thread switches it to state 3 one second
            // later, so a recording cannot be stopped in its first second.
            toggleRecordBtn(2);
            vtool.startRecord();
            audioState = 1;
            // Sets vlong back to 0 before the timer starts counting.
            InitProgess();
            progThread = new Thread(progElapse);
            progThread.start();
            return;
        } 
        else if (audioState == 1) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    isbusy = false;
                }
            }, 3000);
            StopRecord();
            // vlong holds the last second the timer reported: 2 is rejected as too short and 3 is
            // uploaded.
            if (vlong <= 2)
                UtilTools.showT(this, "语音录制时间太短");
            else
                uploadTask();
        }
    }

    /**
     * Sets isbusy and shows a loading dialog, which the handler hides when MSG_DID_SUC arrives.
     */
    private void uploadTask() {
        isbusy = true;
        dlgLoading = ViewUtil.showLoading(VoiceTaskActivity.this, "提交中...");
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("act", "dotask");
        params.put("tid", String.valueOf(curtask.taskId));
        params.put("reply", "");
        params.put("tasktype", String.valueOf(tasktype));
        params.put("vlong", String.valueOf(vlong));
        params.put("token", HttpTool.GetToken());
        // The upload runs off the UI thread. Its reply goes to the handler as MSG_DID_SUC, and
        // when it is a success, after a further 2 s the next task is fetched on the same thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                File spxFile = new File(VoiceTool.WAV_NAME);
                String ret = HttpTool.uploadFile(spxFile, params, "cons.aspx?act=dotask");
                Message msg = handler.obtainMessage(MSG_DID_SUC, ret);
                handler.sendMessage(msg);
                // On failure the thread stops here and the handler shows the retry message.
                if (!new RetMsg(ret).AllSuc())
                    return;
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startGetData();
            }
        }).start();
    }

    /**
     * Used at start and by the next button; it clears isbusy from the worker thread once the fetch
     * returns.
     */
    private Runnable runer = new Runnable() {
        public void run() {
            startGetData();
            isbusy = false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_record_start:
                recordClick();
                break;
            case R.id.btn_header_back:
                if (audioState == 1)
                    StopRecord();
                finish();
                break;
            case R.id.btn_header_next:
                new Thread(runer).start();
                break;
            }
        }
    };

    /**
     * audioState is set to 0 first so the timer loop ends, then join waits for the timer thread,
     * which can take up to its one-second sleep on the calling thread.
     */
    private void StopRecord() {
        audioState = 0;
        toggleRecordBtn(1);
        vtool.endRecord(true);
        if (progThread.isAlive()) {
            try {
                progThread.join();
                progThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets the counter, the label and the bar, and sets the bar's maximum to the time limit.
     */
    void InitProgess() {
        vlong = 0;
        tvSeconds.setText("00:00");
        progBar.setProgress(0);
        progBar.setMax(VOICE_MAX_LEN);
    }

    private Thread progThread = null;
    private Runnable progElapse = new Runnable() {
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Switching to state 3 must run on the UI thread, so it is posted to the button.
            btnRecord.post(new Runnable() {
                public void run() {
                    toggleRecordBtn(3);
                }
            });
            // Sends seconds 1, 2, 3 and so on, one per second, until the limit or until audioState
            // leaves 1.
            int seconds = 1;
            while (seconds <= VOICE_MAX_LEN && audioState == 1) {
                Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS, seconds, 0);
                handler.sendMessage(msg);
                seconds++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs on a worker thread. If no task is returned the screen closes; otherwise MSG_GOTTASK
     * makes the handler show the new curtask.
     */
    void startGetData() {
        String ret = this.GetHttp().HttpGet("cons.aspx?act=taskrand&tasktype=" + String.valueOf(tasktype));
        curtask = TaskInfo.parse(ret); 
        if (curtask.nodata) {
            handler.sendEmptyMessage(MSG_NO_TASK);
            finish();
        } 
        else
            handler.sendEmptyMessage(MSG_GOTTASK);
    }

    /**
     * Status 1 is idle, 2 is starting and 3 is recording; the button's own layout params are set
     * back on it unchanged.
     */
    void toggleRecordBtn(int status) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnRecord.getLayoutParams();
        switch (status) {
        case 1:
            if (!tooLong) {
                btnRecord.setEnabled(true);
                btnRecord.setText("点击开始录音");
                if (dlgpop != null) {
                    dlgpop.dismiss();
                }
            }
            break;
        case 2:
            btnRecord.setEnabled(false);
            btnRecord.setBackgroundResource(R.drawable.btn_record_bg_on);
            btnRecord.setLayoutParams(lp);
            break;
        case 3:
            popRecording();
            btnRecord.setEnabled(true);
            btnRecord.setText("点击完成");
            btnRecord.setBackgroundResource(R.drawable.btn_record_bg);
            btnRecord.setLayoutParams(lp);
            break;
        default:
            break;
        }
    }
    /**
     * Shows a centred popup whose background is the recording animation; the animation is started
     * in a posted runnable after the popup is shown, and toggleRecordBtn(1) dismisses the popup.
     */
    void popRecording(){
        View popContent = LayoutInflater.from(VoiceTaskActivity.this).inflate(R.layout.pop_record_new,null, true);
        popContent.setBackgroundResource(R.color.full_transparent);
        popContent.setBackgroundResource(R.anim.playing_new);
        final AnimationDrawable anim = (AnimationDrawable)popContent.getBackground();
        dlgpop = new PopupWindow(popContent, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dlgpop.setContentView(popContent);
        
        RelativeLayout rel_bg = (RelativeLayout)findViewById(R.id.rel_record_bg);
        dlgpop.showAtLocation(rel_bg, Gravity.CENTER, 0, 0);      
        dlgpop.update();
        
        popContent.post(new Runnable() {
            
            @Override
            public void run() {
                anim.start();
            }
        });
    }
    
}
