/*
 * Shows a read-only profile for the user held in the static userDetail, which a caller must set
 * through setDetail before starting the activity; onCreate closes at once if it is still null.
 * setViews fills the text views from that object, then requests the user's labels over HTTP. The
 * reply comes back on asyncHandle as MSG_GOT_LABELS, and lblsCallback parses the JSON and groups
 * label text by type into four more text views.
 */
package com.zallarix.weiyu.activity;

import android.os.Bundle;
import com.zallarix.weiyu.utils.TimeUtil;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.UserDetail;
import com.zallarix.weiyu.model.UserLabel;
import com.zallarix.weiyu.utils.http.UrlString;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfoActivity extends BaseActivity {
	public static final String EXTR_UID = "EXTR_UID";

	/**
	 * Static, so it is shared by every instance and survives after this activity finishes;
	 * setDetail overwrites it and nothing here clears it.
	 */
	static UserDetail userDetail = null;

	static final int MSG_GOT_LABELS = 173;

	/**
	 * Both header buttons just close the screen.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_view_head_left:
				finish();
				break;
			case R.id.image_view_head_right:
				finish();
				break;
			}
		}
	};

	/**
	 * Runs on the thread that created the activity, so lblsCallback may touch views; msg.obj holds
	 * the raw response body.
	 */
	private Handler asyncHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GOT_LABELS:
				lblsCallback(msg.obj.toString());
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Without a detail object setViews would dereference null, so the activity quits before
		// inflating anything.
		if (userDetail == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_baseinfo);
		setViews();
		setHead(true, false, "详细资料", clickListener);
	}

	@Override
	protected void setViews() {
		@SuppressWarnings("deprecation")
		ImageView imgIdent = (ImageView) findViewById(R.id.img_ident);
		wyApi.setImage(imgIdent, userDetail.identPath(), true, true, true,
				userDetail.sex);

		TextView tvNick = (TextView) findViewById(R.id.tv_nick);
		tvNick.setText(userDetail.nickname);

		TextView tvAge = (TextView) findViewById(R.id.tv_age);
		@SuppressWarnings("deprecation")
		TextView tvSex = (TextView) findViewById(R.id.tv_sex);

		@SuppressWarnings("deprecation")
		TextView tvProvcity = (TextView) findViewById(R.id.tv_provcity);
		// Province and city are joined with no separator.
		tvProvcity.setText(new StringBuilder(String.valueOf(userDetail.province))
				.append(userDetail.city).toString());

		// Only 1 picks the first label; every other value shows the second.
		tvSex.setText(userDetail.sex == 1 ? "男" : "女");
		tvAge.setText(String.valueOf(TimeUtil.age(userDetail.birthday)));

		TextView tvHobby = (TextView) findViewById(R.id.tv_hobby);
		tvHobby.setText(userDetail.hobby);
		@SuppressWarnings("deprecation")
		TextView tvPlace = (TextView) findViewById(R.id.tv_place);
		tvPlace.setText(userDetail.places);
		@SuppressWarnings("deprecation")
		TextView tvCompany = (TextView) findViewById(R.id.tv_company);
		tvCompany.setText(userDetail.company);
		@SuppressWarnings("deprecation")
		TextView tvSchool = (TextView) findViewById(R.id.tv_school);
		tvSchool.setText(userDetail.university);
		
		//getUserLabels
		UrlString pam = new UrlString("user.aspx");
		pam.putParame("act", "alllabels");
		pam.putParame("uid", userDetail.uid);
		wyApi.httpGet(asyncHandle, MSG_GOT_LABELS, pam);
	}

	/**
	 * Left empty; the header is configured by the setHead call in onCreate.
	 */
	@Override
	protected void setHead(ImageView imageViewLeft, ImageView imageViewRight,
			TextView textViewCenter, TextView textViewRight) {
	}

	/**
	 * Parses a JSON array of objects with "ltype" and "linfo"; on any JSONException lbls ends up
	 * null and the label views are left unchanged.
	 */
	void lblsCallback(String ret) {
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
			lbls = null;
		}
		if (lbls != null) {
			// Slots are indexed by ltype; slot 0 collects text but is never shown, and slots 1 to
			// 4 feed the four label views.
			String[] lblsarr = { "", "", "", "", "" };
			for(UserLabel ul : lbls) {
				int lblType = ul.lblType;
				String s = lblsarr[lblType];
				// Each append puts a comma first, e.g. type 1 labels "a" and "b" give ",a,b".
				lblsarr[lblType] = new StringBuilder(s).append(",").append(ul.lblInfo).toString();
			}
			// Strips that leading comma (",a,b" becomes "a,b"); an empty slot fails the length
			// check and stays empty.
			if (lblsarr[1].length() > 1) {
				lblsarr[1] = lblsarr[1].substring(1);
			}
			if (lblsarr[2].length() > 1) {
				lblsarr[2] = lblsarr[2].substring(1);
			}
			if (lblsarr[3].length() > 1) {
				lblsarr[3] = lblsarr[3].substring(1);
			}
			if(lblsarr[4].length()>1){
				lblsarr[4] = lblsarr[4].substring(1);
			}
			@SuppressWarnings("deprecation")
			TextView tvXingge = (TextView) findViewById(R.id.tv_xingge);
			@SuppressWarnings("deprecation")
			TextView tvGexing = (TextView) findViewById(R.id.tv_gexing);
			@SuppressWarnings("deprecation")
			TextView tvZhiye = (TextView) findViewById(R.id.tv_zhiye);
			@SuppressWarnings("deprecation")
			TextView tvAiqing = (TextView) findViewById(R.id.tv_aiqing);

			tvXingge.setText(lblsarr[1]);
			tvZhiye.setText(lblsarr[2]);
			tvAiqing.setText(lblsarr[3]);
			tvGexing.setText(lblsarr[4]);
		}
	}

	public static void setDetail(UserDetail ud) {
		userDetail = ud;
	}

}
