/*
 * Drives a settings screen: Weibo and QQ account binding, two on/off toggles, an update check,
 * cache clearing, info pages and logout. On creation it asks the backend for the bound logins;
 * every backend reply and every ThirdTool auth result comes back through asyncHandler, keyed by
 * message code. The QQ and Weibo rows get their click listeners only in alllogCallback, so binding
 * can start only after that reply. A bind runs bandWb or bandQq, then authorWbSuc or authorQqSuc,
 * then postBand and bandCallback. The ttype and tnick fields carry the choice between these steps.
 */
package com.zallarix.weiyu.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.LoginParcel;
import com.zallarix.lib.tool.AppConfig;
import com.zallarix.lib.tool.ThirdTool;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;
import com.zallarix.weiyu.LoginActivity;
import com.zallarix.weiyu.R;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetsActivity extends BaseActivity {
    /**
     * These codes share asyncHandler's switch with ThirdTool's auth codes, so each must differ
     * from those.
     */
    private static final int MSG_ALL_LOGIN = 0x10;//返回所有绑定的帐号
    private static final int MSG_BAND_SUC =0x11;//绑定成功
    private static final int MSG_CHECK_EDITION=0x12;
    /**
     * Used both as the setkeys value in the update query and as the JSON key read from its reply.
     */
    public static final String EDITION_KEY="androidedition";
    private Button btnPub;
    private Button btnPush;
    /**
     * tnick and ttype are set when an auth succeeds and read later by bandCallback; ttype 1 means
     * Weibo and 2 means QQ.
     */
    private String tnick;
    private int ttype;
    /**
     * 1 means on and 0 means off; these are only changed by toggleStatus, which also repaints the
     * button.
     */
    int pub=1;
    int push=1;
    /**
     * Set true once the backend lists or confirms a binding, after which bandQq or bandWb does
     * nothing.
     */
    boolean isqqon=false;
    boolean iswbon=false;
    private ThirdTool thirdTool;
    private Tencent mTencent;

    TextView tv_qq,tv_wb;
    ImageView img_qq,img_wb;
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.old_activity_sets);

        setHead(false, false, "设  置", "", clickedListener);
        bindEvents();
        String url = "sets.aspx?act=getlogins";
        // The reply is parsed by alllogCallback, which also wires the account rows.
        new NetreqThread(asyncHandler, MSG_ALL_LOGIN, url, GetHttp()).start();
    }

    /*************************************
     * 活动处理函数
     *************************************/
    private final Handler asyncHandler = new Handler() {
        // Runs on the main thread, where the handler was created. For backend codes obj is the
        // reply text; for the Weibo code it is passed on as JSON holding a name.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ThirdTool.MSG_WBAUTHOR_SUC://微博登录成功
                    authorWbSuc(msg.obj.toString());
                    break;
                case ThirdTool.MSG_QQAUTHOR_SUC://QQ登录成功
                    authorQqSuc();
                    break;
                case MSG_ALL_LOGIN:
                    alllogCallback(msg.obj.toString());
                    break;
                case MSG_BAND_SUC:
                    bandCallback(msg.obj.toString());
                    break;
                case MSG_CHECK_EDITION:
                    editionCallback(msg.obj.toString());
                    break;
            }
        }
    };

    void authorWbSuc(String ret)
    {
        // tnick keeps a placeholder label when ret is not JSON with a name field, as when bandWb
        // passes an empty string.
        LoginParcel wbParcel=thirdTool.getWb();
        tnick="已绑定";
        ttype=1;
        try {
            tnick=new JSONObject(ret).getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wbParcel.tnick=tnick;
        postBand(wbParcel);
    }


    void authorQqSuc()
    {
        ttype=2;
        LoginParcel qqParcel=thirdTool.getQQ();
        tnick=qqParcel.tnick;
        postBand(qqParcel);
    }
    void postBand(LoginParcel parcel)
    {
        String encnick=UtilTools.urlEncode(parcel.tnick);
        // The nick and expiry are URL-encoded, while tid and tpassport go into the query
        // unchanged.
        String urlString=String.format("sets.aspx?act=bandlogin&ttype=%d&tid=%s&tdesc=%s&expire=%s&tpassport=%s",parcel.ttype,parcel.tid,encnick,UtilTools.urlEncode(parcel.expire_in),parcel.tpassport);
        new NetreqThread(asyncHandler, MSG_BAND_SUC, urlString, GetHttp()).start();
    }
    void bandCallback(String ret)
    {
        RetMsg response=new RetMsg(ret);
        if(response.AllSuc())
        {
            // Any ttype other than 1 updates the QQ row, so ttype must be set before the bind
            // request is sent.
            if(ttype==1)
            {
                iswbon=true;
                img_wb.setImageResource(R.drawable.weibo);
                tv_wb.setText(String.format("新浪微博  (%s)",tnick));
            }
            else
            {
                isqqon=true;
                img_qq.setImageResource(R.drawable.qq);
                tv_qq.setText(String.format("QQ (%s)",tnick));
            }
        }
        else {
            // On failure the cookie is revoked and the server's own message is shown; the rows and
            // the on flags stay unchanged.
            UtilTools.revokeCookie();
            UtilTools.showT(SetsActivity.this, response.GetMsg());
        }
    }

	/**
	 * Expects a JSON array of objects with ttype and bandnick. An empty nick shows a placeholder,
	 * a ttype other than 1 or 2 is ignored, and a parse error leaves the rows as laid out, with
	 * listeners already attached.
	 */
	void alllogCallback(String ret)
	{
		tv_qq=(TextView)findViewById(R.id.tv_qqnick);
		tv_wb=(TextView)findViewById(R.id.tv_wbnick);

		img_qq=(ImageView)findViewById(R.id.img_qq);
		img_wb=(ImageView)findViewById(R.id.img_weibo);

		tv_qq.setOnClickListener(clickedListener);
		tv_wb.setOnClickListener(clickedListener);
		img_qq.setOnClickListener(clickedListener);
		img_wb.setOnClickListener(clickedListener);

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(ret);
	        for(int i=0;i<jsonArray.length();i++){
	        JSONObject jsobj=jsonArray.getJSONObject(i);
	        // This local ttype shadows the field, so loading the list never changes the value that
	        // bandCallback later reads.
	        int ttype=jsobj.optInt("ttype", 0);
	        String nickString=jsobj.optString("bandnick", "");
	        if(nickString.length()==0) nickString="已绑定";
	        if(ttype==1){//微博登录
				tv_wb.setText(String.format("新浪微博（%s）", nickString));
				img_wb.setImageResource(R.drawable.weibo);
				iswbon=true;
			}
			else if(ttype==2)//QQ登录
			{
				tv_qq.setText(String.format("QQ（%s）", nickString));
				img_qq.setImageResource(R.drawable.qq);
				isqqon=true;
			}
	        }

		} catch (JSONException e) {
			e.printStackTrace();

		}

	}
	void bindEvents()
	{
		Button tmpbtn=(Button)findViewById(R.id.btn_sets_quit);
		tmpbtn.setOnClickListener(clickedListener);
		
		tmpbtn=(Button)findViewById(R.id.btn_sets_pubstatus);
		// The button references are kept so toggleStatus can change their background later.
		btnPub=tmpbtn;
		tmpbtn.setOnClickListener(clickedListener);
		
		tmpbtn=(Button)findViewById(R.id.btn_sets_tip);
		btnPush=tmpbtn;
		tmpbtn.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set=(RelativeLayout)this.findViewById(R.id.rel_aboutdy);
		rel_set.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set1=(RelativeLayout)this.findViewById(R.id.rel_aboutwy);
		rel_set1.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set2=(RelativeLayout)this.findViewById(R.id.rel_checkupdate);
		rel_set2.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set3=(RelativeLayout)this.findViewById(R.id.rel_preview);
		rel_set3.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set4=(RelativeLayout)this.findViewById(R.id.rel_feedback);
		rel_set4.setOnClickListener(clickedListener);
		
		RelativeLayout rel_set5=(RelativeLayout)this.findViewById(R.id.rel_clearcache);
		rel_set5.setOnClickListener(clickedListener);

        RelativeLayout rel_set6=(RelativeLayout)this.findViewById(R.id.rel_help);
        rel_set6.setOnClickListener(clickedListener);
	}
	
	void bandWb()
	{
		if(!iswbon)
		{
			ttype=1;
			// Created once and reused; it posts its auth results to asyncHandler.
			if(thirdTool==null) thirdTool=new ThirdTool(SetsActivity.this,asyncHandler);
			UtilTools.removeWb(this);
			// A true return means authorization finished at once, so the success path runs here
			// directly with an empty reply instead of waiting for a handler message.
			boolean isdid=thirdTool.authorWb();
			if(isdid) {
				Log.e("dev.weiyu", "SetsActivity->bandWb something repeated");
				authorWbSuc("");
			}
		}
	}
	
	void bandQq()
	{
		if(!isqqon)
		{
			ttype=2;
			if(thirdTool==null) thirdTool=new ThirdTool(SetsActivity.this,asyncHandler);
			UtilTools.removeQQ();
			// The Tencent instance is made once and kept, because onActivityResult must forward
			// results to it.
			if(mTencent==null) mTencent=Tencent.createInstance(ThirdTool.qqAppid, getApplicationContext());
			boolean isdid=thirdTool.authorQQ(mTencent, this);
			if(isdid) authorQqSuc();
			
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every activity result to the Tencent SDK so a QQ login started in bandQq can
        // complete; mTencent is assigned only there.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }

    void toInfo(int infotype)
	{
		Intent info=new Intent(SetsActivity.this,InfoActivity.class);
		info.putExtra(InfoActivity.EXTRA_TYPE, infotype);
		startActivity(info);
	}
	
	void clearCache()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("微雨提示");
		builder.setMessage("确定清楚缓存信息？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Only the positive button deletes HttpTool's folder; cancel just dismisses the
	        	// dialog.
	        	UtilTools.deleteFolder(HttpTool.GetFolder());
				dialog.dismiss();
	        }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
        });
        builder.create().show();
	}
	
	/**
	 * Reads a comma-separated value and shows the update dialog only when it splits into exactly
	 * two parts whose first number is above AppConfig.CUR_EDITON; e.g. "12,x" against 10 offers an
	 * update. A missing key or a single part reports up to date, and a non-numeric first part
	 * lands in the catch block as a failed check.
	 */
	private void editionCallback(String ret)
	{
		try {
			int lastediton;
			JSONObject obj=new JSONObject(ret);
			String edition=obj.optString(EDITION_KEY);
			String[] arr=edition.split(",");
			if(arr.length==2)
			{
				lastediton=Integer.parseInt(arr[0]);
				if(lastediton>AppConfig.CUR_EDITON)
				{
					showUpdateDlg();
					return;
				}
			}
			UtilTools.showT(getApplicationContext(), "当前已经是最新版");
		} catch (Exception e) {
			e.printStackTrace();
			UtilTools.showT(getApplicationContext(), "检查更新失败");
		}
	}
	
	void showUpdateDlg()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("微雨提示");
		builder.setMessage("有最新版本，是否需要更新？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	String downurl="https://apps.example/res/weiyu.apk";
	        	Uri uri=Uri.parse(downurl);
	        	// ACTION_VIEW hands the download address to whichever app handles it.
	        	Intent downloadIntent=new Intent(Intent.ACTION_VIEW,uri);
	        	startActivity(downloadIntent);
				dialog.dismiss();
	        }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();
	        }
        });
        builder.create().show();
	}
	
	void checkUpdate()
	{
    	String url="sets.aspx?act=globalset&setkeys=" + EDITION_KEY;
        new NetreqThread(asyncHandler,MSG_CHECK_EDITION,url,GetHttp()).start();
	}
	
	/**
	 * Returns the new status: 1 becomes 0 with the off background, and any other value becomes 1
	 * with the on background.
	 */
	int toggleStatus(Button btn,int prevStatus)
	{
		if(prevStatus==1)
		{
			prevStatus=0;
			btn.setBackgroundResource(R.drawable.taboff);
		}
		else
		{
			prevStatus=1;
			btn.setBackgroundResource(R.drawable.tabon);
		}
		return prevStatus;
	}
	/**
	 * Logout revokes the cookie, clears the saved login and stops HttpTool before opening
	 * LoginActivity and closing this screen.
	 */
	void quit()
	{
		UtilTools.revokeCookie();
    	UtilTools.clearLogin(this);
    	HttpTool.quit();
        startActivity(new Intent(SetsActivity.this,LoginActivity.class));
        finish();		
	}
	
	private View.OnClickListener clickedListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				// Paired cases fall through, so the icon and the text of each account row trigger
				// the same bind.
				case R.id.img_qq:
				case R.id.tv_qqnick:
				bandQq();
					break;
				case R.id.img_weibo:
				case R.id.tv_wbnick:
					bandWb();
					break;
				case R.id.btn_sets_tip:
					push=toggleStatus(btnPush,push);
					break;
				case R.id.btn_sets_pubstatus:
					pub=toggleStatus(btnPub,pub);
					break;
				case R.id.btn_sets_quit:
					quit();
					break;
				case R.id.rel_help:
					toInfo(InfoActivity.INFO_HELP);
					break;
				case R.id.rel_aboutwy:
					toInfo(InfoActivity.INFO_WEIYU);
					break;
				case R.id.rel_aboutdy:
					toInfo(InfoActivity.INFO_ZALLARIX);
					break;
				case R.id.rel_checkupdate:
					checkUpdate();
					break;
				case R.id.rel_preview:
					toInfo(InfoActivity.INFO_PREVIEW);
					break;
				case R.id.rel_feedback:
					toInfo(InfoActivity.INFO_FEEDBACK);
					break;
				case R.id.rel_clearcache:
					clearCache();
					break;
			}
		}		
	};
}
