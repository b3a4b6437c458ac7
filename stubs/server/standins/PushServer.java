// Stand-in for the app's servers (README "Stand-ins"): run by the tests and the start command, not part of the app.
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Stand-in for the app's push server (test code, not the app), written from com.zallarix.apn: the
 * client sends 48-byte little-endian frames (code, appid, encrypt flag, 32-byte device id, content
 * length 0) to log in and keep alive; a push is one write of code, appid 1001, 0, the device id, the
 * content length and the UTF-8 JSON {code:1000, guestid, hostid, msg}, at most 1024 bytes.
 */
final class PushServer {
	private final Backend backend;
	private final Map<Socket, String> devices = new ConcurrentHashMap<>(); // connection -> device id
	private ServerSocket server;

	PushServer(Backend backend) {
		this.backend = backend;
	}

	int start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName(StandIns.HOST));
		ImServer.daemon(() -> {
			while (true) {
				try {
					final Socket s = server.accept();
					ImServer.daemon(() -> serve(s));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] frame = new byte[48];
			while (true) {
				in.readFully(frame);
				String dev = new String(frame, 12, 32, StandardCharsets.US_ASCII);
				devices.put(s, dev.indexOf(0) >= 0 ? dev.substring(0, dev.indexOf(0)) : dev);
			}
		} catch (IOException e) {
			// connection ended
		} finally {
			devices.remove(s);
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	boolean online(int uid) {
		for (String dev : devices.values())
			if (Integer.valueOf(uid).equals(backend.deviceOwner(dev)))
				return true;
		return false;
	}

	/** Pushes msg from hostid to every connected device bound to guestid; true if one got it. */
	boolean push(int guestid, int hostid, String msg) {
		boolean sent = false;
		for (Map.Entry<Socket, String> e : devices.entrySet()) {
			Integer owner = backend.deviceOwner(e.getValue());
			if (owner == null || owner != guestid)
				continue;
			try {
				byte[] content = Backend.obj("code", 1000, "guestid", guestid, "hostid", hostid, "msg", msg).toString()
						.getBytes(StandardCharsets.UTF_8);
				for (int cut = msg.length(); content.length > 1024 - 48; cut--) // a push is at most 1024 bytes
					content = Backend.obj("code", 1000, "guestid", guestid, "hostid", hostid, "msg", msg.substring(0, cut))
							.toString().getBytes(StandardCharsets.UTF_8);
				byte[] id = new byte[32];
				byte[] dev = e.getValue().getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(dev, 0, id, 0, Math.min(32, dev.length));
				ByteBuffer b = ByteBuffer.allocate(48 + content.length).order(ByteOrder.LITTLE_ENDIAN);
				b.putInt(10000).putInt(1001).putInt(0).put(id).putInt(content.length).put(content);
				synchronized (e.getKey()) {
					OutputStream out = e.getKey().getOutputStream();
					out.write(b.array());
					out.flush();
				}
				sent = true;
			} catch (IOException | JSONException ex) {
				devices.remove(e.getKey());
			}
		}
		return sent;
	}
}
