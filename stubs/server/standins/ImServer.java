// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's IM server (test code, not the app), written from WySocket: TCP port 1088;
 * a client logs in with 8 bytes (int32 LE 95599, int32 LE uid), then each read is one packet
 * "<from>|<to>|1001|0|em|<ttt>|<content>". The other version's ImActivity sends its text without the
 * type ("<from>|<to>|1001|0|em|<content>"): that is text (101), carried on with its type. A packet is
 * stored in the backend's message store and forwarded in one write to the receiver if connected,
 * else pushed.
 */
final class ImServer {
	static final int PORT = 1088, LOGIN = 95599;
	private final Backend backend;
	private final PushServer push;
	private final Map<Integer, Socket> online = new ConcurrentHashMap<>();

	ImServer(Backend backend, PushServer push) {
		this.backend = backend;
		this.push = push;
	}

	void start() throws IOException {
		final ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName(StandIns.HOST));
		daemon(() -> {
			while (true) {
				try {
					final Socket s = server.accept();
					daemon(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin-socket");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		int uid = 0;
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] login = new byte[8];
			in.readFully(login);
			ByteBuffer b = ByteBuffer.wrap(login).order(ByteOrder.LITTLE_ENDIAN);
			if (b.getInt() != LOGIN)
				return;
			uid = b.getInt();
			online.put(uid, s);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				deliver(Arrays.copyOf(buf, n));
		} catch (IOException e) {
			// connection ended
		} finally {
			online.remove(uid, s);
			close(s);
		}
	}

	boolean online(int uid) {
		return online.containsKey(uid);
	}

	/** Stores one packet and hands it to its receiver; a packet that is not of the form is dropped. */
	void deliver(byte[] packet) {
		String[] f = new String(packet, StandardCharsets.UTF_8).split("\\|", 7);
		int from, to, systype;
		String content;
		try {
			from = Integer.parseInt(f[0].trim());
			to = Integer.parseInt(f[1].trim());
			if (f.length == 7 && f[5].matches("<\\d+>")) {
				systype = Integer.parseInt(f[5].replaceAll("[<>]", ""));
				content = f[6];
			} else { // text without its type: both readers take "<101>|" and the whole rest
				systype = 101;
				content = f[5] + (f.length > 6 ? "|" + f[6] : "");
				packet = String.join("|", f[0], f[1], f[2], f[3], f[4], "<101>", content).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			return;
		}
		Backend.Msg m = backend.addMsg(from, to, systype, content, System.currentTimeMillis());
		Socket r = online.get(to);
		if (r != null) {
			try {
				synchronized (r) {
					OutputStream out = r.getOutputStream();
					out.write(packet);
					out.flush();
				}
				return;
			} catch (IOException e) {
				online.remove(to, r);
				close(r);
			}
		}
		push.push(to, from, backend.notice(m));
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
