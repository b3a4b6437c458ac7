/*
 * Checks that a WeChat share is counted on the voice page only when WXEntryActivity receives a
 * genuine success answer. wechatAnswer builds the intent WeChat's SDK would send back, with its
 * checksum, command type and error code. Each test opens a voice, shares it through the share
 * dialog's WeChat button, waits for an activity in WeChat's package to be started, then launches
 * WXEntryActivity with one or more answers and watches the share count in tv_share.
 */
package com.zallarix.weiyu.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zallarix.weiyu.AppTest;
import com.zallarix.weiyu.R;
import com.zallarix.weiyu.activity.VDetailActivity;
import com.zallarix.weiyu.detail.ShareTest.WeChatProvider;
import com.zallarix.weiyu.wxapi.WXEntryActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** WeChat's answer to a share comes back through WXEntryActivity to the share listener. */
public class WeChatTest extends AppTest {
	static final String WECHAT = "com.tencent.mm";
	/**
	 * Sent as the answer's SDK version; it also goes into the checksum input.
	 */
	static final int SDK = 0x21030001;

	/** What WeChat sends back when it is done: the SDK's message envelope with its checksum. */
	static Intent wechatAnswer(int type, int errcode) throws Exception {
		String content = "weixin://sendresp";
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest((content + SDK + WECHAT + "mMcShCsTr").substring(1, 9).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : md5)
			hex.append(String.format("%02x", b & 0xff));
		// The checksum travels as the bytes of its lowercase hex text, 32 hex digits for MD5's 16
		// bytes.
		return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", SDK)
				.putExtra("_mmessage_appPackage", WECHAT).putExtra("_mmessage_checksum", hex.toString().getBytes(StandardCharsets.UTF_8))
				.putExtra("_wxapi_command_type", type).putExtra("_wxapi_baseresp_errcode", errcode);
	}

	static String shares(VDetailActivity v) {
		return ((TextView) v.findViewById(R.id.tv_share)).getText().toString();
	}

	@Test
	public void sharedToWeChatCountsTheShare() throws Exception {
		// Registers ShareTest's WeChatProvider at the WeChat SDK's provider authority, so the
		// share path finds a provider there.
		Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.plugin.provider");
		savedLogin(10002);
		final VDetailActivity v = launch(VDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VDetailActivity.class).putExtra("vid", "b000000000000001"));
		waitUntil("the voice", () -> "分享(1)".equals(shares(v)));
		click(v, R.id.image_view_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.weixin).performClick();
		// Waits until the started activity belongs to WeChat's package, which excludes any other
		// activity the share flow may start first.
		waitUntil("WeChat opened", () -> {
			Intent i = shadowOf(v).peekNextStartedActivity();
			return i != null && i.getComponent() != null && WECHAT.equals(i.getComponent().getPackageName());
		});
		Intent req = shadowOf(v).getNextStartedActivity();
		// The request names the app by WyConfig's app key for index 4.
		assertEquals("weixin://sendreq?appid=" + com.zallarix.weiyu.WyConfig.getAppKey(4), req.getStringExtra("_mmessage_content"));
		// Command type 2 with error code 0 is the answer to a sent share; the count goes from 1 to
		// 2.
		launch(WXEntryActivity.class, wechatAnswer(2, 0)); // WeChat: sent
		waitUntil("the share counted", () -> "分享(2)".equals(shares(v)));
	}

	@Test
	public void onlyWeChatsOwnSuccessCounts() throws Exception {
		Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.plugin.provider");
		savedLogin(10002);
		final VDetailActivity v = launch(VDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VDetailActivity.class).putExtra("vid", "b000000000000001"));
		waitUntil("the voice", () -> "分享(1)".equals(shares(v)));
		click(v, R.id.image_view_share);
		ShadowDialog.getLatestDialog().findViewById(R.id.weixin).performClick();
		waitUntil("WeChat opened", () -> shadowOf(v).peekNextStartedActivity() != null);
		// A token key other than WeChat's marks this answer as not coming from WeChat.
		launch(WXEntryActivity.class, wechatAnswer(2, 0).putExtra("wx_token_key", "other")); // not from WeChat
		Intent forged = wechatAnswer(2, 0);
		// A well-formed but wrong checksum must not count either.
		forged.putExtra("_mmessage_checksum", "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8));
		launch(WXEntryActivity.class, forged);
		launch(WXEntryActivity.class, wechatAnswer(2, -2)); // the user cancelled in WeChat
		launch(WXEntryActivity.class, wechatAnswer(2, -3)); // sending failed
		// The latest tip, after the failed send, reads 分享失败.
		assertEquals("分享失败", ChatTest.tip());
		launch(WXEntryActivity.class, wechatAnswer(2, 0));
		waitUntil("one share counted", () -> "分享(2)".equals(shares(v)));
		// Lets any delayed work run, to show that none of the earlier answers adds a second share.
		advance(1000);
		assertEquals("分享(2)", shares(v));
	}
}
