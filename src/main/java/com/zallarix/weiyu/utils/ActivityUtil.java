/*
 * Tracks open activities and starts the app's screens. Activities are held through soft references
 * in a static list that addActivity fills, removeActivity searches by identity, and clear finishes
 * and empties. The navigation helpers build explicit intents with the extras each target reads.
 * Those that need an account check the user id or isLogin first, and otherwise open LoginActivity
 * for a result with a request code so the caller can resume after login. The camera and album
 * helpers start a system picker for a result and report a missing handler or missing storage with
 * a short message.
 */
package com.zallarix.weiyu.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.AttentionActivity;
import com.zallarix.weiyu.activity.BaseInfoActivity;
import com.zallarix.weiyu.activity.CompleteInfoActivity;
import com.zallarix.weiyu.activity.FlowerActivity;
import com.zallarix.weiyu.activity.FragActivity;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.ImListActivity;
import com.zallarix.weiyu.activity.JokeRecordActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MusicRecordActivity;
import com.zallarix.weiyu.activity.SuiyiRecordActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.activity.WeidianActivity;
import com.zallarix.weiyu.utils.file.ExternalStorageInfo;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityUtil {
	/**
	 * Soft references let memory pressure reclaim an activity that was never removed; cleared
	 * entries stay in the list until clear.
	 */
	private static List<SoftReference<Activity>> activityList = new ArrayList<SoftReference<Activity>>();

	public static void addActivity(Activity activity) {
		activityList.add(new SoftReference<Activity>(activity));
	}

	public static void removeActivity(Activity activity) {
		// SoftReference 不重写 equals，需按引用的对象查找
		for (Iterator<SoftReference<Activity>> it = activityList.iterator(); it.hasNext();) {
			SoftReference<Activity> ref = it.next();
			// Compares by identity and removes only the first match, so an activity added twice
			// leaves one entry.
			if (ref != null && ref.get() == activity) {
				it.remove();
				break;
			}
		}
	}

	public static void clear() {
		for (SoftReference<Activity> activity : activityList) {
			if (activity != null) {
				Activity act = activity.get();
				if (act != null) {
					act.finish();
				}
			}
		}
		// Entries whose activity was reclaimed are skipped, and every entry is dropped afterwards.
		activityList.clear();
	}

	/**
	 * 进入个人资料
	 */
	public static void toDetailInfo(Context ctx, int uid) {
		Intent intent = null;
		// The current user's own id opens the editable CompleteInfoActivity with the extra uid.
		// Any other id opens BaseInfoActivity with EXTR_UID, and FLAG_ACTIVITY_NEW_TASK lets a
		// non-Activity context start it.
		if (uid == WyApplication.getUserId()) {
			intent = new Intent(ctx, CompleteInfoActivity.class);
            intent.putExtra("uid", uid);
		} else {
			intent = new Intent(ctx, BaseInfoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("EXTR_UID", uid);
		}
		ctx.startActivity(intent);
	}

	// 进入私信详情
	public static void toImdetail(Activity ctx, int herid, String nick,
			int herSex) {
		// Gated by isLogin rather than the id check the other helpers use; users who are not
		// logged in go to login with REQ_CODE_IMDETAIL.
		if (WyApplication.isLogin()) {
			Intent intent = new Intent(ctx, ImDetailActivity.class);
			intent.putExtra("EXTRA_TO_NICK", nick);
			intent.putExtra("EXTRA_TO_UID", herid);
			intent.putExtra("EXTRA_TO_SEX", herSex);
			ctx.startActivity(intent);
		} else {
			toLogin(ctx, LoginActivity.REQ_CODE_IMDETAIL);
		}
	}

	/**
	 * 进入私信列表
	 */
	public static void toImList(Activity ctx, int reqCode) {
		// An id of 1 or less counts as not logged in; reqCode is passed through so the caller's
		// onActivityResult knows which action to resume.
		if (WyApplication.getUserId() > 1) {
			Intent intent = new Intent(ctx, ImListActivity.class);
			ctx.startActivity(intent);
		} else {
			toLogin(ctx, reqCode);
		}
	}

	/**
	 * 进入自己的空间
	 */
	public static void toMySpace(Activity ctx, int reqCode) {
		if (WyApplication.getUserId() > 1) {
			Intent intent = new Intent(ctx, USpaceActivity.class);
			intent.putExtra("EXTRA_UID", WyApplication.getUserId());
			ctx.startActivity(intent);
		} else {
			toLogin(ctx, reqCode);
		}
	}

	/**
	 * 进入自己的空间
	 */
	public static void toMySpace(Context ctx) {
		// Unlike the overload above, starts the space with no login check.
		Intent intent = new Intent(ctx, USpaceActivity.class);
		intent.putExtra("EXTRA_UID", WyApplication.getUserId());
		ctx.startActivity(intent);
	}

	/**
	 * 进入他人的空间
	 */
	public static void toUSpace(Context ctx, int uid) {
		Intent intent = new Intent(ctx, USpaceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_UID", uid);
		ctx.startActivity(intent);
	}

	/**
	 * Must be an Activity because the result returns to ctx's onActivityResult under reqcode.
	 */
	public static void toLogin(Activity ctx, int reqcode) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		ctx.startActivityForResult(intent, reqcode);
	}
    /**
     *进入随意录
     */
  public static void toSuiyiRecord(Activity ctx)
  {
  // Same gate as toMusicRecord and toJokeRecord, each with its own fixed login request code.
  if(WyApplication.getUserId()>1 )
  {
	  Intent intent=new Intent(ctx,SuiyiRecordActivity.class);
	  ctx.startActivity(intent);
  }else{
	  toLogin(ctx,LoginActivity.REQ_CODE_SUIYI);
  }
  }

    /**
     *进入音乐录
     */
	public static void toMusicRecord(Activity ctx)
	  {
	  if(WyApplication.getUserId()>1)
	  {
		  Intent intent=new Intent(ctx,MusicRecordActivity.class);
		  ctx.startActivity(intent);
	  	}
	  else
	  {
		  toLogin(ctx,LoginActivity.REQ_CODE_MUSIC);
	  	}
	  }
	 /**
     * 笑话录
     */
	 public static  void toJokeRecord(Activity ctx)
	 {
		 if(WyApplication.getUserId()>1)
	  {
		 Intent intent=new Intent(ctx,JokeRecordActivity.class);
		 ctx.startActivity(intent);
	  }
	  else
	  {
	  toLogin(ctx,LoginActivity.REQ_CODE_JOKE);
	  }
	 	}

	 /**
	  * 进入花粉(父类)
	  */
	 public static void toFlower(Context ctx, int type, int uid) {
		 Intent intent = new Intent(ctx, FlowerActivity.class);
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 intent.putExtra("EXTRA_TYPE", type);
		 intent.putExtra("EXTRA_USER", uid);
		 ctx.startActivity(intent);
	 }

	 /**
	  * 进入关注(父类)
	  */
	public static void toAttention(Context ctx, int type, int uid) {
		Intent intent = new Intent(ctx, AttentionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_TYPE", type);
		intent.putExtra("EXTRA_USER", uid);
		ctx.startActivity(intent);
	}

	 /**
	  * 进入微店
	  */
	public static void toWeidian(Context ctx) {
		Intent intent = new Intent(ctx, WeidianActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	 /**
	  * 进入消息
	  */
	public static void toFragment(Context ctx, int infotype) {
		Intent intent = new Intent(ctx, FragActivity.class);
		// infotype goes under FragActivity.EXTRA_TYPE, the key that activity defines.
		intent.putExtra(FragActivity.EXTRA_TYPE, infotype);
		ctx.startActivity(intent);
	}

	/**
	 * 进入详情
	 */
	public static void toVoiceDetail(Context ctx, String vid) {
		Intent intent = new Intent(ctx, VDetailActivity.class);
		intent.putExtra("vid", vid);
		ctx.startActivity(intent);
	}

	public static void toTakeCamera(Activity act, int reqCode, String imgName) {
		// With no external storage, or with getAvailableSize below 10, a message is shown and
		// nothing is started.
		if (!ExternalStorageInfo.isExistExternalStorage()) {
			DialogUtil.showT("没有存储卡");
		} else if (ExternalStorageInfo.getAvailableSize() < 10) {
			DialogUtil.showT("存储卡空间不足");
		} else {
			try {
                // The photo is written to the FileManager image path for imgName; with
                // EXTRA_OUTPUT set, the camera saves there instead of returning a thumbnail in the
                // result.
                File file = new File(FileManager.getImagePath(imgName));
                Intent cameraIntent = getTakePickIntent(file);
				act.startActivityForResult(cameraIntent, reqCode);
			} catch (ActivityNotFoundException anf) {
				DialogUtil.showT("相机不支持");
			}
		}
	}

	public static void toTakeAlbums(Activity act, int reqCode) {
		// If no app can handle the pick, a message is shown instead of the exception propagating.
		try {
			Intent pickPhotoIntent = getGalleryIntent();
			act.startActivityForResult(pickPhotoIntent, reqCode);
		} catch (ActivityNotFoundException anf) {
			DialogUtil.showT("相册没图片");
		}
	}

	/*
     * 调用相册
     */
	public static Intent getGalleryIntent() {
		// GET_CONTENT limited to image MIME types lets any installed picker supply a content Uri
		// in the result.
		Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
		intent.setType("image/*");
		return intent;
	}

	/*
     * 照相
     */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}
}
