/*
 * Bottom-anchored share sheet that displays itself when constructed and routes a tapped icon to a
 * WeChat, QQ or Weibo share. Each share runs as an AsyncPool task. The task builds a
 * Platform.Parameter from the voice id, title, time, uid and nick, and stores the chosen platform
 * in pf. Results come back through shareListener, which forwards them to the optional
 * OnShareListener. The Sina, Tencent and renren icons first collect user text through toShareDesc
 * before shareToWeibo runs. isShowTip is set on each tap and decides whether a success toast
 * appears.
 */
package com.zallarix.weiyu.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.zallarix.weiyu.R;
import com.zallarix.weiyu.model.Info;
import com.zallarix.weiyu.server.WyApi;
import com.zallarix.weiyu.utils.DialogUtil;
import com.zallarix.weiyu.utils.ImageUtil;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.async.AsyncPool;
import com.zallarix.weiyu.utils.async.ExecuteTask;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.share.sdk.platform.Platform;
import com.share.sdk.platform.Platform.Parameter;
import com.share.sdk.platform.Platform.PlatformName;

import java.util.Date;

/**
 * @see 用于分享的Dialog
 *
 */
public class ShareDialog extends Dialog {

	/**
	 * Type codes understood by toShareDesc and shareToWeibo; any other code gets an empty prompt
	 * title, and shareToWeibo returns before choosing a platform.
	 */
	private static final int SHARE_TO_SINA = 1;

	private static final int SHARE_TO_TENCENT_WEIBO = 2;
	private Activity act;
	ViewGroup vGroup;
	private int uid;
	private String vid;
	private String nick;

	private String vTitle;
	private Date vTime;

	/**
	 * Read by shareListener.onSucceed; only the friend circle, Sina, Tencent and renren taps set
	 * it true.
	 */
	private boolean isShowTip = false;

	/**
	 * Last chosen platform; it is written on pool threads and read by runnables posted to the UI
	 * thread.
	 */
	private Platform pf;

	public void setOnShareListener(OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
	}

	private OnShareListener onShareListener;

	public ShareDialog(Activity activity, String vid, String vTitle, Date vTime, int uid, String nick) {
		super(activity, R.style.exchange_dialog);
		this.act = activity;
		this.vid = vid;

		this.vTitle = vTitle;
		this.vTime = vTime;

		this.uid = uid;
		this.nick = nick;
		// init() ends by calling show(), so constructing the dialog also displays it.
		init();
		// Info is registered with Platform before the first getPlatform call below.
		Platform.registerInfo(Info.getInstances());
		final Platform pf = Platform.getPlatform(activity, PlatformName.WECHAT);
		// 提前一步授权微信
		pf.authorize();
	}

	private void init() {
		// The layout is inflated with a null root, so its width is forced through the window
		// attributes below instead.
		vGroup = (ViewGroup) LayoutInflater.from(act.getBaseContext()).inflate(R.layout.dialog_share, null, false);
		this.setContentView(vGroup);
		this.getWindow().setGravity(Gravity.BOTTOM);
		LayoutParams lp = getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		getWindow().setWindowAnimations(R.style.dialog_translate_style);
		show();

		ColorButton btnTmp = (ColorButton) vGroup.findViewById(R.id.tv_cancel);
		btnTmp.setColorId(R.color.black, R.color.white);
		btnTmp.setOnClickListener(onClickListener);

		ImageView imgTmp = (ImageView) vGroup.findViewById(R.id.weixin);
		imgTmp.setOnClickListener(onClickListener);

		ImageView imgTmp1 = (ImageView) vGroup.findViewById(R.id.friend_circle);
		imgTmp1.setOnClickListener(onClickListener);

		ImageView imgTmp2 = (ImageView) vGroup.findViewById(R.id.xinlang_weibo);
		imgTmp2.setOnClickListener(onClickListener);

		ImageView imgTmp3 = (ImageView) vGroup.findViewById(R.id.tenxun_weibo);
		imgTmp3.setOnClickListener(onClickListener);

		ImageView imgTmp4 = (ImageView) vGroup.findViewById(R.id.qq);
		imgTmp4.setOnClickListener(onClickListener);

		ImageView imgTmp5 = (ImageView) vGroup.findViewById(R.id.qq_zone);
		imgTmp5.setOnClickListener(onClickListener);

		ImageView imgTmp6 = (ImageView) vGroup.findViewById(R.id.renren);
		imgTmp6.setOnClickListener(onClickListener);

	}

	/**
	 * @see 监听器
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reset on every tap; each share branch then sets its own value, and cancel leaves it
			// false.
			isShowTip = false;
			switch (v.getId()) {
				case R.id.tv_cancel: {
					dismiss();
					break;
				}
				/** 微信 **/
				case R.id.weixin: {
					isShowTip = false;
					// Scene 0 is chat and scene 1 is friend circle; shareWeChat also uses 1 to
					// pick the combined title text. Dismiss happens at once because the share
					// itself is queued on a pool thread.
					shareWeChat(0);
					dismiss();
					SimplePlayer.getInstance().stop();
					break;
				}

				case R.id.friend_circle: {
					isShowTip = true;
					shareWeChat(1);
					dismiss();
					SimplePlayer.getInstance().stop();
					break;
				}

				/** 新浪微博 **/
				case R.id.xinlang_weibo: {
					isShowTip = true;
					// No dismiss here: the sheet closes only from the prompt's onSure, so
					// cancelling the prompt leaves it open.
					toShareDesc(SHARE_TO_SINA);
					SimplePlayer.getInstance().stop();
					break;
				}

				/** 腾讯微博 **/
				case R.id.tenxun_weibo: {
					isShowTip = true;
					toShareDesc(SHARE_TO_TENCENT_WEIBO);
					SimplePlayer.getInstance().stop();
					break;
				}

				/** QQ **/
				case R.id.qq: {
					isShowTip = false;
					shareQQ(2);
					dismiss();
					SimplePlayer.getInstance().stop();
					break;
				}

				/** QQ空间 **/
				case R.id.qq_zone: {
					isShowTip = false;
					shareQQ(1);
					dismiss();
					SimplePlayer.getInstance().stop();
					break;
				}

				/** 人人 **/
				case R.id.renren: {
					isShowTip = true;
					// 7 is neither weibo constant, so the prompt has an empty title and
					// shareToWeibo returns without sharing.
					toShareDesc(7);
					break;
				}
			}
		}
	};

	/**
	 * Type 2 shares to QQ and type 1 to QQ zone; any other value reuses whatever pf already held.
	 * Parameters are built on a pool thread, and shareAudio is posted to the UI thread.
	 */
	private void shareQQ(final int type) {
		ExecuteTask task = new ExecuteTask(null, 0) {

			@Override
			public void onDo() {

				if (type == 2) {
					pf = Platform.getPlatform(act, PlatformName.QQ);
				} else if (type == 1) {
					pf = Platform.getPlatform(act, PlatformName.QZONE);
				}

				// onSelect is called on the pool thread, before the parameters are filled.
				if (onShareListener != null) {
					onShareListener.onSelect(pf);
				}

				Parameter pt = new Platform.Parameter();
				pt.scene = type;
				pt.imgUrl = new StringBuilder().append(UrlString.getUrlBase()).append(WyApi.getIdent(uid)).toString();
				pt.title = vTitle;
				pt.desc = nick;
				pt.callbackUrl = new StringBuilder().append(UrlString.getUrlBase()).append("index.html?vid=").append(vid).toString();
				pt.audioUrl = new StringBuilder().append(UrlString.getUrlBase()).append(WyApi.getVoicePath(vid, vTime)).toString();
				// Forces a ".wav" suffix, e.g. "path/x" becomes "path/x.wav", while "path/x.wav"
				// is left unchanged.
				if (!pt.audioUrl.endsWith(".wav")) {
					pt.audioUrl += ".wav";
				}

				pf.setParameter(pt);
				pf.setShareListener(shareListener);
				act.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pf.shareAudio();
					}
				});
			}
		};

		AsyncPool.getInstance().addTask(task);
	}

	/**
	 * Scene 0 goes to chat and 1 to friend circle. Without the WeChat client, it shows a toast and
	 * returns without calling onSelect or sharing. Otherwise it attaches a thumbnail and calls
	 * shareWebpage on the pool thread.
	 */
	private void shareWeChat(final int type) {
		ExecuteTask task = new ExecuteTask(null, 0) {

			@Override
			public void onDo() {
				pf = Platform.getPlatform(act, PlatformName.WECHAT);

				if (!pf.checkClient()) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DialogUtil.showT("请安装微信客户端");
						}
					});
				} else {
					if (onShareListener != null) {
						onShareListener.onSelect(pf);
					}

					Parameter pt = new Platform.Parameter();
					pt.scene = type;
					pt.imgUrl = new StringBuilder().append(UrlString.getUrlBase()).append(WyApi.getIdent(uid)).toString();

					// The thumbnail is tried from the local cache file first, using the byte limit
					// 10362880 passed to ImageUtil.
					Bitmap bitmap = ImageUtil.getBitmap(FileManager.getImagePath(WyApi.getImageName(pt.imgUrl, "")), 10362880);
					if (bitmap == null) {
						bitmap = HttpUtil.downloadImage(pt.imgUrl);
						if (bitmap != null) {
							ImageCacheApi.saveBitmapToFile(WyApi.getImageName(pt.imgUrl, ""), bitmap);
							// A downloaded bitmap over the limit is reread from the file just
							// saved, through the same limited loader as the cache path.
							if (ImageUtil.getBitmapBytesCount(bitmap) > 10362880) {
								bitmap = ImageUtil.getBitmap(FileManager.getImagePath(WyApi.getImageName(pt.imgUrl, "")), 10362880);
							}
						}
					}

					if (bitmap == null) {
						// The bundled share_img is the last fallback, so thumbData is built from
						// some bitmap whenever the resource decodes.
						bitmap = ImageUtil.getBitmap(act.getResources(), R.drawable.share_img, 10362880);
					}

					pt.thumbData = ImageUtil.bitmap2Bytes(bitmap, 60);

					pt.callbackUrl = new StringBuilder().append(UrlString.getUrlBase()).append("index.html?vid=").append(vid).toString();
					pt.audioUrl = new StringBuilder().append(UrlString.getUrlBase()).append(WyApi.getVoicePath(vid, vTime)).toString();
					if (!pt.audioUrl.endsWith(".wav")) {
						pt.audioUrl += ".wav";
					}

					// title and desc are assigned after setParameter, on the same pt instance.
					pf.setParameter(pt);
					pf.setShareListener(shareListener);

					// Friend circle uses "title\nnick" as both title and desc; chat keeps the
					// plain title and puts the combined text only in desc.
					if (1 == type) {
						pt.title = pt.desc = new StringBuilder().append(vTitle).append("\n").append(nick).toString();
						pf.shareWebpage();
					} else {
						pt.title = vTitle;
						pt.desc = new StringBuilder().append(vTitle).append("\n").append(nick).toString();
						pf.shareWebpage();
					}
				}
			}
		};

		AsyncPool.getInstance().addTask(task);
	}

	/**
	 * Sina keeps default login, while Tencent has SSO switched off. Any other type returns before
	 * onSelect.
	 */
	private void shareToWeibo(final int type, final String desc) {
		ExecuteTask task = new ExecuteTask(null, 0) {

			@Override
			public void onDo() {
				Parameter pt = new Platform.Parameter();

				if (type == SHARE_TO_SINA) {
					pf = Platform.getPlatform(act, PlatformName.SINA_WEIBO);
				} else if (type == SHARE_TO_TENCENT_WEIBO) {
					pf = Platform.getPlatform(act, PlatformName.TENCENT_WEIBO);
					pf.setSSO(false);

				} else {
					return;
				}

				if (onShareListener != null) {
					onShareListener.onSelect(pf);
				}

				pt.imgUrl = "http://images.example/res/share_img.png";// share_img
				pt.callbackUrl = new StringBuilder().append(UrlString.getUrlBase()).append("index.html?vid=").append(vid).toString();

				// Text is the user's words, "//", the title, a head string, the callback URL and a
				// tail string. With empty input it starts with "//".
				pt.desc = new StringBuilder().append(desc).append("//").append(vTitle).append(act.getResources().getString(R.string.share_string_head))
						.append(pt.callbackUrl).append(act.getResources().getString(R.string.share_string_tail)).toString();

				pf.setParameter(pt);
				pf.setShareListener(shareListener);

				// Both branches post the same shareImage to the UI thread; the earlier return
				// already limits type to these two.
				if (type == SHARE_TO_SINA) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pf.shareImage();
						}
					});
				} else if (type == SHARE_TO_TENCENT_WEIBO) {
					act.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							pf.shareImage();
						}
					});
				}

			}

		};

		AsyncPool.getInstance().addTask(task);
	}

	/**
	 * onSure turns null or empty input into "", queues shareToWeibo and closes this sheet;
	 * onCancel does nothing and leaves the sheet open.
	 */
	private void toShareDesc(final int type) {

		String headTitle = "";
		if (type == SHARE_TO_SINA) {
			headTitle = "新浪微博";
		} else if (type == SHARE_TO_TENCENT_WEIBO) {
			headTitle = "腾讯微博";
		}

		DialogUtil.showShareDescDialog(act, new DialogUtil.IDialogClick() {

			@Override
			public void onSure(String res) {
				String desc = "";
				if (!TextUtils.isEmpty(res)) {
					desc = res;
				}

				shareToWeibo(type, desc);
				dismiss();
			}

			@Override
			public void onCancel() {

			}
		}, headTitle);
	}

	/**
	 * @see 分享监听器
	 */
	Platform.ShareListener shareListener = new Platform.ShareListener() {

		@Override
		public void onSucceed(String msg) {
			// Errors always toast, but success toasts only when the tapped target set isShowTip.
			if (isShowTip) {
				DialogUtil.showT(R.string.share_success);
			}

			if (onShareListener != null) {
				onShareListener.onSucceed(vid);
			}
		}

		@Override
		public void onError(String errMsg) {
			DialogUtil.showT(R.string.share_fail);

			if (onShareListener != null) {
				onShareListener.onError(errMsg);
			}
		}

		@Override
		public void onCancel() {
			if (onShareListener != null) {
				onShareListener.onCancel();
			}
		}
	};

	/**
	 * Host callbacks: onSelect fires from the pool thread once a platform is picked, onSucceed
	 * receives the shared vid, and onError receives the platform's message.
	 */
	public interface OnShareListener {

		void onSucceed(String vid);

		void onError(String errMsg);

		void onCancel();

		void onSelect(Platform pf);

	}
}
