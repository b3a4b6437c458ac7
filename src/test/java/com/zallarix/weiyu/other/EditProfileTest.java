/*
 * Covers my profile editor through the tab screens, with a user id written to preferences before
 * each test so the session counts as logged in. editor() reaches EditSpaceActivity from the 我 tab
 * and waits until its details show. Each test then edits through a child screen or a dialog and
 * feeds any child result back with receiveResult. It checks both the row shown and the record
 * saved() reads back by the stored uid, polling because saves reach the server later.
 */
package com.zallarix.weiyu.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallarix.lib.UtilTools;
import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.act.EditItemActivity;
import com.zallarix.weiyu.act.EditLblActivity;
import com.zallarix.weiyu.act.EditSpaceActivity;
import com.zallarix.weiyu.act.MeActivity;
import com.zallarix.weiyu.act.TabHostActivity;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/**
 * Editing my profile in the other version: the 我 tab's 编辑 opens act.EditSpaceActivity, which sends
 * one text field to act.EditItemActivity and a label group to act.EditLblActivity and takes their
 * results back. Labels here are ASCII: the JVM's \w (EditLblActivity's check) is ASCII only, while
 * Android's ICU \w also takes Chinese.
 */
public class EditProfileTest extends AppTest {

	/**
	 * Runs before each test; tests that need another account overwrite the uid before calling
	 * editor().
	 */
	@Before
	public void loggedInEarlier() {
		UtilTools.writePref("PREF_LOGIN_UID", "10001");
	}

	/** Tab i of the main screen as a logged-in session reaches it: the host shows its first tab, then i. */
	static Activity sessionTab(int i) throws Exception {
		// Showing tab 0 first matches a session's path before tab i is shown.
		TabHostActivity host = launch(TabHostActivity.class, OtherScreensTest.to(TabHostActivity.class));
		OtherScreensTest.tab(host, 0);
		return OtherScreensTest.tab(host, i);
	}

	/** My profile editor, opened from the 我 tab once it has my details, with them and my labels shown. */
	static EditSpaceActivity editor() throws Exception {
		final Activity me = sessionTab(2);
		assertTrue(me instanceof MeActivity);
		// The edit row gets its listener only after my details load; a click before that would do
		// nothing.
		waitUntil("my details on the 我 tab", () -> me.findViewById(R.id.rel_edit).hasOnClickListeners());
		click(me, R.id.rel_edit);
		final EditSpaceActivity edit = follow(me, EditSpaceActivity.class);
		// The saved record decides what the wait below can observe.
		final boolean hasLabels = saved().getJSONObject("labels").length() > 0;
		final long begun = System.currentTimeMillis();
		// With labels, wait until the first label line fills. Without labels, wait 500 ms past the
		// start, since nothing appears.
		waitUntil("my details and labels", () -> text(edit, R.id.tv_nick).length() > 0
				&& (hasLabels ? ((ViewGroup) edit.findViewById(R.id.line_lbl1)).getChildCount() > 0
						: System.currentTimeMillis() > begun + 500)); // no labels: nothing to see
		advance(200); // its rows answer clicks from then on
		return edit;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static JSONObject saved() {
		// Reads the record for the uid in the login preference, so a test that switches uid sees
		// that user's record.
		return StandIns.user(Integer.parseInt(UtilTools.getPref("PREF_LOGIN_UID")));
	}

	@Test
	public void editsAFieldAndALabelGroupOfMyProfile() throws Exception {
		EditSpaceActivity edit = editor();
		assertEquals("小雨", text(edit, R.id.tv_nick));
		assertEquals(Arrays.asList("温柔", "开朗"), texts(edit.findViewById(R.id.line_lbl1)));
		assertEquals(Arrays.asList("爱笑"), texts(edit.findViewById(R.id.line_lbl4))); // her free label (type 100)

		click(edit, R.id.rel_hobby);
		EditItemActivity item = follow(edit, EditItemActivity.class);
		EditText field = (EditText) item.findViewById(R.id.edit_spaceitem);
		// The field starts from the saved hobby; the entry below is shown trimmed, without its
		// spaces.
		assertEquals("唱歌,旅行", field.getText().toString());
		field.setText(" 爬山 ");
		click(item, R.id.btn_header_next);
		assertTrue(item.isFinishing());
		// The child's result is handed back by hand: its intent, code and data go to the editor's
		// onActivityResult.
		shadowOf(edit).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		assertEquals("爬山", text(edit, R.id.tv_hobby));

		click(edit, R.id.rel_lbl2); // 职业: none yet; pick the preset IT (the one in ASCII)
		EditLblActivity lbl = follow(edit, EditLblActivity.class);
		// No job labels yet, so nothing starts selected.
		assertEquals(0, ((ViewGroup) lbl.findViewById(R.id.line_selected)).getChildCount());
		preset(lbl, "IT").performClick();
		click(lbl, R.id.btn_header_next);
		assertTrue(lbl.isFinishing());
		shadowOf(edit).receiveResult(lbl.getIntent(), shadowOf(lbl).getResultCode(), shadowOf(lbl).getResultIntent());
		assertEquals(Arrays.asList("IT"), texts(edit.findViewById(R.id.line_lbl2)));

		// Saving reaches the server after the screen updates, so the record is polled until both
		// changes land.
		waitUntil("the hobby and the labels saved", () -> saved().optString("hobby").equals("爬山")
				&& saved().optJSONObject("labels").optJSONArray("2") != null);
		assertEquals("[\"IT\"]", saved().getJSONObject("labels").getJSONArray("2").toString());
	}

	@Test
	public void choicesOfJobMarriageBirthdayAndRegionAreSaved() throws Exception {
		EditSpaceActivity edit = editor();
		assertEquals("单身", text(edit, R.id.tv_marry));
		assertEquals("1992-03-14", text(edit, R.id.tv_birthday));

		click(edit, R.id.rel_job);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10); // 学生
		click(edit, R.id.rel_marry);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // 已婚, the server's 4
		click(edit, R.id.rel_birthday);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January: 1995-01-25.
		date.updateDate(1995, 0, 25);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(edit, R.id.rel_prov);
		AlertDialog region = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) region.findViewById(R.id.spin_pop_province)).setSelection(1); // 北京 (11)
		// A short advance lets the province selection refill the city spinner before a city is
		// picked.
		advance(10);
		((Spinner) region.findViewById(R.id.spin_pop_city)).setSelection(5); // 海淀区 (1106)
		advance(10);
		region.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(10);

		assertEquals("学生", text(edit, R.id.tv_job));
		assertEquals("已婚", text(edit, R.id.tv_marry));
		assertEquals("1995-01-25", text(edit, R.id.tv_birthday));
		// The star sign follows the new birthday: 25 January gives 水瓶座.
		assertEquals("水瓶座", text(edit, R.id.tv_star)); // was 双鱼座
		assertEquals("北京,海淀区", text(edit, R.id.tv_cityprov));
		waitUntil("the choices saved", () -> saved().optInt("city") == 1106 && saved().optInt("marry") == 4
				&& saved().optString("job").equals("学生") && saved().optString("birthday").equals("1995-01-25"));
		// The province is read once the poll above has seen the city saved.
		assertEquals(11, saved().getInt("province"));
	}

	@Test
	public void aBlankFieldIsRefused() throws Exception {
		EditSpaceActivity edit = editor();
		click(edit, R.id.rel_company);
		EditItemActivity item = follow(edit, EditItemActivity.class);
		((EditText) item.findViewById(R.id.edit_spaceitem)).setText("   ");
		click(item, R.id.btn_header_next);
		// Spaces alone count as blank: the screen stays, sets no result and leaves the saved
		// company unchanged.
		assertEquals("输入内容不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(item.isFinishing());
		assertNull(shadowOf(item).getResultIntent());
		advance(500);
		// Half a second lets any stray save land before the record is checked.
		assertEquals("小雨工作室", saved().getString("company"));
	}

	@Test
	public void freeLabelsKeepTheRulesAndGoAsType100() throws Exception {
		UtilTools.writePref("PREF_LOGIN_UID", "10002"); // he has no free labels yet
		EditSpaceActivity edit = editor();
		click(edit, R.id.rel_lbl4);
		EditLblActivity lbl = follow(edit, EditLblActivity.class);
		// For free labels the preset area is hidden; only the text field adds labels.
		assertEquals(View.GONE, lbl.findViewById(R.id.scroll_lbl).getVisibility());
		EditText field = (EditText) lbl.findViewById(R.id.edit_lbl);
		ViewGroup chosen = (ViewGroup) lbl.findViewById(R.id.line_selected);
		// Traced: abcde is refused at 5 characters; a and b are added; the second a is a duplicate
		// and is not added; c fills the third slot; d is refused with the three-label tip. The
		// field is emptied after every attempt.
		for (String l : new String[] { "abcde", "a", "b", "a", "c", "d" }) {
			field.setText(l);
			click(lbl, R.id.btn_addlbl);
			assertEquals("", field.getText().toString());
			if (l.equals("abcde"))
				assertEquals("标签只能包含1-4个字符", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("最多只能选择3个标签", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("a", "b", "c"), texts(chosen));
		// Removing a frees a slot, so d now goes in at the end.
		chosen.getChildAt(0).findViewById(R.id.img_close).performClick(); // a goes
		field.setText("d");
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT); // the keyboard's next adds it too
		assertEquals(Arrays.asList("b", "c", "d"), texts(chosen));
		click(lbl, R.id.btn_header_next);
		shadowOf(edit).receiveResult(lbl.getIntent(), shadowOf(lbl).getResultCode(), shadowOf(lbl).getResultIntent());
		assertEquals(Arrays.asList("b", "c", "d"), texts(edit.findViewById(R.id.line_lbl4)));
		// Free labels are stored under the key 100 of the record's labels.
		waitUntil("the labels saved as type 100", () -> saved().optJSONObject("labels").has("100"));
		assertEquals("[\"b\",\"c\",\"d\"]", saved().getJSONObject("labels").getJSONArray("100").toString());

		click(edit, R.id.rel_lbl4); // opened again, the screen starts from them
		lbl = follow(edit, EditLblActivity.class);
		assertEquals(Arrays.asList("b", "c", "d"), texts(lbl.findViewById(R.id.line_selected)));
	}

	@Test
	public void aUserWithoutLabelsGetsHisFirst() throws Exception {
		UtilTools.writePref("PREF_LOGIN_UID", "10003"); // alllabels answers []
		EditSpaceActivity edit = editor();
		click(edit, R.id.rel_lbl2);
		EditLblActivity lbl = follow(edit, EditLblActivity.class);
		preset(lbl, "IT").performClick();
		click(lbl, R.id.btn_header_next);
		shadowOf(edit).receiveResult(lbl.getIntent(), shadowOf(lbl).getResultCode(), shadowOf(lbl).getResultIntent());
		assertEquals(Arrays.asList("IT"), texts(edit.findViewById(R.id.line_lbl2)));
	}

	/** The preset label with this text on the label screen. */
	static View preset(EditLblActivity lbl, String name) {
		// Only the first three lines hold presets; a text not found there fails the test.
		for (int id : new int[] { R.id.line_lbl1, R.id.line_lbl2, R.id.line_lbl3 }) {
			ViewGroup line = (ViewGroup) lbl.findViewById(id);
			for (int i = 0; i < line.getChildCount(); i++)
				if (((TextView) line.getChildAt(i)).getText().toString().equals(name))
					return line.getChildAt(i);
		}
		throw new AssertionError("no preset " + name);
	}
}
