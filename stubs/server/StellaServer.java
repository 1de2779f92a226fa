/*
 * Stand-in for the app's own server, which can't be had here: login.php, lcode.php,
 * chats.php, chat.php, send.php, updatestella.php, changelogstella.php and /stella/N.jar.
 * The MIDlet reaches it as its HTTP proxy (-Dhttp.proxyHost / -Dhttp.proxyPort), so
 * requests come with absolute URLs and are routed on the path, whatever the host.
 * State is kept in memory, seeded from data.json beside this file; the login code
 * that the real server sends by SMS is printed on the console. lcode.php refuses a
 * wrong code with 403, which the MIDlet reads as no reply, and so keeps no token.
 *
 * Usage: java -cp target/test-classes:<org.json jar> StellaServer PORT [DATA [RELEASES]]
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StellaServer implements HttpHandler {

	final JSONArray accounts;
	final JSONArray channels;
	/** every message and channel post; a message's id is its place here plus one */
	final List<JSONObject> messages = new ArrayList<>();
	/** token to account id, for each login asked for */
	final Map<String, Integer> tokens = new HashMap<>();
	/** token to the code that signs it in */
	final Map<String, String> codes = new HashMap<>();
	final Set<String> signedIn = new HashSet<>();
	final File releases;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;

	public StellaServer(File data, File releases) throws IOException {
		this.releases = releases;
		JSONObject seed = new JSONObject(Files.readString(data.toPath()));
		accounts = seed.getJSONArray("accounts");
		channels = seed.getJSONArray("channels");
		List<JSONObject> seeded = new ArrayList<>();
		for (Object m : seed.getJSONArray("messages")) {
			seeded.add((JSONObject) m);
		}
		for (Object c : channels) {
			for (Object p : ((JSONObject) c).getJSONArray("posts")) {
				seeded.add(((JSONObject) p).put("channel_id", ((JSONObject) c).getInt("id")));
			}
			((JSONObject) c).remove("posts");
		}
		seeded.sort(Comparator.comparingLong(m -> m.getLong("date")));
		for (JSONObject m : seeded) {
			add(m);
		}
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
		File releases = new File(args.length > 2 ? args[2] : "stubs/server/releases");
		int port = new StellaServer(data, releases).start(Integer.parseInt(args[0]));
		System.out.println("server stand-in on 127.0.0.1:" + port + ", releases in " + releases);
	}

	/** Starts serving on the port (0 for any free one) and gives the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	synchronized JSONObject add(JSONObject message) {
		messages.add(message.put("_", "message").put("id", messages.size() + 1));
		return message;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String token = query.get("token");
		try {
			if (path.endsWith("/login.php")) {
				login(exchange, query.get("number"));
			} else if (path.endsWith("/lcode.php")) {
				boolean right = codes.containsKey(token) && codes.get(token).equals(query.get("code"));
				if (right) {
					signedIn.add(token);
					codes.remove(token);
				}
				reply(exchange, right ? 200 : 403, right ? "ok" : "wrong code");
			} else if (path.endsWith("/updatestella.php")) {
				int build = latestBuild();
				reply(exchange, 200, build > 0 ? build + ".jar" : "");
			} else if (path.endsWith("/changelogstella.php")) {
				int build = latestBuild();
				reply(exchange, 200, build > 0 ? changelog(new File(releases, build + ".txt")) : "");
			} else if (path.startsWith("/stella/") && new File(releases, path.substring(8)).isFile()) {
				byte[] jar = Files.readAllBytes(new File(releases, path.substring(8)).toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
				exchange.sendResponseHeaders(200, jar.length);
				exchange.getResponseBody().write(jar);
				exchange.close();
			} else if (!signedIn.contains(token)
					&& (path.endsWith("/chats.php") || path.endsWith("/chat.php") || path.endsWith("/send.php"))) {
				reply(exchange, 401, "not signed in");
			} else if (path.endsWith("/chats.php")) {
				reply(exchange, 200, chats(tokens.get(token)).toString());
			} else if (path.endsWith("/chat.php")) {
				reply(exchange, 200, chat(tokens.get(token), query.get("id"), query.get("min_id")).toString());
			} else if (path.endsWith("/send.php")) {
				send(exchange, tokens.get(token), query.get("id"), query.get("text"));
			} else {
				reply(exchange, 404, "no such page");
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, "bad request: " + e.getMessage());
		}
	}

	private void login(HttpExchange exchange, String number) throws IOException {
		for (Object a : accounts) {
			if (((JSONObject) a).getString("phone").equals(number)) {
				String token = String.format("%032x", new java.math.BigInteger(128, random));
				String code = String.valueOf(10000 + random.nextInt(90000));
				tokens.put(token, ((JSONObject) a).getInt("id"));
				codes.put(token, code);
				System.out.println("code for " + number + ": " + code);
				reply(exchange, 200, token);
				return;
			}
		}
		reply(exchange, 200, "error: unknown number");
	}

	private void send(HttpExchange exchange, int me, String id, String text) throws IOException {
		if (id.startsWith("channel#")) {
			reply(exchange, 403, "channels take no posts");
			return;
		}
		add(new JSONObject().put("from_id", me).put("peer_id", Integer.parseInt(id))
				.put("date", System.currentTimeMillis() / 1000).put("message", text));
		reply(exchange, 200, "ok");
	}

	/** The dialogs of account me, newest first: one per account it has messages with, one per channel. */
	private JSONObject chats(int me) {
		JSONArray dialogs = new JSONArray();
		JSONArray top = new JSONArray();
		JSONArray users = new JSONArray();
		JSONArray chats = new JSONArray();
		Set<String> seen = new HashSet<>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			JSONObject m = messages.get(i);
			JSONObject peer;
			if (m.has("channel_id")) {
				peer = new JSONObject().put("_", "peerChannel").put("channel_id", m.getInt("channel_id"));
			} else if (m.getInt("from_id") == me || m.getInt("peer_id") == me) {
				int other = m.getInt("from_id") == me ? m.getInt("peer_id") : m.getInt("from_id");
				peer = new JSONObject().put("_", "peerUser").put("user_id", other);
			} else {
				continue;
			}
			if (!seen.add(peer.getString("_") + peer.opt("user_id") + peer.opt("channel_id"))) {
				continue;
			}
			dialogs.put(new JSONObject().put("peer", peer).put("top_message", m.getInt("id")));
			top.put(m);
			if (m.has("channel_id")) {
				chats.put(find(channels, m.getInt("channel_id")));
			} else {
				users.put(user(find(accounts, peer.getInt("user_id"))));
			}
		}
		return new JSONObject().put("dialogs", dialogs).put("messages", top).put("users", users).put("chats", chats);
	}

	/** The messages of account me with account or channel id, newer than minId, newest first. */
	JSONObject chat(int me, String id, String minId) {
		long after = minId != null && minId.matches("\\d+") ? Long.parseLong(minId) : 0;
		JSONArray list = new JSONArray();
		Set<Integer> senders = new HashSet<>();
		for (int i = messages.size() - 1; i >= 0 && messages.get(i).getInt("id") > after; i--) {
			JSONObject m = messages.get(i);
			boolean in = id.startsWith("channel#")
					? m.optInt("channel_id") == Integer.parseInt(id.substring(8))
					: !m.has("channel_id") && pair(m, me, Integer.parseInt(id));
			if (in) {
				list.put(m);
				if (m.has("from_id")) {
					senders.add(m.getInt("from_id"));
				}
			}
		}
		JSONArray users = new JSONArray();
		for (int sender : senders) {
			users.put(user(find(accounts, sender)));
		}
		return new JSONObject().put("messages", list).put("users", users);
	}

	private static boolean pair(JSONObject m, int a, int b) {
		int from = m.getInt("from_id");
		int to = m.getInt("peer_id");
		return (from == a && to == b) || (from == b && to == a);
	}

	private static JSONObject find(JSONArray list, int id) {
		for (Object o : list) {
			if (((JSONObject) o).getInt("id") == id) {
				return (JSONObject) o;
			}
		}
		throw new IllegalArgumentException("no such id " + id);
	}

	private static JSONObject user(JSONObject account) {
		return new JSONObject(account, "id", "first_name", "last_name");
	}

	private int latestBuild() {
		int latest = 0;
		String[] names = releases.list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("\\d+\\.jar")) {
				latest = Math.max(latest, Integer.parseInt(name.substring(0, name.length() - 4)));
			}
		}
		return latest;
	}

	/** The changelog as the app reads it: line breaks as <br>, non-ASCII percent-encoded UTF-8. */
	private static String changelog(File file) throws IOException {
		StringBuilder out = new StringBuilder();
		String text = file.isFile() ? Files.readString(file.toPath()).trim() : "";
		for (byte b : text.replace("\r", "").replace("\n", "<br>").getBytes(StandardCharsets.UTF_8)) {
			out.append(b < 0 ? String.format("%%%02X", b & 0xFF) : String.valueOf((char) b));
		}
		return out.toString();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
