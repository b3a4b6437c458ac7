/*
 * Shows a voice task from the server and lets the user type a text answer to it. onCreate starts a
 * worker thread running runer, which fetches a random task into curtask and posts MSG_GOTTASK or
 * MSG_NO_TASK to handler, which then updates the views on the UI thread. doTask sends the answer
 * on another thread and posts the response as MSG_DO_TASK for parseTaskDid; it then waits one
 * second and reruns runer to load the next task. isbusy, mirrored by toggleProcess, keeps the
 * answer field and submit button disabled from a submission until the next task arrives.
 */
package com.zallarix.weiyu.act;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.TaskInfo;
import com.zallarix.lib.tool.VoicePlayer;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.R;

public class GuessTaskActivity extends BaseActivity {
	/**
	 * Codes that worker threads post to handler; they only need to differ from each other.
	 */
	private static final int MSG_DO_TASK = 17;
	private static final int MSG_GOTTASK = 16;
	private static final int MSG_NO_TASK = 18;
	
	/**
	 * Written on a worker thread by startGetData and read on the UI thread; it stays null until
	 * the first fetch finishes, so the click paths check it.
	 */
	private TaskInfo curtask; 
	
	private Button btnPlay;
	private RelativeLayout relPlay;
	private TextView tv_vlong;
	private EditText txt_desc;
	private ProgressBar prog;
	private Button btnDo;
	private boolean isbusy = false;
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		this.FullScreem();
		this.setContentView(R.layout.activity_guesstask);
		
		this.setHead(true, true, "\u731c\u8bed\u97f3", "\u63d0\u4ea4", clickListener);

		btnPlay = (Button) this.findViewById(R.id.btn_inc_play);
		relPlay = (RelativeLayout) this.findViewById(R.id.rel_ellipse_play);
		relPlay.setOnClickListener(clickListener);
		tv_vlong = (TextView) this.findViewById(R.id.tv_inc_time);
		txt_desc = (EditText) this.findViewById(R.id.txt_taskanswer);
		prog = (ProgressBar) this.findViewById(R.id.prog_playprogress);
		// The header's next button doubles as the submit button, which is why clickListener sends
		// btn_header_next to doTask.
		btnDo = (Button) this.findViewById(R.id.btn_header_next);
		
		// The first fetch runs off the UI thread because startGetData blocks on HttpGet.
		new Thread(runer).start();
	}
	
	private View.OnClickListener clickListener=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.btn_header_back:
				GuessTaskActivity.this.finish();
				break;
				
			case R.id.btn_header_next:
				GuessTaskActivity.this.doTask();
				break;
				
			case R.id.rel_ellipse_play:
				GuessTaskActivity.this.playClick();
				break;
			}

		}
	};
	
	void playClick(){
		// There is nothing to play before a task has loaded, or when the server reported no task.
		if( curtask == null || curtask.nodata )
			return;
		VoicePlayer p = VoicePlayer.getInstance();
		// VoicePlayer is a shared instance from getInstance, so reverse mode is reset before every
		// play.
		p.setReverse(false);
		p.PalyVoice(curtask.voicePath(), btnPlay, curtask.vlong, prog, false);
	}
	
	/**
	 * Runs on the thread that created the activity, so it may touch views; hideLoading runs after
	 * every message code.
	 */
	private final Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case MSG_GOTTASK:
				{
					setViews();
					isbusy = false;
					toggleProcess();
				}
				break;
				
			case MSG_DO_TASK:
				{
					String apiret = msg.obj.toString();
					parseTaskDid(apiret);
				}
				break;
			case MSG_NO_TASK:
				{
					isbusy = false;
					toggleProcess();
				}
				break;
			
			}
			
			hideLoading();
		}
		
	};
	
	void setViews(){
		// A duration of 12 is shown as 12''.
		tv_vlong.setText(String.valueOf(curtask.vlong) + "''");
		txt_desc.setHint(curtask.title);
		txt_desc.setText("");
	}
	
	void doTask(){
		if( curtask == null )
			return;
		// If a clip is still playing, playClick is called again before the answer is read.
		if( VoicePlayer.getInstance().isPlaying() )
			playClick();
		String answer = txt_desc.getText().toString();
		// An answer that is empty or only whitespace gets a toast and sends no request.
		if( answer.trim().length() < 1 ){
			UtilTools.showT(GuessTaskActivity.this, "\u8bf7\u8f93\u5165\u4f60\u7684\u7b54\u6848");
		}
		else{
			isbusy = true;
			toggleProcess();
			// The answer is URL-encoded; tasktype=1 matches the type used by startGetData.
			final String url = "cons.aspx?act=dotask&tid=" + String.valueOf(curtask.taskId) +
					"&reply=" + UtilTools.urlEncode(answer) + "&tasktype=1&vlong=0";
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String apiret = GetHttp().HttpGet(url);
					Message msg = handler.obtainMessage(
							MSG_DO_TASK, apiret);
					handler.sendMessage(msg);
					try {
						// After the result is posted, this same worker waits one second and then
						// fetches the next task, so the result toast shows before the views are
						// refreshed.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runer.run();
				}
			}).start();
			
		}
	}
	
	/**
	 * On success the message must hold exactly three pipe-separated fields: points, the second
	 * amount, and a flag. For example, "5|2|1" gives a correct-answer toast with both gains and
	 * adds 5 and 2; "0|0|1" gives the correct toast with no gain line; "3|0|0" gives a
	 * wrong-answer toast mentioning +3. Any other field count shows nothing and credits nothing.
	 */
	void parseTaskDid(final String res){
		//0|0|0
		RetMsg retMsg = new RetMsg(res);
		if(retMsg.AllSuc()){
			String[] arr = retMsg.GetMsg().split("\\|");
			if(arr.length == 3){
				String tmp = String.format("\n\u79ef\u5206+%s \u5fae\u70b9+%s", arr[0],arr[1]); 
				if(arr[2].compareTo("1") == 0){
					if( arr[0].compareTo("0") == 0 && arr[1].compareTo("0") == 0)
						tmp = "";
					tmp = "\u606d\u559c\u4f60\uff0c\u56de\u7b54\u6b63\u786e" + tmp;
				}
				else{
					if( arr[0].compareTo("0") == 0)
						tmp = "\u54ce\u5440\uff0c\u56de\u7b54\u9519\u8bef\u4e86";
					else
						tmp = "\u54ce\u5440\uff0c\u56de\u7b54\u9519\u8bef\u4e86\uff0c\u79ef\u5206+" + arr[0];
				}
				
				UtilTools.showT(GuessTaskActivity.this, tmp);
				
				// Both amounts go through Integer.parseInt, so the first two fields must be
				// integer text.
				this.GetHttp().addPoints(Integer.parseInt(arr[0]));
				this.GetHttp().addGolden(Integer.parseInt(arr[1]));
				
			}
		}
		else{
			// On failure the server's message text is shown as it is.
			UtilTools.showT(GuessTaskActivity.this, retMsg.GetMsg());
		}
	}
	
	void toggleProcess(){
		if( isbusy ){
			txt_desc.setEnabled(false);
			btnDo.setEnabled(false);
		}
		else{
			txt_desc.setEnabled(true);
			btnDo.setEnabled(true);
		}
	}
	
	/**
	 * Used both at start and after each submission; isbusy is cleared only after startGetData has
	 * posted its message.
	 */
	private Runnable runer = new Runnable() {
		
		@Override
		public void run() {
			startGetData();
			isbusy = false;
		}
	};
	
	void startGetData(){
		// This is a blocking call; the nodata flag of the parsed TaskInfo decides which message is
		// posted.
		String ret = GetHttp().HttpGet("cons.aspx?act=taskrand&tasktype=1");
		this.curtask = TaskInfo.parse(ret);
		if( this.curtask.nodata ){
			handler.sendEmptyMessage(MSG_NO_TASK);
		}
		else{
			handler.sendEmptyMessage(MSG_GOTTASK);
		}
	}

}
