// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the app's backend (test code, not the app): a small working HTTP server written from
 * the client's calls, holding users, voices, flowers, follows, comments,
 * tasks, IM messages and uploaded files in memory. It answers the program's calls and the other
 * version's (com.zallarix.lib, weiyu.act) from the same data. The acting user of a request is found
 * from its token (see uidOf).
 */
final class Backend {
	static final int ASSISTANT = 1000000;
	static final Set<String> NEEDS_LOGIN = new HashSet<>(Arrays.asList("upvoice", "opevoice", "comment",
			"completeinfo", "addcontact", "setident2", "setident", "setone", "getlogins", "bandlogin", "setlabels",
			"upload", "upload2", "imsession", "pageimmsg", "readmsg", "delsession", "checkunread", "dotask", "charge",
			"setreglabel", "contactvoice", "imusers", "dodetail"));
	private static final Map<Integer, byte[]> TONES = new HashMap<>();

	static final class User {
		final int uid;
		final JSONObject p; // the userdetails fields; birthday as yyyy-MM-dd
		final Map<Integer, String[]> logins = new TreeMap<>(); // ttype -> {tid, nick, expire, tpassport}
		final Map<Integer, List<String>> labels = new TreeMap<>();
		final Set<String> done = new HashSet<>(); // tids of the tasks done (say tasks and taskrand tasks)

		User(int uid, JSONObject p) {
			this.uid = uid;
			this.p = p;
		}
	}

	static final class Voice {
		String vid, title, desc = "";
		int uid, vtype, forid, vlong, sharenum, pub = 1; // pub 0: hidden by its owner (opevoice 11)
		long vtime, seq;
		byte[] audio; // the app's speex format
		final Map<Integer, Set<Integer>> ops = new HashMap<>(); // opetype 1 play, 2 god, 3 zan, 4 fen -> who did it
	}

	static final class Comment {
		String cguid, vid, content; // a voice comment's cguid is its audio's id
		int uid, vlong;
		long time;
		boolean voice;
	}

	static final class Msg {
		long id, time;
		int from, to, systype;
		String content;
		boolean read;
	}

	static final class Flower {
		String vid, vname;
		int from, to;
		long time, vtime;
	}

	private final User nobody = new User(0, new JSONObject());
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Voice> voices = new LinkedHashMap<>(); // oldest first
	final List<Msg> msgs = new ArrayList<>(); // oldest first
	final List<Flower> flowers = new ArrayList<>(); // oldest first
	final List<int[]> follows = new ArrayList<>(); // {follower, followed}, oldest first
	final List<Comment> comments = new ArrayList<>(); // oldest first
	final Map<String, byte[]> files = new HashMap<>(); // res/p/... avatars
	final Map<String, byte[]> media = new HashMap<>(); // upload ids -> voice or photo bytes
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<String, Integer> devices = new HashMap<>(); // 16-char device token -> uid
	final Map<String, Long> hidden = new HashMap<>(); // "uid:peer" -> last message id of a deleted session
	final Map<Integer, String> commentVoice = new HashMap<>(); // uid -> voice uploaded for a comment (act=upload), not yet commented
	final Map<String, JSONArray> sfiles = new HashMap<>(); // sets.aspx sfile: fname -> lines
	final Map<String, String> settings = new LinkedHashMap<>();
	final Map<String, Object> lastPick = new HashMap<>();
	final List<JSONObject> tasks = new ArrayList<>(), jokes = new ArrayList<>(), songs = new ArrayList<>();
	final List<JSONObject> reports = new ArrayList<>(), feedbacks = new ArrayList<>(), logs = new ArrayList<>();
	private final Random random = new Random();
	private long seq;
	private int nextUid;
	private HttpServer http;

	int start() throws IOException {
		http = Http.serve("standin-http", this::handle);
		return http.getAddress().getPort();
	}

	/** Replaces all state with the seed's. */
	synchronized void load(JSONObject seed) throws JSONException {
		for (Map<?, ?> m : Arrays.asList(users, voices, files, media, tokens, devices, hidden, commentVoice, sfiles, settings,
				lastPick))
			m.clear();
		for (List<?> l : Arrays.asList(msgs, flowers, follows, comments, tasks, jokes, songs, reports, feedbacks, logs))
			l.clear();
		nextUid = 10000; // seq goes on, so ids made after a reset differ from earlier ones
		JSONArray a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = new JSONObject(a.getJSONObject(i).toString());
			User u = new User((Integer) o.remove("uid"), o);
			JSONArray l = (JSONArray) o.remove("logins");
			for (int j = 0; l != null && j < l.length(); j++) {
				JSONArray t = l.getJSONArray(j); // [ttype, tid, nick, expire?, tpassport?]
				u.logins.put(t.getInt(0), new String[] { t.getString(1), t.getString(2), t.optString(3), t.optString(4) });
			}
			l = (JSONArray) o.remove("labels");
			for (int j = 0; l != null && j < l.length(); j++)
				u.labels.computeIfAbsent(l.getJSONArray(j).getInt(0), k -> new ArrayList<>()).add(l.getJSONArray(j).getString(1));
			l = (JSONArray) o.remove("done");
			for (int j = 0; l != null && j < l.length(); j++)
				u.done.add(l.getString(j));
			users.put(u.uid, u);
			if (u.uid != ASSISTANT)
				nextUid = Math.max(nextUid, u.uid + 1);
		}
		a = seed.getJSONArray("voices");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Voice v = addVoice(o.getString("vid"), o.getInt("uid"), o.getInt("vtype"), o.getInt("forid"), o.getString("title"),
					o.getInt("vlong"), parse(o.getString("vtime")), tone(o.getInt("vlong")));
			v.sharenum = o.optInt("sharenum");
			v.pub = o.optInt("pub", 1);
			v.desc = o.optString("desc");
		}
		a = seed.getJSONArray("flowers"); // [vid, sender, time]
		for (int i = 0; i < a.length(); i++)
			addFlower(voices.get(a.getJSONArray(i).getString(0)), a.getJSONArray(i).getInt(1), parse(a.getJSONArray(i).getString(2)));
		a = seed.getJSONArray("follows"); // [follower, followed]
		for (int i = 0; i < a.length(); i++)
			follows.add(new int[] { a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1) });
		a = seed.getJSONArray("comments"); // [cguid, vid, uid, content, vlong, time, havevoice]
		for (int i = 0; i < a.length(); i++) {
			JSONArray c = a.getJSONArray(i);
			addComment(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getInt(4), parse(c.getString(5)),
					c.getInt(6) == 1);
			if (c.getInt(6) == 1)
				media.put(c.getString(0), tone(c.getInt(4)));
		}
		a = seed.getJSONArray("messages"); // [from, to, systype, content, time, read]
		for (int i = 0; i < a.length(); i++) {
			JSONArray m = a.getJSONArray(i);
			addMsg(m.getInt(0), m.getInt(1), m.getInt(2), m.getString(3), parse(m.getString(4))).read = m.getInt(5) == 1;
		}
		for (String k : new String[] { "tasks", "jokes", "songs" }) {
			a = seed.getJSONArray(k);
			for (int i = 0; i < a.length(); i++)
				(k.equals("tasks") ? tasks : k.equals("jokes") ? jokes : songs).add(a.getJSONObject(i));
		}
		JSONObject s = seed.getJSONObject("files"); // sets.aspx sfile
		for (Iterator<String> it = s.keys(); it.hasNext();) {
			String k = it.next();
			sfiles.put(k, s.getJSONArray(k));
		}
		s = seed.getJSONObject("settings");
		for (Iterator<String> it = s.keys(); it.hasNext();) {
			String k = it.next();
			settings.put(k, s.getString(k));
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Http q = new Http(ex);
			Object r = q.path.startsWith("res/") ? file(q.path) : act(q);
			if (r == null)
				Http.reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (r instanceof byte[])
				Http.reply(ex, 200, q.path.startsWith("res/p/") || q.path.startsWith("res/m/") ? "image/jpeg" : "audio/wav", (byte[]) r);
			else
				Http.reply(ex, 200, "text/plain; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			Http.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Static files: avatars res/p/..., chat photos res/m/YYYY_MM/DD/<id>[_b].jpg, voices res/v/YYYY_MM/DD/<vid>. */
	private synchronized byte[] file(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("res/p/"))
			return files.get(path);
		if (path.startsWith("res/m/")) // <id>.jpg, and <id>_b.jpg for the full-size photo
			return media.get(name.replaceFirst("(_b)?\\.jpg$", ""));
		byte[] spx = path.startsWith("res/v/") ? audio(name) : null;
		return spx == null ? null : wav(spx);
	}

	synchronized Object act(Http q) throws JSONException {
		String act = q.get("act");
		if (act.isEmpty())
			act = q.path.toLowerCase(Locale.US).replaceFirst(".*/", "").replace(".aspx", "");
		String token = q.get("token");
		final int me = uidOf(token);
		User my = users.get(me);
		if (NEEDS_LOGIN.contains(act) && (me <= 1 || my == null))
			return answer(1001, "请先登录");
		JSONArray a = new JSONArray();
		switch (act) {
		// ---- user.aspx
		case "checkuser": {
			User u = byLogin(q.num("ttype", 0), q.get("tid"));
			if (u == null)
				return answer(1000, "0|0");
			if (!q.get("tpassport").isEmpty()) { // the platform's token of this sign-in
				u.logins.get(q.num("ttype", 0))[2] = q.get("expire");
				u.logins.get(q.num("ttype", 0))[3] = q.get("tpassport");
			}
			bind(token, u.uid);
			return answer(1000, u.uid + "|1");
		}
		case "reg": {
			int ttype = q.num("ttype", 0);
			String tid = q.get("tid"), nick = q.get("nickname").trim();
			if (ttype <= 0 || tid.isEmpty() || nick.isEmpty())
				return answer(1002, "注册信息不完整");
			if (byLogin(ttype, tid) != null)
				return answer(1003, "该帐号已注册");
			User u = new User(nextUid++, obj("sex", q.num("sex", 1), "nickname", nick, "golden", 0, "points", 0, "flower", 0,
					"birthday", day(q.get("birthday")), "province", q.num("provid", 0), "city", q.num("cityid", 0),
					"marry", q.num("marry", 1)));
			u.logins.put(ttype, new String[] { tid, q.get("tnick"), q.get("expire"), q.get("tpassport") });
			users.put(u.uid, u);
			bind(token, u.uid);
			return answer(1000, String.valueOf(u.uid));
		}
		case "userdetails": {
			User u = users.get(q.num("uid", me));
			if (u == null)
				return obj("msg", "用户不存在").toString();
			return new JSONObject(u.p.toString()).put("birthday", bday(u)).toString();
		}
		case "alllabels": {
			for (Map.Entry<Integer, List<String>> e : user(q.num("uid", me)).labels.entrySet())
				for (String l : e.getValue())
					a.put(obj("ltype", e.getKey(), "linfo", l));
			return a.toString();
		}
		case "setreglabel": // the registration's three labels: 性格, 职业, 爱情
			for (int t = 1; t <= 3; t++)
				if (!q.get("lbl" + t).trim().isEmpty())
					my.labels.put(t, new ArrayList<>(Arrays.asList(q.get("lbl" + t).trim())));
			return answer(1000, "");
		case "recuser": { // everyone but the asker and the assistant, most points first
			List<User> l = new ArrayList<>();
			for (User u : users.values())
				if (u.uid != me && u.uid != ASSISTANT)
					l.add(u);
			l.sort((x, y) -> Integer.compare(y.p.optInt("points"), x.p.optInt("points")));
			for (User u : page(l, q.num("page", 1), 10))
				a.put(userItem(u));
			return a.toString();
		}
		case "seasong": { // songs whose title or singer holds the key
			String key = q.get("key").trim();
			for (JSONObject o : songs)
				if (!key.isEmpty() && (o.optString("title").contains(key) || o.optString("singer").contains(key)))
					a.put(obj("id", o.getInt("sid"), "singer", o.optString("singer"), "sname", o.optString("title")));
			return a.toString();
		}
		case "getsong":
			for (JSONObject o : songs)
				if (o.getInt("sid") == q.num("songid", 0))
					return o.toString();
			return answer(1002, "歌曲不存在");
		case "completeinfo": {
			int f = q.num("fieldid", 0);
			String[] text = { null, null, "signature", "job", "hobby", "company", "university", "places", "introduce" };
			if (f >= 2 && f <= 8)
				my.p.put(text[f], q.get("val2"));
			else if (f == 9)
				my.p.put("marry", q.num("val1", 1));
			else if (f == 21)
				my.p.put("birthday", day(q.get("val2")));
			else if (f == 22)
				my.p.put("province", q.num("val1", 0)).put("city", q.num("val2", 0));
			else
				return answer(1002, "未知资料项");
			return answer(1000, "");
		}
		case "checkcontact":
			return answer(1000, following(me, q.num("guestid", 0)) ? "1" : "0");
		case "addcontact": {
			final int g = q.num("guestid", 0);
			if (!users.containsKey(g) || g == me)
				return answer(1002, "不能关注该用户");
			follows.removeIf(f -> f[0] == me && f[1] == g);
			if (q.num("ctype", 1) == 10)
				return answer(1000, "已取消关注");
			follows.add(new int[] { me, g });
			return answer(1000, "关注成功");
		}
		case "contactnum": {
			int u = q.num("uid", me), friends = 0, fans = 0;
			for (int[] f : follows) {
				friends += f[0] == u ? 1 : 0;
				fans += f[1] == u ? 1 : 0;
			}
			return answer(1000, obj("friendnum", friends, "fansnum", fans));
		}
		case "setident":
		case "setident2": {
			byte[] ident = q.namedFiles.containsKey("ident") ? q.namedFiles.get("ident") : q.file();
			if (ident == null || me < 1000)
				return answer(1002, "头像上传失败");
			files.put(ident(me, ""), ident);
			if (q.namedFiles.containsKey("origin"))
				files.put(ident(me, "_ori"), q.namedFiles.get("origin"));
			return answer(1000, "");
		}
		// ---- voice.aspx
		case "upvoice": {
			byte[] f = q.file();
			if (f == null || f.length == 0)
				return answer(1002, "录音文件为空");
			Voice v = addVoice(null, me, q.num("vtype", 0), q.num("forid", 0), q.get("title").trim(), q.num("vlong", 0),
					System.currentTimeMillis(), f);
			addPoints(my, 1, 0);
			return answer(1000, v.vid);
		}
		case "voicedetail": {
			Voice v = voices.get(q.get("vid"));
			if (v == null)
				return obj("msg", "语音不存在").toString();
			User u = user(v.uid);
			return obj("postuser", v.uid, "sex", u.p.optInt("sex"), "title", v.title, "pointnum", pointnum(v),
					"vlong", v.vlong, "vnum", topic(v).size(), "vtime", ts(v.vtime), "nickname", u.p.optString("nickname"),
					"vtype", v.vtype, "forid", v.forid, "sharenum", v.sharenum, "godnum", count(v, 2), "upnum", count(v, 3),
					"playnum", count(v, 1), "desc", v.desc, "birthday", bday(u), "pub", v.pub).toString();
		}
		case "opevoice": {
			Voice v = voices.get(q.get("vid"));
			int op = q.num("opetype", 0);
			if (v == null)
				return answer(1002, "语音不存在");
			if (op == 5) {
				if (v.uid != me)
					return answer(1003, "只能删除自己的语音");
				voices.remove(v.vid);
				comments.removeIf(c -> c.vid.equals(v.vid));
				return answer(1000, "删除成功");
			}
			if (op == 10 || op == 11) { // publish, hide
				if (v.uid != me)
					return answer(1003, "只能设置自己的语音");
				v.pub = op == 10 ? 1 : 0;
				return answer(1000, "");
			}
			if (op >= 1 && op <= 4) { // play, god, zan, fen: once per user
				if (op > 1 && v.uid == me)
					return answer(1003, "不能评价自己的语音");
				if (!v.ops.computeIfAbsent(op, k -> new HashSet<>()).add(me))
					return answer(1003, "已经操作过了");
				return answer(1000, "");
			}
			if (op != 6)
				return answer(1002, "未知操作");
			if (v.uid == me)
				return answer(1003, "不能给自己送花");
			if (my.p.optInt("flower") <= 0)
				return answer(1004, "鲜花不足");
			my.p.put("flower", my.p.optInt("flower") - 1);
			addFlower(v, me, System.currentTimeMillis());
			return answer(1000, "送花成功");
		}
		case "comment": {
			// a voice sent with it (the other version's upload), a text, or the voice the user
			// uploaded for a comment just before (the program: sets.aspx act=upload, then v=v2)
			if (!voices.containsKey(q.get("vid")))
				return answer(1002, "语音不存在");
			byte[] f = q.file();
			long now = System.currentTimeMillis();
			if (f != null && f.length > 0) {
				int vlong = q.num("vlong", seconds(f));
				String id = String.format("%08x%03x%05x", now / 1000, Math.min(vlong, 0xfff), ++seq & 0xfffff);
				media.put(id, f);
				addComment(id, q.get("vid"), me, "[语音]", vlong, now, true);
			} else if (!q.get("content").trim().isEmpty())
				addComment(String.format("%08x%08x", now / 1000, ++seq), q.get("vid"), me, q.get("content").trim(),
						q.num("vlong", 0), now, false);
			else if (commentVoice.containsKey(me)) {
				String id = commentVoice.remove(me);
				addComment(id, q.get("vid"), me, "[语音]", seconds(media.get(id)), now, true);
			} else
				return answer(1002, "评论内容为空");
			addPoints(my, 1, 0);
			return answer(1000, "");
		}
		case "getcomment": { // newest first, 10 a page
			List<Comment> l = new ArrayList<>();
			for (int i = comments.size() - 1; i >= 0; i--)
				if (comments.get(i).vid.equals(q.get("vid")))
					l.add(comments.get(i));
			for (Comment c : page(l, q.num("pageindex", 1), 10))
				a.put(obj("cguid", c.cguid, "vlong", c.vlong, "nickname", user(c.uid).p.optString("nickname"), "content",
						c.content, "commenttime", ts(c.time), "havevoice", c.voice ? 1 : 0));
			return a.toString();
		}
		case "personvoice": {
			// pub: 1 public (also without pub), 0 hidden, -1 all; only the owner sees hidden ones
			int uid = q.num("uid", me), pub = q.num("pub", 1);
			List<Voice> l = new ArrayList<>();
			for (Voice v : newestFirst())
				if (v.uid == uid && (v.pub == 1 || uid == me) && (pub == -1 || v.pub == pub))
					l.add(v);
			for (Voice v : page(l, q.num("page", 1), q.num("perpage", 8)))
				a.put(obj("vid", v.vid, "vtime", ts(v.vtime), "title", v.title, "godnum", count(v, 2), "up", count(v, 3),
						"pointnum", pointnum(v), "vlong", v.vlong));
			return a.toString();
		}
		case "dodetail": { // what the acting user did to the voice
			Voice v = voices.get(q.get("vid"));
			if (v == null)
				return answer(1002, "语音不存在");
			return answer(1000, obj("shanfen", did(v, 4, me), "zan", did(v, 3, me), "god", did(v, 2, me)));
		}
		case "recvoice": { // 2 神曲: songs, most god votes first; 3 随便听听: shuffled; 5 听听: newest
			int sort = q.num("sorttype", 0);
			List<Voice> l = new ArrayList<>();
			for (Voice v : newestFirst())
				if (v.pub == 1 && (sort == 3 || sort == 5 || (sort == 2 && v.vtype == 3)))
					l.add(v);
			if (sort == 2)
				l.sort((x, y) -> Integer.compare(count(y, 2), count(x, 2))); // stable: newest first among equals
			else if (sort == 3)
				Collections.shuffle(l, random);
			else if (sort != 5)
				return answer(1002, "未知排序");
			for (Voice v : page(l, q.num("pageindex", 1), 10)) {
				User u = user(v.uid);
				a.put(obj("name", u.p.optString("nickname"), "sex", u.p.optInt("sex"), "points", u.p.optInt("points"), "vid",
						v.vid, "length", v.vlong, "uid", v.uid, "title", v.title, "vtime", ts(v.vtime), "birthday", bday(u)));
			}
			return a.toString();
		}
		case "contactvoice": { // 1 the users I follow, 10 my fans; newest first
			List<Integer> l = contacts(me, q.num("contacttype", 1) == 10);
			for (int u : page(l, q.num("page", 1), q.num("pagesize", 20)))
				a.put(userItem(user(u)).put("betwo", following(me, u) && following(u, me) ? 1 : 0));
			return a.toString();
		}
		case "sharevoice": {
			Voice v = voices.get(q.get("vid"));
			if (v == null)
				return answer(1002, "语音不存在");
			v.sharenum++;
			return answer(1000, "");
		}
		case "onlyvoice": {
			String path = q.get("path");
			byte[] spx = audio(path.substring(path.lastIndexOf('/') + 1).replace(".wav", "")); // the other version's name
			return spx == null ? null : wav(spx);
		}
		// ---- sets.aspx
		case "globalset": {
			JSONObject o = obj("imserver", StandIns.HOST);
			for (Map.Entry<String, String> e : settings.entrySet())
				o.put(e.getKey(), e.getValue());
			return o.toString();
		}
		case "setone": {
			String dev = q.get("setstr");
			if (q.num("settype", 0) != 10001 || dev.length() < 16)
				return answer(1002, "设置项错误");
			devices.put(dev.substring(0, 16), me);
			return answer(1000, "");
		}
		case "getlogins":
			for (Map.Entry<Integer, String[]> e : my.logins.entrySet())
				a.put(obj("ttype", e.getKey(), "bandnick", e.getValue()[1], "expire", e.getValue()[2], "tpassport",
						e.getValue()[3]));
			return a.toString();
		case "bandlogin": {
			int tt = q.num("ttype", 0);
			User other = byLogin(tt, q.get("tid"));
			if ((tt != 1 && tt != 2) || q.get("tid").isEmpty())
				return answer(1002, "绑定帐号不存在");
			if (other != null && other != my)
				return answer(1003, "该帐号已绑定其他用户");
			my.logins.put(tt, new String[] { q.get("tid"), q.get("tdesc"), q.get("expire"), q.get("tpassport") });
			return answer(1000, "");
		}
		case "postlog": // the other version's open log: ptype 10000, pstr the device id
			logs.add(new JSONObject(q.params).put("fromuid", me).put("time", ts(System.currentTimeMillis())));
			return answer(1000, "");
		case "sfile": { // help pairs (qa), update notes (preupdate)
			JSONArray f = sfiles.get(q.get("fname"));
			return (f == null ? a : f).toString();
		}
		case "report":
		case "feedback":
			(act.equals("report") ? reports : feedbacks).add(new JSONObject(q.params).put("fromuid", me));
			return answer(1000, act.equals("report") ? "举报成功" : "反馈成功");
		case "setlabels": {
			List<String> l = new ArrayList<>();
			for (String s : q.get("labels").split("[,|]")) // the program joins with ",", the other version with "|"
				if (!s.trim().isEmpty())
					l.add(s.trim());
			my.labels.put(q.num("lbtype", 100), l);
			return answer(1000, "");
		}
		case "upload":
		case "upload2": {
			byte[] f = q.file();
			int type = act.equals("upload") ? 102 : q.num("type", 0);
			if (f == null || f.length == 0 || (type != 102 && type != 1))
				return answer(1002, "上传失败");
			long secs = System.currentTimeMillis() / 1000;
			String id;
			if (type == 102)
				id = String.format("%08x%03x%05x", secs, Math.min(q.num("vlong", 0), 0xfff), ++seq & 0xfffff);
			else {
				int[] wh = photoSize(f);
				do
					id = String.format("%08x%04x%04x", secs++, wh[0], wh[1]);
				while (media.containsKey(id));
			}
			media.put(id, f);
			if (act.equals("upload")) // the program's comment voice, commented next by voice.aspx comment
				commentVoice.put(me, id);
			return answer(1000, id);
		}
		// ---- cons.aspx
		case "imsession":
		case "imusers": { // the program pages by starttime (noread 1 = unread), the other version by page (noread = count)
			long before = q.get("starttime").isEmpty() ? Long.MAX_VALUE : parse(q.get("starttime"));
			Map<Integer, Msg> last = new LinkedHashMap<>();
			Map<Integer, Integer> unread = new HashMap<>();
			for (Msg m : msgs)
				if (visible(me, m)) {
					last.put(peer(me, m), m);
					if (m.to == me && !m.read)
						unread.merge(m.from, 1, Integer::sum);
				}
			List<Msg> l = new ArrayList<>(last.values());
			l.sort((x, y) -> Long.compare(y.time, x.time) != 0 ? Long.compare(y.time, x.time) : Long.compare(y.id, x.id));
			if (act.equals("imusers"))
				l = page(l, q.num("page", 1), 20);
			for (Msg m : l) {
				if (m.time / 1000 * 1000 >= before || a.length() >= 20)
					continue;
				User u = user(peer(me, m));
				List<Voice> cover = personVoices(u.uid);
				int n = unread.getOrDefault(u.uid, 0);
				a.put(obj("sex", u.p.optInt("sex"), "uid", u.uid, "nickname", u.p.optString("nickname"), "vid",
						cover.isEmpty() ? "" : cover.get(0).vid, "birthday", bday(u), "imtime", ts(m.time), "immsg", m.content,
						"noread", act.equals("imusers") ? n : Math.min(n, 1), "systype", m.systype, "points", u.p.optInt("points")));
			}
			return a.toString();
		}
		case "pageimmsg": {
			int peer = q.num("touser", 0);
			long before = q.get("starttime").isEmpty() ? Long.MAX_VALUE : parse(q.get("starttime"));
			List<Msg> l = new ArrayList<>();
			for (Msg m : msgs)
				if (visible(me, m) && peer(me, m) == peer && m.time < before)
					l.add(m);
			for (Msg m : l.subList(Math.max(0, l.size() - Math.max(1, q.num("pagesize", 10))), l.size()))
				a.put(obj("senduser", m.from, "message", m.content, "sendtime", ts(m.time), "forid", 0, "forguid", "",
						"systype", m.systype));
			return a.toString();
		}
		case "readmsg":
			for (Msg m : msgs)
				if (m.to == me && m.from == q.num("fromuid", 0))
					m.read = true;
			return answer(1000, "");
		case "delsession": {
			int g = q.num("guestid", 0);
			long last = 0;
			for (Msg m : msgs)
				if (visible(me, m) && peer(me, m) == g)
					last = m.id;
			hidden.put(me + ":" + g, last);
			return answer(1000, "");
		}
		case "checkunread": {
			int n = 0;
			for (Msg m : msgs)
				n += m.to == me && !m.read && visible(me, m) ? 1 : 0;
			return answer(1000, String.valueOf(n));
		}
		case "recnick": { // unused nicknames: a 性格 label of the data + 的 + a short song title
			Set<String> used = new HashSet<>(), adj = new LinkedHashSet<>();
			for (User u : users.values()) {
				used.add(u.p.optString("nickname"));
				adj.addAll(u.labels.getOrDefault(1, Collections.emptyList()));
			}
			List<String> l = new ArrayList<>();
			for (String x : adj)
				for (JSONObject o : songs)
					if (o.optString("title").length() <= 3 && !used.contains(x + "的" + o.optString("title")))
						l.add(x + "的" + o.optString("title"));
			Collections.shuffle(l, random);
			return answer(1000, String.join(",", l.subList(0, Math.min(6, l.size()))));
		}
		case "taskrand": { // a task of the type, on someone else's voice, that the user has not done
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : tasks) {
				Voice v = voices.get(o.optString("voiceid"));
				if (o.optInt("ttype") == q.num("tasktype", 0) && v != null && v.uid != me
						&& (my == null || !my.done.contains(o.optString("tid"))))
					l.add(o);
			}
			JSONObject t = pick(l, "tid", token + "|task" + q.num("tasktype", 0));
			if (t == null)
				return answer(1001, "暂时没有新任务了");
			Voice v = voices.get(t.getString("voiceid"));
			return obj("tid", t.getInt("tid"), "ttype", t.getInt("ttype"), "ttime", ts(v.vtime), "vlong", v.vlong, "title",
					t.getString("title"), "voiceid", v.vid).toString();
		}
		case "getjoke": {
			JSONObject j = pick(jokes, "id", token + "|joke");
			return (j == null ? a : a.put(j)).toString();
		}
		case "randsong": {
			JSONObject s = pick(songs, "sid", token + "|song");
			return (s == null ? new JSONObject() : s).toString();
		}
		case "dotask": {
			JSONObject task = null;
			for (JSONObject o : tasks)
				if (o.optString("tid").equals(q.get("tid")))
					task = o;
			if (task == null)
				return answer(1002, "任务不存在");
			boolean guess = task.optInt("ttype") == 1; // answered with a text reply, the others with a voice
			if (!guess && q.file() == null)
				return answer(1002, "录音文件为空");
			if (!my.done.add(task.optString("tid")))
				return answer(1003, "任务已完成");
			if (!guess) {
				addPoints(my, task.getInt("points"), task.getInt("weidian"));
				return answer(1000, "");
			}
			boolean right = q.get("reply").trim().contains(task.getString("answer"));
			int points = right ? task.getInt("points") : 0, golden = right ? task.getInt("weidian") : 0;
			addPoints(my, points, golden);
			return answer(1000, points + "|" + golden + "|" + (right ? 1 : 0));
		}
		// ---- api/1
		case "charge": {
			int n = q.num("flowernum", 0), cost = n / Math.max(1, q.num("rates", 5));
			if (n <= 0)
				return answer(1002, "兑换数量错误");
			if (cost > my.p.optInt("golden"))
				return answer(1004, "微点不足");
			my.p.put("golden", my.p.optInt("golden") - cost).put("flower", my.p.optInt("flower") + n);
			return answer(1000, "兑换成功");
		}
		case "receiveflower":
		case "sendflower": {
			boolean rec = act.equals("receiveflower");
			int uid = q.num("uid", me), total = 0;
			Map<String, JSONObject> groups = new LinkedHashMap<>(); // one row per voice and other user
			for (int i = flowers.size() - 1; i >= 0; i--) {
				Flower f = flowers.get(i);
				if ((rec ? f.to : f.from) != uid)
					continue;
				total++;
				User o = user(rec ? f.from : f.to);
				JSONObject g = groups.get(f.vid + ":" + o.uid);
				if (g != null)
					g.put("flowernum", g.getInt("flowernum") + 1); // the client shows flowernum + 1
				else
					groups.put(f.vid + ":" + o.uid, obj("vid", f.vid, "uid", o.uid, "recuser", f.to, "senduser", f.from,
							"sex", o.p.optInt("sex"), "vname", f.vname, "sendtime", ts(f.time), "unick", o.p.optString("nickname"),
							"flowernum", 0, "vtime", ts(f.vtime)));
			}
			return answer(1000, obj("tnum", total, "datas", new JSONArray(page(new ArrayList<>(groups.values()),
					q.num("pageindex", 1), q.num("pagesize", 15)))));
		}
		case "contacts": {
			List<Integer> l = contacts(q.num("uid", me), q.num("ctype", 1) == 10);
			for (int u : page(l, q.num("page", 1), q.num("pagesize", 15))) {
				User o = user(u);
				a.put(obj("uid", u, "nickname", o.p.optString("nickname"), "sex", o.p.optInt("sex"), "birthday", bday(o),
						"provid", o.p.optInt("province"), "cityid", o.p.optInt("city")));
			}
			return answer(1000, a);
		}
		case "stopicvoice": {
			Voice v = voices.get(q.get("voiceid"));
			if (v == null)
				return answer(1002, "语音已删除");
			for (Voice w : topic(v))
				a.put(obj("vid", w.vid, "uid", w.uid, "sex", user(w.uid).p.optInt("sex")));
			return answer(1000, a);
		}
		case "wy_tingting": {
			long after = Long.MAX_VALUE; // the cursor is the last item's seq
			if (q.get("pagetime").matches("\\d+"))
				after = Long.parseLong(q.get("pagetime"));
			int size = Math.max(1, q.num("pagesize", 15));
			for (Voice v : newestFirst()) {
				if (v.seq >= after || a.length() >= size || v.pub == 0)
					continue;
				User u = user(v.uid);
				a.put(obj("vid", v.vid, "uid", v.uid, "sex", u.p.optInt("sex"), "birthday", bday(u), "title", v.title,
						"flowernum", flowersOn(v.vid), "sharenum", v.sharenum, "length", v.vlong, "lasttime",
						String.valueOf(v.seq), "vtime", ts(v.vtime), "vtype", v.vtype));
			}
			return answer(1000, a);
		}
		case "wy_shuoshuo": { // the say tasks (tname), not the voice tasks of taskrand
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject o : tasks)
				if (o.has("tname") && (my == null || !my.done.contains(o.getString("tid"))))
					l.add(o);
			return answer(1000, new JSONArray(page(l, q.num("pageindex", 1), q.num("pagesize", 15))));
		}
		default:
			return answer(1002, "未知操作");
		}
	}

	// ---- IM store (used by the IM server)

	synchronized Msg addMsg(int from, int to, int systype, String content, long time) {
		Msg m = new Msg();
		m.id = ++seq;
		m.from = from;
		m.to = to;
		m.systype = systype;
		m.content = content;
		m.time = time;
		msgs.add(m);
		return m;
	}

	/** The notification text of a message: sender's nickname and a short form of the content. */
	synchronized String notice(Msg m) {
		String[] kinds = { "[语音]", "[微趣音]", "[位置]", "[照片]", "[求照片]" };
		String text = m.systype >= 102 && m.systype <= 106 ? kinds[m.systype - 102]
				: m.systype == 107 ? m.content.split("\\|")[0] : m.content;
		return user(m.from).p.optString("nickname") + "：" + text;
	}

	synchronized Integer deviceOwner(String dev) {
		return dev.length() < 16 ? null : devices.get(dev.substring(0, 16));
	}

	// ---- helpers

	/**
	 * The acting uid of a request: the uid bound to its token, else the uid the token carries
	 * (the app's token is its uid encrypted with DesUtil, as its server reads it); 0 for none.
	 */
	private int uidOf(String token) {
		Integer t = tokens.get(token);
		if (t != null || token.isEmpty())
			return t == null ? 0 : t;
		try {
			return Integer.parseInt(new com.zallarix.weiyu.utils.DesUtil().decryptStr(token));
		} catch (Exception e) {
			return 0;
		}
	}

	/** checkuser and reg bind the request's token to the uid (an empty token names nobody). */
	private void bind(String token, int uid) {
		if (!token.isEmpty())
			tokens.put(token, uid);
	}

	private User user(int uid) {
		User u = users.get(uid);
		return u == null ? nobody : u;
	}

	private User byLogin(int ttype, String tid) {
		for (User u : users.values()) {
			String[] l = u.logins.get(ttype);
			if (l != null && l[0].equals(tid))
				return u;
		}
		return null;
	}

	boolean following(int from, int to) {
		for (int[] f : follows)
			if (f[0] == from && f[1] == to)
				return true;
		return false;
	}

	private static int peer(int me, Msg m) {
		return m.from == me ? m.to : m.from;
	}

	private boolean visible(int me, Msg m) {
		return (m.from == me || m.to == me) && m.id > hidden.getOrDefault(me + ":" + peer(me, m), 0L);
	}

	Voice addVoice(String vid, int uid, int vtype, int forid, String title, int vlong, long vtime, byte[] audio) {
		Voice v = new Voice();
		v.seq = ++seq;
		v.vid = vid != null ? vid : String.format("%08x%08x", vtime / 1000, v.seq);
		v.uid = uid;
		v.vtype = vtype;
		v.forid = forid;
		v.title = title;
		v.vlong = vlong;
		v.vtime = vtime;
		v.audio = audio;
		voices.put(v.vid, v);
		return v;
	}

	private void addFlower(Voice v, int from, long time) {
		Flower f = new Flower();
		f.vid = v.vid;
		f.vname = v.title;
		f.vtime = v.vtime;
		f.from = from;
		f.to = v.uid;
		f.time = time;
		flowers.add(f);
	}

	private int flowersOn(String vid) {
		int n = 0;
		for (Flower f : flowers)
			n += f.vid.equals(vid) ? 1 : 0;
		return n;
	}

	private List<Voice> newestFirst() {
		List<Voice> l = new ArrayList<>(voices.values());
		Collections.reverse(l);
		return l;
	}

	/** A user's public voices, newest first. */
	private List<Voice> personVoices(int uid) {
		List<Voice> l = new ArrayList<>();
		for (Voice v : newestFirst())
			if (v.uid == uid && v.pub == 1)
				l.add(v);
		return l;
	}

	/** The voices that share v's topic (vtype, forid, title), newest first: the public ones and v. */
	private List<Voice> topic(Voice v) {
		List<Voice> l = new ArrayList<>();
		for (Voice w : newestFirst())
			if (w.vtype == v.vtype && w.forid == v.forid && w.title.equals(v.title) && (w.pub == 1 || w == v))
				l.add(w);
		return l;
	}

	/** The users uid follows (or, fans, who follow uid), newest follow first. */
	private List<Integer> contacts(int uid, boolean fans) {
		List<Integer> l = new ArrayList<>();
		for (int i = follows.size() - 1; i >= 0; i--)
			if (follows.get(i)[fans ? 1 : 0] == uid)
				l.add(follows.get(i)[fans ? 0 : 1]);
		return l;
	}

	/** How many users did opetype op (1 play, 2 god, 3 zan, 4 fen) on v. */
	private static int count(Voice v, int op) {
		return v.ops.getOrDefault(op, Collections.emptySet()).size();
	}

	private static int did(Voice v, int op, int uid) {
		return v.ops.getOrDefault(op, Collections.emptySet()).contains(uid) ? 1 : 0;
	}

	/** The points a voice got: its flowers (opevoice 6) and fens (opevoice 4). */
	private int pointnum(Voice v) {
		return flowersOn(v.vid) + count(v, 4);
	}

	private void addComment(String cguid, String vid, int uid, String content, int vlong, long time, boolean voice) {
		Comment c = new Comment();
		c.cguid = cguid;
		c.vid = vid;
		c.uid = uid;
		c.content = content;
		c.vlong = vlong;
		c.time = time;
		c.voice = voice;
		comments.add(c);
	}

	/** A user as the other version's user lists read it (UserItem): its newest public voice, a label of types 1..3. */
	private JSONObject userItem(User u) throws JSONException {
		List<Voice> cover = personVoices(u.uid);
		JSONObject o = obj("uid", u.uid, "nickname", u.p.optString("nickname"), "sex", u.p.optInt("sex"), "points",
				u.p.optInt("points"), "birthday", bday(u), "signature", u.p.optString("signature"), "vid",
				cover.isEmpty() ? "" : cover.get(0).vid);
		for (int t = 1; t <= 3; t++)
			o.put("lbl" + t, u.labels.getOrDefault(t, Collections.emptyList()).isEmpty() ? "" : u.labels.get(t).get(0));
		return o;
	}

	private byte[] audio(String id) {
		Voice v = voices.get(id);
		return v != null ? v.audio : media.get(id);
	}

	private static void addPoints(User u, int points, int golden) throws JSONException {
		u.p.put("points", u.p.optInt("points") + points).put("golden", u.p.optInt("golden") + golden);
	}

	/** A random item, other than the one this token got last time when there is another. */
	private JSONObject pick(List<JSONObject> list, String idKey, String key) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : list)
			if (list.size() == 1 || !o.opt(idKey).equals(lastPick.get(key)))
				l.add(o);
		if (l.isEmpty())
			return null;
		JSONObject o = l.get(random.nextInt(l.size()));
		lastPick.put(key, o.opt(idKey));
		return o;
	}

	private static <T> List<T> page(List<T> l, int page, int size) {
		size = Math.max(1, size);
		int from = Math.max(0, (Math.max(1, page) - 1) * size);
		return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + size));
	}

	static String ident(int uid, String suffix) {
		String s = String.valueOf(uid);
		return "res/p/" + s.substring(0, 4) + "/" + s.substring(4) + suffix + ".jpg";
	}

	private static String bday(User u) {
		return u.p.optString("birthday", "1990-01-01") + " 00:00:00";
	}

	private static String day(String s) {
		return s.length() >= 10 ? s.substring(0, 10) : "1990-01-01";
	}

	static String ts(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t);
	}

	/** Parses yyyy-MM-dd HH:mm:ss or yyyy-MM-dd HH:mm; an unparsable value is "now". */
	static long parse(String s) {
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" }) {
			try {
				return new SimpleDateFormat(f, Locale.US).parse(s.trim()).getTime();
			} catch (ParseException e) {
				// next format
			}
		}
		return System.currentTimeMillis();
	}

	static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	static String answer(int code, Object msg) throws JSONException {
		return obj("code", code, "msg", msg).toString();
	}

	/** Chat photo size for its id: the picture's size, fitted into 120 x 120. */
	private static int[] photoSize(byte[] img) {
		try {
			BufferedImage b = javax.imageio.ImageIO.read(new ByteArrayInputStream(img));
			if (b != null) {
				double k = Math.min(1.0, 120.0 / Math.max(b.getWidth(), b.getHeight()));
				return new int[] { Math.max(1, (int) (b.getWidth() * k)), Math.max(1, (int) (b.getHeight() * k)) };
			}
		} catch (IOException e) {
			// not a picture javax.imageio knows
		}
		return new int[] { 120, 120 };
	}

	/**
	 * Decodes the app's voice file (frames of 1 length byte + one Speex narrowband frame, see
	 * src/main/jni/speex_jni.c) into a WAV file: RIFF, PCM 8000 Hz mono 16-bit.
	 */
	static byte[] wav(byte[] spx) {
		SpeexDecoder d = new SpeexDecoder();
		d.init(0, 8000, 1, false);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		byte[] buf = new byte[640];
		for (int p = 0; p < spx.length; p += 1 + (spx[p] & 0xff)) {
			int n = spx[p] & 0xff;
			if (n == 0 || p + 1 + n > spx.length)
				break;
			try {
				d.processData(spx, p + 1, n);
			} catch (StreamCorruptedException e) {
				break;
			}
			pcm.write(buf, 0, d.getProcessedData(buf, 0));
		}
		ByteBuffer h = ByteBuffer.allocate(44 + pcm.size()).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.size()).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		h.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.size()).put(pcm.toByteArray());
		return h.array();
	}

	/** The seconds of a voice file in the app's format (20 ms a frame), at least 1. */
	static int seconds(byte[] spx) {
		int frames = 0;
		for (int p = 0; spx != null && p < spx.length && spx[p] != 0; p += 1 + (spx[p] & 0xff))
			frames++;
		return Math.max(1, (frames + 25) / 50);
	}

	/** A seed voice's audio: a 440 Hz tone of the given seconds in the app's voice file format. */
	static synchronized byte[] tone(int seconds) {
		return TONES.computeIfAbsent(seconds, s -> {
			SpeexEncoder e = new SpeexEncoder();
			e.init(0, 5, 8000, 1);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] pcm = new byte[320], buf = new byte[256];
			for (int f = 0; f < s * 50; f++) {
				for (int i = 0; i < 160; i++) {
					short v = (short) (3000 * Math.sin(2 * Math.PI * 440 * (f * 160 + i) / 8000.0));
					pcm[2 * i] = (byte) v;
					pcm[2 * i + 1] = (byte) (v >> 8);
				}
				e.processData(pcm, 0, 320);
				int n = e.getProcessedData(buf, 0);
				out.write(n);
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		});
	}
}
