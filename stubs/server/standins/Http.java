// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in helper (test code, not the app): one HTTP request of the app, read the way an ASP.NET
 * page reads Request[]: parameters from the query and from a url-encoded or multipart form body;
 * file parts of a multipart body are kept in order.
 */
final class Http {
	final String path; // without leading slashes, repeated slashes folded
	final Map<String, String> params = new HashMap<>();
	final List<byte[]> files = new ArrayList<>();
	final Map<String, byte[]> namedFiles = new HashMap<>();

	Http(HttpExchange ex) throws IOException {
		java.net.URI uri = ex.getRequestURI(); // "GET //res/m/..." parses with "res" as authority
		String raw = (uri.getScheme() == null && uri.getRawAuthority() != null ? "/" + uri.getRawAuthority() : "") + uri.getRawPath();
		path = raw.replaceAll("/+", "/").replaceFirst("^/", "");
		form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data"))
			multipart(body, type.replaceFirst("(?s).*boundary=\"?([^\";]+)\"?.*", "$1"));
		else if (type.startsWith("application/x-www-form-urlencoded"))
			form(new String(body, StandardCharsets.ISO_8859_1));
	}

	String get(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	int num(String key, int def) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The first uploaded file, whatever its field name; null without one. */
	byte[] file() {
		return files.isEmpty() ? null : files.get(0);
	}

	private void form(String raw) {
		if (raw == null)
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() > 0)
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Percent-decodes as UTF-8; characters that came unencoded are kept as they are. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s, i + 1) && isHex(s, i + 2)) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+')
				out.write(' ');
			else if (c < 0x100 && c >= 0x80) // a raw byte that reached us as an ISO-8859-1 char
				out.write(c);
			else
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static boolean isHex(String s, int i) {
		return Character.digit(s.charAt(i), 16) >= 0;
	}

	private void multipart(byte[] body, String boundary) {
		byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing boundary
			int next = indexOf(body, sep, start);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2; // CRLF before the boundary
				byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
				String name = attr(head, "name");
				if (attr(head, "filename") != null) {
					files.add(data);
					if (name != null)
						namedFiles.put(name, data);
				} else if (name != null) // the app's UrlString holds every value in URL form
					params.put(name, decode(new String(data, StandardCharsets.UTF_8)));
			}
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** An HTTP server on the stand-ins' address, at a free port, handling requests on daemon threads. */
	static HttpServer serve(String threadName, HttpHandler handler) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandIns.HOST), 0), 0);
		http.createContext("/", handler);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, threadName);
			t.setDaemon(true);
			return t;
		}));
		http.start();
		return http;
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
