/*
 * Lets a user complete or edit a profile. When uid is at most 0 it is in registration mode: it
 * pulls nickname, sex and avatar from a Sina Weibo or QQ login, collects birthday, region and
 * labels, and registers. Otherwise it fills the form from the logged-in detail and posts changes
 * to the server. Network and image calls go through wyApi and report back to asyncHandler, whose
 * message codes send each result to regCallback, identCallback, lblsCallback or the avatar steps.
 * Registration runs doneClick, rightInput, a confirm dialog and registe, then uploads the avatar
 * and labels before identCallback closes the screen.
 */
package com.zallarix.weiyu.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.RetMessage;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.model.UserLabel;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.ScreenUtil;
import com.zallarix.weiyu.utils.TimeUtil;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.file.ReferStorage;
import com.zallarix.weiyu.utils.http.UrlString;
import com.share.sdk.model.AccessToken;
import com.share.sdk.model.UserInfo;
import com.share.sdk.platform.Platform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteInfoActivity extends BaseActivity {
    public static AccessToken AccessToken;
	public static final int REQ_CODE_IDENT = 255;
	public static final int RET_CUSTOM_IDENT=0x100;
	/**
	 * Handler message codes run upward from 0x100: MSG_UP_IDENT 0x101, MSG_NO_RESPONSE 0x102,
	 * MSG_GOT_LABELS 0x103, GET_USER_IMAGE 0x104, DATA_FOR_MASK 0x105 and GET_ORG_INDENT 0x106, so
	 * each case in asyncHandler is distinct.
	 */
	public static final int MSG_REG_SUC=0x100;
	public static final int MSG_UP_IDENT=MSG_REG_SUC+1;
	/**
	 * MSG_NO_RESPONSE has no case in asyncHandler, so replies to posts sent with it fall into
	 * default and are dropped.
	 */
	public static final int MSG_NO_RESPONSE=MSG_UP_IDENT+1;
	public static final int MSG_GOT_LABELS=MSG_NO_RESPONSE+1;
	public static final int GET_USER_IMAGE=MSG_GOT_LABELS+1;
	public static final int DATA_FOR_MASK=MSG_GOT_LABELS+2;
	/**
	 * Request code for CustomLabelActivity; it equals MSG_UP_IDENT in value but is only compared
	 * inside onActivityResult, so the two never meet.
	 */
	public static final int REQ_CUTSTOM_LBL = 0x101;//自定义性格

	public static final int GET_ORG_INDENT = DATA_FOR_MASK + 1;
	private static final String LOG_TAG = "CompleteInfoActivity";
	String tag = "CompleteInfoActivity->";
	/**
	 * Set by lblClick before the label dialog opens, so the dialog's confirm callback knows which
	 * row to update.
	 */
	int lblType = 1; // 标签类型(1性格,2职业,3爱情,4个性)
	private TextView tvCompany;
	private TextView tvHobby;
	private TextView tvPlace;
	private TextView tvSchool;
	
	int uid; // <=0 为注册模式
	
	// 性格,职业,爱情,个性
	TextView tvXingge, tvZhiye, tvAiqing, tvGexing;
	Date birthday;
	/**
	 * Set once an avatar is ready, either downloaded and masked or returned from IdentActivity;
	 * registration refuses to proceed while it is false.
	 */
	boolean ischange = false; // 标记是否改变过

	ImageView identView;
	Button btnSex;
	/**
	 * File name the platform avatar is downloaded to and decoded from; it is also handed to
	 * IdentActivity and uploaded as the second image after registration.
	 */
	String userIdentName = FileManager.getExtraIndent();
	/**
	 * Name under which the original avatar is fetched in onResume; the GET_ORG_INDENT case checks
	 * the cache under this name.
	 */
	String orginName=FileManager.getTmpImageName();
	private int sex = 0; // 0女,1男
	UserInfo user;
	/**
	 * Sent as the marry parameter on registration; nothing here changes it from 1.
	 */
	private int marry = 1;
	/**
	 * Created during field initialisation on the main thread, so its messages and posted runnables
	 * run on the UI thread; the message code picks the step to continue.
	 */
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_REG_SUC: // 注册返回
				regCallback(msg.obj.toString());
				break;
			case MSG_UP_IDENT: // 图片上传返回
				identCallback(msg.obj.toString());
				break;
			case MSG_GOT_LABELS: // 获取已经保存的标签
				lblsCallback(msg.obj.toString());
				break;
			case GET_USER_IMAGE:  //获取头像成功
				// Decoding and masking run on AsyncPool off the UI thread; on success touch stays
				// disabled until the DATA_FOR_MASK case re-enables it.
				ExecuteTask task = new ExecuteTask(null, 0) {
					@Override
					public void onDo() {
						// Decodes the downloaded file scaled to the big avatar dimension for both
						// width and height.
						int size =(int)getResources().getDimension(R.dimen.big_indent_size);
						Bitmap orgbmp = ImageUtil.getBitmap(
								FileManager.getImagePath(userIdentName),
								size,
								size);
						if (orgbmp != null) {
							ImageCacheApi
									.saveBitmapToCache(userIdentName, orgbmp);
							// Hands asyncHandler and DATA_FOR_MASK to setMaskImage with the fast
							// blur filter; only the DATA_FOR_MASK case unlocks touch, so that
							// reply is needed for the screen to respond again.
							wyApi.setMaskImage(asyncHandler, DATA_FOR_MASK,

							identView, orgbmp, ImageUtil.FilterType.FAST_BLUR,
									true);
							ReferStorage.writeFilterType(ImageUtil.FilterType.FAST_BLUR);
							// Marks the avatar as set, which lets doneClick go on to registration.
							ischange=true;
						} else {
							setCanTouch(true);
							// setNoPhoto changes a view, so it is posted to identView instead of
							// running on the pool thread.
							identView.post(new Runnable() {
								@Override
								public void run() {
									setNoPhoto();
								}
							});
						}
					}
				};

				AsyncPool.getInstance().addTask(task); // 开始执行该任务
				break;

			case DATA_FOR_MASK:
				setCanTouch(true);
				break;
				
			case GET_ORG_INDENT:
				// The original-avatar download from onResume is judged by the cache: if nothing is
				// cached under orginName, the current avatar from the login detail is fetched
				// under the same temporary name instead.
				if(ImageCacheApi.getBitmapFromCache(orginName)==null){
					//并没有原图.
					Log.e(LOG_TAG, "服务器没有原图,把用户当前图片作为原图");
					String imgUrl=WyApplication.getLoginDetail().identPath();
					// Uses message code 0, which has no case, so nothing happens when this
					// download ends.
					wyApi.getHttpImage(asyncHandler, 0, imgUrl, false, FileManager.getTmpImageName());
				}else{
					Log.i(LOG_TAG, "服务器有原图");
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * uid is read before setViews, which branches on it; only registration mode, uid at most 0,
	 * asks the third-party platform for profile data.
	 */
	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_editspace);
		uid=WyApplication.getUserId();

		setHead(true, R.drawable.top_back, true, R.drawable.top_done,
				"完善资料", clickListener);

		setViews();
		if(uid<=0){
			getUserInfo();
		}
	}
	
	/**
	 * Runs on every return to the screen, but only for a logged-in user whose id still matches the
	 * one read in onCreate; it requests the _ori avatar into orginName and reports as
	 * GET_ORG_INDENT.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(WyApplication.isLogin()&&uid==WyApplication.getUserId()){
			wyApi.getHttpImage(asyncHandler, GET_ORG_INDENT, UrlString.urlBase
					+ WyApi.getIdent(WyApplication.getUserId(), "_ori"), false,
					orginName);
		}
	}
	
	// 从第三方获取用户信息
	private void getUserInfo() {
		// Touch stays disabled until the avatar step, an error or a cancel re-enables it.
		setCanTouch(false);
		DialogUtil.showT("", true);
		// The intent must carry ttype 1 (Sina Weibo) or 2 (QQ), since pf is only assigned for
		// those values; putOtherInfo later reuses both pf and ttype for registration.
		ttype = getIntent().getIntExtra("ttype", 0);
		if (ttype == 1) // 新浪微博
			pf = Platform.getPlatform(this, Platform.PlatformName.SINA_WEIBO);
		else if (ttype == 2) // qq
			pf = Platform.getPlatform(this, Platform.PlatformName.QQ);

		pf.setUserListener(new Platform.UserListener() {
			@Override
			public void onSucceed(UserInfo u) {
				// Stores the platform profile for setUser, putOtherInfo and the avatar click
				// handler.
				user = u;
				setUser();
				Log.i(LOG_TAG, "获取用户信息成功,user info ==" + user.toString());
			}

			@Override
			public void onError(String errMsg) {
				Log.e(LOG_TAG, "获取用户信息失败 errMsg==" + errMsg);
				setCanTouch(true);
				setNoPhoto();
			}

			@Override
			public void onCancel() {
				Log.i(LOG_TAG, "获取用户信息取消");
				setCanTouch(true);
				setNoPhoto();
			}
		});
		pf.getUserInfo();
	}
    
	
	/**
	 * Platform chosen in getUserInfo; its token supplies tid, expire and tpassport at
	 * registration.
	 */
	Platform pf;
	int ttype;
	/**
	 * Downloads the platform's large avatar into userIdentName and reports as GET_USER_IMAGE; with
	 * no URL it unlocks touch and shows the default photo at once.
	 */
	private void setUser() {
		if (!TextUtils.isEmpty(user.imgBigUrl)) {
			wyApi.getHttpImage(asyncHandler, GET_USER_IMAGE, user.imgBigUrl,
					false, userIdentName);
		} else {
			setCanTouch(true);
			setNoPhoto();
		}

		// 设置性别
		if (user.sex == 1) {
			// Platform sex 1 maps to male (1) and 2 to female (0); any other value leaves sex at
			// its default 0 and the button unchanged.
			btnSex.setBackgroundResource(R.drawable.tabman);
			sex=user.sex;
		} else if (user.sex == 2) {
			btnSex.setBackgroundResource(R.drawable.tabwoman);
			sex=0;
		}

		// 设置昵称
		if (!TextUtils.isEmpty(user.nick)) {
			((TextView) findViewById(R.id.txt_nickname)).setText(user.nick);
		}
	}
	
	/**
	 * Clears the oval background and shows the bundled no-photo image with rounded corners;
	 * callers on other threads post it through identView.
	 */
	private void setNoPhoto() {
		BitmapDrawable bDrawable=(BitmapDrawable)(getResources().getDrawable(R.drawable.nophoto));
		identView.setBackgroundResource(0);
		identView.setImageBitmap(ImageUtil.toRoundCorner(bDrawable.getBitmap()));
	}

	/**
	 * 初始化UI
	 **/
	@Override
	protected void setViews() {
	    // Only wires views here; data is filled by bindDatas in edit mode or by the platform
	    // callbacks in registration mode.
	    RelativeLayout relTmp=(RelativeLayout)findViewById(R.id.rel_ident);
	    relTmp.setOnClickListener(clickListener);
	    
	    tvHobby=(TextView)findViewById(R.id.tv_hobby);
	    tvPlace=(TextView)findViewById(R.id.tv_place);
	    tvSchool=(TextView)findViewById(R.id.tv_school);
	    tvCompany=(TextView)findViewById(R.id.tv_company);
	    
		identView=(ImageView)findViewById(R.id.img_ident);
		identView.setOnClickListener(clickListener);
	    
		RelativeLayout relnam=(RelativeLayout)findViewById(R.id.rel_aiqing);
		relnam.setOnClickListener(clickListener);
		relnam=(RelativeLayout)findViewById(R.id.rel_gexing);
		relnam.setOnClickListener(clickListener);
		relnam=(RelativeLayout)findViewById(R.id.rel_zhiye);
		relnam.setOnClickListener(clickListener);
		relnam=(RelativeLayout)findViewById(R.id.rel_xingge);
		relnam.setOnClickListener(clickListener);
		relnam=(RelativeLayout)findViewById(R.id.rel_prov);
		relnam.setOnClickListener(clickListener);
		relnam=(RelativeLayout)findViewById(R.id.rel_age);
		relnam.setOnClickListener(clickListener);
		findViewById(R.id.rel_hobby).setOnClickListener(clickListener);
		findViewById(R.id.rel_company).setOnClickListener(clickListener);
		findViewById(R.id.rel_school).setOnClickListener(clickListener);
		findViewById(R.id.rel_place).setOnClickListener(clickListener);
		
		// The sex toggle is wired only when uid is at most 1, while bindDatas runs only when uid
		// is above 1, so the two branches are exclusive.
		if (uid <= 1) {
			btnSex = (Button) findViewById(R.id.btn_sex);
			btnSex.setOnClickListener(clickListener);
		}
		
		tvAiqing = (TextView) findViewById(R.id.tv_aiqing);
		tvXingge = (TextView) findViewById(R.id.tv_xingge);
		tvGexing = (TextView) findViewById(R.id.tv_gexing);
		tvGexing.setOnClickListener(clickListener);
		tvZhiye = (TextView) findViewById(R.id.tv_zhiye);
		// Edit mode fills the form, collapses the tip to one pixel, shows lock icons on nickname
		// and sex, and hides the five red markers.
		if (uid > 1) {
			bindDatas();
			TextView tmp=(TextView)findViewById(R.id.tv_basetip);
			tmp.setVisibility(View.INVISIBLE);
			tmp.setHeight(1);
			findViewById(R.id.btn_nick_lock).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_sex_lock).setVisibility(View.VISIBLE);
			
		    //隐藏红点
			findViewById(R.id.reddot_1).setVisibility(View.INVISIBLE);
			findViewById(R.id.reddot_2).setVisibility(View.INVISIBLE);
			findViewById(R.id.reddot_3).setVisibility(View.INVISIBLE);
			findViewById(R.id.reddot_4).setVisibility(View.INVISIBLE);
			findViewById(R.id.reddot_5).setVisibility(View.INVISIBLE);
			
		}else{
			// Otherwise a loading image holds the avatar slot until the platform avatar or
			// setNoPhoto replaces it.
			BitmapDrawable bDrawable=(BitmapDrawable)(getResources().getDrawable(R.drawable.loading));
			identView.setBackgroundResource(0);
			identView.setImageBitmap(ImageUtil.toRoundCorner(bDrawable.getBitmap()));
		}
	}
	
	// 从用户信息中填到界面上
	void bindDatas() {

		// Keeps the logged-in detail, which doneClick and the date and region handlers later
		// compare against and update.
		userDetail = WyApplication.getLoginDetail();
		ImageView imgIdent = (ImageView)findViewById(R.id.img_ident);
		wyApi.setImage(imgIdent, userDetail.identPath(), true, true,
				true,userDetail.sex);
		sex = userDetail.sex;
		EditText editNick = (EditText)findViewById(R.id.txt_nickname);
		editNick.setText(userDetail.nickname);
		// Nickname cannot be edited after registration, matching the lock icon shown in setViews.
		editNick.setEnabled(false);
		TextView tvtmp =(TextView) findViewById(R.id.tv_birthday);
		tvtmp.setText(TimeUtil.toShortDateStr(userDetail.birthday));

		Button btnSex = (Button) findViewById(R.id.btn_sex);
		if (userDetail.sex == 1)
			btnSex.setBackgroundResource(R.drawable.tabman);
		else
			btnSex.setBackgroundResource(R.drawable.tabwoman);
		TextView tvtmp1 = (TextView) findViewById(R.id.tv_provcity);
		// Province and city are shown joined and also kept as the preselection for the region
		// dialog.
		tvtmp1.setText(userDetail.province + userDetail.city);
		provname = userDetail.province;
		cityname = userDetail.city;

		// Requests all saved labels; the reply goes through MSG_GOT_LABELS to lblsCallback, which
		// fills the four label rows.
		UrlString pam = new UrlString("user.aspx");
		pam.putParame("act", "alllabels");
		wyApi.httpGet(asyncHandler, MSG_GOT_LABELS, pam);

		tvHobby.setText(userDetail.hobby);
		tvPlace.setText(userDetail.places);
		tvCompany.setText(userDetail.company);
		tvSchool.setText(userDetail.university);
	}

	/**
	 * Left empty; the header is built by the other setHead overload called in onCreate.
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {}

	// 转到编辑界面
	void gotoEdit(int editType, TextView tv) {
		// editType doubles as the request code, so onActivityResult can route the edited text back
		// to the matching field; the current text is passed in as the starting value.
		Intent intent = new Intent(this, EditInfoActivity.class);
		intent.putExtra("EXTRA_EDIT_TYPE", editType);
		intent.putExtra("EXTRA_EDIT_DESC", tv.getText());
		startActivityForResult(intent, editType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled child leaves every field unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_CODE_IDENT) { // 修改了头像
				// IdentActivity leaves the masked avatar in the file named by getMaskIndentName;
				// it is shown rounded on an oval backdrop chosen by the current sex, and the same
				// file is uploaded after registration.
				Bitmap bitmap=ImageCacheApi.getBitmapFromFile(
						FileManager.getMaskIndentName());
				identView.setImageBitmap(ImageUtil.toRoundCorner(bitmap));
				if(sex==1){
					identView.setBackgroundResource(R.drawable.bg_oval_male);
				}else{
					identView.setBackgroundResource(R.drawable.bg_oval_female);
				}
				ischange=true;
			} else if (requestCode == REQ_CUTSTOM_LBL) { // 修改了自定特征
				String ret = data
						.getStringExtra(CustomLabelActivity.EXTRA_LBLS);
				if (ret != null)
					tvGexing.setText(ret);
			} else { // 修改了文本
				// Any other request code is taken as an EditInfoActivity edit; a code matching
				// none of the four INFO constants is read and ignored.
				String res = data.getStringExtra("EXTRA_EDIT_DESC");
				if (requestCode == EditInfoActivity.INFO_COMPANY)
					tvCompany.setText(res);
				else if (requestCode == EditInfoActivity.INFO_HOBBY)
					tvHobby.setText(res);
				else if (requestCode == EditInfoActivity.INFO_PLACE)
					tvPlace.setText(res);
				else if (requestCode == EditInfoActivity.INFO_SCHOOL)
					tvSchool.setText(res);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 点击确定
	void doneClick() {
		// Edit mode posts only fields whose trimmed text differs from the stored detail, using
		// field ids 5 company, 4 hobby, 7 places and 6 university, then updates the local copy so
		// a second save sends nothing again.
		if (uid > 0) { // 修改数据模式.
			String tmp=tvCompany.getText().toString().trim();
			if(tmp.compareTo(userDetail.company)!=0){
				postComplete(5, 0, tmp);
				userDetail.company=tmp;
			}
			tmp=tvHobby.getText().toString().trim();
			if(tmp.compareTo(userDetail.hobby)!=0){
				postComplete(4, 0, tmp);
				userDetail.hobby=tmp;
			}
			tmp=tvPlace.getText().toString().trim();
			if(tmp.compareTo(userDetail.places)!=0){
				postComplete(7, 0, tmp);
				userDetail.places=tmp;
			}
			tmp=tvSchool.getText().toString().trim();
			if(tmp.compareTo(userDetail.university)!=0){
				postComplete(6, 0, tmp);
				userDetail.university=tmp;
			}
			
			// Finishes without waiting for the posts, whose replies use MSG_NO_RESPONSE and are
			// dropped.
			finishDelay(); //直接完成
		} else { // 注册模式
			// Registration needs an avatar first, then valid input, then confirmation, since
			// nickname and sex cannot be changed afterwards.
			if (!ischange) {
				DialogUtil.showT("请先设置头像");
			} else if (rightInput()) {
				DialogUtil.showDialogTip(this,
						"昵称，性别一经确认，\n将不可修改，是否保存？", new DialogUtil.IDialogClick() {
							@Override
							public void onSure(String res) {
								registe();
							}

							@Override
							public void onCancel() {
							}
						});

			}
		}
	}

	// 验证输入项
	boolean rightInput() {
		// Checks run in order and only the first failure is shown; an empty nickname reports the
		// nickname message even if birthday is also missing.
		boolean r = true;
		String errMsg = "";

		EditText edit = (EditText) findViewById(R.id.txt_nickname);
		nickname = edit.getText().toString();
		// Length counts chars, so 1 to 7 are accepted: a 7-character nickname passes and 8 fails.
		// A region id of 0 means none was chosen.
		if (nickname.length() < 1)
			errMsg = "请填写昵称";
		else if (nickname.length() > 7)
			errMsg = "昵称最多7个字符";
		else if (birthday == null)
			errMsg = "请填写出生日期";
		else if (provid == 0 || cityid == 0)
			errMsg = "请选择所在地区";
		// Every message is longer than one character, so any failure shows a tip and returns
		// false.
		if (errMsg.length() > 1) {
			DialogUtil.showT(errMsg);
			r = false;
		}

		return r;
	}

	private String nickname;
	
	// 注册提交
	void registe() {
		// Builds the reg request for user.aspx, version v2, with profile fields, platform token
		// data from putOtherInfo and the birthday as a short date; the reply arrives as
		// MSG_REG_SUC.
		DialogUtil.showT("注册中...",true);
		UrlString pams = new UrlString("user.aspx");
		pams.putParame("act", "reg");
		pams.putParame("ver", "v2");
		pams.putParame("sex", sex);
		pams.putParame("nickname", nickname);
		putOtherInfo(pams);
		pams.putParame("marry", marry);
		pams.putParame("provid", provid);
		pams.putParame("cityid", cityid);
		pams.putParame("birthday", TimeUtil.toShortDateStr(birthday));

		wyApi.registe(asyncHandler, MSG_REG_SUC, pams);
	}

	// 设置其他登录信息
	void putOtherInfo(UrlString pams) {
		// Requires the platform login from getUserInfo: pf supplies the token and user supplies
		// tnick.
		AccessToken tk = pf.getToken();
		pams.putParame("ttype", ttype);
		pams.putParame("tid", tk.getUid());
		pams.putParame("tnick", user.nick);
		pams.putParame("expire", tk.getExpiresTime());
		pams.putParame("tpassport", tk.getAccessToken());
	}

    
	// 注册返回
	void regCallback(String res) {
		// Code 1000 means success, and then the message text is the new user id, parsed as an
		// integer and stored both in memory and in ReferStorage.
		RetMessage ret = new RetMessage(res);
		if (ret.getCode() != 1000) {
			DialogUtil.showT(ret.GetMsg());
		} else { // 上传头像
			int tmpuid = Integer.parseInt(ret.GetMsg());
			WyApplication.setUserId(tmpuid);
			ReferStorage.writeLogin(tmpuid);
			WyApplication.getLoginDetail();
			// Uploads the masked avatar and the platform avatar; identCallback closes the screen
			// when MSG_UP_IDENT returns.
			wyApi.uploadIndent(asyncHandler, MSG_UP_IDENT,
					FileManager.getImagePath(FileManager.getMaskIndentName()),
					FileManager.getImagePath(userIdentName));
			// Each label row longer than one character is saved with its type: 3 love, 1
			// personality, 2 career and 100 for the custom row; a single-character entry is
			// skipped.
			String lblstr = tvAiqing.getText().toString();// 保存爱情
			if (lblstr.length() > 1)
				updateLbls(lblstr,3);

			lblstr = tvXingge.getText().toString(); // 保存性格
			if (lblstr.length() > 1)
				updateLbls(lblstr,1);
			
			lblstr = tvZhiye.getText().toString(); // 保存职业
			if (lblstr.length() > 1)
				updateLbls(lblstr,2);
			
			lblstr = tvGexing.getText().toString(); // 保存个性
			if (lblstr.length() > 1)
				updateLbls(lblstr,100);
		}
	}

	/**
	 * Current region names, shown in tv_provcity and passed to DialogUtil to preselect the region
	 * dialog.
	 */
	private String provname = "", cityname = "";
	private ArrayAdapter<String> provAdapter = null;

	// 上传头像返回
	void identCallback(String res) {
		// Reports success to the caller whatever the upload reply holds, then closes.
		Log.i("com.zallarix.weiyu2", tag + "identcallback--" + res);
		setResult(RESULT_OK);
        finishDelay();
	}
	
	/**
	 * Hides the soft keyboard from the nickname field first, then finishes 100 ms later through
	 * asyncHandler instead of at once.
	 */
	void finishDelay(){
		ScreenUtil.hideInput(this, findViewById(R.id.txt_nickname));
		asyncHandler.postDelayed(new Runnable(){
			public void run(){
				finish();
			}
		}, 100);
	}

	// 标签点击事件
	void lblClick(int ltype) {
		// The chosen type is kept in the field so the dialog callback can pass it to updateLbls;
		// type 4 is the custom row.
		lblType = ltype;
		DialogUtil util = new DialogUtil();
		util.setLblConfirm(new DialogUtil.ILblConfirm() {
			public void confirm(String lbl) {
				updateLbls(lbl,lblType);
			}
		});
		 // The dialog gets the love row view and the current sex.
		 util.showLabelDlg2(this, ltype,findViewById(R.id.rel_aiqing),sex);
	}

	// 更新标签
	void updateLbls(String desc,int curtype) {
        // Types 1, 2 and 3 update personality, career and love; any other value, including 4 and
        // 100, updates the custom row.
        if(curtype==1)tvXingge.setText(desc);
        else if(curtype==2)tvZhiye.setText(desc);
        else if(curtype==3)tvAiqing.setText(desc);
        else tvGexing.setText(desc);
	    
		// The server is told only when logged in; during registration the rows stay on screen and
		// are sent from regCallback.
		if(WyApplication.isLogin()){
			UrlString pam = new UrlString("sets.aspx");
			pam.putParame("act", "setlabels");
			// Type 4 is sent as 100, so lblClick(4) and the direct 100 from regCallback both reach
			// the server as 100.
			pam.putParame("lbtype", curtype==4?100:curtype);
			pam.putParame("labels", desc);
			wyApi.httpGet(asyncHandler, MSG_NO_RESPONSE, pam);
		}
	}

	// 加载已存标签
	void lblsCallback(String ret) {
		// Stays null if the reply is not a JSON array, and then the rows are left as they are.
		UserLabel[] lbls = null;
		try {
			JSONArray jsarr = new JSONArray(ret);
			lbls = new UserLabel[jsarr.length()];
			for (int i = 0; i < jsarr.length(); i++) {
				JSONObject jsobj = jsarr.getJSONObject(i);
				lbls[i] = new UserLabel(jsobj.getInt("ltype"), jsobj
						.getString("linfo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (lbls != null) {
			// ltype indexes this five-slot array directly, so only types 0 to 4 fit; slot 0 is
			// collected but never shown.
			String[] lblsarr = { "", "", "", "", "" };
			for (UserLabel ul : lbls) {
				int lblType = ul.lblType;
				// Labels of one type are joined with a leading comma: two type-1 labels a and b
				// give ,a,b which is trimmed below to a,b.
				lblsarr[lblType] = lblsarr[lblType] + "," + ul.lblInfo;
			}
			// The leading comma is dropped only when the slot is longer than one character; an
			// empty slot stays empty.
			if(lblsarr[1].length()>1) lblsarr[1]=lblsarr[1].substring(1);
			if(lblsarr[2].length()>1) lblsarr[2]=lblsarr[2].substring(1);
			if(lblsarr[3].length()>1) lblsarr[3]=lblsarr[3].substring(1);
			if(lblsarr[4].length()>1) lblsarr[4]=lblsarr[4].substring(1);
			tvXingge.setText(lblsarr[1]);
			tvZhiye.setText(lblsarr[2]);
			tvAiqing.setText(lblsarr[3]);
			tvGexing.setText(lblsarr[4]);
		}
	}

	// 转到自定义标签
	void toCustomLbl() {
		// Passes the current custom text and expects CustomLabelActivity to return the edit under
		// the same extra key, read in onActivityResult.
		Intent intent = new Intent(this, CustomLabelActivity.class);
		intent.putExtra(CustomLabelActivity.EXTRA_LBLS, tvGexing.getText());
		startActivityForResult(intent, REQ_CUTSTOM_LBL);
	}

	UserDetail userDetail;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_sex: // 男 女
				// The picture is chosen from the old value before sex flips between 1 (male) and 0
				// (female), so the two end up matching.
				btnSex.setBackgroundResource((sex == 1) ? R.drawable.tabwoman: R.drawable.tabman);
				sex = (sex == 1) ? 0 : 1;
				break;
			case R.id.rel_age: // 生日
				ShowDateDlg();
				break;
			case R.id.rel_prov: // 地区
				// The dialog preselects the current names; its callback stores ids and names
				// before SetProvCity shows them and, when logged in, posts them.
				new DialogUtil().setCityProv(provname, cityname).showRegionDlg(CompleteInfoActivity.this, new DialogUtil.IRegionCallback() {
					@Override
					public void RegionSelected(int cid, String cname, int pid,String pname) {
						cityid=cid;cityname=cname;
						provid=pid;provname=pname;
						SetProvCity();
					}
				});
				break;
			case R.id.img_ident:
			case R.id.rel_ident:
				Intent intent = new Intent(CompleteInfoActivity.this,
						IdentActivity.class);
				// The platform avatar file name is passed on only when a platform image URL
				// exists.
				if(user!=null&&!TextUtils.isEmpty(user.imgBigUrl)){
					intent.putExtra("indent_name", userIdentName);
				}
				startActivityForResult(intent, REQ_CODE_IDENT);
				break;
			case R.id.rel_gexing: // 个性
				lblClick(4);
				break;
			case R.id.tv_gexing: // 自定义个性标签
				toCustomLbl();
				break;
			case R.id.rel_hobby: // 兴趣
				gotoEdit(EditInfoActivity.INFO_HOBBY, tvHobby);
				break;
			case R.id.rel_company: // 公司
				gotoEdit(EditInfoActivity.INFO_COMPANY, tvCompany);
				break;
			case R.id.rel_school: // 学校
				gotoEdit(EditInfoActivity.INFO_SCHOOL, tvSchool);
				break;
			case R.id.rel_xingge: //性格
				lblClick(1);
				break;
			case R.id.rel_aiqing: // 爱情
				lblClick(3);
				break;
			case R.id.rel_zhiye: // 职业
				lblClick(2);
				break;
			case R.id.rel_place: // 故乡
				gotoEdit(EditInfoActivity.INFO_PLACE, tvPlace);
				break;
			case R.id.image_view_head_left: // 返回
				finishDelay();
				break;
			case R.id.image_view_head_right:
				doneClick();
				break;
			}
		}
	};

	/**
	 * 0 means no region chosen yet, which rightInput rejects.
	 */
	private int provid = 0, cityid = 0;

	// 获取省的Adapter.
	private ArrayAdapter<String> GetProvAdapter() {
		// Built once; provs is filled here and its order must match the line order of the city
		// resource, since province index i maps to key i + 10.
		if (provAdapter == null) {
			provs = "广东,北京,福建,甘肃,辽宁,广西,贵州,海南,河北,河南,黑龙江,湖北,湖南,吉林,江苏,江西,安徽,内蒙古,宁夏,青海,山东,山西,陕西,四川,西藏,新疆,云南,浙江,台湾,香港,澳门,上海,天津,重庆,国外"
					.split(",");
			provAdapter = new ArrayAdapter<String>(this,
					R.layout.simple_list_item, provs);
		}
		return provAdapter;
	}

	/**
	 * Start values for the date picker; monthTmp is zero-based as DatePickerDialog expects, so the
	 * default opens on the second month of 1990.
	 */
	private int yearTmp = 1990;
	private int monthTmp = 1;
	private int dayTmp = 1;

	// 生日
	void ShowDateDlg() {
		// With a stored profile the picker starts at the saved birthday; Date.getYear counts from
		// 1900 and getMonth is zero-based, matching the picker.
		if (uid > 1) {
			yearTmp = userDetail.birthday.getYear() + 1900;
			monthTmp = userDetail.birthday.getMonth();
			dayTmp = userDetail.birthday.getDate();
		}
		DatePickerDialog datedlg = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						TextView tv = ((TextView) findViewById(R.id.tv_birthday));
						SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
						// The Date constructor also takes year minus 1900 and a zero-based month:
						// picking 1995, month index 5, day 3 gives Date(95, 5, 3), shown as
						// 1995年06月03日.
						birthday = new Date(year - 1900, monthOfYear,
								dayOfMonth);
						String birstrString = format.format(birthday);
						tv.setText(birstrString);

						// When logged in the birthday is posted as field 21 and saved in the app
						// detail; otherwise the picked values seed the next dialog and birthday
						// waits for registe.
						if (WyApplication.isLogin()) {
							postComplete(21,
									0,
									TimeUtil.Date2Str(birthday));
							userDetail.birthday = birthday;
							WyApplication.setUserDetail(userDetail);
						} else {
							yearTmp = year;
							monthTmp = monthOfYear;
							dayTmp = dayOfMonth;
						}
					}
				}, yearTmp, monthTmp, dayTmp);
		datedlg.show();
	}

	// 提交个人资料完成设置
	void postComplete(int ctype, int v1, String v2) {
		// Sends one completeinfo change to user.aspx: fieldid names the field, val1 and val2 carry
		// its values, and the reply is dropped through MSG_NO_RESPONSE.
		UrlString pam = new UrlString("user.aspx");
		pam.putParame("act", "completeinfo");
		pam.putParame("fieldid", ctype);
		pam.putParame("val1", v1);
		pam.putParame("val2", v2);
		wyApi.httpGet(asyncHandler, MSG_NO_RESPONSE, pam);
	}

	// 选城市
	void ShowRegionDlg() {
		// Builds a spinner-based region dialog; choosing a province refills the city spinner
		// through SetCityAdapter.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择所在地区");
		regionPopView = LayoutInflater.from(this).inflate(R.layout.pop_region,
				null);
		spinProv = (Spinner) regionPopView.findViewById(R.id.spin_pop_province);
		spinProv.setAdapter(GetProvAdapter());
		spinProv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				provCurrSelection = arg2;
				SetCityAdapter(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		builder.setView(regionPopView);

		builder.setPositiveButton("确 定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Ids come from positions: province index 2 with city index 0 gives provid 12 and
				// cityid 12 * 100 + 0 + 1 = 1201.
				provid = provCurrSelection + 10;
				provname = provs[provCurrSelection];
				// citys is loaded by SetCityAdapter when a province is selected, and
				// cityCurrSelection is set by the city spinner.
				String[] citynames = citys.get(provid);
				cityname = citynames[cityCurrSelection];
				cityid = provid * 100 + cityCurrSelection + 1;
				SetProvCity();
			}
		});
		builder.create().show();
	}

	/**
	 * Indexes last reported by the province and city spinners.
	 */
	int provCurrSelection, cityCurrSelection; // 当前选择的省、市下标
	Spinner spinProv, spinCity;
	// 显示并提交所选省市
	void SetProvCity() {
		// When logged in, the region is posted as field 22 with provid in val1 and cityid as text
		// in val2, and the app detail is updated; during registration the ids wait for registe.
		TextView tvTextView = (TextView) findViewById(R.id.tv_provcity);
		tvTextView.setText(provname + cityname);
		if (WyApplication.isLogin()) {
			postComplete(22, provid,
					String.valueOf(cityid));
			userDetail.province = provname;
			userDetail.city = cityname;
			WyApplication.setUserDetail(userDetail);
		}
	}

	// 设置城市
	void SetCityAdapter(int index) {
		// regionPopView must already be inflated by ShowRegionDlg; each province change gives the
		// city spinner a new adapter and listener, and the province index plus 10 forms the map
		// key.
		spinCity = (Spinner) regionPopView.findViewById(R.id.spin_pop_city);
		GetCitys();
		String[] citynames = citys.get(index + 10);
		ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, citynames);
		spinCity.setAdapter(cityAdapter);
		spinCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				cityCurrSelection = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	String[] provs = null; // 所有省的名字
	private View regionPopView = null;
	/**
	 * Province key, from 10 upward, to city names, loaded once from the raw citys resource.
	 */
	private Map<Integer, String[]> citys = null;

	// 获取省市信息
	private Map<Integer, String[]> GetCitys() {
		// Reads the raw resource once; each line becomes one province in order, keyed 10, 11, 12
		// and so on, so line order must match provs.
		if (citys == null) {
			citys = new HashMap<Integer, String[]>();
			InputStream rawStream = getResources()
					.openRawResource(R.raw.citys);
			InputStreamReader sReader = new InputStreamReader(rawStream);
			BufferedReader reader = new BufferedReader(sReader);
			String lineString;
			int provid = 10;
			try {
				while ((lineString = reader.readLine()) != null) {
					String[] linearr = lineString.split(",");
					citys.put(provid++, GetOdds(linearr));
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

	// 获取奇数下标的元素
	String[] GetOdds(String[] cityids) {
		// Each line alternates id and name, so names sit at odd positions: a, X, b, Y gives X, Y.
		// The line needs an even item count, since each even index reads the one after it.
		String[] citynames = new String[cityids.length / 2];
		for (int i = 0; i < cityids.length; i += 2) {
			citynames[i / 2] = cityids[i + 1];
		}
		return citynames;
	}
}
