/*
 * Settings screen under the "more" menu. Each row's click goes through one shared listener, which
 * clears the cache, checks for updates, opens an about page, sends feedback or logs out. The
 * update check and the feedback are both HTTP GETs to sets.aspx that target asyncHandler. Only the
 * update reply is read back, through versionCallback, which may open the update dialog. Cache
 * clearing and feedback confirm themselves with toasts posted on fixed delays, not with the
 * results of the work.
 */
package com.zallarix.weiyu.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyConfig;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.ActivityUtil;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.DialogUtil.IDialogClick;
import com.zallarix.weiyu.utils.LoginTool;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.UrlString;

import java.io.File;

import org.json.JSONObject;

/*
 * 更多中设置
 */


public class MoreSetsActivity extends BaseActivity {

	public static final String Version_Key = "androidedition"; // 版本更新

	/**
	 * Only versionCallback sets this, and nothing resets it. Once a forced update has been seen,
	 * every later update dialog in this activity is also forced and has no cancel button.
	 */
	boolean forceupdate = false;
	private static final int MSG_CHECK_UPDATE = 0xab;
	private static final int MSG_NO_RESPONSE = 0xac;

	/**
	 * Built with no Looper argument, so it is bound to the thread that creates the activity, and
	 * replies are handled there. Only MSG_CHECK_UPDATE has a case, so the feedback reply sent with
	 * MSG_NO_RESPONSE is dropped.
	 */
	private Handler asyncHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK_UPDATE:
				versionCallback(msg.obj.toString());
				break;
			}
		};
	};
	
	/**
	 * The value under Version_Key must be "<edition>,<flag>", e.g. "12,forceupdate". The dialog
	 * appears only when there are exactly two parts and the edition is above WyConfig.CUR_EDITON.
	 * Any other shape, including a missing key, shows the up-to-date toast. A non-numeric edition
	 * throws and shows a failure toast.
	 */
	void versionCallback(String string)
	{
		try {
		JSONObject jsonObject = new JSONObject(string);
		String newversion = jsonObject.optString(Version_Key);
		String[] arr = newversion.split(",");
		if(arr.length==2)
		{
			int lastediton = Integer.parseInt(arr[0]);
			if(lastediton>WyConfig.CUR_EDITON)
			{
				if(arr[1].compareTo("forceupdate")==0)
				{
					forceupdate = true;
				}
				showUpdateDlg();
				return;
			}
		}
		DialogUtil.showT("当前已经是最新版");
		} catch (Exception e) {
			DialogUtil.showT("检查更新失败，请稍后重试");
		}
	}
	
	void showUpdateDlg() {

		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("微雨提示");
		
		String msgString = "有最新版本，是否需要更新？";
		if(forceupdate)
		{
			msgString = "微雨有重要更新，请下载后使用";
		}
			
		builder.setMessage(msgString);
		// Not cancelable, so back or an outside tap cannot close it. With forceupdate the negative
		// button is never added, which leaves the download as the only way out.
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				String downurl = UrlString.urlBase+"res/weiyu.apk";
				Uri uri = Uri.parse(downurl);
				// ACTION_VIEW on the APK link hands the download to whatever app handles that URL,
				// such as a browser.
				Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(downloadIntent); 
				dialog.dismiss();
			}
		});
		if(!forceupdate)
		{
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
		}		
		builder.create().show();
	}


	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_moresets);
		setViews();
	}

	/**
	 * Left empty; the header is set up by the other setHead overload called in setViews.
	 */
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {

	}

	protected void setViews() {
		// clickListener also receives clicks on the header's left image, and that case finishes
		// the activity.
		setHead(true, R.drawable.top_back, false, 0, "更多", clickListener);

		RelativeLayout relTmp = (RelativeLayout) findViewById(R.id.rel_clearcache);// 清除缓存
		relTmp.setOnClickListener(clickListener);
		
		relTmp = (RelativeLayout) findViewById(R.id.rel_version);// 检查更新
		relTmp.setOnClickListener(clickListener);

		relTmp = (RelativeLayout) findViewById(R.id.rel_aboutdy);// 关于公司
		relTmp.setOnClickListener(clickListener);

		relTmp = (RelativeLayout) findViewById(R.id.rel_aboutwy);// 关于应用
		relTmp.setOnClickListener(clickListener);

		relTmp = (RelativeLayout) findViewById(R.id.rel_feed);// 意见反馈
		relTmp.setOnClickListener(clickListener);

		Button btn = (Button) findViewById(R.id.btn_quit);// 退出
		btn.setOnClickListener(clickListener);
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_aboutwy:
				ActivityUtil.toFragment(MoreSetsActivity.this,
						17);
				break;
			case R.id.rel_aboutdy:
				ActivityUtil.toFragment(MoreSetsActivity.this,
						18);
				break;
						
			case R.id.rel_version:
				checkVersion();
				break;
			case R.id.rel_feed:
				popFeed();
				break;
			case R.id.rel_clearcache:
				clearClick();
				break;
			case R.id.btn_quit:
				quitClick();
				break;
			case R.id.image_view_head_left:
				finish();
				break;
			default:
				break;
			}
		}
	};

	void clearClick() {
		AlertDialog.Builder builder = new Builder(this);
		builder.setTitle("微雨提示");
		builder.setMessage("确定清除缓存信息？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Shows the "clearing" toast now and the success text 3 seconds later, whatever
				// happens in the deletion below.
				delayHide("缓存清除成功");
				
				File dir = new File(FileManager.getAppDir());
	
				// The app dir is renamed to its own path plus the current millisecond count, and
				// that renamed tree is deleted; e.g. /x/app becomes /x/app followed by the digits.
				File to = new File(dir.getAbsolutePath()+System.currentTimeMillis());
				dir.renameTo(to); 
				FileManager.deleteCache(to.getAbsolutePath());
				ImageCacheApi.clear();
				dialog.dismiss();
				// Runs after the rename, so an empty dir exists again at the original path for
				// later cache writes.
				dir.mkdirs();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 延迟执行
	void delayHide(final String msg)
	{
		DialogUtil.showT("正在清除缓存...");
		asyncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogUtil.showT(msg);
			}
		}, 3000);
	}

	void quitClick() {
		LoginTool.Quit();
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the
		// task. The finish() after it also closes this screen once LoginTool.Quit has run.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	void checkVersion() {
		UrlString pam = new UrlString("sets.aspx");
		pam.putParame("act", "globalset");
		pam.putParame("setkeys", "androidedition");
		// The reply comes back as MSG_CHECK_UPDATE on asyncHandler and is parsed by
		// versionCallback. The key requested here is the same one that Version_Key reads.
		WyApi.getInstance().httpGet(asyncHandler, MSG_CHECK_UPDATE, pam);
	}

	void popFeed() {
		DialogUtil.showFeed(this, "意见反馈", new IDialogClick() {
			@Override
			public void onSure(String res) {
				postFeed(res);
			}

			@Override
			public void onCancel() {
			}
		});

	}

	void postFeed(String res) {
		UrlString pam = new UrlString("sets.aspx");
		pam.putParame("act", "feedback");
		pam.putParame("feed", res);
		// The reply is never read. The thank-you toast is posted 1 second later whether or not the
		// request succeeds.
		wyApi.httpGet(asyncHandler, MSG_NO_RESPONSE, pam);
		asyncHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogUtil.showT("您的反馈已提交，谢谢");
			}
		}, 1000);
	}

}
