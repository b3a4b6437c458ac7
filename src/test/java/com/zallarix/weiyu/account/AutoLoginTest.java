package com.zallarix.weiyu.account;

import static com.zallarix.weiyu.account.LoginTest.installQqClient;
import static com.zallarix.weiyu.account.LoginTest.openLogin;
import static com.zallarix.weiyu.account.LoginTest.phone;
import static com.zallarix.weiyu.account.LoginTest.qqClientAnswers;
import static com.zallarix.weiyu.account.LoginTest.shows;
import static com.zallarix.weiyu.account.LoginTest.startMain;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.WyApplication;
import com.zallarix.weiyu.activity.LoginActivity;
import com.zallarix.weiyu.activity.MainActivity;
import com.zallarix.weiyu.activity.USpaceActivity;
import com.zallarix.weiyu.utils.file.ReferStorage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * After a restart (the app's static state as a new process has it, the same stored
 * preferences) the saved login (ReferStorage through DesUtil) logs the user in again.
 */
public class AutoLoginTest extends AppTest {

	/** A new process: no user in memory, then the launcher. */
	static MainActivity restart() {
		WyApplication.setUserId(0);
		return startMain();
	}

	@Test
	public void restartLogsTheSavedUserInAgain() {
		phone();
		installQqClient();
		LoginActivity login = openLogin();
		click(login, R.id.img_loginqq);
		qqClientAnswers(login, "qq-10003");
		waitUntil("login", () -> shadowOf(login).getResultCode() == Activity.RESULT_OK);
		MainActivity main = restart();
		click(main, R.id.image_view_head_left); // 我的空间 opens without login
		USpaceActivity space = follow(main, USpaceActivity.class);
		waitUntil("own space", () -> shows(space, "晴天，"));
		assertTrue(shows(space, "个人中心"));
	}

	@Test
	public void clearedOrUnreadableSavedLoginStartsAGuest() {
		for (String stored : new String[] { null, "not-des" }) {
			savedLogin(10001);
			if (stored == null)
				ReferStorage.clearLogin(); // what logging out leaves
			else // a damaged preferences file
				RuntimeEnvironment.getApplication().getSharedPreferences("com_zallarix.weiyu", Context.MODE_PRIVATE)
						.edit().putString("PREF_LOGIN_UID", stored).commit();
			MainActivity main = restart();
			click(main, R.id.image_view_head_left);
			follow(main, LoginActivity.class);
		}
	}
}
