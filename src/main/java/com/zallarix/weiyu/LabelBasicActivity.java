/*
 * Lets the user set three profile labels: when HttpTool.GetLogin is nonzero it fetches the labels
 * already stored for that id and shows them in three text views. Tapping a slot opens a dialog
 * whose spinner lists the choices for that slot, and picking one writes it into the slot. The next
 * button requires all three slots filled, sends them in one request on a background thread, and
 * opens PreRecordActivity when the reply parses. lblType, curArray and curLbl pass the chosen slot
 * from the click handler to showPop and then to setLbl, and isbusy blocks a second submit while
 * one is pending.
 */
package com.zallarix.weiyu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallarix.lib.BaseActivity;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.UserLabel;
import com.zallarix.lib.tool.ActivityUtil;
import com.zallarix.network.HttpTool;
import com.zallarix.network.NetreqThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelBasicActivity extends BaseActivity {
	private static final int MSG_SET_LABEL = 0x10;
	private static final int MSG_GET_LABELS = 0x11;

	private TextView lbl1;
	private TextView lbl2;
	private TextView lbl3;

	/**
	 * In each choice list, entry 0 is a prompt, not a label; setLbl ignores index 0.
	 */
	private String[] xingge = "请选择、温柔、任性、爽朗、独立、耐心、善良、体贴、乖巧、简朴、单纯、朴实、淡雅、稳重、端庄、清澈、纯洁、大方、天真、文静、奔放、知性、妩媚、另类、热情、活泼、素雅、细腻、孝顺、直率、理智、聪敏、腼腆、随和、开朗、自信、乐观、积极、内向、随和、健谈、乐观 、外向、活泼、主动、和蔼可亲、机敏、细心、仁慈、羞怯、孜孜不倦、胸襟宽广、彬彬有礼、不拘小节、优雅潇洒、刚毅大度、侠骨柔情、侠肝义胆、豪爽、有主见、憨厚".split("、");
	private String[] zhiye = "请选择、计算机、互联网、通讯、IT、生产、制造业、商业、服务业、个体经营、金融业、银行、投资、保险、文化、广告业、传媒、娱乐、艺术、演艺、医疗、护理、制药、律师、法务、教育、培训、公务员、事业单位、学生、建筑业、城市规划、形象设计、造型师、科研人员、旅游页、驾驶员、白领、金领、蓝领、海归、创业、技术员、房地产、女强人、技术宅、企业高管、潜力股、有为青年".split("、");
	private String[] aiqing = "请选择 志同道合 理解 信任 宽容 尊重 责任 奉献 慎重 征服 专一 无私 自由 自信 主宰 疯狂 欣赏 警惕 耐性 没心没肺 忠诚 一生一世盲目 一见钟情 奋不顾身 霸道 经营 承诺 痴心滥爱 倔强忠贞 冲动 任性 犹豫 冷漠 自由 好奇 无微不至 细心 体贴 浪漫 外貌协会 狠心".split(" ");
	private Dialog lblDialog;
	private String lbl1Str;
	private String lbl2Str;
	private String lbl3Str;
	private String[] curArray;
	private TextView curLbl;

	/**
	 * Both network paths post their results here, so view updates and starting the next activity
	 * happen on the thread that created this handler.
	 */
	private Handler asyncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_LABEL:
				// isbusy is cleared before the result is checked, so a failed save still lets the
				// user press next again.
				isbusy = false;
				if (msg.obj == null || !parseJson(msg.obj.toString())) {
					UtilTools.showT(LabelBasicActivity.this, "标签保存失败");
					break;
				}
				Intent intent = new Intent(getApplicationContext(),
						PreRecordActivity.class);
				startActivity(intent);
				break;
			case MSG_GET_LABELS:
				lblsCallback(msg.obj.toString());
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_label_1:
			// lblType must be set before showPop runs, because showPop picks its list, target view
			// and title from it.
			case R.id.btn_lbl1_arrow:
				lblType = 1;
				showPop();
				break;
			case R.id.rel_label_2:
			case R.id.btn_lbl2_arrow:
				lblType = 2;
				showPop();
				break;
			case R.id.rel_label_3:
			case R.id.btn_lbl3_arrow:
				lblType = 3;
				showPop();
				break;
			case R.id.btn_header_back:
				finish();
				break;
			case R.id.btn_header_next:
				toAddVoice();
				break;
			}
		}
	};
	/**
	 * showPop treats any value other than 1 or 2 as the third slot.
	 */
	private int lblType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_label_basic);

		setHead(true, true, "设置标签", "下一步", clickListener);
		lbl1 = (TextView) this.findViewById(R.id.tv_lbl_desc1);
		lbl2 = (TextView) this.findViewById(R.id.tv_lbl_desc2);
		lbl3 = (TextView) this.findViewById(R.id.tv_lbl_desc3);

		RelativeLayout lbl1_rl = (RelativeLayout) findViewById(R.id.rel_label_1);
		lbl1_rl.setOnClickListener(clickListener);
		RelativeLayout lbl2_rl = (RelativeLayout) findViewById(R.id.rel_label_2);
		lbl2_rl.setOnClickListener(clickListener);
		RelativeLayout lbl3_rl = (RelativeLayout) findViewById(R.id.rel_label_3);
		lbl3_rl.setOnClickListener(clickListener);

		setViewsContent();
		ActivityUtil.pushOne(this);
	}

	private void setViewsContent() {
		// When GetLogin returns 0, nothing is fetched and the three slots keep whatever text the
		// layout gives them.
		if (HttpTool.GetLogin() != 0) {
			String idpam = String.valueOf(HttpTool.GetLogin());
			String lblurl = "user.aspx?act=alllabels&uid=" + idpam;
			NetreqThread reqth = new NetreqThread(asyncHandler, MSG_GET_LABELS,
					lblurl, GetHttp());
			reqth.start();
		}
	}

	// 标签回调
	private void lblsCallback(String ret) {
		UserLabel[] lbls = null;
		// Labels are applied only when parseJson accepts the reply; otherwise lbls stays null and
		// no view changes.
		boolean parsed = parseJson(ret);
		try {
			if (parsed) {
				JSONArray jsarr = new JSONArray(ret);
				lbls = new UserLabel[jsarr.length()];
				for (int i = 0; i < jsarr.length(); i++) {
					JSONObject jsobj = jsarr.getJSONObject(i);
					lbls[i] = new UserLabel(jsobj.getInt("ltype"),
							jsobj.getString("linfo"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (lbls != null) {
			// Slots are matched by ltype 1 to 3, and other types are ignored. If two entries share
			// a type, the later one's text wins.
			for (UserLabel ul : lbls) {
				if (ul.lblType == 1) {
					lbl1.setText(ul.lblInfo);
				} else if (ul.lblType == 2) {
					lbl2.setText(ul.lblInfo);
				} else if (ul.lblType == 3) {
					lbl3.setText(ul.lblInfo);
				}
			}
		}
	}

	// 下一步录制语音（设置标签）
	void toAddVoice() {
		// Values are read back from the views, so a label from the server counts as filled just
		// like one picked in the dialog.
		TextView lbl1View = (TextView) findViewById(R.id.tv_lbl_desc1);
		lbl1Str = lbl1View.getText().toString();
		TextView lbl2View = (TextView) findViewById(R.id.tv_lbl_desc2);
		lbl2Str = lbl2View.getText().toString();
		TextView lbl3View = (TextView) findViewById(R.id.tv_lbl_desc3);
		lbl3Str = lbl3View.getText().toString();

		// If any slot is empty, the method shows a toast and returns without starting a request.
		if (lbl1Str.length() == 0 || lbl2Str.length() == 0
				|| lbl3Str.length() == 0) {
			UtilTools.showT(this, "请完整填写标签");
			return;
		}

		// Only one save request runs at a time; the handler resets isbusy when the reply arrives.
		if (!isbusy) {
			isbusy = true;
			new Thread(new Runnable() {
				public void run() {
					String urlString = "user.aspx?act=setreglabel&lbl1="
							+ lbl1Str + "&lbl2=" + lbl2Str + "&lbl3=" + lbl3Str;
					// The reply, which may be null, is posted as MSG_SET_LABEL, and the handler
					// treats null as a failed save.
					Object ret = GetHttp().HttpGet(urlString);

					Message msg = asyncHandler.obtainMessage(MSG_SET_LABEL, ret);
					asyncHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	// 弹窗
	void showPop() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LabelBasicActivity.this);
		View popView = getLayoutInflater().inflate(R.layout.pop_label, null);

		Spinner spiner = (Spinner) popView.findViewById(R.id.spin_pop_lbl);
		
		// The chosen list and view are kept in fields because setLbl runs later from the spinner
		// listener, not from this call.
		if (lblType==1) {
			curArray = xingge;
			curLbl = lbl1;
			
			builder.setTitle("关于性格");
		}else if (lblType==2) {
			curArray = zhiye;
			curLbl = lbl2;
			
			builder.setTitle("关于职业");
		}else {
			curArray = aiqing;
			curLbl = lbl3;
			
			builder.setTitle("关于爱情");
		}

		ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(
				LabelBasicActivity.this, R.layout.simple_list_item, curArray);
		spiner.setAdapter(spAdapter);
		// The spinner's first reported selection is the prompt at index 0, which setLbl ignores,
		// so the dialog stays open until a real choice is made.
		spiner.setSelected(false);

		spiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setLbl(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		builder.setView(popView);
		lblDialog = builder.create();
		lblDialog.show();
	}

	void setLbl(int index) {
		// For example, picking position 3 while the personality list is shown sets lbl1 to
		// xingge[3] and dismisses the dialog.
		if (index == 0) {
		} else {
			String lblname = curArray[index];

			curLbl.setText(lblname);
			lblDialog.dismiss();
		}
	}

}
