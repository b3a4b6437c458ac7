// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The front of the backend: the other version sends some values unencoded (setreglabel's
	 * labels, reg's tnick), raw UTF-8 in the request line, which an ASP.NET server takes and the
	 * JDK's HttpServer refuses (URISyntaxException). The front takes the connections, writes those
	 * bytes as %XX in the request line and hands the request to the HttpServer at port, one request a
	 * connection ("Connection: close" both ways). Returns its own port.
	 */
	static int front(final String host, final int port) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
		ImServer.daemon(() -> {
			while (true) {
				try {
					final Socket s = server.accept();
					ImServer.daemon(() -> relay(s, host, port));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	private static void relay(Socket client, String host, int port) {
		try (Socket c = client; Socket b = new Socket(host, port)) {
			final InputStream in = c.getInputStream();
			final OutputStream out = b.getOutputStream();
			out.write(head(in, true));
			out.flush();
			ImServer.daemon(() -> copy(in, out)); // the body, as it comes
			c.getOutputStream().write(head(b.getInputStream(), false));
			copy(b.getInputStream(), c.getOutputStream());
		} catch (IOException e) {
			// a side closed
		}
	}

	/** A head up to its blank line, with "Connection: close"; in a request line, bytes over 0x7f as %XX. */
	private static byte[] head(InputStream in, boolean request) throws IOException {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		boolean first = request;
		for (int c, end = 0; end < 4 && (c = in.read()) >= 0;) {
			end = c == '\r' ? (end == 2 ? 3 : 1) : c == '\n' && (end == 1 || end == 3) ? end + 1 : 0;
			first &= c != '\n';
			if (first && c > 0x7f)
				h.writeBytes(String.format("%%%02X", c).getBytes(StandardCharsets.US_ASCII));
			else
				h.write(c);
		}
		String s = h.toString(StandardCharsets.ISO_8859_1).replaceAll("(?i)\r\nConnection:[^\r]*", "");
		return (s.replaceFirst("\r\n\r\n$", "") + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void copy(InputStream in, OutputStream out) {
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// a side closed
		}
	}
}
