/*
 * Walks the registration chain that follows a first sign-in, screen by screen, against the
 * StandIns backend, and checks the user and voice the server ends up holding. Helpers launch
 * BasInfo with sign-in extras, fill its dialogs and spinners, and move on through next(), which
 * waits for the asynchronous reply to start the following screen. record() drives the recorder's
 * timer, and galleryPhoto() answers the photo pick through a media-store provider. Other tests
 * check each record type's prompt, each step's refusals, and the camera path with its mask filter.
 */
package com.zallarix.weiyu.other;

import static com.zallarix.weiyu.other.OtherScreensTest.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.weiyu.AfterRecordActivity;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.BasInfoActivity;
import com.zallarix.weiyu.IdentPhotoActivity;
import com.zallarix.weiyu.LabelBasicActivity;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.account.RegisterTest;
import com.zallarix.weiyu.RecordingActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.social.ChatTest;
import com.zallarix.weiyu.voice.VoiceTestBase;
import com.zallarix.network.HttpTool;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.StandIns;

/**
 * The registration after a first sign-in, as weiyu.LoginActivity
 * starts it (no login yet): BasInfo -> IdentPhoto -> LabelBasic -> PreRecord -> Recording ->
 * AfterRecord, which publishes the voice and opens the tab host.
 */
public class OtherRegistrationTest extends AppTest {

	/** BasInfo with the extras LoginActivity passes for a first QQ sign-in. */
	static BasInfoActivity basInfo(String tid) {
		// EXTRA_TTYPE "2" is the key under which the server later files this login, as the logins
		// check in the first test shows.
		return launch(BasInfoActivity.class, to(BasInfoActivity.class).putExtra(BasInfoActivity.EXTRA_TID, tid)
				.putExtra(BasInfoActivity.EXTRA_TTYPE, "2").putExtra(BasInfoActivity.EXTRA_TNICK, "新人")
				.putExtra(BasInfoActivity.EXTRA_EXPIRE, "7776000").putExtra(BasInfoActivity.EXTRA_TPASSPORT, "qqtoken"));
	}

	static String text(Activity a, int id) {
		// Fails with a cast error if id is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks position pos of a spinner in a dialog, as a finger does (its listener runs after layout). */
	static void spin(Dialog dlg, int spinner, int pos) {
		// The first advance lets the dialog lay out before the selection is made.
		advance(50);
		((Spinner) dlg.findViewById(spinner)).setSelection(pos);
		advance(50);
	}

	static void birthday(BasInfoActivity bas, int y, int m, int d) {
		// Months are counted from 0, so 1996, 8, 9 shows as 1996年09月09日.
		RegisterTest.birthday(bas, R.id.img_bas_birth, y, m, d);
	}

	static void region(BasInfoActivity bas, int prov, int city) {
		click(bas, R.id.tv_bas_cityprov);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		spin(dlg, R.id.spin_pop_province, prov);
		spin(dlg, R.id.spin_pop_city, city);
		// The region applies only on the positive button; advance(0) runs what that click posts.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(0);
	}

	/** Taps next and waits for the next screen the reply opens. */
	static <T extends Activity> T next(Activity a, Class<T> screen) {
		click(a, R.id.btn_header_next);
		// The reply is asynchronous, so the test polls for a started activity before follow()
		// takes it.
		waitUntil(screen.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		return follow(a, screen);
	}

	/** Taps the record button, lets seconds pass, taps it again; returns the start time. */
	static long record(Activity a, int seconds) {
		// The time is taken before the first click and returned for VoiceTestBase.awaitTake.
		long t0 = System.currentTimeMillis();
		click(a, R.id.btn_record_start);
		// Three seconds waits for 00:03; the second click then stops the recording.
		String shown = String.format("00:%02d", seconds);
		waitUntil(seconds + " s recorded", () -> text(a, R.id.tv_record_time1).equals(shown));
		click(a, R.id.btn_record_start);
		return t0;
	}

	/** A photo from the gallery app (through the phone's media store), answered to the photo screen. */
	static void galleryPhoto(IdentPhotoActivity ident) throws Exception {
		// The provider is registered before the pick, so the returned content URI resolves to the
		// file written below.
		ChatTest.MediaStoreStandIn media = Robolectric.setupContentProvider(ChatTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		click(ident, R.id.btn_ident_add);
		// Item 1 is the second entry in the source dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 从相册选择
		Intent pick = shadowOf(ident).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		String photo = ChatTest.picture(Environment.getExternalStorageDirectory() + "/DCIM/me.jpg", 320, 480).getPath();
		// Answers the pick with the media-store URI of a 320x480 picture.
		shadowOf(ident).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add(photo)));
		// The photo view gets IMAGE_TAG only once the filtered result is shown, so waiting on the
		// tag waits for the filter.
		waitUntil("the filtered photo", () -> IdentPhotoActivity.IMAGE_TAG.equals(ident.findViewById(R.id.img_ident_photo).getTag()));
	}

	@Test
	public void firstSignInRegistersAndPublishesASong() throws Exception {
		BasInfoActivity bas = basInfo("qq-20009");
		click(bas, R.id.imgbtn_bas_sex); // 女
		click(bas, R.id.btn_bas_nicktip);
		waitUntil("nickname suggestions", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog nicks = ShadowAlertDialog.getLatestAlertDialog();
		String nick = shadowOf(nicks).getItems()[0].toString();
		shadowOf(nicks).clickOnItem(0);
		assertEquals(nick, text(bas, R.id.edit_bas_name));
		birthday(bas, 1996, 8, 9);
		assertEquals("1996年09月09日", text(bas, R.id.edit_bas_birthday));
		region(bas, 1, 2);
		assertEquals("北京朝阳区", text(bas, R.id.tv_bas_cityprov));

		IdentPhotoActivity ident = next(bas, IdentPhotoActivity.class);
		// The user id is known after BasInfo's reply and is reused to query the server.
		int uid = HttpTool.GetLogin();
		galleryPhoto(ident);

		LabelBasicActivity labels = next(ident, LabelBasicActivity.class);
		// The photo step has already marked the user as identified on the server by the time
		// labels open.
		assertTrue(StandIns.user(uid).getBoolean("ident"));
		int[] rows = { R.id.rel_label_1, R.id.rel_label_2, R.id.rel_label_3 };
		int[] picks = { 2, 1, 1 }; // 任性, 计算机, 志同道合
		for (int i = 0; i < 3; i++) {
			click(labels, rows[i]);
			spin(ShadowAlertDialog.getLatestAlertDialog(), R.id.spin_pop_lbl, picks[i]);
		}
		assertEquals("志同道合", text(labels, R.id.tv_lbl_desc3));

		PreRecordActivity pre = next(labels, PreRecordActivity.class);
		click(pre, R.id.rd_song);
		RecordingActivity rec = follow(pre, RecordingActivity.class);
		AutoCompleteTextView song = (AutoCompleteTextView) rec.findViewById(R.id.txt_song);
		song.setText("晚风");
		waitUntil("found songs", song::isPopupShowing);
		// The suggestion list is read through the view's private mPopup field, by reflection.
		ListView found = ((ListPopupWindow) ReflectionHelpers.getField(song, "mPopup")).getListView();
		waitUntil("the found songs' rows", () -> found.getChildCount() > 0);
		found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0)); // a tap on the first
		ListView words = (ListView) rec.findViewById(R.id.lv_songwords);
		// Item 1 of the words list is the song's first line, which shows that this song was
		// loaded.
		waitUntil("the song's words", () -> words.getAdapter() != null && "晚风吹过窗台".equals(words.getAdapter().getItem(1)));
		VoiceTestBase.awaitTake(record(rec, 3));

		AfterRecordActivity after = follow(rec, AfterRecordActivity.class);
		((EditText) after.findViewById(R.id.edit_after_title)).setText("我唱晚风");
		click(after, R.id.btn_header_next);
		waitUntil("published", () -> shadowOf(after).peekNextStartedActivity() != null);
		assertEquals(TabHostActivity.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
		// Publishing finishes the chain behind it as well as opening the tab host.
		assertTrue(after.isFinishing() && rec.isFinishing() && pre.isFinishing() && bas.isFinishing());

		assertEquals(uid, HttpTool.GetLogin());
		JSONObject u = StandIns.user(uid);
		assertEquals(nick, u.getString("nickname"));
		assertEquals(0, u.getInt("sex"));
		assertEquals("1996-09-09", u.getString("birthday"));
		// Province spinner position 1 and city position 2 are stored as 11 and 1103.
		assertEquals(11, u.getInt("province"));
		assertEquals(1103, u.getInt("city"));
		// The logins are keyed by the EXTRA_TTYPE value and hold the tid with the nickname extra.
		assertEquals("[\"qq-20009\",\"新人\"]", u.getJSONObject("logins").getJSONArray("2").toString());
		assertEquals("{\"1\":[\"任性\"],\"2\":[\"计算机\"],\"3\":[\"志同道合\"]}", u.getJSONObject("labels").toString());
		// pub=-1 lists every voice of the user, so exactly one means that only this song was
		// published.
		JSONArray voices = new JSONArray(new HttpTool().HttpGet("voice.aspx?act=personvoice&pub=-1&uid=" + uid));
		assertEquals(1, voices.length());
		JSONObject v = new JSONObject(new HttpTool().HttpGet("voice.aspx?act=voicedetail&vid=" + voices.getJSONObject(0).getString("vid")));
		assertEquals("我唱晚风", v.getString("title"));
		assertEquals(2, v.getInt("vtype")); // the other version's 歌曲 (the program's is 3)
		assertEquals(2, v.getInt("forid")); // 晚风
		assertTrue(v.getInt("vlong") >= 3);
	}

	/** Each choice of PreRecord opens the recording with its prompt; song and joke bring another on 换一首 / 下一条; a served song recorded goes on with its id. */
	@Test
	public void eachRecordTypeOpensItsPrompt() {
		// Logged in as 10003, so PreRecord can open without going through registration.
		UtilTools.writePref("PREF_LOGIN_UID", "10003");
		PreRecordActivity pre = launch(PreRecordActivity.class, to(PreRecordActivity.class));
		click(pre, R.id.rd_introduce);
		// Each radio button starts a new RecordingActivity; follow() takes that screen, and
		// PreRecord stays in use for the next choice.
		assertEquals("自我介绍一下自己吧", text(follow(pre, RecordingActivity.class), R.id.tv_recording_desc));
		click(pre, R.id.rd_none);
		assertEquals("随便录制点儿什么", text(follow(pre, RecordingActivity.class), R.id.tv_recording_desc));

		click(pre, R.id.rd_joke);
		RecordingActivity joke = follow(pre, RecordingActivity.class);
		assertEquals("下一条", text(joke, R.id.btn_header_next));
		waitUntil("a joke", () -> text(joke, R.id.tv_recording_desc).length() > 0);
		String first = text(joke, R.id.tv_recording_desc);
		click(joke, R.id.btn_header_next);
		// Polls until the prompt text differs from the first joke.
		waitUntil("the next joke", () -> !text(joke, R.id.tv_recording_desc).equals(first));

		click(pre, R.id.rd_song);
		RecordingActivity song = follow(pre, RecordingActivity.class);
		assertEquals("换一首", text(song, R.id.btn_header_next));
		ListView words = (ListView) song.findViewById(R.id.lv_songwords);
		waitUntil("a song's words", () -> words.getAdapter() != null);
		// Item 0 of the words identifies the song shown, and is compared after 换一首.
		Object title = words.getAdapter().getItem(0);
		click(song, R.id.btn_header_next);
		waitUntil("the next song's words", () -> !words.getAdapter().getItem(0).equals(title));
		VoiceTestBase.awaitTake(record(song, 3)); // the random song, sung without a search: its sid is sent
		VoiceItem sung = shadowOf(song).getNextStartedActivity().getParcelableExtra(RecordingActivity.VOICE_FOR_PARCEL);
		// ForId is the song's 1-based place in this list: words starting with 晚风 give indexOf 1 +
		// 1 = 2, matching forid 2 in the first test.
		assertEquals(Arrays.asList("雨中的小巷", "晚风", "月光", "纸飞机").indexOf(words.getAdapter().getItem(0)) + 1, sung.ForId);
	}

	/** Each step refuses what is missing and stays: nickname, birthday, region, an account already registered; photo; labels; a too short recording; the title. */
	@Test
	public void eachStepRefusesWhatIsMissing() {
		// qq-10001 already belongs to a registered account, so the last check expects the server
		// to refuse it.
		BasInfoActivity bas = basInfo("qq-10001"); // 小雨's QQ account
		String[] tips = { "昵称必须填写", "昵称只能包含7个数字和字符", "请填写出生日期", "请填写所在地区" };
		EditText name = (EditText) bas.findViewById(R.id.edit_bas_name);
		// Each pass fixes only the previous fault: empty name, then eight characters over the
		// limit of seven, then seven accepted but no birthday, then a birthday but no region.
		for (int i = 0; i < tips.length; i++) {
			if (i == 1)
				name.setText("一二三四五六七八");
			if (i == 2)
				name.setText("一二三四五六七");
			if (i == 3)
				birthday(bas, 2000, 0, 1);
			click(bas, R.id.btn_header_next);
			assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
		}
		region(bas, 0, 0);
		click(bas, R.id.btn_header_next);
		waitUntil("the refusal", () -> "该帐号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(bas).getNextStartedActivity());
		// After the refusal GetLogin still returns 0, so no one was signed in.
		assertEquals(0, HttpTool.GetLogin());

		UtilTools.writePref("PREF_LOGIN_UID", "10003");
		IdentPhotoActivity ident = launch(IdentPhotoActivity.class, to(IdentPhotoActivity.class));
		click(ident, R.id.btn_header_next);
		assertEquals("请先设置个人头像", ShadowToast.getTextOfLatestToast());
		LabelBasicActivity labels = launch(LabelBasicActivity.class, to(LabelBasicActivity.class));
		click(labels, R.id.rel_label_1);
		spin(ShadowAlertDialog.getLatestAlertDialog(), R.id.spin_pop_lbl, 1);
		click(labels, R.id.rel_label_3);
		spin(ShadowAlertDialog.getLatestAlertDialog(), R.id.spin_pop_lbl, 1);
		// Only labels 1 and 3 are set, so the missing second label is refused.
		click(labels, R.id.btn_header_next);
		assertEquals("请完整填写标签", ShadowToast.getTextOfLatestToast());
		// The half second lets any late start show up before both screens are checked for none.
		advance(500);
		assertNull(shadowOf(ident).getNextStartedActivity());
		assertNull(shadowOf(labels).getNextStartedActivity());

		RecordingActivity rec = launch(RecordingActivity.class, to(RecordingActivity.class).putExtra(PreRecordActivity.RECORD_TYPE, 0));
		// One second is below the recorder's minimum.
		record(rec, 1);
		assertEquals("语音录制时间太短", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(rec).getNextStartedActivity());
		AfterRecordActivity after = launch(AfterRecordActivity.class, to(AfterRecordActivity.class)
				.putExtra(RecordingActivity.VOICE_FOR_PARCEL, new VoiceItem()));
		click(after, R.id.btn_header_next);
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		assertFalse(after.isFinishing());
	}

	static int previewPixel(IdentPhotoActivity ident) {
		// Reads the centre of the 240x240 preview.
		return ((BitmapDrawable) ((ImageView) ident.findViewById(R.id.img_ident_photo)).getDrawable()).getBitmap().getPixel(120, 120);
	}

	/** A camera shot: cropped to 240x240 and filtered with the middle mask; sliding to 黑白 filters it again once the slide stops; next uploads it. */
	@Test
	public void cameraShotWithAnotherMask() throws Exception {
		UtilTools.writePref("PREF_LOGIN_UID", "10003");
		ChatTest.MediaStoreStandIn media = Robolectric.setupContentProvider(ChatTest.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		IdentPhotoActivity ident = launch(IdentPhotoActivity.class, to(IdentPhotoActivity.class));
		click(ident, R.id.img_ident_photo);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 立即拍照上传
		Intent shoot = shadowOf(ident).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// The shot is written at the output URI that the capture intent asked for, at 640x480,
		// before the result is delivered.
		ChatTest.picture(media.path((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 640, 480); // the camera writes its shot
		shadowOf(ident).receiveResult(shoot, Activity.RESULT_OK, null);
		Gallery masks = (Gallery) ident.findViewById(R.id.gallery_mask);
		waitUntil("the middle mask", () -> IdentPhotoActivity.IMAGE_TAG.equals(ident.findViewById(R.id.img_ident_photo).getTag()));
		// Position 5 is the mask applied first.
		assertEquals(5, masks.getSelectedItemPosition());
		int middle = previewPixel(ident);
		// A colour pixel, with channels that differ, shows that this mask is not black and white.
		assertTrue(Color.red(middle) != Color.green(middle) || Color.green(middle) != Color.blue(middle));

		masks.setSelection(0);
		// Selecting position 0 refilters once the gallery settles, giving equal channels.
		waitUntil("黑白", () -> {
			int p = previewPixel(ident);
			return Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p);
		});
		// The filtered photo is also saved as mask.jpg, cropped to 240x240.
		Bitmap mask = BitmapFactory.decodeFile(HttpTool.GetFolder() + "mask.jpg");
		assertEquals(240, mask.getWidth());
		assertEquals(240, mask.getHeight());
		int saved = mask.getPixel(120, 120);
		// JPEG compression shifts the channels a little, so the saved pixel is checked as grey
		// only within 8.
		assertTrue(Math.abs(Color.red(saved) - Color.blue(saved)) < 8);
		click(ident, R.id.btn_header_next);
		waitUntil("uploaded", () -> StandIns.user(10003).optBoolean("ident"));
	}
}
