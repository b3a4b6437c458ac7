/*
 * Shows the signed-in user's profile for editing and saves each changed field to the server as
 * soon as it is edited. onCreate starts a worker thread that fetches the profile details and then
 * the user's labels, and hands each raw response to asynHandle, which renders it on the UI thread.
 * Row taps in clickedListener open a picker dialog (job, relationship status, birthday, region) or
 * a sub-activity (text fields, labels). Dialog choices are sent through completeInfo right away,
 * while sub-activity results come back through onActivityResult. udetail, the TextView fields and
 * lblsarr are shared state that the render callbacks fill in before the editing paths read them.
 */
package com.zallarix.weiyu.act;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.modal.UserLabel;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.ui.LabelGroup;
import com.zallarix.weiyu.ui.UiModule;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSpaceActivity extends BaseActivity{
	/**
	 * Request code for the label editor; onActivityResult routes on it, so it must differ from
	 * RECODE_EDIT.
	 */
	public static   final int RECODE_LBL=0xff;
	public static   final int RECODE_EDIT=0x100;
	/**
	 * Message codes for asynHandle; MSG_NO_REQUIRE has no case in handleMessage, so any message
	 * with that code falls through to default and is dropped.
	 */
	private static  final int MSG_GOT_DETAIL=0x10;
	private static final int MSG_GOT_LABELS=0x11;
	private static final int MSG_NO_REQUIRE=0x12;
	/**
	 * Job choices for the job dialog, built by splitting one comma-joined string; postJob uploads
	 * the chosen entry's text itself, so entries must not contain commas.
	 */
	private static  String []jobs="计算机/互联网/通信,生产/工艺/制造,商业/服务业/个体经营,金融/银行/投资/保险,文化/广告/传媒,娱乐/艺术/表演,医疗/护理/制药,法律/法务,教育/培训,公务员/事业单位,学生,自由职业".split(",");
	/**
	 * Relationship status choices; postMarry uploads the position plus one, not the text.
	 */
	private static  String []marrys= new String[]{"单身","求交往","未婚","已婚","离异","丧偶","保密"};
	private UserDetail udetail;
	private TextView tv_hobby,tv_company,tv_introduce,tv_school,tv_place,tv_star,
	tv_signature,tv_job,tv_marry,tv_prov,tv_birth;
	/**
	 * Comma-joined labels per label type, indexed 1 to 4 by lbltype; slot 0 is never written by
	 * the label code.
	 */
	private  String[] lblsarr={"","","","",""};
	/**
	 * Label type of the row last tapped; toLblEdit reads this field rather than its argument.
	 */
	private  int lbltype=1;
	private LabelGroup line_lbl1,line_lbl2,line_lbl3,line_lbl4;
	private  AlertDialog dlgJob,dlgMarry,dlgRegion;

	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.old_activity_editspace);
		setHead(true, false, "资料编辑", "", clickedListener);
		
		// The two HTTP requests run off the UI thread, and their results reach the views only
		// through asynHandle.
		Thread t= new Thread(new Runnable(){
			@Override
			public void run() {
				threadFun();
			}
		});
		t.start();
		// Row listeners are attached 200 ms later; taps that arrive before both responses are
		// rendered are still ignored by the guard in clickedListener.
		asynHandle.postDelayed(new Runnable(){

			@Override
			public void run() {
				bindEvents();				
			}
			
		},200);
	}

	/**
	 * The details request runs first and its message is queued before the labels request starts,
	 * so detailCallback normally runs before lblsCallback.
	 */
	private void threadFun(){
		
		String idpam=String.valueOf(HttpTool.GetLogin());
		//获取用户详细信息
		String detailurl=String.format("user.aspx?act=userdetails&uid=%s", idpam);	
		String retString=this.GetHttp().HttpGet(detailurl);
		Message msg=asynHandle.obtainMessage(MSG_GOT_DETAIL,retString);
		asynHandle.sendMessage(msg);
		
		//获取标签集合
		String lblurl=String.format("user.aspx?act=alllabels&uid=%s",idpam);
		retString=this.GetHttp().HttpGet(lblurl);	
		msg=asynHandle.obtainMessage(MSG_GOT_LABELS, retString);
		asynHandle.sendMessage(msg);		
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage and both render
	 * callbacks run there and may touch views.
	 */
	private final Handler asynHandle=new Handler(){
	    @Override
	    public void handleMessage(Message msg){	   	    	
	    	
	    	switch(msg.what){
	    	case MSG_GOT_DETAIL:
	    		detailCallback(msg.obj.toString());
	    		break;
	    	case MSG_GOT_LABELS:
	    		lblsCallback(msg.obj.toString());
	    		break;
	    	 default:
	    		 break;
	    	}			
	    }	
	};

    //事件绑定
	void bindEvents(){
		
		RelativeLayout tmp= (RelativeLayout)this.findViewById(R.id.rel_hobby);
		tmp.setOnClickListener(clickedListener);
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_school);
		tmp.setOnClickListener(clickedListener);	

		tmp= (RelativeLayout)this.findViewById(R.id.rel_company);
		tmp.setOnClickListener(clickedListener);
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_introduce);
		tmp.setOnClickListener(clickedListener);	

		tmp= (RelativeLayout)this.findViewById(R.id.rel_place);
		tmp.setOnClickListener(clickedListener);
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_introduce);
		tmp.setOnClickListener(clickedListener);		
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_marry);
		tmp.setOnClickListener(clickedListener);	
    	
		tmp= (RelativeLayout)this.findViewById(R.id.rel_lbl1);
		tmp.setOnClickListener(clickedListener);	
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_lbl2);
		tmp.setOnClickListener(clickedListener);		

		tmp= (RelativeLayout)this.findViewById(R.id.rel_lbl3);
		tmp.setOnClickListener(clickedListener);		
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_lbl4);
		tmp.setOnClickListener(clickedListener);	
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_prov);
		tmp.setOnClickListener(clickedListener);	
		
		tmp= (RelativeLayout)this.findViewById(R.id.rel_job);
		tmp.setOnClickListener(clickedListener);	
		
		tmp=(RelativeLayout)this.findViewById(R.id.rel_signature);
		tmp.setOnClickListener(clickedListener);	
		
		tmp=(RelativeLayout)this.findViewById(R.id.rel_birthday);
		tmp.setOnClickListener(clickedListener);	
		
	}
	
	//详情返回 
	void detailCallback(String ret){
		// udetail becomes non-null here, which is half of the condition clickedListener waits for.
		this.udetail=UserDetail.parse(ret);
		TextView tv= (TextView)this.findViewById(R.id.tv_nick);
		tv.setText(udetail.nickname);
		
		tv_job= (TextView)this.findViewById(R.id.tv_job);
		tv_job.setText(udetail.job);
		
		tv_prov= (TextView)this.findViewById(R.id.tv_cityprov);
		// Province and city are joined with a comma for display; the region dialog later replaces
		// this with its own description text.
		tv_prov.setText(udetail.province+","+udetail.city);
		
		tv_birth= (TextView)this.findViewById(R.id.tv_birthday);
		tv_birth.setText(UtilTools.onlyDate(udetail.birthday));
		
		tv= (TextView)this.findViewById(R.id.tv_sex);
		// Sex code 1 shows 男, and every other value shows 女.
		if(udetail.sex==1)
		   tv.setText("男");
		else tv.setText("女");
		
	
		
		tv_star= (TextView)this.findViewById(R.id.tv_star);
		tv_star.setText(UtilTools.ToStar(udetail.birthday));
		
		tv_signature= (TextView)this.findViewById(R.id.tv_signature);
		tv_signature.setText(udetail.signature);
		
	    tv_marry= (TextView)this.findViewById(R.id.tv_marry);
		tv_marry.setText(udetail.marry);
		
		tv_hobby= (TextView)this.findViewById(R.id.tv_hobby);
		// These free-text fields are set only when non-empty, so an empty value leaves the
		// layout's own text in the view.
		if(udetail.hobby.length()>0){
		   tv_hobby.setText(udetail.hobby);
		}
		
		tv_company= (TextView)this.findViewById(R.id.tv_company);
		if(udetail.company.length()>0){
		    tv_company.setText(udetail.company);
		}
		
		tv_introduce= (TextView)this.findViewById(R.id.tv_introduce);
		if(udetail.introduce.length()>0){
		    tv_introduce.setText(udetail.introduce);
		}
		
		tv_place= (TextView)this.findViewById(R.id.tv_place);
		if(udetail.places.length()>0){
		    tv_place.setText(udetail.places);
		}
		
		tv_school=(TextView)this.findViewById(R.id.tv_shool);
		if(udetail.university.length()>0){
		   tv_school.setText(udetail.university);
		}
	}
	
	//标签返回
	void lblsCallback(String ret){
		UserLabel []lbls=null;
		// The response is parsed as a JSON array only when parseJson accepts it; on a
		// JSONException lbls is reset to null and no labels are drawn.
		if(parseJson(ret)){			
			try {
				JSONArray jsarr =new JSONArray(ret);
				lbls=new UserLabel[jsarr.length()];				
				for(int i=0;i<jsarr.length();i++){
					JSONObject jsobj= jsarr.getJSONObject(i);
					lbls[i]=new UserLabel(jsobj.getInt("ltype"),jsobj.getString("linfo")					
					);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				lbls=null;
			}
		}
		
		// The label groups are looked up even when parsing failed, so line_lbl4 still becomes
		// non-null and the click guard opens.
		line_lbl1 = (LabelGroup)findViewById(R.id.line_lbl1);
		line_lbl2= (LabelGroup) findViewById(R.id.line_lbl2);
		line_lbl3= (LabelGroup) findViewById(R.id.line_lbl3);
		line_lbl4= (LabelGroup) findViewById(R.id.line_lbl4);
		if(lbls!=null){
			// num keeps counting across all four groups, so each created label gets a distinct
			// index in list order.
			int num=0;
			ViewGroup.LayoutParams lparams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			for(UserLabel ul:lbls){
				                
				if(ul.lblType==1){
			        TextView txt_lbl=ViewUtil.createLabel(num++,ul.lblInfo);	       
			        line_lbl1.addView(txt_lbl, lparams);					
				}
				else if(ul.lblType==2){
					TextView txt_lbl=ViewUtil.createLabel(num++,ul.lblInfo);					 		      
				    line_lbl2.addView(txt_lbl, lparams);
				}
				else if(ul.lblType==3){					
					TextView txt_lbl=ViewUtil.createLabel(num++,ul.lblInfo);					 		      
				    line_lbl3.addView(txt_lbl, lparams);
				}
				else {
					ul.lblType=4;					
					TextView txt_lbl=ViewUtil.createLabel(num++,ul.lblInfo);					 		      
				    line_lbl4.addView(txt_lbl, lparams);
				}
				// Each label is appended with a leading comma; for labels (1,"a") and (1,"b")
				// lblsarr[1] becomes ",a,b".
				lblsarr[ul.lblType]+=","+ul.lblInfo;
			}
			//去掉开头的逗号
			if(lblsarr[1].length()>1){
				lblsarr[1]=lblsarr[1].substring(1);
			}
			if(lblsarr[2].length()>1){
				lblsarr[2]=lblsarr[2].substring(1);
			}
			if(lblsarr[3].length()>1){
				lblsarr[3]=lblsarr[3].substring(1);
			}
			if(lblsarr[4].length()>1){
				lblsarr[4]=lblsarr[4].substring(1);
			}
		}
	}
	
	//到编辑详情页面
	void toEditDetail(int detype,String msg){
		Intent intent=new Intent(this,EditItemActivity.class);
		intent.putExtra("EXTR_ITEM_TYPE", detype);
		intent.putExtra("EXTR_ITEM_MSG", msg);
		startActivityForResult(intent, EditSpaceActivity.RECODE_EDIT);
	}
	
	void toLblEdit(int ltype){
		Intent intent=new Intent(this,EditLblActivity.class);
		// Passes the comma-joined labels of the current type; the editor returns them joined with
		// "|", which setLblResults splits.
		intent.putExtra("EXTR_LBL", lblsarr[this.lbltype]);
		intent.putExtra("EXTR_LTYPE", this.lbltype);
		startActivityForResult(intent, EditSpaceActivity.RECODE_LBL);
	}

	//提交单个资料字段
	void completeInfo(int fieldid,int val1,String val2){
		String encstr=val2;
		try {
			// val2 is URL-encoded for the query string; if encoding fails, the raw text is used
			// instead.
			encstr = URLEncoder.encode(val2, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url=String.format("user.aspx?act=completeinfo&fieldid=%d&val1=%d&val2=%s",fieldid,val1,encstr);
		new NetreqThread(this.asynHandle, EditSpaceActivity.MSG_NO_REQUIRE,
				url, this.GetHttp()).start();
	}
	
	//===============职业===============
	void jobPop(){
		// The dialog is built once and then reused, so later taps only show it again.
		if(dlgJob!=null){
			dlgJob.show();
			return ;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择职业类型");		
		builder.setItems(jobs,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postJob(which);
			}
		});
		dlgJob=builder.create();
		dlgJob.show();
	}
	
	//===========婚恋=============
    void marryPop(){
    	if(dlgMarry!=null){
    		dlgMarry.show();
    		return ;
    	}
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择感情状况");
		builder.setItems(marrys,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postMarry(which);
			}
		});
		dlgMarry=builder.create();
		dlgMarry.show();
		
	}
	
	void postMarry(int endid){
		// Uploads the one-based position, for example 未婚 at index 2 is sent as 3, while the view
		// shows the text.
		int setval=endid+1;
	    tv_marry.setText(marrys[endid]);
		completeInfo(EditItemActivity.ITEM_MARRY,setval,"");
	}
	
	void postJob(int endid){
		String cur=jobs[endid];
		completeInfo(EditItemActivity.ITEM_JOB,0,cur);
		tv_job.setText(cur);
		// Hidden rather than dismissed, so the cached dialog can be shown again.
		dlgJob.hide();
	}
	//==================生日====================
	void birthPop(){
		 // The picker always opens at 1 January 1990, with month 0 meaning January, and does not
		 // start from the stored birthday.
		 DatePickerDialog datedlg=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){
			 
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				TextView view1=(TextView)EditSpaceActivity.this.findViewById(R.id.edit_bas_birthday);
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日");
				// Date expects years counted from 1900 and a zero-based month, which matches the
				// picker, so 1990, 0, 1 becomes 1 January 1990.
				Date birthday=new Date(year-1900,monthOfYear,dayOfMonth);
				                                                                          
				EditSpaceActivity.this.postBirthChange(birthday);
			}
		},1990,0,1);
		
		
		datedlg.show();
		 	
	}
	
	//发送生日变更
	void postBirthChange(Date birth){
		// The date is shown and uploaded as yyyy-MM-dd, for example 1990-01-01, and the star sign
		// is recomputed from the same Date.
		SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd");
		String timestr=sdf1.format(birth);
		tv_birth.setText(timestr);
		completeInfo(EditItemActivity.ITEM_BIRTHDAY,0,timestr);
		tv_star.setText(UtilTools.ToStar(birth));
	}
	
	//=================省份=============
	void provPop(){
		// The region dialog is created once through UiModule and reused, and its choice arrives in
		// inormalCall.
		if(this.dlgRegion!=null){
		   dlgRegion.show(); 
		   return ;
		}		
		UiModule uimod=new UiModule(this);
		dlgRegion=uimod.ShowRegionDlg(inormalCall);
	}
	
	
	
	//===============按键回调====
	private View.OnClickListener clickedListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Every button except back is ignored until both the details (udetail) and the labels
			// (line_lbl4) have been rendered, because the handlers below read them.
			if(v.getId()!=R.id.btn_header_back && (udetail==null || line_lbl4==null)){
				return;
			}
			switch(v.getId()){
			case R.id.rel_job:
				jobPop();
				break;
			case R.id.rel_signature:		
				toEditDetail(EditItemActivity.ITEM_SIGNATURE,udetail.signature);
				break;
			case R.id.rel_marry:
				marryPop();
				break;
			case R.id.rel_birthday:
				birthPop();
				break;
			case R.id.rel_prov:
				provPop();
				break;
			case R.id.rel_hobby:
				toEditDetail(EditItemActivity.ITEM_HOBBY,udetail.hobby);
				break;
			case R.id.rel_school:
				toEditDetail(EditItemActivity.ITEM_SCHOOL,udetail.university);
				break;
			case R.id.rel_company:
				toEditDetail(EditItemActivity.ITEM_COMPANY,udetail.company);
				break;
			case R.id.rel_place:
				toEditDetail(EditItemActivity.ITEM_PLACE,udetail.places);
				break;
			case R.id.rel_introduce:
				toEditDetail(EditItemActivity.ITEM_INTRODUCE,udetail.introduce);
				break;
			// Each label row stores its type in lbltype before opening the editor, because
			// toLblEdit and the later result rely on the field.
			case R.id.rel_lbl1:
				lbltype=1;
				toLblEdit(lbltype);
				break;
			case R.id.rel_lbl2:
				lbltype=2;
				toLblEdit(lbltype);
				break;
			case R.id.rel_lbl3:
				lbltype=3;
				toLblEdit(lbltype);
				break;
			
			case R.id.rel_lbl4:
				lbltype=4;
				toLblEdit(lbltype);
				break;
				
			case R.id.btn_header_back:
				finish();
				break;
			default:
				break;
			}			
		}
	};
	
	//区域回调接口
	   private UiModule.iNormalCallback inormalCall=new UiModule.iNormalCallback(){
			@Override
			public void icall(int provid, int cityid, String desc) {
				tv_prov.setText(desc);				
				// Sends the province id as the numeric value and the city id as text.
				completeInfo(EditItemActivity.ITEM_PROVCITY, provid, String.valueOf(cityid));
			}		   
	    };	
	    
	//编辑返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case RECODE_LBL:
			if(resultCode==RESULT_OK){
				// A missing EXTR_LTYPE defaults to type 1.
				String res=data.getStringExtra("EXTR_LBL");
				int ltype=data.getIntExtra("EXTR_LTYPE", 1);
				setLblResults(res,ltype);
			}
			break;
		case RECODE_EDIT:
			if(resultCode==RESULT_OK){
				// A missing type defaults to 1, and parseEditResult ignores any type it has no
				// case for.
				int edittype=data.getIntExtra("EXTR_ITEM_TYPE", 1);	
				String res=data.getStringExtra("EXTR_ITEM_MSG");	
				parseEditResult(edittype,res);				
			}			
			break;
		default:
			break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Replaces the whole label group for the returned type; types other than 1 to 3 all go to
	 * group 4.
	 */
	void setLblResults(String ress,int ltype){
		// The editor joins labels with "|", for example "a|b" splits into ["a","b"].
		String[] arr=ress.split("\\|");
		if(ltype==1){
			line_lbl1.removeAllViews();			
			addLblsViews(line_lbl1,arr);
		}
		else if(ltype==2){
			line_lbl2.removeAllViews();	
			addLblsViews(line_lbl2,arr);
		}
		else if(ltype==3){
			line_lbl3.removeAllViews();
			addLblsViews(line_lbl3,arr);
		}
		else{
			line_lbl4.removeAllViews();
			addLblsViews(line_lbl4,arr);
		}
		setLblsarr(ltype,arr);
	}
	
	//用逗号拼接该类型的标签
	void setLblsarr(int ltype,String[] arr){
		// The slot is cleared first, so ["a","b"] leaves lblsarr[ltype] as exactly "a,b", and an
		// empty array leaves it empty.
		this.lblsarr[ltype]="";
		if(arr==null || arr.length<=0){
			return ;
		}
		lblsarr[ltype]+=arr[0];
		for(int i=1;i<arr.length;i++){
			lblsarr[ltype]+=","+arr[i];
		}		
	}
	
	void addLblsViews(LabelGroup line,String []lblnames){
		ViewGroup.LayoutParams lparams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		for(int i=0;i<lblnames.length;i++){
			// Blank entries, such as the empty string that splitting "" produces, are skipped; the
			// label index is still the array position.
			if(lblnames[i]==null || "".equals(lblnames[i].trim())){
				continue;
			}
			TextView txt=ViewUtil.createLabel(i, lblnames[i]);
			line.addView(txt,lparams);			
		} 
	}
	
	//============编辑返回功能=================
	void parseEditResult(int etype,String res){
		// Updates both the view and udetail, so reopening the same editor starts from the saved
		// text.
		switch(etype){
		case EditItemActivity.ITEM_SIGNATURE:
			tv_signature.setText(res);
			udetail.signature=res;
			break;
		case EditItemActivity.ITEM_HOBBY:
			tv_hobby.setText(res);
			udetail.hobby=res;
			break;
		case EditItemActivity.ITEM_COMPANY:
			tv_company.setText(res);
			udetail.company=res;
			break;
		case EditItemActivity.ITEM_SCHOOL:
			tv_school.setText(res);
			udetail.university=res;
			break;
		case EditItemActivity.ITEM_PLACE:
			tv_place.setText(res);
			udetail.places=res;
			break;
		case EditItemActivity.ITEM_INTRODUCE:
			tv_introduce.setText(res);
			udetail.introduce=res;
			break;
		default:
			break;
		}
		

	}
	
	/**
	 * Appends, rather than replaces, a label view for each "|"-separated entry in the group chosen
	 * by lbltype, and gives every label lbltype as its index.
	 */
	void setNewLbl(Intent data){
		String lbls=data.getStringExtra("EXTR_LBL");
		LabelGroup tmpLayout;
		if(lbltype==1)
		    tmpLayout=line_lbl1;
		else if(lbltype==2)
			tmpLayout=line_lbl2;
		else if(lbltype==3)
			tmpLayout=line_lbl3;
		else tmpLayout=line_lbl4;
		String []arr=lbls.split("\\|");
		for(String str:arr){
			tmpLayout.addView(ViewUtil.createLabel(lbltype,str));
		}
	}
	

}
