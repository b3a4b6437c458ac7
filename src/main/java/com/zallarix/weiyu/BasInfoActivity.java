/*
 * Collects a new user's basic profile (sex, nickname, birthday, province and city) and submits it
 * as a registration request, along with account details read from the launching Intent. When a
 * login id is present, a worker thread fetches that user's details, and the handler fills in the
 * sex, nickname and birthday fields and locks some of them. Network replies come back through
 * asyncHandler as message codes and are passed to the matching callback on the UI thread. In the
 * region dialog, spinner positions become numeric ids, and city names are loaded once from a raw
 * resource. After a successful registration, the returned id becomes the login user and
 * IdentPhotoActivity starts.
 */
package com.zallarix.weiyu;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.CityProv;
import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.UserDetail;
import com.zallarix.lib.tool.ActivityUtil;
import com.zallarix.lib.tool.ViewUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;
import com.zallarix.network.RetMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BasInfoActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Intent extra keys read in onCreate. The expire and nick values are URL-encoded there; the
	 * other three go into the registration URL as received.
	 */
	public static  final String EXTRA_TID = "EXTRA_TID";
	public static  final String EXTRA_TTYPE = "EXTRA_TTYPE";
	public static  final String EXTRA_TPASSPORT= "EXTRA_TPASSPORT";
	public static  final String EXTRA_EXPIRE = "EXTRA_EXPIRE";
	public static  final String EXTRA_TNICK = "EXTRA_TNICK";

	/**
	 * Values of Message.what that tell handleMessage which callback gets the response string.
	 */
	private static final int MSG_NICK_REC = 17;
	private static final int MSG_REG=18;
	private static final int MSG_GET_DETAIL=19;

	private Spinner spinProv;
	private Spinner spinCity;

	/**
	 * A value of 1 shows the male drawable and any other value the female one. The sex button
	 * toggles it, and loaded user details overwrite it.
	 */
	private int sex=1;
	private Button btnsex;
	private String nickname = "";

	private ImageView imgBirth;

	/**
	 * Stays null until a date is picked or details load, and registe refuses to submit while it is
	 * null.
	 */
	private Date birthday;

	private String tpassport = "";
	private String tid;
	private String ttype;
	private String texpire = "";
	private String tnick = "";

	/**
	 * Positions last chosen in the region dialog's spinners. The positive button turns them into
	 * provid and cityid.
	 */
	private int cityCurrSelection;
	private int provCurrSelection;
	private String provname;
	private String cityname;

	private UserDetail udetail = null;

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * activity. The callbacks below therefore touch views on that thread even though the requests
	 * ran elsewhere.
	 */
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
			case MSG_NICK_REC:
				recnickCallback(msg.obj.toString());
				break;
			case MSG_REG:
				regCallback(msg.obj.toString());
				// Dismisses the loading dialog that registe shows, so it closes on success or
				// failure.
				hideLoading();
				break;
			case MSG_GET_DETAIL:
				detailCallback(msg.obj.toString());
				break;
			}
		};
	};

	/**
	 * Filled by recnickCallback from a comma-separated server list; SetNick indexes into it with
	 * the dialog's item position.
	 */
	private String[] nickArr = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		needlogin = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bas_info);

		Button btn_next = (Button) findViewById(R.id.btn_header_next);
		btn_next.setOnClickListener(this);

		Button btn_prev = (Button) findViewById(R.id.btn_header_back);
		btn_prev.setOnClickListener(this);

		btnsex = (Button) findViewById(R.id.imgbtn_bas_sex);
		btnsex.setOnClickListener(this);

		imgBirth = (ImageView) findViewById(R.id.img_bas_birth);
		imgBirth.setOnClickListener(this);

		Button btnNick=(Button)findViewById(R.id.btn_bas_nicktip);
		btnNick.setOnClickListener(this);

		ImageView v1=(ImageView)findViewById(R.id.imgview_bas_regiontip);
		v1.setOnClickListener(this);

		tid = this.getIntent().getStringExtra(EXTRA_TID);
		ttype = this.getIntent().getStringExtra(EXTRA_TTYPE);
		tpassport = this.getIntent().getStringExtra(EXTRA_TPASSPORT);
		texpire =  this.getIntent().getStringExtra(EXTRA_EXPIRE);
		// A missing expire or nick becomes an empty string so String.format prints nothing for it.
		// Missing tid, ttype or tpassport would print as the text null.
		if(texpire == null)
			texpire = "";
		else
			texpire = UtilTools.urlEncode(texpire);
		tnick = this.getIntent().getStringExtra(EXTRA_TNICK);
		if(tnick == null)
			tnick = "";
		else
			tnick = UtilTools.urlEncode(tnick);

		TextView v = (TextView) findViewById(R.id.edit_bas_birthday);
		v.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.tv_bas_cityprov);
		textView.setOnClickListener(this);

		setViewsContent();

		ActivityUtil.pushOne(this);
	}

	private void setViewsContent(){
		// A nonzero GetLogin value is treated as an existing user id; threadFun sends it as the
		// uid parameter.
		if(HttpTool.GetLogin() != 0){
			final Runnable getRun = new Runnable() {
				@Override
				public void run() {
					threadFun();
				}
			};
			new Thread(getRun).start();
		}
	}

	/**
	 * Runs on the worker thread. It makes a blocking HttpGet, then posts the raw reply to
	 * asyncHandler so that detailCallback runs on the handler's thread.
	 */
	private void threadFun(){
		String idpam = String.valueOf(HttpTool.GetLogin());
		String detailurl = "user.aspx?act=userdetails&uid=" + idpam;
		String retString = GetHttp().HttpGet(detailurl);
		Message msg = asyncHandler.obtainMessage(MSG_GET_DETAIL, retString);
		asyncHandler.sendMessage(msg);
	}

	/**
	 * Parses the details and disables the sex button, nickname field and nickname-tip button. The
	 * birthday stays editable through its click handlers. Province and city ids are found by name,
	 * so registe's nonzero check passes only if CityProv resolves both names.
	 */
	void detailCallback(String ret){
		udetail = UserDetail.parse(ret);
		sex = udetail.sex;
		if(sex==1)
			btnsex.setBackgroundResource(R.drawable.tabman);
		else
			btnsex.setBackgroundResource(R.drawable.tabwoman);
		btnsex.setEnabled(false);

		TextView editBasName = (TextView) findViewById(R.id.edit_bas_name);
		editBasName.setText(udetail.nickname);
		editBasName.setFocusable(false);
		editBasName.setEnabled(false);

		Button btnNick=(Button)findViewById(R.id.btn_bas_nicktip);
		btnNick.setEnabled(false);

		TextView tv = (TextView) findViewById(R.id.edit_bas_birthday);
		// Formats as year, month and day with Chinese unit characters, for example 1990年02月01日;
		// ShowDateDlg uses the same pattern.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		birthday = udetail.birthday;
		tv.setText(format.format(birthday));

		provname = udetail.province;
		cityname = udetail.city;
		provid = CityProv.getProvId(provname);
		cityid = CityProv.getCityId(provname, cityname);
		SetProvCity();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_bas_info, menu);
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.imgbtn_bas_sex:
			if(sex==1){
				btnsex.setBackgroundResource(R.drawable.tabwoman);
				sex=0;
			}else{
				btnsex.setBackgroundResource(R.drawable.tabman);
				sex=1;
			}
			break;
		case R.id.btn_bas_nicktip:
			NickTip();
			break;
		case R.id.img_bas_birth:
		case R.id.edit_bas_birthday:
			ShowDateDlg();
			break;
		case R.id.imgview_bas_regiontip:
		case R.id.tv_bas_cityprov:
			ShowRegionDlg();
			break;
		case R.id.btn_header_back:
			finish();
			break;
		case R.id.btn_header_next:
			registe();
			break;
		}
	}

	void registe(){
		TextView editname = (TextView) findViewById(R.id.edit_bas_name);
		String bufName = editname.getText().toString();
		nickname = bufName;
		String msg="";
		// Only the first failing check shows a message. For example, an 8-character name is
		// rejected before the birthday is checked.
		if(nickname.length()==0){
			msg="昵称必须填写";
		}else if(nickname.length()>7){
			msg="昵称只能包含7个数字和字符";
		}else if(birthday==null){
			msg="请填写出生日期";
		}else if(provid==0||cityid==0){
			msg="请填写所在地区";
		}

		if(msg.length()!=0){
			UtilTools.showT(this, msg);
		}else{
			// Sex and the ids fill %d slots and marry is fixed at 1. For example, sex 1, provid 12
			// and cityid 1204 give sex=1&...&provid=12&cityid=1204.
			String url = "user.aspx?act=reg&sex=%d&nickname=%s&birthday=%s&provid=%d&cityid=%d&ttype=%s&tid=%s&marry=%d&tnick=%s&expire=%s&tpassport=%s";
			nickname = UtilTools.urlEncode(nickname);
			// The birthday is turned into a string by Date2Str and then URL-encoded, just like the
			// nickname on the line above.
			String timestr = UtilTools.urlEncode(UtilTools.Date2Str(birthday));
			url = String.format(url, sex,nickname,timestr,provid,cityid,ttype,tid,1,tnick,texpire,tpassport);
			dlgLoading = ViewUtil.showLoading(this, "正在提交注册...");
			new NetreqThread(asyncHandler, MSG_REG, url, GetHttp()).start();
		}
	}

	/**
	 * Code 1000 means success, and the message then holds the new user id as a decimal integer.
	 * Any other code shows the server message as a toast.
	 */
	void regCallback(String res){
		isbusy=false;
		RetMsg ret = new RetMsg(res);
		if(ret.getCode() != 1000){
			UtilTools.showT(this, ret.GetMsg());
		}else{
			MacroDef.EDIT_MODAL=1;
			HttpTool.SetLoginUser(Integer.parseInt(ret.GetMsg()));
			Intent intent = new Intent(getApplicationContext(), IdentPhotoActivity.class);
			// udetail is non-null only after details loaded for an existing login, so only then is
			// the sex extra passed on.
			if(udetail!=null){
				intent.putExtra("sex", udetail.sex);
			}
			startActivity(intent);
		}
	}


	/**
	 * isbusy blocks a second nickname request until recnickCallback clears it.
	 */
	void NickTip(){
		if(isbusy==false){
			isbusy=true;
			new NetreqThread(asyncHandler, MSG_NICK_REC,"cons.aspx?act=recnick",GetHttp()).start();
		}
	}

	void recnickCallback(String ret){
		isbusy = false;
		// Replies shorter than 10 characters are treated as no result, and no dialog appears.
		if(ret.length()<10)
			return ;
		try{
			JSONObject json = new JSONObject(ret);
			int code=json.getInt("code");
			if(code!=1000)
				return ;

			// split with limit 0 drops trailing empty strings, so "甲,乙," gives two choices.
			nickArr=json.getString("msg").split(",",0);
		}catch(Exception e){
			Log.i("app.weiyu","BasInfoActivity->Parse RecNick json wrong");
			return ;
		}

		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("推荐昵称");

		builder.setItems(nickArr,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SetNick(which);
			}
		});

		AlertDialog dlg=builder.create();
		dlg.show();
	}

	void SetNick(int index){
		EditText editText = (EditText) findViewById(R.id.edit_bas_name);
		editText.setText(nickArr[index]);
	}

	/**
	 * Built once. Position p stands for province id p+10, so this order must match the line order
	 * of the raw citys file, whose lines GetCitys keys from 10 upward.
	 */
	private ArrayAdapter<String> GetProvAdapter(){
		if(provAdapter == null){
			provs = ("广东,北京,福建,甘肃,辽宁,广西,贵州,海南,河北,河南,黑龙江,湖北,湖南,吉林,江苏,江西"
					+ ",安徽,内蒙古,宁夏,青海,山东,山西,陕西,四川,西藏,新疆,云南,浙江,台湾,香港,澳门,上海,天津,重庆,国外")
					.split(",");
			provAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item, provs);
		}
		return provAdapter;
	}

	private ArrayAdapter<String> provAdapter = null;

	private View regionPopView = null;

	private int provid = 0;
	private int cityid = 0;

	String[] provs = null;
	private Map<Integer, String[]> citys = null;

	void ShowRegionDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择所在地区");

		// Inflated anew on every open, so the fresh province spinner reports its initial position
		// 0 and a city list is always built before confirming.
		regionPopView = LayoutInflater.from(this).inflate(R.layout.pop_region, null);
		spinProv = (Spinner) regionPopView.findViewById(R.id.spin_pop_province);
		spinProv.setAdapter(GetProvAdapter());
		spinProv.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				provCurrSelection = position;
				SetCityAdapter(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		builder.setView(regionPopView);

		builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// province ids start at 10; city ids are provid*100 plus 1-based index
				provid = provCurrSelection+10;
				provname = provs[provCurrSelection];
				String[] citynames = citys.get(provid);
				cityname = citynames[cityCurrSelection];
				// Worked example: province position 2 gives provid 12, and city position 3 gives
				// cityid 12*100+3+1 = 1204.
				cityid = provid*100+cityCurrSelection+1;
				SetProvCity();
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Joins the names with no separator, for example 广东 and 广州 show as 广东广州.
	 */
	void SetProvCity(){
		TextView tvTextView = (TextView)findViewById(R.id.tv_bas_cityprov);
		tvTextView.setText(provname+cityname);
	}

	/**
	 * Looks up the city names under id index+10. Each call installs a new adapter, so the city
	 * spinner restarts at position 0.
	 */
	void SetCityAdapter(int index){
		spinCity=(Spinner)regionPopView.findViewById(R.id.spin_pop_city);
		GetCitys();
		String[] curCitys = citys.get(index+10);
		ArrayAdapter<String> cityAdapter=new ArrayAdapter<String>(this,R.layout.simple_list_item,curCitys);
		spinCity.setAdapter(cityAdapter);
		spinCity.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos, long id) {
				cityCurrSelection = pos;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Loaded only on first use. Each file line takes the next key starting at 10, so zero-based
	 * line n holds the cities of province id 10+n. An IOException stops reading and keeps the
	 * lines already stored.
	 */
	private Map<Integer, String[]> GetCitys(){
		if(citys == null){
			citys = new HashMap<Integer, String[]>();
			InputStream rawStream = getResources().openRawResource(R.raw.citys);
			InputStreamReader sReader = new InputStreamReader(rawStream);
			BufferedReader reader = new BufferedReader(sReader);
			int provKey = 10;
			try {
				while(true){
					String lineString = reader.readLine();
					if(lineString == null)
						break;
					String[] linearr = lineString.split(",");
					citys.put(provKey++, GetOdds(linearr));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return citys;
	}

	// each line alternates id,name; keep only the names
	String[] GetOdds(String[]cityids){
		// Integer division sets the size. For example, the four items 1001,A,1002,B give the names
		// A and B.
		String[] citynames=new String[cityids.length/2];
		for (int i = 0;i<cityids.length; i+=2) {
			citynames[i/2] = cityids[i+1];
		}
		return citynames;
	}

	void ShowDateDlg(){
		// Opens with year 1990, month index 1 and day 1. The listener's monthOfYear is zero-based,
		// which matches the month argument of java.util.Date.
		DatePickerDialog datedlg=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				TextView tv = (TextView) findViewById(R.id.edit_bas_birthday);
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
				// This Date constructor takes the year as an offset from 1900, so a picked 1995 is
				// passed as 95.
				birthday  = new Date(year-1900, monthOfYear, dayOfMonth);
				tv.setText(format.format(birthday));
			}
		}, 1990, 1, 1);
		datedlg.show();
	}

}
