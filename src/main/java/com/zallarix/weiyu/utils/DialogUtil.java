/*
 * Builds and shows the app's pop-up dialogs and top-anchored toasts. Most helpers are static: each
 * inflates a layout, wraps it in a Dialog, wires click listeners, and reports the user's choice
 * through a small callback interface such as IDialogClick, IMoreDialogClick or IDialogSelect. The
 * label picker and the two-step province/city picker are instance methods that keep their state in
 * fields, so one DialogUtil object should drive a whole selection. showRegionDlg must run before
 * popProv or popCity, because it stores the Context they inflate with. setLblConfirm must be
 * called before any label is confirmed.
 */
package com.zallarix.weiyu.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.model.CityProv;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.widget.ColorButton;
import com.zallarix.weiyu.widget.LblText;
import com.zallarix.weiyu.widget.RecordCompleteView;
import com.zallarix.weiyu.widget.RecordView;
import com.zallarix.weiyu.widget.RecordView.RecordViewListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtil {

	/**
	 * One Toast is shared by every showT call and created lazily on the first one. Each later call
	 * gives it a new view and a new duration and shows the same object again.
	 */
	private static Toast toast = null;
	/**
	 * Holds only the most recently shown progress dialog, because each showProgressDialog
	 * overwrites it. hideProgressDialog can therefore dismiss only that last one.
	 */
	private static Dialog dlgProcessing;
	/**
	 * The string passed to onSure depends on the caller: empty for plain confirms, the recorded
	 * length for the record flow, the typed text for the share and feed dialogs, and the picked
	 * reasons for the report dialog.
	 */
	public interface IDialogClick{
		void onCancel();
		void onSure(String s);
	}
	
	/**
	 * Callbacks for the three buttons of the bottom sheet built by showMoreDialog; each is called
	 * only after the sheet is dismissed.
	 */
	public interface IMoreDialogClick{
		void onOperation();
		void onCancel();
		void onBack();
	}
	
	/**
	 * showPictureDialog calls select1 for the camera button and select2 for the album button.
	 */
	public interface IDialogSelect{
		void select1();
		void select2();
	}
	
	/**
	 * A null or empty msg hides the text, leaving only the spinning image. The cast below requires
	 * the img_prog background in the layout to be an AnimationDrawable; the animation is started
	 * before the dialog is shown.
	 */
	public static void showProgressDialog(Context ctx,String msg){
		
		ViewGroup vGroup = (ViewGroup)LayoutInflater.from(ctx).inflate(R.layout.dialog_progress, null, false);
		TextView tvMsg = (TextView)vGroup.findViewById(R.id.tv_msg);
		if(TextUtils.isEmpty(msg)){
			tvMsg.setVisibility(View.GONE);
		}else{
			tvMsg.setText(msg);
			tvMsg.setVisibility(View.VISIBLE);
		}
        ImageView imgProg = (ImageView)vGroup.findViewById(R.id.img_prog);
        AnimationDrawable anim = (AnimationDrawable)imgProg.getBackground();
        anim.start();
        
		dlgProcessing = new Dialog(ctx,R.style.record_pop_dialog);
		dlgProcessing.setContentView(vGroup);
		// Back can cancel the dialog, but touching outside it cannot.
		dlgProcessing.setCancelable(true);
		dlgProcessing.setCanceledOnTouchOutside(false);
		dlgProcessing.show();
	}
	
	/**
	 * ctx is not used; the method acts only on the static dlgProcessing, and does nothing if no
	 * progress dialog was ever shown.
	 */
	public static void hideProgressDialog(Context ctx){
		if(dlgProcessing !=null ){
			dlgProcessing.dismiss();
		}
	}
	

	/**
	 * All showT overloads funnel into the three-argument version. A resource id is resolved
	 * through the application's resources, and the String forms default to Toast.LENGTH_SHORT with
	 * no loading icon.
	 */
	public static void showT(int rId) {
		showT(rId, false);
	}

	public static void showT(int rId, boolean isShowLoading) {
		showT(WyApplication.getInstance().getResources().getString(rId),
				isShowLoading);
	}

	public static void showT(String msg) {
		showT(msg, false);
	}

	public static void showT(String msg, boolean isShowLoading) {
		showT(msg, Toast.LENGTH_SHORT, isShowLoading);
	}

	public static void showNetErr() {
		showT(R.string.net_err);
	}

	public static void showT(String msg, int duration, boolean isShowLoading) {
		// Position and vertical offset are set only when the Toast is created, so a change to
		// tip_marign_top takes effect only after the process restarts.
		if (toast == null) {
			toast = new Toast(WyApplication.getInstance());
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
					(int) WyApplication.getInstance().getResources()
							.getDimension(R.dimen.tip_marign_top));
		}

		toast.setDuration(duration);
		// A fresh pop_tip view is inflated on every call, so no text, visibility or animation
		// state carries over from the previous toast.
		View view = LayoutInflater.from(WyApplication.getInstance()).inflate(
				R.layout.pop_tip, null);
		// With no message, the text is hidden and the icon is re-centred in its RelativeLayout.
		// The null check covers an icon that has no layout params yet.
		if (TextUtils.isEmpty(msg)) {
			view.findViewById(R.id.tv_tip).setVisibility(View.GONE);
			View imgTip = view.findViewById(R.id.img_tip);
			RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) imgTip.getLayoutParams();
			if(lp!=null){
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				imgTip.setLayoutParams(lp);
			}
		} else {
			TextView tv = (TextView) view.findViewById(R.id.tv_tip);
			tv.setText(msg);
		}

		// When loading, the icon's background is replaced with the loading animation and started.
		// Otherwise the icon is hidden, whatever the message.
		if (isShowLoading) {
			view.findViewById(R.id.img_tip).clearAnimation();
			view.findViewById(R.id.img_tip).setBackgroundResource(
					R.anim.loading);
			AnimationDrawable anim = (AnimationDrawable) view.findViewById(
					R.id.img_tip)
					.getBackground();
			anim.start();

			view.findViewById(R.id.img_tip).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.img_tip).setVisibility(View.GONE);
		}

		toast.setView(view);
		toast.show();
	}

	/**
	 * Shared by showDialogTip and showFeed. Their listeners read this field when a button is
	 * clicked, not when the listener is built, so they act on whichever dialog was assigned here
	 * last.
	 */
	static Dialog tmpDlg;

	/**
	 * Passing null for both button texts leaves the labels defined in pop_dialog.
	 */
	public static Dialog showDialogTip(Context ctx, String msg,
			IDialogClick iDialogClick) {
		return showDialogTip(ctx, msg, null, null, iDialogClick);
	}

	/**
	 * Each button dismisses the dialog before calling back; OK always passes "". iDialogClick is
	 * dereferenced without a check, so callers must pass one. The dialog is returned so that a
	 * caller can show it again later, as showRecordCompleteDialog does.
	 */
	public static Dialog showDialogTip(Context ctx, String msg, String onSureMsg,String onCancelMsg,
			final IDialogClick iDialogClick) {
		View regionPopView = LayoutInflater.from(ctx).inflate(R.layout.pop_dialog,
				null, true);
		tmpDlg = new Dialog(ctx, R.style.exchange_dialog);
		tmpDlg.setContentView(regionPopView);
		OnClickListener dlgClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_dlg_cancel:
					tmpDlg.dismiss();
					iDialogClick.onCancel();
					break;
				case R.id.btn_dlg_ok:
					tmpDlg.dismiss();
					iDialogClick.onSure("");
					break;
				}
			}
		};
		TextView tvTmp = (TextView) regionPopView.findViewById(R.id.btn_dlg_ok);
		// Empty or null texts keep the layout's default button labels.
		if(!TextUtils.isEmpty(onSureMsg)){
			tvTmp.setText(onSureMsg);
		}
		tvTmp.setOnClickListener(dlgClickListener);
		TextView tvTmp1 = (TextView) regionPopView.findViewById(R.id.btn_dlg_cancel);
		if(!TextUtils.isEmpty(onCancelMsg)){
			tvTmp1.setText(onCancelMsg);
		}
		tvTmp1.setOnClickListener(dlgClickListener);

		TextView tvTmp2 = (TextView) regionPopView.findViewById(R.id.tv_dialog_tip);
		tvTmp2.setText(msg);
		tmpDlg.show();
		return tmpDlg;
	}

	/**
	 * Lets the user convert golden points into flowers in steps of 5 flowers per point. The count
	 * shown in tv_exchange_num must always parse as an int, because each tap reads it back with
	 * Integer.parseInt.
	 */
	public static void showExchangeDialog(Context ctx,
			final IDialogClick iDialogClick) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_exchange_flower, null, false);

		final TextView tvWeidian = (TextView) vGroup
				.findViewById(R.id.tv_remain_weidian);
		// The label shows a fixed prefix followed by the balance read from the login detail when
		// the dialog opens.
		tvWeidian.setText("剩余微点："
				+ WyApplication.getLoginDetail().golden);
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		dialog.setContentView(vGroup);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// This Handler is built with no Looper argument, so it binds to the calling thread's
		// Looper and the method must run on a thread that has one, such as the UI thread.
		// exchangeFlower below is given this handler and 1, which matches case 1.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					try {
						JSONObject jobj = new JSONObject((String) msg.obj);
						// Any code other than 1000 only shows the server's msg as a toast; the
						// local flower and golden values already changed by the exchange click are
						// left as they are. JSON errors go to the crash handler.
						if (jobj.getInt("code") != 1000) {
							showT(jobj.getString("msg"));
						}
					} catch (JSONException e) {
						WyApplication.getCrashHandler().handleException(e);
					}
					break;

				default:
					break;
				}
			};
		};
		OnClickListener onClickListener = new OnClickListener() {
			private TextView tv;
			{
				tv = (TextView) vGroup.findViewById(R.id.tv_exchange_num);
			}
			// wd is the working balance: one point per 5 flowers selected. It is copied from
			// golden when the listener is created, which happens after the dialog is shown.
			private int wd = WyApplication.getLoginDetail().golden;

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.subtract:

					int old = Integer.parseInt(tv.getText().toString());
					int dec = 5;
					// Example: count 5 and wd 2 become count 0 and wd 3. At count 0, 0 - 5 is
					// clamped to 0 and wd is not refunded.
					old -= dec;
					if (old < 0) {
						old = 0;
					} else {
						wd++;
						tvWeidian.setText("剩余微点："
								+ wd);
					}
					tv.setText(String.valueOf(old));
					break;

				case R.id.add:
					int oldNum = Integer.parseInt(tv.getText().toString());
					int inc = 5;
					oldNum += inc;
					// The ceiling is golden * 5. Example: with golden 3 and wd 3, three taps give
					// 15 and wd 0; a fourth tap computes 20, clamps it to 15 and leaves wd at 0.
					if (oldNum > WyApplication.getLoginDetail().golden * 5) {
						oldNum = WyApplication.getLoginDetail().golden * 5;
					} else {
						wd--;
						tvWeidian.setText("剩余微点："
										+ wd);
					}
					tv.setText(String.valueOf(oldNum));
					break;

				case R.id.btn_cancel:
					dialog.dismiss();
					if (iDialogClick != null) {
						iDialogClick.onCancel();
					}
					break;
				case R.id.btn_exchange:
					// The dialog closes even when the count is 0; in that case nothing is sent and
					// onSure is not called.
					dialog.dismiss();
					int flowerNum = Integer.parseInt(tv.getText().toString());
					if (flowerNum > 0) {
						// The local balances are updated before the server replies. Example:
						// golden 3 and wd 0 add (3 - 0) * 5 = 15 flowers and set golden to 0; then
						// 15 is sent as the flower count.
						WyApplication.getLoginDetail().flower += (WyApplication
								.getLoginDetail().golden - wd) * 5;
						WyApplication.getLoginDetail().golden = wd;
						WyApi.getInstance().exchangeFlower(handler, 1, 5,
								flowerNum);
						if (iDialogClick != null) {
							iDialogClick.onSure("");
						}
					}
					break;
				}

			}
		};
		FrameLayout flTmp = (FrameLayout) vGroup.findViewById(R.id.add);
		flTmp.setOnClickListener(onClickListener);
		FrameLayout flTmp1 = (FrameLayout) vGroup.findViewById(R.id.subtract);
		flTmp1.setOnClickListener(onClickListener);
		Button tvtmp = (Button) vGroup.findViewById(R.id.btn_cancel);
		tvtmp.setOnClickListener(onClickListener);
		Button tvtmp1 = (Button) vGroup.findViewById(R.id.btn_exchange);
		tvtmp1.setOnClickListener(onClickListener);
	}

	/**
	 * Records inside a dialog that cannot be cancelled while recording is in progress. Finishing a
	 * recording replaces this dialog with the review dialog, which can in turn reopen this one, so
	 * the two call each other until the user publishes or backs out.
	 */
	public static void showRecordDialog(final Activity ctx, final String vTitle,
			final IDialogClick dialogClick) {
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		RecordView recordView = new RecordView(ctx);
		recordView.setTitle(vTitle);
		recordView.setRecordViewListener(new RecordViewListener() {

			@Override
			public void onTimeShot(int vlong) {
				// Per the listener's events, cancel is turned off when recording starts and turned
				// back on by onTimeShot.
				dialog.setCancelable(true);
			}

			@Override
			public void onRecording() {
				dialog.setCancelable(false);
			}

			@Override
			public void onComplete(int vlong) {
				dialog.dismiss();
				// The recorded length and the original callback are carried forward, so the final
				// onSure reports this length.
				showRecordCompleteDialog(ctx,vTitle, vlong,dialogClick);
			}
		});
		dialog.setContentView(recordView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Reviews a finished recording. onComplete reports vlong as a decimal string through onSure,
	 * and onRecordAgain returns to showRecordDialog. Both stop SimplePlayer first, so playback
	 * does not continue after the dialog closes.
	 */
	public static void showRecordCompleteDialog(final Activity ctx, final String vTitle, final int vlong,
			final IDialogClick dialogClick) {
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		RecordCompleteView completeView = new RecordCompleteView(ctx);
		completeView.setTitle(vTitle);
		completeView.setVlong(vlong);
		completeView
				.setRecordViewListener(new RecordCompleteView.RecordCompleteListener() {

					@Override
					public void onRecordAgain() {
						SimplePlayer.getInstance().stop();
						dialog.dismiss();
						showRecordDialog(ctx,vTitle, dialogClick);
					}

					@Override
					public void onComplete() {
						dialog.dismiss();
						SimplePlayer.getInstance().stop();
						if (dialogClick != null) {
							dialogClick.onSure(vlong + "");
						}
					}
				});
		dialog.setContentView(completeView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.setOnKeyListener(new OnKeyListener() {
			// The confirmation tip is built on the first back press and kept here, so later
			// presses show the same dialog again rather than build a new one.
			private Dialog dia ;
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if(dia!=null){
						dia.show();
					}else{
						// Inside onSure, dialog is onKey's parameter, which shadows the outer
						// variable; it is this review dialog, so confirming closes it and reports
						// onCancel to the caller.
						dia = showDialogTip(ctx, "现在返回将丢失您未发布的语音",
								new IDialogClick() {
			
									@Override
									public void onSure(String res) {
										SimplePlayer.getInstance().stop();
										dialog.dismiss();
										if (dialogClick != null) {
											dialogClick.onCancel();
										}
									}
			
									// Left empty because showDialogTip has already dismissed the
									// tip, which returns the user to the review dialog.
									@Override
									public void onCancel() {

									}
								});
					}
					// Consuming back means the review dialog never closes on back by itself; only
					// the tip's confirm path dismisses it.
					return true;
				}
				// Other keys return false and keep the dialog's default handling.
				// This listener runs for every key event, including both the press and the release
				// of back.
				return false;
			}

		});
	}

	/**
	 * Four reason labels act as independent toggles, and confirm gathers the selected ones. The
	 * toggle state lives in the listener's own fields, so every call starts with nothing selected.
	 */
	public static void showReportDialog(Activity ctx,
			final IDialogClick iDialogClick) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_report_voice, null, false);
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		dialog.setContentView(vGroup);
		dialog.show();
		final TextView tvReason1 = (TextView) vGroup
				.findViewById(R.id.tv_reason1);
		final TextView tvReason2 = (TextView) vGroup
				.findViewById(R.id.tv_reason2);
		final TextView tvReason3 = (TextView) vGroup
				.findViewById(R.id.tv_reason3);
		final TextView tvReason4 = (TextView) vGroup
				.findViewById(R.id.tv_reason4);
		OnClickListener onClickListener = new OnClickListener() {
			private boolean state1 = false;
			private boolean state2 = false;
			private boolean state3 = false;
			private boolean state4 = false;

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.tv_reason1:
					// Each tap flips between the normal look (black text, dialog_report_tv_bg) and
					// the selected look (white text, dialog_report_tv_bg_), then flips the flag.
					// The other three cases repeat this for their own label.
					if (state1) {
						tvReason1
								.setBackgroundResource(R.drawable.dialog_report_tv_bg);
						tvReason1.setTextColor(Color.BLACK);
					} else {
						tvReason1.setTextColor(Color.WHITE);
						tvReason1
								.setBackgroundResource(R.drawable.dialog_report_tv_bg_);
					}
					state1 = !state1;
					break;
				case R.id.tv_reason2:
					if (state2) {
						tvReason2.setTextColor(Color.BLACK);
						tvReason2
								.setBackgroundResource(R.drawable.dialog_report_tv_bg);
					} else {
						tvReason2.setTextColor(Color.WHITE);
						tvReason2
								.setBackgroundResource(R.drawable.dialog_report_tv_bg_);
					}
					state2 = !state2;
					break;
				case R.id.tv_reason3:
					if (state3) {
						tvReason3.setTextColor(Color.BLACK);
						tvReason3
								.setBackgroundResource(R.drawable.dialog_report_tv_bg);
					} else {
						tvReason3.setTextColor(Color.WHITE);
						tvReason3
								.setBackgroundResource(R.drawable.dialog_report_tv_bg_);
					}
					state3 = !state3;
					break;
				case R.id.tv_reason4:
					if (state4) {
						tvReason4.setTextColor(Color.BLACK);
						tvReason4
								.setBackgroundResource(R.drawable.dialog_report_tv_bg);
					} else {
						tvReason4.setTextColor(Color.WHITE);
						tvReason4
								.setBackgroundResource(R.drawable.dialog_report_tv_bg_);
					}
					state4 = !state4;
					break;
				case R.id.btn_confirm:
					// A user id of 0 or less sends the user to login with request code 264 and
					// leaves the dialog open without calling back.
					if (WyApplication.getUserId() <= 0) {
						ActivityUtil.toLogin(ctx, 264);
						break;
					}
					// The selected label texts are appended in order 1 to 4, each followed by a
					// comma. For example, reasons 1 and 3 accumulate text1 + "," + text3 + ",".
					String str = "";
					if (state1) {
						str += tvReason1.getText().toString() + ",";
					}
					if (state2) {
						str += tvReason2.getText().toString() + ",";
					}
					if (state3) {
						str += tvReason3.getText().toString() + ",";
					}
					if (state4) {
						str += tvReason4.getText().toString() + ",";
					}
					if (str.length() > 0) {
						str.replace(str.charAt(str.length() - 1), ' ');
						iDialogClick.onSure(str);
						dialog.dismiss();
					} else {
						// With nothing selected, a toast asks for a reason and the dialog stays
						// open.
						showT("请选择举报原因");
					}
					break;
				}
			}
		};

		tvReason1.setOnClickListener(onClickListener);
		tvReason2.setOnClickListener(onClickListener);
		tvReason3.setOnClickListener(onClickListener);
		tvReason4.setOnClickListener(onClickListener);

		Button btnConfirm = (Button) vGroup.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(onClickListener);
	}

	/**
	 * Builds a three-button sheet anchored to the bottom of the screen. Empty button texts keep
	 * the layout's labels, and a null callback only dismisses the sheet.
	 */
	public static void showMoreDialog(Context ctx, String strOperation,
			String strBack, String strCancel,
			final IMoreDialogClick iDialogClick) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_more, null, false);
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		dialog.setContentView(vGroup);
		// Gravity, full-width layout params and the slide animation are set on the window before
		// show(), so the first appearance already uses them.
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.dialog_translate_style);
		dialog.show();
		OnClickListener onClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_cancel:
					dialog.dismiss();
					if (iDialogClick != null) {
						iDialogClick.onCancel();
					}
					break;

				case R.id.btn_operation:
					dialog.dismiss();
					if (iDialogClick != null) {
						iDialogClick.onOperation();
					}
					break;
				case R.id.btn_back_main:
					dialog.dismiss();
					if (iDialogClick != null) {
						iDialogClick.onBack();
					}
					break;
				}
			}
		};

		// The same colour pair is applied to all three ColorButtons through setColorId.
		ColorButton btnTmp = (ColorButton) vGroup
				.findViewById(R.id.btn_back_main);
		btnTmp.setColorId(R.color.black, R.color.white);
		btnTmp.setOnClickListener(onClickListener);
		if (!TextUtils.isEmpty(strBack)) {
			btnTmp.setText(strBack);
		}

		ColorButton btnTmp1 = (ColorButton) vGroup
				.findViewById(R.id.btn_operation);
		btnTmp1.setColorId(R.color.black, R.color.white);
		btnTmp1.setOnClickListener(onClickListener);
		if (!TextUtils.isEmpty(strOperation)) {
			btnTmp1.setText(strOperation);
		}

		ColorButton btnTmp2 = (ColorButton) vGroup
				.findViewById(R.id.btn_cancel);
		btnTmp2.setColorId(R.color.black, R.color.white);
		btnTmp2.setOnClickListener(onClickListener);
		if (!TextUtils.isEmpty(strCancel)) {
			btnTmp2.setText(strCancel);
		}
	}

	/**
	 * Uses a full-screen translucent theme rather than exchange_dialog. The right header icon
	 * passes the EditText content to onSure, even when it is empty; the left one calls onCancel.
	 * In both cases the callback runs before dismiss, and iDialogClick must not be null.
	 */
	public static void showShareDescDialog(Context ctx,
			final IDialogClick iDialogClick,String headTitle) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_share_desc, null, false);
		final Dialog dialog = new Dialog(ctx,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(vGroup);
		dialog.show();
		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.image_view_head_left) {
					iDialogClick.onCancel();
					dialog.dismiss();

				} else if (v.getId() == R.id.image_view_head_right) {
					EditText et = (EditText) vGroup.findViewById(R.id.et_desc);
					iDialogClick.onSure(et.getText().toString());
					dialog.dismiss();
				}
			}
		};
		TextView tvCenter = (TextView) vGroup
				.findViewById(R.id.text_view_head_center);
		tvCenter.setText(headTitle);
		ImageView imgView = (ImageView) vGroup
				.findViewById(R.id.image_view_head_left);
		imgView.setBackgroundResource(R.drawable.top_back);
		imgView.setOnClickListener(clickListener);
		ImageView imgView1 = (ImageView) vGroup
				.findViewById(R.id.image_view_head_right);
		imgView1.setBackgroundResource(R.drawable.top_done);
		imgView1.setOnClickListener(clickListener);
	}

	/**
	 * Only the delete button is wired. Any other way of closing the dialog makes no callback, so
	 * callers hear only about a confirmed delete, which passes "".
	 */
	public static void showDeleteSessionDialog(Context ctx,
			final IDialogClick iDialogClick, String name) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_delete_vlist_item, null, false);
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		dialog.setContentView(vGroup);
		dialog.show();
		TextView tvName = (TextView) vGroup.findViewById(R.id.tv_name);
		ColorButton btn = (ColorButton) vGroup.findViewById(R.id.btn_delete);
		btn.setColorId(R.color.black, R.color.white);
		tvName.setText(name);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iDialogClick != null) {
					iDialogClick.onSure("");
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Each button calls back before dismissing, and a null iDialogSelect just closes the dialog.
	 */
	public static void showPictureDialog(Context ctx,
			final IDialogSelect iDialogSelect) {
		final ViewGroup vGroup = (ViewGroup) LayoutInflater.from(ctx).inflate(
				R.layout.dialog_select_picture_item, null, false);
		final Dialog dialog = new Dialog(ctx, R.style.exchange_dialog);
		dialog.setContentView(vGroup);
		dialog.show();
		ColorButton btn = (ColorButton) vGroup.findViewById(R.id.btn_camera);
		btn.setColorId(R.color.black, R.color.white);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iDialogSelect != null) {
					iDialogSelect.select1();
				}
				dialog.dismiss();
			}
		});

		ColorButton btn1 = (ColorButton) vGroup.findViewById(R.id.btn_album);
		btn1.setColorId(R.color.black, R.color.white);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iDialogSelect != null) {
					iDialogSelect.select2();
				}
				dialog.dismiss();
			}
		});
	}
	
	public interface ILblConfirm{
		void confirm(String lblId);
	}

	/**
	 * Shared by showLabelDlg and showLabelDlg2. lblSelected and the confirm button dismiss
	 * whichever dialog was stored here last.
	 */
	private Dialog dlgLbls;

	/**
	 * Set by showLabelDlg2 and used to choose the row of lblarr.
	 */
	int lblType;
	int lblsex;
	/**
	 * ltype must be 1 to 4; it indexes both ltypes and lblarr through ltype - 1, and any other
	 * value throws ArrayIndexOutOfBoundsException. parent is not used.
	 */
	public void showLabelDlg2(Context ctx, int ltype,View parent,int sex) {
		View popView = LayoutInflater.from(ctx).inflate(R.layout.pop_lbls2, null,
				true);
		dlgLbls = new Dialog(ctx, R.style.exchange_dialog);
		lblType = ltype;
		lblsex  = sex;
		
		TextView tvTitile = (TextView)popView.findViewById(R.id.text_lbl_title);
		tvTitile.setText(ltypes[ltype-1]);
		
		int index = lblType-1;
		//女声特殊处理
		if(sex ==0 && lblType ==4){
			index = lblType;
		}
		// The four buttons' texts come from columns 0 to 3 of the chosen row. The tapped button's
		// text is what lblSelected passes to confirm.
		Button btnTmp = (Button)popView.findViewById(R.id.btn_lbl1);
		btnTmp.setOnClickListener(lblClickListener);
		btnTmp.setText(lblarr[index][0]);
		
		Button btnTmp1 = (Button)popView.findViewById(R.id.btn_lbl2);
		btnTmp1.setOnClickListener(lblClickListener);
		btnTmp1.setText(lblarr[index][1]);
		
		Button btnTmp2 = (Button)popView.findViewById(R.id.btn_lbl3);
		btnTmp2.setOnClickListener(lblClickListener);
		btnTmp2.setText(lblarr[index][2]);
		
		Button btnTmp3 = (Button)popView.findViewById(R.id.btn_lbl4);
		btnTmp3.setOnClickListener(lblClickListener);
		btnTmp3.setText(lblarr[index][3]);
		
		dlgLbls.setContentView(popView);
		dlgLbls.show();
	}
	
	/**
	 * A field initializer, so the listener exists as soon as the object is built and before
	 * showLabelDlg2 first assigns it to the buttons.
	 */
	View.OnClickListener lblClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_lbl1:
			case R.id.btn_lbl2:
			case R.id.btn_lbl3:
			case R.id.btn_lbl4:
				lblSelected(v);
				break;
			}
		}
	};
	
	/**
	 * Rows 0 to 3 match the four ltypes. Row 4 is used only for ltype 4 when sex is 0. Every row
	 * needs at least four entries, since showLabelDlg2 reads columns 0 to 3.
	 */
	String[][] lblarr = {
			   {"天上掉钱会捡","老人摔倒会扶","看着镜子会笑","小孩哭了会哄"},
			   {"祖国的花骨朵","到哪儿都是民工","衣领带色的精英","栋梁，改变世界的人"},
			   {"碧海青天式的忠诚","见花就采式的博爱","衣带渐宽式的奉献","攻受一体式的全能"},
			   {"我是屌丝","我是土豪","我是二货","我是好人"},
			   {"我是女神","我是萌妹子","我是女汉子","伟大的剩女"}
			   };
	/**
	 * Dialog titles, indexed by ltype - 1 in showLabelDlg2.
	 */
	String[] ltypes = {"关于性格","关于职业","关于爱情","个性标签"};
	
	/**
	 * Label pools for showLabelDlg: arr1 and arr2 are split on the enumeration comma, arr3 on a
	 * space.
	 */
	private static String arr1[] = "温柔、任性、爽朗、独立、耐心、善良、体贴、乖巧、简朴、单纯、朴实、淡雅、稳重、端庄、清澈、纯洁、大方、天真、文静、奔放、知性、妩媚、另类、热情、活泼、素雅、细腻、孝顺、直率、理智、聪敏、腼腆、随和、开朗、自信、乐观、积极、内向、随和、健谈、乐观 、外向、活泼、主动、和蔼可亲、机敏、细心、仁慈、羞怯、孜孜不倦、胸襟宽广、彬彬有礼、不拘小节、优雅潇洒、刚毅大度、侠骨柔情、侠肝义胆、豪爽、有主见、憨厚".split("、");
	private static String arr2[] = "计算机、互联网、通讯、IT、生产、制造业、商业、服务业、个体经营、金融业、银行、投资、保险、文化、广告业、传媒、娱乐、艺术、演艺、医疗、护理、制药、律师、法务、教育、培训、公务员、事业单位、学生、建筑业、城市规划、形象设计、造型师、科研人员、旅游业、驾驶员、白领、金领、蓝领、海归、创业、技术员、房地产、女强人、技术宅、企业高管、潜力股、有为青年".split("、");
	private static String arr3[] = "志同道合 理解 信任 宽容 尊重 责任 奉献 慎重 征服 专一 无私 自由 自信 主宰 疯狂 欣赏 警惕 耐性 没心没肺 忠诚 一生一世 盲目 一见钟情 奋不顾身 霸道 经营 承诺 痴心滥爱 倔强忠贞 冲动 任性 犹豫 冷漠 自由 好奇 无微不至 细心 体贴 浪漫 外貌协会 狠心".split(" ");
	/**
	 * Routes the four controls of the region dialog. rel_prov and rel_city open nested list
	 * dialogs on top of it.
	 */
	View.OnClickListener regionClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rel_prov:// 处理省份选择
				popProv();
				break;
			case R.id.rel_city:
				popCity();
				break;
			case R.id.btn_region_cancel:
				dlgRegion.dismiss();
				break;
			case R.id.btn_region_ok:
				confirmRegion();
				break;
			}
		}
	};
	/**
	 * Dismiss happens before the callback. iConfirm must already be set through setLblConfirm,
	 * because it is called without a null check.
	 */
	void lblSelected(View v){
		Button b = (Button)v;
		dlgLbls.dismiss();
		
		iConfirm.confirm(b.getText().toString());
	}
	private ILblConfirm iConfirm;
	public void setLblConfirm(ILblConfirm ilbl){
		this.iConfirm = ilbl;
	}
	/**
	 * Lays out one pool of labels as LblText views in rows of three. lblType 2 selects arr2, 3
	 * selects arr3, and any other value selects arr1. The confirm button always sends an empty
	 * string; it does not read which labels were chosen.
	 */
	public void showLabelDlg(Context ctx, int lblType,View parent) {
		
		View popView = LayoutInflater.from(ctx).inflate(R.layout.pop_labels, null,
				true);
		dlgLbls = new Dialog(ctx, R.style.exchange_dialog);
		
		LinearLayout lgroupGroup = (LinearLayout)popView.findViewById(R.id.line_lbl_group);
		Button btnTmp = (Button) popView.findViewById(R.id.btn_confirm);
		btnTmp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlgLbls.dismiss();
				iConfirm.confirm("");
			}
		});
		
		String[] tmp = arr1;
		if(lblType == 2){
			tmp = arr2;
		}else if(lblType ==3){
			tmp = arr3;
		}
		// Each label is 177 by 81 dp with 5 dp margins, converted to pixels with the screen
		// density. The single lp object is reused for every label.
		int width = (int) (177 * ScreenUtil.getDensity(ctx));
		int height = (int) (81 * ScreenUtil.getDensity(ctx));
		int num = 0;
		// Called before any LblText is created for this dialog.
		LblText.clearSelect();
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		int margin = (int) (5 * ScreenUtil.getDensity(ctx));
		lp.setMargins(margin, margin, margin, margin);
		LinearLayout tmpLine = createLine(ctx);
		// three labels per row
		for(String lbl:tmp){
			// The line from createLine at 812 is replaced at num 0 without being added. Example
			// with 7 labels: rows are added at num 3 and num 6, and the last row, holding one
			// label, is added after the loop.
			if(num%3==0){
				if(num > 0)
				lgroupGroup.addView(tmpLine);
				tmpLine = createLine(ctx);
			}
			LblText tv = new LblText(ctx,false);
			tv.setText(lbl);
			tv.setHeight(height);
			tv.setWidth(width);
			tv.setGravity(Gravity.CENTER);
			tmpLine.addView(tv,lp);
			num++;
		}
		lgroupGroup.addView(tmpLine);
		dlgLbls.setContentView(popView);
		dlgLbls.show();
	}
	
	/**
	 * A centred horizontal row with wrap_content size and no margins, used as one line of labels.
	 */
	LinearLayout createLine(Context ctx){
		LinearLayout tmpLine = new LinearLayout(ctx);
		tmpLine.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		lp.setMargins(0, 0, 0, 0);
		tmpLine.setLayoutParams(lp);
		return tmpLine;
	}
	
	public interface IRegionCallback {
		void RegionSelected(int cityId, String cityName, int provId,
				String provName);
	}

	/**
	 * Set by each showRegionDlg call that is not ignored; confirmRegion reports the result through
	 * it.
	 */
	private IRegionCallback icallback;

	/**
	 * Context is stored even when the call returns early. ispop blocks a second region dialog
	 * until the current one is dismissed, by any route, because the dismiss listener clears it.
	 */
	public void showRegionDlg(Context ctx, final IRegionCallback iregion) {
		this.context = ctx;
		if (ispop) {
			return;
		}
		ispop = true;
		icallback = iregion;
		View regionPopView = LayoutInflater.from(ctx).inflate(R.layout.pop_region2,
				null, true);
		regionPopView.findViewById(R.id.rel_prov).setOnClickListener(
				regionClickListener);
		regionPopView.findViewById(R.id.rel_city).setOnClickListener(
				regionClickListener);
		regionPopView.findViewById(R.id.btn_region_cancel).setOnClickListener(
				regionClickListener);
		regionPopView.findViewById(R.id.btn_region_ok).setOnClickListener(
				regionClickListener);
		tvCity = (TextView) regionPopView.findViewById(R.id.tv_city);
		tvProv = (TextView) regionPopView.findViewById(R.id.tv_prov);
		// Only a province name longer than one character, typically set through setCityProv,
		// pre-fills the labels. The default empty strings leave the layout's text.
		if (curProv.length() > 1) {
			tvCity.setText(curCity);
			tvProv.setText(curProv);
		}
		dlgRegion = new Dialog(ctx, R.style.exchange_dialog);
		dlgRegion.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				ispop = false;
			}
		});

		dlgRegion.setContentView(regionPopView);

		dlgRegion.show();
	}

	/**
	 * OK is accepted only once a city is chosen. Choosing a province resets cityId to -1, so a
	 * city must be picked again after every province change.
	 */
	void confirmRegion() {
		if (cityId == -1) {
			showT(R.string.selete_location);
		} else{
			icallback.RegionSelected(cityId, curCity, provId, curProv);
			dlgRegion.dismiss();
		}
	}
	private Dialog dlgRegion;
	private Dialog dlgProv;
	private Dialog dlgCity;
	private boolean ispop = false;
	String curCity = "";
	String curProv = "";
	/**
	 * Apart from -1, a city id is provId * 100 + list position + 1, as set by cityItemClick.
	 */
	int cityId = -1;// -1无选中值
	/**
	 * Apart from -1, a province id is its position in provs plus 10.
	 */
	int provId = -1;
	/**
	 * The order matters: position p gives provId p + 10, and GetCitys maps line p of R.raw.citys
	 * to key p + 10. This array and that file must stay aligned line for line.
	 */
	static String provs[] = ("广东,北京,福建,甘肃,辽宁,广西,贵州,海南,河北,河南,黑龙江,湖北,湖南,吉林,江苏,江西,安徽,内蒙古,宁夏,青海,山东,山西,陕西,四川,西藏,新疆,云南,"
			+ "浙江,台湾,香港,澳门,上海,天津,重庆,国外").split(",");

	TextView tvProv;
	TextView tvCity;
	/**
	 * Names for the province currently open in popCity; cityItemClick indexes into this array.
	 */
	String citys[];
	/**
	 * Set only by showRegionDlg. popProv and popCity inflate and build dialogs with it.
	 */
	private Context context;

	void popProv() {
		View popProv = LayoutInflater.from(context).inflate(R.layout.pop_listview,
				null, true);
		dlgProv = new Dialog(context, R.style.exchange_dialog);
		ListView lvProv = (ListView) popProv.findViewById(R.id.lv_cityprov);

		ArrayAdapter<String> provAdapter = new ArrayAdapter<String>(context,
				R.layout.simple_list_item, provs);
		lvProv.setAdapter(provAdapter);
		lvProv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				provItemClick(position);
			}
		});

		dlgProv.setContentView(popProv);
		dlgProv.show();
	}

	/**
	 * Example: position 0 gives provId 10, and position 2 gives 12. The chosen city is cleared
	 * because it belonged to the previous province.
	 */
	void provItemClick(int position) {
		curProv = provs[position];
		provId = position + 10;
		tvProv.setText(curProv);
		dlgProv.dismiss();
		cityId = -1;
		curCity = "";
		tvCity.setText("");
	}

	void popCity() {
		// Until a province is chosen, tapping the city row does nothing.
		if (provId != -1) {
			View popCity = LayoutInflater.from(context).inflate(
					R.layout.pop_listview, null, true);
			dlgCity = new Dialog(context, R.style.exchange_dialog);
			ListView lvCity = (ListView) popCity
					.findViewById(R.id.lv_cityprov);

			citys = GetCitys().get(provId);
			ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(
					context, R.layout.simple_list_item, citys);
			lvCity.setAdapter(cityAdapter);
			lvCity.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					cityItemClick(position);
				}
			});

			dlgCity.setContentView(popCity);
			dlgCity.show();
		}
	}

	/**
	 * Example: provId 12 and position 0 give cityId 1201; position 4 gives 1205.
	 */
	void cityItemClick(int pos) {
		curCity = citys[pos];
		cityId = provId * 100 + pos + 1;
		tvCity.setText(curCity);
		dlgCity.dismiss();
	}

	/**
	 * A static cache shared by all instances and filled once by GetCitys.
	 */
	static Map<Integer, String[]> cityMaps;

	/**
	 * Line k of R.raw.citys, counting from 0, is stored at key 10 + k, matching provId. On an
	 * IOException the stack trace is printed, and the lines read so far stay in the map, which is
	 * then cached as it is. InputStreamReader uses the platform default charset here.
	 */
	private static Map<Integer, String[]> GetCitys() {
		if (cityMaps == null) {
			cityMaps = new HashMap<Integer, String[]>();
			InputStream rawStream = WyApplication.getInstance().getResources()
					.openRawResource(R.raw.citys);
			InputStreamReader sReader = new InputStreamReader(rawStream);
			BufferedReader reader = new BufferedReader(sReader);
			String lineString = null;
			int provid = 10;
			try {
				while ((lineString = reader.readLine()) != null) {
					String[] linearr = lineString.split(",");
					cityMaps.put(provid++, GetOdds(linearr));
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the BufferedReader also closes the wrapped reader and raw stream.
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return cityMaps;
	}

	// keeps the names from "id,name,id,name,..." pairs
	static String[] GetOdds(String[] cityids) {
		// Example: "1,A,2,B" splits to four items and yields {"A", "B"}.
		String[] citynames = new String[cityids.length / 2];
		for (int i = 0; i < cityids.length; i += 2) {
			citynames[i / 2] = cityids[i + 1];
		}
		return citynames;
	}

	/**
	 * Pre-fills the region picker; it returns this so it can be chained before showRegionDlg. The
	 * ids come from CityProv, and confirmRegion reports them unchanged unless the user picks
	 * again.
	 */
	public DialogUtil setCityProv(String provname, String cityname) {
		curCity = cityname;
		curProv = provname;
		provId = CityProv.getProvId(provname);
		cityId = CityProv.getCityId(provname, cityname);
		return this;
	}

	
	/**
	 * Shows a text-entry dialog that back and outside touches cannot close; only its two buttons
	 * can. It shares the static tmpDlg with showDialogTip.
	 */
	public static void showFeed(Activity ctx,String title,final IDialogClick iDialogClick){
		View popView = LayoutInflater.from(ctx).inflate(R.layout.pop_edit, null,
				true);
		tmpDlg = new Dialog(ctx, R.style.exchange_dialog);
		tmpDlg.setContentView(popView);
		tmpDlg.setCancelable(false);
		tmpDlg.setCanceledOnTouchOutside(false);

		final EditText edit = (EditText)popView.findViewById(R.id.edit_content);
		// Returning true consumes every editor action, so the keyboard's action key does nothing
		// here.
		edit.setOnEditorActionListener(new EditText.OnEditorActionListener() {

		    @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		        return true;
		    }
		});
		
		OnClickListener dlgClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_dlg_cancel:
					tmpDlg.dismiss();
					iDialogClick.onCancel();
					break;
				case R.id.btn_dlg_ok:
					String content = edit.getText().toString();
					// OK with empty text neither closes the dialog nor calls back. iDialogClick
					// must not be null.
					if(content.length() >=1){
						tmpDlg.dismiss();
						iDialogClick.onSure(content);
					}
					break;
				}
			}
		};
		popView.findViewById(R.id.btn_dlg_ok).setOnClickListener(dlgClickListener);
		popView.findViewById(R.id.btn_dlg_cancel).setOnClickListener(dlgClickListener);

		TextView tvtitle = (TextView)popView.findViewById(R.id.tv_title);
		tvtitle.setText(title);
		tmpDlg.show();
	}
}
