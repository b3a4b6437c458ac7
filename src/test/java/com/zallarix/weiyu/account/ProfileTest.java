/*
 * Tests profile editing end to end. mySpace starts the app from the launcher with a saved login
 * and walks from Main to the user's own space, and openProfile follows its detail link to the edit
 * screen. Each field is then changed through its dialog or child activity, and the result is
 * checked on screen, on the backend and on a second opening. Child activities started for a result
 * are built by forResult, and their results are delivered by handBack. details and labels read the
 * backend with the same user.aspx requests the app makes, using the existing data of uids 10001
 * and 10002.
 */
package com.zallarix.weiyu.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.CompleteInfoActivity;
import com.zallarix.weiyu.activity.CustomLabelActivity;
import com.zallarix.weiyu.activity.EditInfoActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standins.StandIns;

/** The logged-in user edits the profile on CompleteInfoActivity (edit mode). */
public class ProfileTest extends AppTest {

	/** From the launcher, logged in as uid by the saved login, to the user's own space. */
	static ActivityController<USpaceActivity> mySpace(int uid) {
		// The login is saved before the launch so that the app comes up logged in as uid;
		// advancing 2000 ms then lets the splash screen move on to Main.
		savedLogin(uid);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		advance(2000);
		MainActivity main = follow(splash, MainActivity.class);
		// The header click below must act for a logged-in user, so the test waits until the login
		// detail has been loaded.
		waitUntil("the saved login's detail", () -> WyApplication.getLoginDetail() != null);
		click(main, R.id.image_view_head_left);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(USpaceActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records a started intent, so the space is built from it here; setup
		// runs it through create, start and resume.
		final ActivityController<USpaceActivity> space = Robolectric.buildActivity(USpaceActivity.class, next).setup();
		// A non-empty province/city header marks the space's own data as loaded.
		waitUntil("the space's header", () -> text(space.get(), R.id.tv_provcity).length() > 0);
		return space;
	}

	/** My space's "detail" link opens the profile in edit mode; waits for the saved labels. */
	static CompleteInfoActivity openProfile(USpaceActivity space) {
		space.findViewById(R.id.tv_todetail).performClick();
		final CompleteInfoActivity info = follow(space, CompleteInfoActivity.class);
		// The labels arrive after the screen opens, so a non-empty tv_xingge marks the profile as
		// fully loaded. With no labels this wait never succeeds, so the last test opens the screen
		// itself.
		waitUntil("the saved labels", () -> text(info, R.id.tv_xingge).length() > 0);
		return info;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts, as Android would, the activity from asked for with startActivityForResult. */
	static <T extends Activity> T forResult(Activity from, Class<T> cls) {
		// Fails with a null pointer if nothing was started for a result. Each call takes the next
		// queued start, so repeated calls step through them in order.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next.intent).setup().get();
	}

	/** Hands the finished activity's result back to from, as Android does. */
	static void handBack(Activity from, Activity done) {
		assertTrue(done.isFinishing());
		// receiveResult matches the child's intent to its request and calls from's
		// onActivityResult with the code and data that the child set before finishing.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	static void clickIn(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Idling the main looper runs whatever the click posted, so its effects are visible before
		// the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void pickItem(Dialog d, int pos) {
		ListView lv = (ListView) d.findViewById(R.id.lv_cityprov);
		// A fresh row view is built for the position so that the item click has a view to pass, as
		// a real tap would.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** What the backend now holds for uid, asked as the app asks (user.aspx userdetails). */
	static JSONObject details(int uid) throws Exception {
		UrlString u = new UrlString("user.aspx");
		u.putParame("act", "userdetails");
		u.putParame("uid", uid);
		// The request runs synchronously on the test thread, so the answer is the backend's state
		// at this moment.
		return new JSONObject(HttpUtil.httpGet(u));
	}

	/** uid's saved labels of one type, asked as the app asks (user.aspx alllabels). */
	static List<String> labels(int uid, int ltype) throws Exception {
		UrlString u = new UrlString("user.aspx");
		u.putParame("act", "alllabels");
		u.putParame("uid", uid);
		JSONArray a = new JSONArray(HttpUtil.httpGet(u));
		List<String> l = new ArrayList<String>();
		// Only labels of the given type are kept, in the order the server returns them, so
		// comparing the lists also checks their order.
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getInt("ltype") == ltype)
				l.add(a.getJSONObject(i).getString("linfo"));
		return l;
	}

	/** Lets the app's threads run for ms of wall time (for answers that change nothing). */
	static void runFor(long ms) {
		// This waits on real time, not simulated time, so work on other threads gets the time it
		// needs while the main looper keeps running in 50 ms steps.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
			advance(50);
	}

	@Test
	public void editProfile() throws Exception {
		ActivityController<USpaceActivity> space = mySpace(10001);
		// The space is paused before the profile opens so that space.resume() later runs the same
		// reload a return to it would.
		final CompleteInfoActivity info = openProfile(space.pause().get());
		assertEquals("温柔,开朗", text(info, R.id.tv_xingge));
		assertEquals("唱歌,旅行", text(info, R.id.tv_hobby));

		click(info, R.id.rel_age); // birthday
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1993, 5, 6) is 6 June and is shown as
		// "1993年06月06日"; advance(10) lets the posted update reach the text view.
		date.updateDate(1993, 5, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		advance(10);
		assertEquals("1993年06月06日", text(info, R.id.tv_birthday));

		click(info, R.id.rel_prov); // region: 北京 海淀区
		// The region dialog is kept in a variable because getLatestDialog returns the list dialog
		// once a list has opened. Province position 1 and city position 5 give the asserted
		// "北京海淀区".
		Dialog region = ShadowDialog.getLatestDialog();
		clickIn(region, R.id.rel_prov);
		pickItem(ShadowDialog.getLatestDialog(), 1);
		clickIn(region, R.id.rel_city);
		pickItem(ShadowDialog.getLatestDialog(), 5);
		clickIn(region, R.id.btn_region_ok);
		assertEquals("北京海淀区", text(info, R.id.tv_provcity));

		click(info, R.id.rel_zhiye); // 职业: the second label
		// The occupation row opens a dialog of preset labels; btn_lbl2 picks the second preset
		// label.
		clickIn(ShadowDialog.getLatestDialog(), R.id.btn_lbl2);
		assertEquals("到哪儿都是民工", text(info, R.id.tv_zhiye));

		click(info, R.id.rel_hobby); // hobby through EditInfoActivity
		EditInfoActivity edit = forResult(info, EditInfoActivity.class);
		assertEquals("兴趣", text(edit, R.id.text_view_head_center));
		EditText field = (EditText) edit.findViewById(R.id.edit_item);
		// The edit screen opens prefilled with the current hobby, and the save button in the
		// header returns the new text.
		assertEquals("唱歌,旅行", field.getText().toString());
		field.setText("爬山");
		click(edit, R.id.image_view_head_right);
		handBack(info, edit);
		assertEquals("爬山", text(info, R.id.tv_hobby));

		// The text view, not its row, opens CustomLabelActivity; the row opens the preset-label
		// dialog, as herPersonalLabelGoesAsType100 shows.
		info.findViewById(R.id.tv_gexing).performClick(); // custom labels
		CustomLabelActivity custom = forResult(info, CustomLabelActivity.class);
		EditText lbl = (EditText) custom.findViewById(R.id.edit_lbl);
		lbl.setText("abc");
		click(custom, R.id.btn_addlbl);
		lbl.setText("Go2");
		click(custom, R.id.btn_addlbl);
		click(custom, R.id.image_view_head_right);
		handBack(info, custom);
		// The added labels come back joined by commas in the order they were added.
		assertEquals("abc,Go2", text(info, R.id.tv_gexing));

		// The header's done button saves and finishes; advance(200) gives the save time to run
		// before the finish is checked.
		click(info, R.id.image_view_head_right); // done
		advance(200);
		assertTrue(info.isFinishing());
		space.resume(); // back on my space, which reloads my details
		waitUntil("the new region in my space", () -> text(space.get(), R.id.tv_provcity).equals("北京海淀区"));
		JSONObject d = details(10001);
		assertEquals("爬山", d.getString("hobby"));
		// Only the prefix is compared, so anything the backend adds after the date is allowed.
		assertTrue(d.getString("birthday").startsWith("1993-06-06"));

		// Opened again, the screen shows what was saved.
		CompleteInfoActivity again = openProfile(space.get());
		assertEquals("到哪儿都是民工", text(again, R.id.tv_zhiye));
		assertEquals("abc,Go2", text(again, R.id.tv_gexing));
		assertEquals("爬山", text(again, R.id.tv_hobby));
		// When loaded from the backend, the birthday is shown as "1993-06-06", not in the picker's
		// 年月日 form.
		assertEquals("1993-06-06", text(again, R.id.tv_birthday));
		assertEquals("北京海淀区", text(again, R.id.tv_provcity));
	}

	@Test
	public void editInfoKeepsOrDropsTheText() {
		CompleteInfoActivity info = openProfile(mySpace(10002).get());
		click(info, R.id.rel_company); // saved untouched: the text stays
		EditInfoActivity edit = forResult(info, EditInfoActivity.class);
		assertEquals("公司", text(edit, R.id.text_view_head_center));
		click(edit, R.id.image_view_head_right);
		// Saving untouched text still returns it under EXTRA_EDIT_DESC, so the company is kept,
		// not emptied.
		assertEquals("某科技公司", shadowOf(edit).getResultIntent().getStringExtra(EditInfoActivity.EXTRA_EDIT_DESC));
		handBack(info, edit);
		assertEquals("某科技公司", text(info, R.id.tv_company));

		click(info, R.id.rel_place); // typed, then left by the back button: nothing changes
		edit = forResult(info, EditInfoActivity.class);
		assertEquals("故乡", text(edit, R.id.text_view_head_center));
		((EditText) edit.findViewById(R.id.edit_item)).setText("上海");
		click(edit, R.id.image_view_head_left);
		// The back button leaves RESULT_CANCELED, so the typed "上海" is dropped and the place keeps
		// its saved value.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		handBack(info, edit);
		assertEquals("北京", text(info, R.id.tv_place));
	}

	@Test
	public void customLabelRules() throws Exception {
		CompleteInfoActivity info = openProfile(mySpace(10002).get());
		info.findViewById(R.id.tv_gexing).performClick();
		CustomLabelActivity custom = forResult(info, CustomLabelActivity.class);
		EditText lbl = (EditText) custom.findViewById(R.id.edit_lbl);
		// Trace: "abcde" is rejected as longer than 4 characters; a and b are added; the second a
		// adds no chip; c brings the count to 3; d is refused with the limit tip checked after the
		// loop.
		for (String l : new String[] { "abcde", "a", "b", "a", "c", "d" }) {
			lbl.setText(l);
			click(custom, R.id.btn_addlbl);
			if (l.equals("abcde"))
				assertEquals("标签只能包含1-4个字符", AvatarTest.tip());
		}
		assertEquals("最多只能选择3个标签", AvatarTest.tip());
		ViewGroup chosen = (ViewGroup) custom.findViewById(R.id.line_selected);
		assertEquals(3, chosen.getChildCount()); // a, b, c
		// Tapping a chosen chip removes it, which frees a place for d.
		chosen.getChildAt(0).performClick(); // a goes
		lbl.setText("d");
		click(custom, R.id.btn_addlbl);
		click(custom, R.id.image_view_head_right);
		handBack(info, custom);
		assertEquals("b,c,d", text(info, R.id.tv_gexing));
		// The labels are saved in the background under type 100; a failed request counts as not
		// yet saved, so the wait keeps polling.
		waitUntil("the labels saved", () -> {
			try {
				return labels(10002, 100).equals(Arrays.asList("b", "c", "d"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void herPersonalLabelGoesAsType100() throws Exception {
		CompleteInfoActivity info = openProfile(mySpace(10001).get());
		assertEquals("爱笑", text(info, R.id.tv_gexing));
		// Tapping the row opens the preset dialog, whose title and first button are checked.
		// Picking the third button replaces the label on screen and leaves it as the only type-100
		// label on the backend.
		click(info, R.id.rel_gexing);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("个性标签", ((TextView) d.findViewById(R.id.text_lbl_title)).getText().toString());
		assertEquals("我是女神", ((TextView) d.findViewById(R.id.btn_lbl1)).getText().toString());
		clickIn(d, R.id.btn_lbl3);
		assertEquals("我是女汉子", text(info, R.id.tv_gexing));
		waitUntil("the label saved", () -> {
			try {
				return labels(10001, 100).equals(Arrays.asList("我是女汉子"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void profileWithoutServerShowsNoLabels() throws Exception {
		USpaceActivity space = mySpace(10001).get();
		// Binding to port 0 takes a free port, and closing the socket leaves a port where nothing
		// listens, so every app request fails.
		java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName(StandIns.HOST));
		s.close();
		UrlString.setUrlBase("http://" + StandIns.HOST + ":" + s.getLocalPort() + "/"); // no server there
		space.findViewById(R.id.tv_todetail).performClick();
		// openProfile would wait forever for labels here, so the test clicks and follows by hand.
		CompleteInfoActivity info = follow(space, CompleteInfoActivity.class);
		// No screen change marks the failed requests, so real time is let pass instead of waiting
		// on a condition.
		runFor(1500);
		// The hobby still shows without the server, while both label fields stay empty.
		assertEquals("唱歌,旅行", text(info, R.id.tv_hobby));
		assertEquals("", text(info, R.id.tv_xingge));
		assertEquals("", text(info, R.id.tv_gexing));
	}
}
