/*
 * Each test opens screens of the app with Robolectric, passing the intent extras each screen
 * reads, and asserts that the screen stays open and that its layout holds the given view ids. `to`
 * builds the explicit intent that every test starts from. `opens` launches it, lets startup work
 * run, then checks `isFinishing` and each id. `shows` runs only the id check, on an activity that
 * was started some other way. `tab` builds the activity of one tab from the `TabHost` spec's
 * content intent, with the host set as its parent. The other test classes in this package import
 * these static helpers.
 */
package com.zallarix.weiyu.other;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zallarix.lib.MacroDef;
import com.zallarix.lib.UtilTools;
import com.zallarix.lib.modal.VoiceItem;
import com.zallarix.weiyu.AfterRecordActivity;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.BasInfoActivity;
import com.zallarix.weiyu.IdentPhotoActivity;
import com.zallarix.weiyu.LabelBasicActivity;
import com.zallarix.weiyu.PreRecordActivity;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.RecordingActivity;
import com.zallarix.weiyu.SuibActivity;
import com.zallarix.weiyu.VoiceListActivity;
import com.zallarix.weiyu.act.ContactActivity;
import com.zallarix.weiyu.act.EditItemActivity;
import com.zallarix.weiyu.act.EditLblActivity;
import com.zallarix.weiyu.act.EditSpaceActivity;
import com.zallarix.weiyu.act.GuessTaskActivity;
import com.zallarix.weiyu.act.ImActivity;
import com.zallarix.weiyu.act.InfoActivity;
import com.zallarix.weiyu.act.MeActivity;
import com.zallarix.weiyu.act.RecActivity;
import com.zallarix.weiyu.act.ReportActivity;
import com.zallarix.weiyu.act.SetsActivity;
import com.zallarix.weiyu.act.TabHostActivity;
import com.zallarix.weiyu.act.USpaceActivity;
import com.zallarix.weiyu.act.VDetailActivity;
import com.zallarix.weiyu.act.VListActivity;
import com.zallarix.weiyu.act.VMeListActivity;
import com.zallarix.weiyu.act.VoiceTaskActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The other version's screens open as Android starts them, with the extras their callers pass,
 * for a user who logged in earlier (the saved login that lib.BaseActivity reads in onStart), and
 * show their layouts' views. The login screen and the debug Weibo screen need the hidden keys of
 * AppConfig's native library, which is not in the tree: they are not opened.
 */
public class OtherScreensTest extends AppTest {

	/**
	 * Runs before every test, so uid 10001 is already in preferences when the first screen
	 * launches.
	 */
	@Before
	public void loggedInEarlier() {
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
	}

	/**
	 * The intent is explicit and is built against the Robolectric application context; each test
	 * chains its extras onto it with `putExtra`.
	 */
	static Intent to(Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen);
	}

	/** Opens the screen and checks that it stays and that its layout holds the views. */
	static <T extends Activity> T opens(Class<T> screen, Intent intent, int... views) {
		// The `advance(100)` lets work posted during startup run before `isFinishing` is read, so
		// a screen that closes itself just after `onCreate` fails here and is not missed.
		T a = launch(screen, intent);
		advance(100);
		assertFalse(screen.getSimpleName() + " closed", a.isFinishing());
		// With no ids passed, only the open check is made, as for `VoiceListActivity`.
		// `getResourceEntryName` turns an id into its name for the message, e.g. "lacks
		// btn_header_next".
		for (int id : views)
			assertNotNull(screen.getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), a.findViewById(id));
		return a;
	}

	/**
	 * This is the same view check as in `opens`, but it neither launches nor advances, so it can
	 * be used on the activities that `tab` returns.
	 */
	static void shows(Activity a, int... views) {
		for (int id : views)
			assertNotNull(a.getClass().getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), a.findViewById(id));
	}

	/** Starts tab i of the host as Android's LocalActivityManager does: its content intent, the host as parent. */
	public static Activity tab(TabHostActivity host, int i) throws ClassNotFoundException {
		// The spec is looked up by the tag at `TAGS[i]`, so `i` must be a valid index into that
		// array. The spec's content intent names the tab's activity class in its component.
		Intent content = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(TabHostActivity.TAGS[i])).getContentAsIntent();
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(content.getComponent().getClassName()), content);
		// The parent is set before `setup`, so the tab already sees the host as its parent during
		// `onCreate` and the rest of its startup.
		shadowOf(c.get()).setParent(host);
		// `setup` drives the tab through create, start and resume and makes it visible, and only
		// then are its views checked.
		return c.setup().get();
	}

	@Test
	public void tabHostShowsItsFourTabs() throws Exception {
		// No ids are checked on the host itself; indexes 0 to 3 below follow the order of
		// `TabHostActivity.TAGS`.
		TabHostActivity host = opens(TabHostActivity.class, to(TabHostActivity.class));
		Activity rec = tab(host, 0);
		assertTrue(rec instanceof RecActivity);
		shows(rec, R.id.btn_tab_rec, R.id.btn_tab_shengqu, R.id.btn_tab_tingting, R.id.lv_tab_recuser, R.id.lv_tab_tingting);
		Activity contact = tab(host, 1);
		assertTrue(contact instanceof ContactActivity);
		shows(contact, R.id.btn_tab_sixin, R.id.btn_tab_guanzhu, R.id.btn_tab_fensi, R.id.lv_tab_sixin);
		Activity me = tab(host, 2);
		assertTrue(me instanceof MeActivity);
		shows(me, R.id.tv_uitem1_name, R.id.rel_record, R.id.prog_tab_points);
		Activity sets = tab(host, 3);
		assertTrue(sets instanceof SetsActivity);
		shows(sets, R.id.rel_help, R.id.btn_sets_quit);
	}

	@Test
	public void registrationChainOpensWithItsCallersExtras() {
		opens(BasInfoActivity.class, to(BasInfoActivity.class).putExtra(BasInfoActivity.EXTRA_TID, "qq-20009")
				.putExtra(BasInfoActivity.EXTRA_TTYPE, "2").putExtra(BasInfoActivity.EXTRA_TNICK, "新人")
				.putExtra(BasInfoActivity.EXTRA_EXPIRE, "7776000").putExtra(BasInfoActivity.EXTRA_TPASSPORT, "tok"),
				R.id.edit_bas_name, R.id.imgbtn_bas_sex, R.id.tv_bas_cityprov, R.id.btn_header_next);
		MacroDef.EDIT_MODAL = 1; // set by BasInfo on its way on
		opens(IdentPhotoActivity.class, to(IdentPhotoActivity.class).putExtra("sex", 1), R.id.img_ident_photo, R.id.gallery_mask);
		opens(LabelBasicActivity.class, to(LabelBasicActivity.class), R.id.rel_label_1, R.id.tv_lbl_desc3);
		opens(PreRecordActivity.class, to(PreRecordActivity.class), R.id.grp_pre_record, R.id.rd_song);
		// `RECORD_TYPE` carries a view id, the same `rd_song` that `PreRecordActivity`'s layout
		// was just checked for.
		opens(RecordingActivity.class, to(RecordingActivity.class).putExtra(PreRecordActivity.RECORD_TYPE, R.id.rd_song),
				R.id.btn_record_start, R.id.prog_recording, R.id.lv_songwords);
		// Only `VoiceType` and `Vlong` are set. The item travels as the extra under
		// `RecordingActivity`'s `VOICE_FOR_PARCEL` key.
		VoiceItem take = new VoiceItem();
		take.VoiceType = 2;
		take.Vlong = 12;
		opens(AfterRecordActivity.class, to(AfterRecordActivity.class).putExtra(RecordingActivity.VOICE_FOR_PARCEL, take),
				R.id.edit_after_title, R.id.btn_after_play, R.id.btn_header_next);
	}

	@Test
	public void everyOtherScreenOpensWithItsCallersExtras() {
		opens(SuibActivity.class, to(SuibActivity.class), R.id.list_suib);
		opens(VoiceListActivity.class, to(VoiceListActivity.class));
		// `InfoActivity` is opened once for each of the five type values, and each opening must
		// keep its header title.
		for (int type : new int[] { 16, 17, 18, 21, 22 })
			opens(InfoActivity.class, to(InfoActivity.class).putExtra(InfoActivity.EXTRA_TYPE, type), R.id.tv_header_title);
		// 10002 is a user other than the saved 10001; `VMeListActivity` below gets 10001, the
		// logged-in user.
		opens(USpaceActivity.class, to(USpaceActivity.class).putExtra(USpaceActivity.EXTRA_UID, 10002), R.id.lv_voices,
				R.id.btn_sayhi, R.id.line_lbl1, R.id.tv_uitem1_name);
		// `EXTRA_AUTO` is 0 here, while the play buttons in `TabsTest` start this screen with 1.
		opens(VDetailActivity.class, to(VDetailActivity.class).putExtra(VDetailActivity.EXTRA_VID_KEY, "b000000000000003")
				.putExtra(VDetailActivity.EXTRA_AUTO, 0), R.id.lv_vdetail_comments, R.id.ctrl_reply);
		opens(VListActivity.class, to(VListActivity.class).putExtra(VListActivity.EXTRA_UID, 10002), R.id.pv_voices);
		opens(VMeListActivity.class, to(VMeListActivity.class).putExtra(VMeListActivity.EXTRA_UID, 10001), R.id.pv_voices,
				R.id.priv_voices, R.id.btn_public_voice);
		opens(ImActivity.class, to(ImActivity.class).putExtra("IM_UID", 10002).putExtra("IM_TONICK", "阿杰"), R.id.lv_ims,
				R.id.ctrl_reply);
		opens(EditSpaceActivity.class, to(EditSpaceActivity.class), R.id.rel_hobby, R.id.line_lbl4, R.id.tv_nick);
		opens(EditItemActivity.class, to(EditItemActivity.class).putExtra(EditItemActivity.EXTR_ITEM_TYPE, 4)
				.putExtra(EditItemActivity.EXTR_ITEM_MSG, "唱歌"), R.id.edit_spaceitem);
		opens(EditLblActivity.class, to(EditLblActivity.class).putExtra(EditLblActivity.EXTR_LBL, "温柔,开朗")
				.putExtra(EditLblActivity.EXTR_LTYPE, 1), R.id.line_selected, R.id.edit_lbl);
		opens(ReportActivity.class, to(ReportActivity.class).putExtra(ReportActivity.EXTRA_RTYPE, 1)
				.putExtra(ReportActivity.EXTRA_UID, 10002), R.id.rdgroup1, R.id.txt_report);
		opens(GuessTaskActivity.class, to(GuessTaskActivity.class), R.id.btn_inc_play, R.id.txt_taskanswer);
		opens(VoiceTaskActivity.class, to(VoiceTaskActivity.class).putExtra(VoiceTaskActivity.EXTRA_TTYPE, 2),
				R.id.btn_record_start, R.id.tv_recording_desc);
	}
}
