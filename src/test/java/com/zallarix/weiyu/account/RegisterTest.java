package com.zallarix.weiyu.account;

import static com.zallarix.weiyu.account.LoginTest.installQqClient;
import static com.zallarix.weiyu.account.LoginTest.logged;
import static com.zallarix.weiyu.account.LoginTest.openLogin;
import static com.zallarix.weiyu.account.LoginTest.phone;
import static com.zallarix.weiyu.account.LoginTest.qqClientAnswers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.CompleteInfoActivity;
import com.zallarix.weiyu.activity.IdentActivity;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.utils.cache.ImageCacheApi;
import com.zallarix.weiyu.utils.file.ExternalStorageInfo;
import com.zallarix.weiyu.utils.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 2: registration after the first login (CompleteInfoActivity in registration mode). The
 * platform profile (graph.qq.com) is out of reach here, so its request fails: the screen gets no
 * nickname, sex or avatar from it and stays touch-locked (BaseActivity.isCanTouch), and reg cannot be
 * sent (putOtherInfo reads the missing profile's nick). The views are driven with performClick.
 */
public class RegisterTest extends AppTest {

	/** A new QQ account logs in: the registration screen opens and its profile request fails. */
	static CompleteInfoActivity registration(String openid) {
		phone();
		installQqClient();
		LoginActivity login = openLogin();
		click(login, R.id.img_loginqq);
		qqClientAnswers(login, openid);
		waitUntil("registration", () -> shadowOf(login).peekNextStartedActivity() != null);
		CompleteInfoActivity reg = follow(login, CompleteInfoActivity.class);
		waitUntil("platform profile fails", () -> logged("CompleteInfoActivity", "获取用户信息失败"));
		return reg;
	}

	/** The avatar: IdentActivity, a photo from the gallery app, the default filter, done. */
	static IdentActivity pickAvatar(CompleteInfoActivity reg) throws Exception {
		ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.Picker");
		IntentFilter f = new IntentFilter(Intent.ACTION_GET_CONTENT);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		shadowOf(reg.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(reg.getPackageManager()).addIntentFilterForActivity(gallery, f);
		ShadowStatFs.registerStats(ExternalStorageInfo.getDirectory(), 100000, 50000, 50000); // free space
		File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "me.jpg");
		Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(200, 120, 60));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(reg, R.id.rel_ident);
		Intent toIdent = shadowOf(reg).peekNextStartedActivity();
		IdentActivity ident = follow(reg, IdentActivity.class);
		click(ident, R.id.image_ident);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_album).performClick();
		Intent pick = shadowOf(ident).getNextStartedActivity();
		shadowOf(ident).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		File mask = new File(FileManager.getImagePath(FileManager.getMaskIndentName()));
		waitUntil("filtered avatar", () -> mask.exists() && ident.findViewById(R.id.linear_filter).isShown());
		click(ident, R.id.image_view_head_right);
		assertTrue(ident.isFinishing());
		shadowOf(reg).receiveResult(toIdent, shadowOf(ident).getResultCode(), shadowOf(ident).getResultIntent());
		return ident;
	}

	static void birthday(CompleteInfoActivity reg, int y, int m, int d) {
		click(reg, R.id.rel_age);
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
	}

	/** DialogUtil's region dialog: province list, city list, OK. */
	static void region(CompleteInfoActivity reg, int prov, int city) {
		click(reg, R.id.rel_prov);
		Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.findViewById(R.id.rel_prov).performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cityprov);
		list.performItemClick(null, prov, prov);
		dlg.findViewById(R.id.rel_city).performClick();
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_cityprov);
		list.performItemClick(null, city, city);
		dlg.findViewById(R.id.btn_region_ok).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void registrationScreenTakesEveryEntryAndAsksToConfirm() throws Exception {
		CompleteInfoActivity reg = registration("qq-20002");
		assertEquals("", text(reg, R.id.txt_nickname)); // no platform profile
		pickAvatar(reg);
		assertTrue(ImageCacheApi.getBitmapFromCache(FileManager.getExtraIndent()) != null); // handed back
		click(reg, R.id.btn_sex);
		assertEquals(R.drawable.tabman, shadowOf(reg.findViewById(R.id.btn_sex).getBackground()).getCreatedFromResId());
		((EditText) reg.findViewById(R.id.txt_nickname)).setText("雨后");
		birthday(reg, 1995, 5, 20);
		assertEquals("1995年06月20日", text(reg, R.id.tv_birthday));
		region(reg, 1, 0);
		assertEquals("北京东城区", text(reg, R.id.tv_provcity));
		click(reg, R.id.rel_xingge);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_lbl1).performClick();
		assertEquals("天上掉钱会捡", text(reg, R.id.tv_xingge));
		click(reg, R.id.image_view_head_right);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals("昵称，性别一经确认，\n将不可修改，是否保存？", ((TextView) confirm.findViewById(R.id.tv_dialog_tip)).getText().toString());
	}

	@Test
	public void doneChecksAvatarNicknameBirthdayAndRegionInTurn() throws Exception {
		CompleteInfoActivity reg = registration("qq-20003");
		click(reg, R.id.image_view_head_right);
		assertEquals("请先设置头像", tip());
		pickAvatar(reg);
		click(reg, R.id.image_view_head_right);
		assertEquals("请填写昵称", tip());
		EditText nick = (EditText) reg.findViewById(R.id.txt_nickname);
		nick.setText("一二三四五六七八");
		click(reg, R.id.image_view_head_right);
		assertEquals("昵称最多7个字符", tip());
		nick.setText("一二三四五六七");
		click(reg, R.id.image_view_head_right);
		assertEquals("请填写出生日期", tip());
		birthday(reg, 2000, 0, 1);
		click(reg, R.id.image_view_head_right);
		assertEquals("请选择所在地区", tip());
	}
}
