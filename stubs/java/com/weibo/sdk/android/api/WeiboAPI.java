// Plain stand-in for the outside Sina Weibo SDK (README "Stand-ins"), written from its callers: the base of the API calls.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 请求在后台线程上以 GET 发往 https://api.weibo.com/2/&lt;path&gt;.json（带 access_token）：
 * HTTP 200 的回复交给 onComplete，其他状态以回复内容作 WeiboException 交给 onError，IO 错误交给 onIOException。
 */
public abstract class WeiboAPI {
	public enum FEATURE {
		ALL
	}

	private final Oauth2AccessToken token;

	protected WeiboAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	/** @param query 其余参数，每个以 "&amp;" 开头 */
	protected void request(final String path, final String query, final RequestListener listener) {
		final String accessToken = token.getToken();
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL("https://api.weibo.com/2/" + path
							+ ".json?access_token=" + URLEncoder.encode(accessToken, "UTF-8") + query).openConnection();
					try {
						int code = conn.getResponseCode();
						String body = read(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream());
						if (code == HttpURLConnection.HTTP_OK) {
							listener.onComplete(body);
						} else {
							listener.onError(new WeiboException(body));
						}
					} finally {
						conn.disconnect();
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}
}
