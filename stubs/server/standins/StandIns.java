// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry to the stand-in servers (test code, not the app): the backend over HTTP, the IM server on
 * 127.0.0.1:1088 and the push server, all started once per class loader, with their state loaded
 * from stubs/server/seed.json (relative to the working directory, the project root under Maven).
 */
public final class StandIns {
	public static final String SEED = "stubs/server/seed.json";
	/** The loopback address the three listen on (-Dstandins.host=127.0.0.N lets runs share a machine). */
	public static final String HOST = System.getProperty("standins.host", "127.0.0.1");
	private static Backend backend;
	private static ImServer im;
	private static PushServer push;
	private static Platforms platforms;
	private static int httpPort, pushPort;

	private StandIns() {
	}

	/** Starts the three servers and loads the seed; later calls do nothing. */
	public static synchronized void start() {
		if (backend != null)
			return;
		try {
			Backend b = new Backend();
			b.load(seed());
			push = new PushServer(b);
			pushPort = push.start();
			im = new ImServer(b, push);
			im.start();
			httpPort = b.start();
			platforms = new Platforms();
			Platforms.route(HOST, platforms.start());
			backend = b;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		}
	}

	/** Starts the servers if needed and reloads the seed data (every earlier change is dropped). */
	public static synchronized void reset() {
		start();
		try {
			backend.load(seed());
			platforms.clear();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("seed did not load", e);
		}
	}

	/** The backend's base URL, ending with "/" (for UrlString.setUrlBase). */
	public static String baseUrl() {
		start();
		return "http://" + HOST + ":" + httpPort + "/";
	}

	/** The push server's port (for ConfigManager.port; its host is 127.0.0.1). */
	public static int pushPort() {
		start();
		return pushPort;
	}

	/** Binds a device token (its first 16 chars) to uid for push, as setone does. */
	public static void bindDevice(String deviceToken, int uid) {
		start();
		synchronized (backend) {
			backend.devices.put(deviceToken.substring(0, 16), uid);
		}
	}

	/**
	 * Sets a globalset value. The app offers an update only for "<edition>,<flag>" with an edition
	 * above its own: set("androidedition", "99,noforce") offers one, "99,forceupdate" forces it.
	 */
	public static void set(String key, String value) {
		start();
		synchronized (backend) {
			backend.settings.put(key, value);
		}
	}

	/**
	 * Signs an account in on a platform (host Platforms.QQ, SINA or TENCENT_WEIBO), as its client app
	 * or sign-in page does: returns the token it issues (valid 90 days), which the run hands to the
	 * app; the platform then answers that token with this profile (sex 1 male, 2 female; the avatar,
	 * a JPEG or null, is served at the profile's avatar URL).
	 */
	public static String signIn(String host, String id, String nick, int sex, byte[] avatar) {
		start();
		return platforms.signIn(host, id, nick, sex, avatar);
	}

	/** Sina's authorization code for a token that signIn issued: its sign-in page may redirect with a code, which the app exchanges. */
	public static String code(String token) {
		start();
		return platforms.code(token);
	}

	/** What the app posted to the platforms (path, from, its parameters but the token, pic), oldest first. */
	public static List<JSONObject> platformPosts() {
		start();
		synchronized (platforms) {
			return new ArrayList<>(platforms.posts);
		}
	}

	/** A user as the backend holds it: the userdetails fields, its labels by type, its logins ([tid, nick] by ttype), and "ident" (an avatar uploaded). */
	public static JSONObject user(int uid) {
		start();
		synchronized (backend) {
			Backend.User u = backend.users.get(uid);
			try {
				if (u == null)
					return null;
				JSONObject labels = new JSONObject(), logins = new JSONObject();
				for (Map.Entry<Integer, List<String>> e : u.labels.entrySet())
					labels.put(String.valueOf(e.getKey()), new JSONArray(e.getValue()));
				for (Map.Entry<Integer, String[]> e : u.logins.entrySet())
					logins.put(String.valueOf(e.getKey()), new JSONArray(Arrays.asList(e.getValue()).subList(0, 2))); // tid, nick
				return new JSONObject(u.p.toString()).put("labels", labels).put("logins", logins)
						.put("ident", backend.files.containsKey(Backend.ident(uid, "")));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The feedback texts the backend received (sets.aspx act=feedback), oldest first. */
	public static List<String> feedbacks() {
		start();
		List<String> l = new ArrayList<>();
		synchronized (backend) {
			for (JSONObject f : backend.feedbacks)
				l.add(f.optString("feed"));
		}
		return l;
	}

	/** The reports the backend received (sets.aspx act=report: its parameters and fromuid), oldest first. */
	public static List<JSONObject> reports() {
		start();
		synchronized (backend) {
			return new ArrayList<>(backend.reports);
		}
	}

	/** True while follower follows followed (user.aspx addcontact). */
	public static boolean follows(int follower, int followed) {
		start();
		synchronized (backend) {
			return backend.following(follower, followed);
		}
	}

	/** Adds a public voice of uid, posted now (a tone of vlong seconds), as its owner's app would. */
	public static void addVoice(int uid, String title, int vlong) {
		start();
		synchronized (backend) {
			backend.addVoice(null, uid, 0, 0, title, vlong, System.currentTimeMillis(), Backend.tone(vlong));
		}
	}

	/**
	 * Sends an IM message as another user, as that user's app would over the IM socket: payload is
	 * "<ttt>|<content>", e.g. "<101>|你好". It is stored, and forwarded to uid to (or pushed).
	 */
	public static void sendIm(int from, int to, String payload) {
		start();
		im.deliver(String.format("%d|%d|1001|0|em|%s", from, to, payload).getBytes(StandardCharsets.UTF_8));
	}

	/** True while uid's app is logged in on the IM socket (messages to uid are forwarded, not pushed). */
	public static boolean imOnline(int uid) {
		start();
		return im.online(uid);
	}

	/** True while a device bound to uid is connected to the push server and has sent its frame. */
	public static boolean pushOnline(int uid) {
		start();
		return push.online(uid);
	}

	private static JSONObject seed() throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
	}

	/** Runs the stand-ins until killed, printing where they listen. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend " + baseUrl() + "  im " + HOST + ":" + ImServer.PORT + "  push " + HOST + ":" + pushPort());
		Thread.currentThread().join();
	}
}
