// Stand-in for the sign-in platforms' HTTP APIs (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in (test code, not the app) for the user-profile and posting requests of QQ (graph.qq.com),
 * Sina Weibo (api.weibo.com, upload.api.weibo.com) and Tencent Weibo (open.t.qq.com). It answers a
 * token that the run's sign-in issued (signIn) with the account the run gave, in the form each
 * platform's parser in the app reads, keeps what is posted, and answers any other token with the
 * platform's error form. Sina's sign-in page may hand out a code instead (code), which open.weibo.cn
 * exchanges once for its token. The run routes those hosts' https requests here (route); the app keeps its URLs.
 */
public final class Platforms {
	public static final String QQ = "graph.qq.com", SINA = "api.weibo.com", TENCENT_WEIBO = "open.t.qq.com";
	static final List<String> HOSTS = Arrays.asList(QQ, SINA, "upload.api.weibo.com", TENCENT_WEIBO, "open.weibo.cn");
	static final long LIFETIME = 7776000L * 1000; // the 90 days a token lasts

	static final class Account {
		String host, id, nick, avatar;
		int sex; // 1 male, 2 female
		long expires;
	}

	final Map<String, Account> tokens = new HashMap<>();
	final Map<String, byte[]> avatars = new HashMap<>();
	final Map<String, String> codes = new HashMap<>(); // code -> token
	final List<JSONObject> posts = new ArrayList<>();
	private HttpServer http;

	int start() throws IOException {
		http = Http.serve("standin-platforms", this::handle);
		return http.getAddress().getPort();
	}

	synchronized void clear() {
		tokens.clear();
		avatars.clear();
		codes.clear();
		posts.clear();
	}

	/** The platform signs the account in: it issues a token, and serves the avatar when one is given. */
	synchronized String signIn(String host, String id, String nick, int sex, byte[] avatar) {
		Account a = new Account();
		a.host = host;
		a.id = id;
		a.nick = nick;
		a.sex = sex;
		a.expires = System.currentTimeMillis() + LIFETIME;
		a.avatar = "";
		if (avatar != null) {
			String path = "avatar/" + host + "/" + id + ".jpg";
			avatars.put(path, avatar);
			a.avatar = "http://" + StandIns.HOST + ":" + http.getAddress().getPort() + "/" + path;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a);
		return token;
	}

	/** An authorization code for a token that signIn issued, as Sina's sign-in page redirects with it. */
	synchronized String code(String token) {
		String code = UUID.randomUUID().toString().replace("-", "");
		codes.put(code, token);
		return code;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Http q = new Http(ex);
			byte[] img;
			synchronized (this) {
				img = avatars.get(q.path);
			}
			if (img != null)
				Http.reply(ex, 200, "image/jpeg", img);
			else
				Http.reply(ex, 200, "application/json; charset=utf-8", answer(q).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			Http.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	synchronized JSONObject answer(Http q) throws JSONException {
		String host = q.path.substring(0, Math.max(0, q.path.indexOf('/')));
		String api = q.path.substring(host.length());
		if (host.equals("upload.api.weibo.com"))
			host = SINA;
		if (q.path.equals("open.weibo.cn/oauth2/access_token")) {
			String token = codes.remove(q.get("code"));
			Account c = tokens.get(token);
			if (c == null || !q.get("grant_type").equals("authorization_code"))
				return Backend.obj("error", "invalid_grant", "error_code", 21325, "request", api);
			long left = (c.expires - System.currentTimeMillis()) / 1000;
			return Backend.obj("access_token", token, "remind_in", left, "expires_in", left, "uid", c.id);
		}
		Account a = tokens.get(q.get("access_token"));
		boolean valid = a != null && a.host.equals(host) && a.expires > System.currentTimeMillis()
				&& (host.equals(SINA) || a.id.equals(q.get("openid")));
		if (!valid)
			return error(host, api, "access token check failed");
		switch (host + api) {
		case QQ + "/user/get_user_info":
			return Backend.obj("ret", 0, "msg", "", "openid", a.id, "nickname", a.nick, "gender", a.sex == 1 ? "男" : "女",
					"figureurl", a.avatar, "figureurl_1", a.avatar, "figureurl_2", a.avatar, "figureurl_qq_1", a.avatar,
					"figureurl_qq_2", a.avatar);
		case SINA + "/2/users/show.json":
			for (Account u : tokens.values())
				if (u.host.equals(SINA) && u.id.equals(q.get("uid")))
					return sinaUser(u);
			return Backend.obj("error", "User does not exists!", "error_code", 20003, "request", api);
		case TENCENT_WEIBO + "/api/user/info":
			return Backend.obj("ret", 0, "errcode", 0, "msg", "ok", "data",
					Backend.obj("openid", a.id, "name", a.id, "nick", a.nick, "head", a.avatar, "sex", a.sex));
		case SINA + "/2/statuses/update.json":
		case SINA + "/2/statuses/upload_url_text.json":
		case SINA + "/2/statuses/upload.json":
		case TENCENT_WEIBO + "/api/t/add":
		case TENCENT_WEIBO + "/api/t/add_pic_url":
		case TENCENT_WEIBO + "/api/t/add_pic": {
			JSONObject post = new JSONObject(q.params).put("path", host + api).put("from", a.id).put("pic", q.file() != null);
			post.remove("access_token");
			posts.add(post);
			long id = posts.size();
			if (host.equals(SINA))
				return Backend.obj("id", id, "idstr", String.valueOf(id), "text", q.get("status"), "user", sinaUser(a));
			return Backend.obj("ret", 0, "errcode", 0, "msg", "ok", "data", Backend.obj("id", String.valueOf(id),
					"time", System.currentTimeMillis() / 1000));
		}
		default:
			return error(host, api, "api not found");
		}
	}

	private static JSONObject sinaUser(Account u) throws JSONException {
		Object id = u.id.matches("\\d{1,18}") ? (Object) Long.parseLong(u.id) : u.id;
		return Backend.obj("id", id, "idstr", u.id, "screen_name", u.nick, "name", u.nick, "gender", u.sex == 1 ? "m" : "f",
				"location", "", "profile_image_url", u.avatar, "avatar_large", u.avatar);
	}

	/** Each platform's error form: Sina's error/error_code, QQ's ret/msg, Tencent Weibo's ret/errcode/msg. */
	private static JSONObject error(String host, String api, String msg) throws JSONException {
		if (host.equals(SINA))
			return Backend.obj("error", msg, "error_code", 21332, "request", api);
		if (host.equals(QQ))
			return Backend.obj("ret", 100016, "msg", msg);
		return Backend.obj("ret", 3, "errcode", 36, "msg", msg);
	}

	/**
	 * Routes the platforms' https requests to the stand-in at host:port (kept in a system property, as
	 * the URL handler factory can be set once per JVM); other https hosts are unknown in a run.
	 */
	static void route(String host, int port) {
		System.setProperty("standins.platforms", "http://" + host + ":" + port);
		try {
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					if (!HOSTS.contains(u.getHost()))
						throw new UnknownHostException(u.getHost());
					return new URL(System.getProperty("standins.platforms") + "/" + u.getHost() + u.getFile()).openConnection();
				}
			} : null);
		} catch (Error alreadySet) {
			// an earlier start in this JVM installed the routing; the property points it here now
		}
	}
}
