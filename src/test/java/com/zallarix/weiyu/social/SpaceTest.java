/*
 * Drives the space screens (USpaceActivity, MeActivity, BaseInfoActivity) under Robolectric
 * against the StandIns server, reading each screen back as text. start and startMain go from the
 * launcher's splash screen to MainActivity and wait for its feed. openSpace and row find a feed
 * row by its text and tap it, and created and follow pick up the activity the last one started.
 * The tall screen qualifier keeps more list rows laid out, and row only searches laid-out rows.
 * offline rewrites UrlString's base URL, so every request after it in the same test fails.
 */
package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.BaseInfoActivity;
import com.zallarix.weiyu.activity.ImDetailActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.MeActivity;
import com.zallarix.weiyu.activity.SecretActivity;
import com.zallarix.weiyu.activity.SetsActivity;
import com.zallarix.weiyu.activity.SplashActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.utils.SimplePlayer;
import com.zallarix.weiyu.utils.file.FileManager;
import com.zallarix.weiyu.utils.http.HttpUtil;
import com.zallarix.weiyu.utils.http.UrlString;
import com.zallarix.weiyu.widget.ShareDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standins.StandIns;

/**
 * A user's space (USpaceActivity), your own, the assistant's, MeActivity; another
 * user's detailed profile (BaseInfoActivity). The helpers here serve FollowTest and ImListTest too.
 */
@Config(qualifiers = "w360dp-h1000dp")
public class SpaceTest extends AppTest {

	/** Starts the program (launcher) with uid's saved login and waits for the main screen's feed. */
	static MainActivity start(int uid) {
		return startMain(uid).get();
	}

	/** start(uid), keeping the main screen's controller (to pause and resume it). */
	static ActivityController<MainActivity> startMain(int uid) {
		// With a uid of 0 or less no login is saved, so the splash screen sees whatever login
		// state the test already has.
		if (uid > 0)
			savedLogin(uid);
		SplashActivity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
		// Lets the splash screen's delay run out so that it has started its next activity, which
		// the following line reads.
		advance(2000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Builds MainActivity from the exact intent the splash screen sent, extras included; setup
		// runs it through create, start and resume.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = c.get();
		ListView feed = (ListView) main.findViewById(R.id.list_view_listen);
		// An adapter alone is not enough: more than five items means the feed's answer has been
		// loaded into it.
		waitUntil("the listen feed", () -> feed.getAdapter() != null && feed.getAdapter().getCount() > 5);
		advance(500);
		return c;
	}

	/** Opens, from the main screen's feed, the space of the author of the voice titled title. */
	static USpaceActivity openSpace(MainActivity main, String title) {
		row((ListView) main.findViewById(R.id.list_view_listen), title).findViewById(R.id.item_image_head).performClick();
		return follow(main, USpaceActivity.class);
	}

	/** The shown row (child) of list whose texts contain text. */
	static View row(ListView list, String text) {
		// Only children currently laid out are searched, not every adapter item, so a row scrolled
		// off screen is reported as missing.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).toString().contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row with " + text + " in " + texts(list));
	}

	/**
	 * Creates the activity that from started, as Android does for one that finishes in onCreate:
	 * it is destroyed without being started or resumed.
	 */
	static <T extends Activity> T created(Activity from, Class<T> cls) {
		// Consumes the next started intent, so a later getNextStartedActivity on from sees the one
		// after it.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// Only create() is run, with no start or resume, matching an activity that calls finish in
		// onCreate.
		return Robolectric.buildActivity(cls, next).create().get();
	}

	/**
	 * Waits until the joined texts of v and its descendants contain text; the same text names the
	 * wait in a timeout message.
	 */
	static void waitFor(View v, String text) {
		waitUntil(text, () -> texts(v).toString().contains(text));
	}

	/** A finger's tap on v, where the view acts on touch events (ItemPlay). */
	static void tap(View v) {
		// A down at time 0 and an up 10 ms later at the same point (5,5). ItemPlay reacts to these
		// touch events, not to performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** The drawable resource v's background was set from. */
	static int bg(View v) {
		// Works for backgrounds inflated from a resource. The tests use it to tell the playing
		// icon, whose name ends in an underscore, from the idle one.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void otherUsersSpaceShowsPagesPlaysAndOpensVoices() {
		USpaceActivity space = openSpace(start(10001), "周末去哪儿");
		ListView voices = (ListView) space.findViewById(R.id.pv_vlist);
		waitFor(voices, "会说话的猫");
		waitFor(voices, "1\n粉丝");
		waitFor(voices, "取消关注");
		String all = texts(space.getWindow().getDecorView()).toString();
		assertTrue(all, all.contains("个人空间") && all.contains("阿杰， 男") && all.contains("1\n关注")
				&& all.contains("1\n粉丝") && all.contains("取消关注") && all.contains("周末去哪儿"));
		// play: the app downloads the voice (onlyvoice) and hands the file to Android's player
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileManager.getVlocalPath("b000000000000002")),
				new ShadowMediaPlayer.MediaInfo(6000, 0));
		// The media info was registered for this voice's cache path before the tap, so the shadow
		// player treats the downloaded file as a 6000 ms clip with no preparation delay.
		tap(row(voices, "会说话的猫").findViewById(R.id.item_play));
		waitUntil("playing", () -> SimplePlayer.getInstance().isPlaying());
		// Gives the list time to redraw its icons after playback starts: only the playing row
		// shows the underscored drawable.
		advance(100);
		assertEquals(R.drawable.item_image_listen_male_, bg(row(voices, "会说话的猫").findViewById(R.id.item_image_listen)));
		assertEquals(R.drawable.item_image_listen_male, bg(row(voices, "周末去哪儿").findViewById(R.id.item_image_listen)));
		// 6000 ms is the registered duration, so the clip completes and its row's icon returns to
		// idle.
		advance(6000); // played to its end
		assertFalse(SimplePlayer.getInstance().isPlaying());
		assertEquals(R.drawable.item_image_listen_male, bg(row(voices, "会说话的猫").findViewById(R.id.item_image_listen)));
		// a row opens its own voice
		View r = row(voices, "会说话的猫");
		// Passes the row's adapter position from getPositionForView, as a real tap on that row
		// would.
		voices.performItemClick(r, voices.getPositionForView(r), 0);
		Intent next = shadowOf(space).getNextStartedActivity();
		assertEquals(VDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("b000000000000002", next.getStringExtra("vid"));
	}

	@Test
	public void ownSpaceHasSettingsAndAssistantOpensSecret() {
		MainActivity main = start(10001);
		click(main, R.id.image_view_head_left);
		USpaceActivity mine = follow(main, USpaceActivity.class);
		ListView voices = (ListView) mine.findViewById(R.id.pv_vlist);
		waitFor(voices, "今天的心情");
		String all = texts(mine.getWindow().getDecorView()).toString();
		// Your own space is titled 个人中心, shows the profile-completion button and points, and has
		// no 私信 button.
		assertTrue(all, all.contains("个人中心") && all.contains("完善\n资料") && all.contains("微点：12")
				&& !all.contains("私信"));
		// In your own space the header's right button opens settings instead.
		click(mine, R.id.image_view_head_right);
		assertEquals(SetsActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

		// The row titled 欢迎来到这里 is the assistant's. Its space finishes in onCreate and starts
		// SecretActivity instead, so it is only created.
		row((ListView) main.findViewById(R.id.list_view_listen), "欢迎来到这里").findViewById(R.id.item_image_head).performClick();
		USpaceActivity assistant = created(main, USpaceActivity.class);
		assertTrue(assistant.isFinishing());
		// follow reads the SecretActivity intent that the finishing assistant space started.
		View secret = follow(assistant, SecretActivity.class).getWindow().getDecorView();
		waitFor(secret, "小雨小助手");
		waitFor(secret, "耐心");
	}

	@Test
	public void meActivityShowsOwnSpace() {
		savedLogin(10001);
		// MeActivity needs no uid extra: it shows the space of the saved login, 10001.
		MeActivity me = launch(MeActivity.class, new Intent());
		ListView voices = (ListView) me.findViewById(R.id.pv_vlist);
		waitFor(voices, "会说话的猫");
		String all = texts(me.getWindow().getDecorView()).toString();
		assertTrue(all, all.contains("个人中心") && all.contains("小雨， 女") && all.contains("今天的心情"));
		View r = row(voices, "今天的心情");
		voices.performItemClick(r, voices.getPositionForView(r), 0);
		assertEquals("b000000000000001", shadowOf(me).getNextStartedActivity().getStringExtra("vid"));
	}

	/** The detailed profile and labels of another user, from the space's header. */
	@Test
	public void detailedProfileWithLabels() {
		USpaceActivity space = openSpace(start(10002), "会说话的猫");
		ListView voices = (ListView) space.findViewById(R.id.pv_vlist);
		waitFor(voices, "小雨， 女"); // her profile has loaded (the layout's own text reads 详细资料 before)
		advance(200);
		// The 详细资料 button sits in the list's header row, so it is found through the list.
		row(voices, "详细\n资料").findViewById(R.id.tv_todetail).performClick();
		// The profile opens only once the click's work has run, so the test waits before following
		// it.
		waitUntil("the detailed profile to open", () -> shadowOf(space).peekNextStartedActivity() != null);
		BaseInfoActivity info = follow(space, BaseInfoActivity.class);
		View root = info.getWindow().getDecorView();
		waitFor(root, "爱笑");
		String all = texts(root).toString();
		assertTrue(all, all.contains("详细资料") && all.contains("小雨") && all.contains("女") && all.contains("温柔,开朗")
				&& all.contains("专一") && all.contains("唱歌,旅行") && all.contains("中山大学") && all.contains("小雨工作室"));
	}

	/** A port nothing listens on: the app's requests fail as without network. */
	static void offline() {
		// Binds a free port only to learn its number. The socket closes at the end of the try, so
		// connections to that port are refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(StandIns.HOST))) {
			UrlString.setUrlBase("http://" + StandIns.HOST + ":" + s.getLocalPort() + "/");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	static Intent space(int uid) {
		return new Intent(RuntimeEnvironment.getApplication(), USpaceActivity.class).putExtra(USpaceActivity.EXTRA_UID, uid);
	}

	/** Voices come 8 a page: the footer loads the next, and a row of page 2 opens its own voice. */
	@Test
	public void voicesPaged() throws IOException {
		// Sets the user id directly rather than logging in. Eight uploads by 10003 fill exactly
		// one page ahead of 10003's seeded voice.
		WyApplication.setUserId(10003);
		File f = File.createTempFile("voice", ".spx");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		for (int i = 1; i <= 8; i++) {
			UrlString up = new UrlString("voice.aspx");
			up.putParame("act", "upvoice");
			up.putParame("vlong", 3);
			up.putParame("vtype", 0);
			up.putParame("forid", 0);
			up.putParame("title", "第" + i + "条");
			// An answer containing 1000, the server's success code, means the upload was stored.
			assertTrue(HttpUtil.uploadFile(up, f.getPath()).contains("1000"));
		}
		// Clears the direct user id so that the saved login of 10001 decides who is viewing.
		WyApplication.setUserId(0);
		savedLogin(10001);
		USpaceActivity space = launch(USpaceActivity.class, space(10003));
		ListView v = (ListView) space.findViewById(R.id.pv_vlist);
		waitFor(v, "第1条");
		// The adapter holds two items besides the voices, so 10 items means 8 voices, one full
		// page.
		assertEquals(8, v.getAdapter().getCount() - 2);
		// 今天的心情 is 10003's older seeded voice, so it only arrives with page 2.
		assertFalse(texts(v).toString().contains("今天的心情"));
		row(v, "点击加载更多").performClick();
		waitFor(v, "今天的心情");
		View r = row(v, "今天的心情");
		v.performItemClick(r, v.getPositionForView(r), 0);
		assertEquals("b000000000000003", shadowOf(space).getNextStartedActivity().getStringExtra("vid"));
		row(v, "点击加载更多").performClick();
		waitFor(v, "没有更多了");
		// The second load more finds nothing new: 11 items less 2 leaves 9 voices, the 8 uploads
		// and the seeded one.
		assertEquals(9, v.getAdapter().getCount() - 2);
	}

	@Test
	public void spaceClosesForMissingOrUnknownUser() {
		// With no uid extra the space finishes in onCreate and shows the 用户不存在 tip.
		USpaceActivity none = Robolectric.buildActivity(USpaceActivity.class, new Intent()).create().get();
		assertTrue(none.isFinishing());
		assertEquals("用户不存在", tip());
		savedLogin(10001);
		USpaceActivity unknown = launch(USpaceActivity.class, space(99999));
		// For an unknown uid the activity opens and asks the server. The tip count of 2 shows the
		// second 用户不存在 tip came from the server's answer.
		waitUntil("the server's answer", () -> tip().equals("用户不存在") && ShadowToast.shownToastCount() == 2);
		assertFalse(unknown.isFinishing());
		// The activity stays open for a while after the tip and finishes only 2000 ms later.
		advance(2000);
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void spaceOfflineShowsWhatWasCached() {
		savedLogin(10001);
		// This first visit is online and leaves the profile and voices cached for the offline
		// visit below.
		ListView v = (ListView) launch(USpaceActivity.class, space(10002)).findViewById(R.id.pv_vlist);
		waitFor(v, "会说话的猫");
		waitFor(v, "1\n粉丝");
		offline();
		// Offline, the second visit shows the cached voices, follower count and profile, along
		// with the network tip.
		USpaceActivity again = launch(USpaceActivity.class, space(10002));
		ListView v2 = (ListView) again.findViewById(R.id.pv_vlist);
		waitFor(v2, "会说话的猫");
		waitFor(v2, "1\n粉丝");
		assertTrue(texts(v2).toString().contains("阿杰， 男"));
		assertEquals("网络不给力，请检查网络连接", tip());
		// Nothing was ever cached for this uid, so with no network the space closes.
		USpaceActivity never = launch(USpaceActivity.class, space(99998));
		waitUntil("closing", () -> never.isFinishing());
	}

	/** Opening a user's voices: the fourth asks for a share first (listen count 3). */
	@Test
	public void fourthVoiceAsksForShare() {
		savedLogin(10001);
		USpaceActivity space = launch(USpaceActivity.class, space(10002));
		ListView v = (ListView) space.findViewById(R.id.pv_vlist);
		waitFor(v, "会说话的猫");
		// The first three opens each start VDetailActivity with the voice's vid.
		for (int i = 0; i < 3; i++) {
			View r = row(v, "周末去哪儿");
			v.performItemClick(r, v.getPositionForView(r), 0);
			assertEquals("b000000000000006", shadowOf(space).getNextStartedActivity().getStringExtra("vid"));
		}
		View r = row(v, "周末去哪儿");
		// The fourth open starts no activity; it shows the share tip and a ShareDialog instead.
		v.performItemClick(r, v.getPositionForView(r), 0);
		assertEquals(null, shadowOf(space).getNextStartedActivity());
		assertEquals("分享一下，才能继续收听TA的声音哦", tip());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
	}

	/** The empty states: your own in MeActivity (say something) and another user's (chat with them). */
	@Test
	public void emptySpaces() {
		savedLogin(10003);
		WyApplication.setUserId(10003);
		UrlString del = new UrlString("voice.aspx");
		del.putParame("act", "opevoice");
		del.putParame("vid", "b000000000000003");
		del.putParame("opetype", 5);
		// opetype 5 deletes 10003's only voice, leaving the space empty.
		assertTrue(HttpUtil.httpGet(del).contains("1000"));
		MeActivity me = launch(MeActivity.class, new Intent());
		View stub = me.findViewById(R.id.stub_null);
		waitFor(stub, "你还没有发布过声音");
		assertTrue(stub.isShown());
		stub.findViewById(R.id.btn_nodata).performClick();
		Intent next = shadowOf(me).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The empty stub's button opens MainActivity in its say mode, so you can record something.
		assertEquals(MainActivity.TYPE_SAY, next.getIntExtra("type", 0));

		// The saved login stays 10003, but the user id now says 10001, so 10003's space is viewed
		// as another user's.
		WyApplication.setUserId(10001);
		USpaceActivity other = launch(USpaceActivity.class, space(10003));
		View stub2 = other.findViewById(R.id.stub_null);
		waitFor(stub2, "TA还没有发布过声音");
		assertTrue(stub2.isShown());
		stub2.findViewById(R.id.btn_nodata).performClick();
		next = shadowOf(other).getNextStartedActivity();
		assertEquals(ImDetailActivity.class.getName(), next.getComponent().getClassName());
		// Here the same button opens a chat with the space's owner instead.
		assertEquals(10003, next.getIntExtra("EXTRA_TO_UID", 0));
	}

	@Test
	public void meActivityNeedsLogin() {
		// With no saved login, MeActivity finishes in onCreate and asks you to log in first.
		MeActivity me = Robolectric.buildActivity(MeActivity.class, new Intent()).create().get();
		assertTrue(me.isFinishing());
		assertEquals("请先登录", tip());
	}
}
