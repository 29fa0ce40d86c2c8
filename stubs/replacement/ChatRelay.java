// Replacement for the practice chat server (not available here): text-line relay on 127.0.0.1.
package replacement;

import static replacement.Store.str;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the chat server that ChatThread reaches over MINA text lines: a login line maps a
 * mid to its connection (latest wins), "q" is answered "p", JSON lines are relayed to the
 * connection of their "to", a match request (action 17) without a partner gets an idle one or
 * action 20, pairs are kept by "chatid" from action 19, and a closed connection marks its user
 * offline in the shared Store.
 */
public class ChatRelay {
	final Store s;
	final ServerSocket server;
	final Map<String, Conn> byMid = new HashMap<>();
	/** chatid -> the two mids */
	final Map<String, String[]> pairs = new HashMap<>();

	class Conn {
		final Socket so;
		final OutputStream out;
		String mid = "";
		JsonObject login = new JsonObject();

		Conn(Socket so) throws IOException {
			this.so = so;
			out = so.getOutputStream();
		}

		synchronized void send(String line) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				// the reader side sees the closed socket and cleans up
			}
		}
	}

	public ChatRelay(Store s, int port) throws IOException {
		this.s = s;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(() -> {
			while (true) {
				try {
					Socket so = server.accept();
					daemon(() -> serve(so));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "chat");
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket so) {
		Conn c = null;
		try {
			c = new Conn(so);
			so.setSoTimeout(90000);
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null;) handle(c, line.trim());
		} catch (IOException e) {
			// closed or silent for 90 s
		}
		try {
			so.close();
		} catch (IOException e) {
		}
		if (c != null) closed(c);
	}

	synchronized void handle(Conn c, String line) {
		if (line.equals("q")) c.send("p");
		if (!line.startsWith("{")) return;
		JsonObject o = Store.obj(line);
		if (!o.has("action") && o.has("connect")) {
			c.login = o;
			c.mid = str(o, "mid");
			if (!c.mid.isEmpty()) {
				byMid.put(c.mid, c);
				synchronized (s) {
					s.online.add(c.mid);
				}
			}
			return;
		}
		String from = c.mid.isEmpty() ? str(o, "from") : c.mid, to = str(o, "to"), chatid = str(o, "chatid");
		int action = (int) Store.num(str(o, "action"), 0);
		if (action == 17 || action == 19)
			for (String k : new String[] {"mid", "screen_name", "icon_url", "user_gender"})
				if (!o.has(k) && c.login.has(k)) o.add(k, c.login.get(k));
		if (action == 17 && (to.isEmpty() || to.equals(from))) {
			to = partner(from, str(c.login, "topicid"));
			o.addProperty("to", to);
		}
		if (action == 19) pairs.put(chatid, new String[] {from, to});
		if (chatid.isEmpty())
			for (Map.Entry<String, String[]> e : pairs.entrySet())
				if (e.getValue()[0].equals(from) && e.getValue()[1].equals(to) || e.getValue()[1].equals(from) && e.getValue()[0].equals(to)) o.addProperty("chatid", e.getKey());
		if (action == 24) pairs.remove(chatid);
		Conn t = byMid.get(to);
		if (t == null && action == 17) c.send(Store.o("action", 20, "to", from).toString());
		String out = o.toString();
		if (t != null && out.getBytes(StandardCharsets.UTF_8).length < 1024) t.send(out);
	}

	/** A connected user who is in no pair, preferably of the same topic; "" when nobody is free. */
	String partner(String from, String topic) {
		String any = "";
		for (Conn x : byMid.values()) {
			if (x.mid.equals(from) || pairs.values().stream().anyMatch(p -> p[0].equals(x.mid) || p[1].equals(x.mid))) continue;
			if (str(x.login, "topicid").equals(topic)) return x.mid;
			if (any.isEmpty()) any = x.mid;
		}
		return any;
	}

	synchronized void closed(Conn c) {
		if (c.mid.isEmpty() || byMid.get(c.mid) != c) return;
		byMid.remove(c.mid);
		pairs.values().removeIf(p -> p[0].equals(c.mid) || p[1].equals(c.mid));
		synchronized (s) {
			s.online.remove(c.mid);
		}
	}
}
