/*
 * Stand-in for the app's server, https://api.example (JDK only, state in memory).
 * Run: java -Djdk.net.hosts.file=stubs/hosts stubs/server/example/api/ApiServer.java
 *   (from the project root, as root for port 443; it listens where the hosts file puts api.example)
 * Tests: ApiServer.ensureStarted() starts it in the test JVM unless something already listens.
 * TLS key: stubs/api.example.p12 (PKCS12, password "itzme-stub", SAN dns:api.example).
 * Requests are forms (POST body or query) naming the user by uuid, token or fbid; answers are JSON.
 * A phone registration prints its PIN on standard output, where the text message would bring it.
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

	static final String KEY_STORE = "stubs/api.example.p12";
	static final char[] PASSWORD = "itzme-stub".toCharArray();
	static final DateTimeFormatter TIME = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	static class User {
		String uuid, fbid, name, email, token, pushToken, platform;
		String phone; // verified number, digits only
		String pendingPhone, pin;
	}

	static class Message {
		String id, type, from, group, text;
		byte[] content;
		long created;
	}

	/** One stored copy of a message for one recipient key ("fb:<id>" or "phone:<digits>"). */
	static class Delivery {
		Message message;
		boolean fetched;
	}

	static final List<User> users = new ArrayList<>();
	static final Map<String, List<Delivery>> inbox = new LinkedHashMap<>();
	static final List<Map<String, String>> logs = new ArrayList<>();
	static final SecureRandom random = new SecureRandom();
	static HttpsServer server;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("api.example stand-in listening on " + server.getAddress());
	}

	/**
	 * Starts the server unless port 443 is taken, which is taken to mean it is running already.
	 * It starts from a daemon thread, so its threads don't keep the test JVM alive.
	 */
	public static synchronized void ensureStarted() {
		if (server != null) {
			return;
		}
		Exception[] failure = new Exception[1];
		Thread starter = new Thread(() -> {
			try {
				start();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// a BindException: another copy (another class loader or process) serves the port
		if (failure[0] != null && !(failure[0] instanceof BindException)) {
			throw new IllegalStateException("api.example stand-in failed to start", failure[0]);
		}
	}

	static void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "api.example");
			t.setDaemon(true);
			return t;
		}));
		https.createContext("/", ApiServer::handle);
		https.start();
		server = https;
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/pictures/") && path.endsWith(".png")) {
				send(exchange, 200, "image/png", png(path.substring(10, path.length() - 4)));
				return;
			}
			Map<String, String> params = new LinkedHashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			String route = path.startsWith("/api/") ? path.substring(5).replaceAll("/+$", "") : "";
			Map<String, Object> answer;
			synchronized (users) {
				answer = answer(route, params);
			}
			int status = answer == null ? 404 : 200;
			if (answer == null) {
				answer = error(4040, "no such call: " + path);
			}
			send(exchange, status, "application/json", json(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "application/json",
					json(error(5000, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The answer of one API call, or null for an unknown route. */
	static Map<String, Object> answer(String route, Map<String, String> p) {
		if (route.equals("register/facebook")) {
			return registerFacebook(p);
		}
		if (!List.of("register/phone", "verify/phone", "check/friends", "check/phone", "update",
				"upload/voice", "upload/text", "upload/image", "download/voice", "download/text",
				"download/image", "log").contains(route)) {
			return null;
		}
		User user = findUser(p);
		if (user == null) {
			return error(4001, "unknown user");
		}
		switch (route) {
			case "register/phone":
				return registerPhone(user, digits(p.get("phone")));
			case "verify/phone":
				return verifyPhone(user, digits(p.get("phone")), p.get("pin_code"));
			case "check/friends":
				return checkFriends(p.get("contacts"));
			case "check/phone":
				return checkPhone(digits(p.get("phone")));
			case "update":
				return update(user, p.get("since"));
			case "log":
				return log(p);
			default:
				String kind = route.substring(route.indexOf('/') + 1);
				return route.startsWith("upload/") ? upload(user, kind, p) : download(user, kind, p.get("msg"));
		}
	}

	static Map<String, Object> registerFacebook(Map<String, String> p) {
		String fbid = p.get("fbid");
		if (empty(fbid)) {
			return error(4000, "fbid missing");
		}
		User user = userBy(u -> fbid.equals(u.fbid));
		if (user == null) {
			user = new User();
			user.uuid = UUID.randomUUID().toString();
			user.fbid = fbid;
			users.add(user);
		}
		user.name = p.get("name");
		user.email = p.get("email");
		user.token = p.get("token");
		user.pushToken = p.get("push_token");
		user.platform = p.get("platform");
		Map<String, Object> answer = success();
		answer.put("uuid", user.uuid);
		return answer;
	}

	static Map<String, Object> registerPhone(User user, String phone) {
		if (empty(phone)) {
			return error(4000, "phone missing");
		}
		if (userBy(u -> u != user && phone.equals(u.phone)) != null) {
			return error(4003, "the number is verified by another user");
		}
		user.pendingPhone = phone;
		user.pin = String.format("%04d", random.nextInt(10000));
		System.out.println("SMS to +" + phone + ": PIN " + user.pin);
		return success();
	}

	static Map<String, Object> verifyPhone(User user, String phone, String pin) {
		if (user.pin == null || !user.pin.equals(pin) || !phone.equals(user.pendingPhone)) {
			return error(4002, "wrong PIN");
		}
		if (userBy(u -> u != user && phone.equals(u.phone)) != null) {
			return error(4003, "the number is verified by another user");
		}
		user.phone = phone;
		user.pin = null;
		user.pendingPhone = null;
		return success();
	}

	static Map<String, Object> checkFriends(String contacts) {
		List<Object> exist = new ArrayList<>();
		for (String id : split(contacts)) {
			User friend = userBy(u -> id.equals(u.fbid));
			if (friend != null) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("uuid", friend.uuid);
				entry.put("fbid", friend.fbid);
				exist.add(entry);
			}
		}
		Map<String, Object> answer = success();
		answer.put("exist", exist);
		return answer;
	}

	static Map<String, Object> checkPhone(String phone) {
		User owner = empty(phone) ? null : userBy(u -> phone.equals(u.phone));
		List<Object> exist = new ArrayList<>();
		List<Object> invite = new ArrayList<>();
		if (owner != null) {
			exist.add(new LinkedHashMap<>(Map.of("uuid", owner.uuid)));
		} else {
			invite.add(phone);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("result", owner != null ? "success" : "invite");
		answer.put("exist", exist);
		answer.put("invite", invite);
		return answer;
	}

	/** Lists, and marks fetched, the user's messages created after since that weren't fetched. */
	static Map<String, Object> update(User user, String since) {
		long after = empty(since) ? 0 : Long.parseLong(since.trim());
		List<Object> unheard = new ArrayList<>();
		for (Delivery d : deliveries(user)) {
			if (!d.fetched && d.message.created > after) {
				d.fetched = true;
				Message m = d.message;
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("created", TIME.format(Instant.ofEpochMilli(m.created)));
				entry.put("from", m.from);
				if (m.group != null) {
					entry.put("group", m.group);
				}
				entry.put("msg", m.id);
				entry.put("type", m.type);
				entry.put("text", m.type.equals("t") ? m.text : "");
				unheard.add(entry);
			}
		}
		Map<String, Object> answer = success();
		answer.put("unheard", unheard);
		return answer;
	}

	/**
	 * Stores the message for each recipient. A friend's answer is "invite" when the recipient
	 * isn't registered; a group's answer begins with "invite", the members who aren't.
	 */
	static Map<String, Object> upload(User user, String kind, Map<String, String> p) {
		Message m = new Message();
		m.id = p.get("msg");
		m.type = kind.substring(0, 1);
		m.from = user.fbid;
		m.group = empty(p.get("group")) ? null : p.get("group");
		m.created = System.currentTimeMillis();
		if (kind.equals("text")) {
			m.text = p.get("text") == null ? "" : p.get("text");
		} else if (!empty(p.get("content"))) {
			m.content = Base64.getMimeDecoder().decode(p.get("content"));
		}
		if (empty(m.id) || (m.text == null && m.content == null)) {
			return error(4000, "msg or content missing");
		}
		List<String> keys = new ArrayList<>();
		if (m.group != null) {
			for (String member : split(p.get("group_friends"))) {
				if (!member.equals(user.fbid)) {
					keys.add("fb:" + member);
				}
			}
		} else if (!empty(p.get("phone"))) {
			keys.add("phone:" + digits(p.get("phone")));
		} else if (!empty(p.get("to"))) {
			keys.add("fb:" + p.get("to"));
		} else {
			return error(4000, "recipient missing");
		}
		List<Object> invite = new ArrayList<>();
		for (String key : keys) {
			List<Delivery> box = inbox.computeIfAbsent(key, k -> new ArrayList<>());
			if (box.stream().noneMatch(d -> d.message.id.equals(m.id))) { // a retry adds no copy
				Delivery d = new Delivery();
				d.message = m;
				box.add(d);
			}
			if (owner(key) == null) {
				invite.add(key.substring(key.indexOf(':') + 1));
			}
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		if (m.group != null && !invite.isEmpty()) {
			answer.put("invite", invite);
		}
		answer.put("result", invite.isEmpty() ? "success" : "invite");
		return answer;
	}

	static Map<String, Object> download(User user, String kind, String id) {
		for (Delivery d : deliveries(user)) {
			Message m = d.message;
			if (m.id.equals(id) && m.type.equals(kind.substring(0, 1))) {
				Map<String, Object> answer = success();
				if (m.text != null) {
					answer.put("text", m.text);
				} else {
					answer.put("content", Base64.getEncoder().encodeToString(m.content));
				}
				return answer;
			}
		}
		return error(4004, "no such message");
	}

	static Map<String, Object> log(Map<String, String> p) {
		Map<String, String> entry = new LinkedHashMap<>();
		entry.put("time", TIME.format(Instant.now()));
		entry.put("from", p.get("from"));
		entry.put("target", p.get("target"));
		entry.put("activity", p.get("activity"));
		logs.add(entry);
		System.out.println("log: " + entry);
		return success();
	}

	// ---- users and messages

	interface Match {
		boolean of(User u);
	}

	static User userBy(Match match) {
		for (User u : users) {
			if (match.of(u)) {
				return u;
			}
		}
		return null;
	}

	/** The user named by uuid, else by access token, else by Facebook id. */
	static User findUser(Map<String, String> p) {
		String uuid = p.get("uuid"), token = p.get("token"), fbid = p.get("fbid");
		User user = empty(uuid) ? null : userBy(u -> uuid.equals(u.uuid));
		if (user == null && !empty(token)) {
			user = userBy(u -> token.equals(u.token));
		}
		if (user == null && !empty(fbid)) {
			user = userBy(u -> fbid.equals(u.fbid));
		}
		return user;
	}

	static User owner(String key) {
		String id = key.substring(key.indexOf(':') + 1);
		return key.startsWith("fb:") ? userBy(u -> id.equals(u.fbid)) : userBy(u -> id.equals(u.phone));
	}

	static List<Delivery> deliveries(User user) {
		List<Delivery> all = new ArrayList<>(inbox.getOrDefault("fb:" + user.fbid, List.of()));
		if (user.phone != null) {
			all.addAll(inbox.getOrDefault("phone:" + user.phone, List.of()));
		}
		all.sort((a, b) -> Long.compare(a.message.created, b.message.created));
		return all;
	}

	// ---- forms, JSON and pictures

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static List<String> split(String list) {
		List<String> items = new ArrayList<>();
		for (String item : (list == null ? "" : list).split(",")) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}

	static void parseForm(String form, Map<String, String> params) {
		if (empty(form)) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
					URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static Map<String, Object> success() {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("result", "success");
		return answer;
	}

	static Map<String, Object> error(int code, String message) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("result", "error");
		answer.put("code", code);
		answer.put("message", message);
		return answer;
	}

	/** JSON on one line, ASCII only (other characters as \\u escapes). */
	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		if (value instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(e.getKey())))
						.append(':').append(json(e.getValue()));
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			for (Object item : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else if (value == null) {
			sb.append("null");
		} else {
			sb.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 64 x 64 PNG: one filled circle whose colour follows the name. */
	static byte[] png(String name) throws IOException {
		int[] palette = { 0xd32f2f, 0x1976d2, 0x388e3c, 0xf57c00, 0x7b1fa2, 0x0097a7, 0x5d4037, 0xc2185b };
		int rgb = palette[Math.floorMod(name.hashCode(), palette.length)];
		int size = 64;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < size; x++) {
				double dx = x - 31.5, dy = y - 31.5;
				boolean in = dx * dx + dy * dy <= 30 * 30;
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
				raw.write(in ? 0xff : 0);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			zipped.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		byte[] header = { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 6, 0, 0, 0 }; // RGBA, 8 bits
		chunk(out, "IHDR", header);
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		writeInt(out, data.length);
		out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data);
		writeInt(out, (int) crc.getValue());
	}

	static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16 & 0xff);
		out.write(v >>> 8 & 0xff);
		out.write(v & 0xff);
	}
}
