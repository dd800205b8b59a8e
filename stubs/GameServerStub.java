package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in of the game's outside HTTP services, on 127.0.0.1 (JDK HttpServer), for runs and tests:
 * <ul>
 * <li>the game server of SocialClient: checks the HMAC of each request's {@code sc} parameter,
 * keeps agents, names, scores and news in memory and answers /auth/session, /me/agent, /me/news,
 * /me/redeem, /me/leaderboard (GET, POST) and /me/friends; session and redeem replies are signed
 * with this stand-in's own RSA key pair, whose public half {@link #publicKeySetting()} gives the
 * app (setting "serverKey"). Promo codes are refused unless a test registers one
 * ({@link #registerPromoCode});</li>
 * <li>news pictures (/news/N.png);</li>
 * <li>analytics hits (/__utm.gif), recorded;</li>
 * <li>billing (/billing/connect, /billing/purchase): every purchase comes back unpaid unless a
 * test sets it ({@link #setPurchase});</li>
 * <li>the licence check (/licence/check): always refused.</li>
 * </ul>
 * Every request is logged to stdout.
 */
public final class GameServerStub {
	private final HttpServer server;
	private final String secret;
	private final KeyPair keys;

	private final Map<String, Agent> sessions = new HashMap<>();
	private final Map<String, Agent> devices = new HashMap<>();
	private final List<Agent> agents = new ArrayList<>();
	private final Map<String, String> promoCodes = new HashMap<>();
	private final Map<String, Boolean> paid = new HashMap<>();
	private final List<String[]> news = new ArrayList<>();
	/** Query strings of the analytics hits received, oldest first. */
	public final List<String> analyticsHits = new ArrayList<>();
	/** The game server requests received, oldest first: method, path and the fields inside sc. */
	public final List<String> requests = new ArrayList<>();
	/** Query strings of the licence checks received, oldest first. */
	public final List<String> licenceChecks = new ArrayList<>();

	/** A player known to the server. */
	static final class Agent {
		String id;
		String name;
		String location = "Testland";
		String facebook;
		final Map<String, Integer> scores = new HashMap<>();
	}

	public GameServerStub(int port, String secret) throws IOException, GeneralSecurityException {
		this.secret = secret;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		// Players already on the board, and the friends of every signed-in player.
		addAgent("Ace Bot", null, 1500, 1510);
		addAgent("Rusty", "2001", 900, 1240);
		addAgent("Sparky", "2002", 700, 1180);
		news.add(new String[] {"3600", "http://127.0.0.1/news/1", "New robots!", "Two new robots joined the arena.", "/news/1.png"});
		news.add(new String[] {"90000", "http://127.0.0.1/news/2", "Season start", "The ranked season has begun.", "/news/2.png"});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private Agent addAgent(String name, String facebook, int score, int rating) {
		Agent a = new Agent();
		a.id = String.valueOf(1000 + agents.size());
		a.name = name;
		a.facebook = facebook;
		a.scores.put("0", score);
		a.scores.put("1", rating);
		agents.add(a);
		return a;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	/** The value of the app's "serverKey" setting: base64url(modulus) "." base64url(exponent). */
	public String publicKeySetting() {
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString(pub.getModulus().toByteArray()) + "." + b64.encodeToString(pub.getPublicExponent().toByteArray());
	}

	/** Lets code redeem product sku; only a test calls this. */
	public synchronized void registerPromoCode(String code, String sku) {
		promoCodes.put(code, sku);
	}

	/** Makes the next purchases of sku go through; only a test calls this. */
	public synchronized void setPurchase(String sku) {
		paid.put(sku, Boolean.TRUE);
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			byte[] body = readAll(ex.getRequestBody());
			String form = "GET".equals(method) ? query : new String(body, StandardCharsets.UTF_8);
			System.out.println("[game-server] " + method + " " + ex.getRequestURI() + (body.length > 0 ? " body=" + form : ""));
			if (path.equals("/__utm.gif")) {
				analyticsHits.add(query);
				reply(ex, 200, "image/gif", new byte[] {'G', 'I', 'F', '8', '9', 'a'});
			} else if (path.startsWith("/news/") && path.endsWith(".png")) {
				reply(ex, 200, "image/png", picture(path.hashCode()));
			} else if (path.equals("/billing/connect")) {
				replyText(ex, 200, "{\"ok\":1}");
			} else if (path.equals("/billing/purchase")) {
				String sku = form(form).get("sku");
				boolean ok = paid.containsKey(sku);
				replyText(ex, 200, "{\"product\":" + quote(sku) + ",\"order\":\"order-" + System.nanoTime() + "\",\"state\":" + (ok ? 0 : 1) + "}");
			} else if (path.equals("/licence/check")) {
				licenceChecks.add(query);
				replyText(ex, 403, "NOT_LICENSED");
			} else {
				Map<String, String> req = open(form(form).get("sc"));
				if (req == null) {
					replyText(ex, 403, "bad signature");
				} else {
					System.out.println("[game-server]   fields " + req);
					requests.add(method + " " + path + " " + req);
					route(ex, method, path, req);
				}
			}
		} catch (RuntimeException | GeneralSecurityException e) {
			e.printStackTrace(System.out);
			replyText(ex, 500, String.valueOf(e));
		}
	}

	private void route(HttpExchange ex, String method, String path, Map<String, String> req) throws IOException, GeneralSecurityException {
		if (path.equals("/auth/session")) {
			Agent a = devices.get(req.get("udid"));
			if (a == null) {
				a = addAgent("Player" + (agents.size() + 1), null, 0, 0);
				a.scores.clear();
				devices.put(req.get("udid"), a);
			}
			String session = "s" + Long.toHexString(System.nanoTime());
			sessions.put(session, a);
			Map<String, String> r = new LinkedHashMap<>();
			r.put("nonce", req.get("nonce"));
			r.put("session", session);
			r.put("id", a.id);
			r.put("name", a.name);
			r.put("location", a.location);
			replyText(ex, 200, sign(object(r)));
			return;
		}
		Agent me = sessions.get(req.get("session"));
		if (me == null && req.get("session") != null && req.get("session").startsWith("s")) {
			// A session of an earlier run of this stand-in (the app keeps it in its save): the
			// player comes back as a new agent.
			me = addAgent("Player" + (agents.size() + 1), null, 0, 0);
			me.scores.clear();
			sessions.put(req.get("session"), me);
		}
		if (me == null) {
			replyText(ex, 401, "no session");
			return;
		}
		if (path.equals("/me/agent") && method.equals("POST")) {
			String name = req.get("name");
			if (name != null) {
				for (Agent x : agents) {
					if (x != me && x.name.equalsIgnoreCase(name)) {
						replyText(ex, 409, "name taken");
						return;
					}
				}
				me.name = name;
			}
			if (req.get("facebook") != null) {
				me.facebook = req.get("facebook");
			}
			replyText(ex, 200, "{}");
		} else if (path.equals("/me/news")) {
			StringBuilder sb = new StringBuilder("[");
			for (String[] n : news) {
				sb.append(sb.length() > 1 ? "," : "").append("{\"time\":").append(n[0]).append(",\"link\":").append(quote(n[1]))
					.append(",\"title\":").append(quote(n[2])).append(",\"message\":").append(quote(n[3]))
					.append(",\"picture\":").append(quote(url() + n[4])).append('}');
			}
			replyText(ex, 200, sb.append(']').toString());
		} else if (path.equals("/me/redeem")) {
			String sku = promoCodes.remove(req.get("code"));
			if (sku == null) {
				replyText(ex, 404, "unknown code");
				return;
			}
			Map<String, String> r = new LinkedHashMap<>();
			r.put("nonce", req.get("nonce"));
			r.put("product", sku);
			replyText(ex, 200, sign(object(r)));
		} else if (path.equals("/me/leaderboard") && method.equals("POST")) {
			String mode = req.getOrDefault("mode", "0");
			int value = Integer.parseInt(req.getOrDefault("value", "0"));
			me.scores.merge(mode, value, Math::max);
			replyText(ex, 200, "{}");
		} else if (path.equals("/me/leaderboard")) {
			int limit = Integer.parseInt(req.getOrDefault("limit", "10"));
			replyText(ex, 200, board(agents, req.getOrDefault("mode", "0"), limit, me, false));
		} else if (path.equals("/me/friends")) {
			List<Agent> friends = new ArrayList<>();
			for (Agent x : agents) {
				if (x == me || (x.facebook != null && me.facebook != null)) {
					friends.add(x);
				}
			}
			replyText(ex, 200, board(friends, req.getOrDefault("mode", "0"), "top10".equals(req.get("filter")) ? 10 : 100, me, true));
		} else {
			replyText(ex, 404, "no route");
		}
	}

	/** Rows sorted by score: leaderboard rows {me,time,rank,score,name} or friend rows {uid,name,time,score}. */
	private static String board(List<Agent> list, String mode, int limit, Agent me, boolean friends) {
		List<Agent> sorted = new ArrayList<>(list);
		sorted.removeIf(a -> !a.scores.containsKey(mode) && a != me);
		sorted.sort((a, b) -> b.scores.getOrDefault(mode, 0) - a.scores.getOrDefault(mode, 0));
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < sorted.size() && i < limit; i++) {
			Agent a = sorted.get(i);
			int score = a.scores.getOrDefault(mode, 0);
			sb.append(i > 0 ? "," : "");
			if (friends) {
				sb.append("{\"uid\":").append(quote(a.facebook)).append(",\"name\":").append(quote(a.name))
					.append(",\"time\":").append(a == me || i % 2 == 1 ? 60 : 0).append(",\"score\":").append(score).append('}');
			} else {
				sb.append("{\"me\":").append(a == me ? 1 : 0).append(",\"time\":0,\"rank\":").append(i)
					.append(",\"score\":").append(score).append(",\"name\":").append(quote(a.name)).append('}');
			}
		}
		return sb.append(']').toString();
	}

	// ---- the sc envelope: base64(masked JSON) "." base64(HMAC) ----

	/** Checks and opens a request's sc value; null when missing or the MAC does not match. */
	public Map<String, String> open(String sc) throws GeneralSecurityException {
		if (sc == null || sc.indexOf('.') < 0) {
			return null;
		}
		byte[] masked = decode(sc.substring(0, sc.indexOf('.')));
		byte[] mac = decode(sc.substring(sc.indexOf('.') + 1));
		byte[] key = new byte[secret.length()];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) secret.charAt(i);
		}
		Mac hmac = Mac.getInstance("HmacSHA1");
		// An empty key is the same HMAC key as a block of zeros; SecretKeySpec refuses empty keys.
		hmac.init(new SecretKeySpec(key.length == 0 ? new byte[64] : key, "HmacSHA1"));
		if (!java.security.MessageDigest.isEqual(hmac.doFinal(masked), mac)) {
			System.out.println("[game-server] refused: bad signature");
			return null;
		}
		xorMask(masked);
		return parse(new String(masked, StandardCharsets.UTF_8));
	}

	/** A signed reply: base64url(masked JSON) "." base64url(RSA signature of the masked bytes). */
	public String sign(String json) throws GeneralSecurityException {
		byte[] masked = json.getBytes(StandardCharsets.UTF_8);
		xorMask(masked);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(masked);
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString(masked) + "." + b64.encodeToString(s.sign());
	}

	/** The app's payload mask: two multiply-with-carry generators, one 32-bit key per 4 bytes, low byte first. */
	public static void xorMask(byte[] bs) {
		int upper = 29943, lower = 15285, pos = 0;
		for (int block = 0; block < bs.length / 4; block++) {
			int key = (upper << 16) + lower;
			for (int i = 0; i < 4; i++) {
				bs[pos++] ^= (byte) (key >> (i * 8));
			}
			upper = ((upper >> 16) & 0xFFFF) + 36969 * (upper & 0xFFFF);
			lower = ((lower >> 16) & 0xFFFF) + 18000 * (lower & 0xFFFF);
		}
		int key = (upper << 16) + lower;
		for (int i = 0; pos < bs.length; i++) {
			bs[pos++] ^= (byte) (key >> (i * 8));
		}
	}

	/** Base64 in either alphabet, with or without padding. */
	static byte[] decode(String s) {
		s = s.trim().replace('-', '+').replace('_', '/').replace("=", "");
		return Base64.getDecoder().decode(s + "===".substring(0, (4 - s.length() % 4) % 4));
	}

	// ---- small helpers ----

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) {
			for (String p : s.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0) {
					m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return m;
	}

	/** Parses a flat JSON object whose values are strings, numbers or literals. */
	static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		int[] p = {s.indexOf('{') + 1};
		while (true) {
			skip(s, p);
			if (s.charAt(p[0]) == '}') {
				return m;
			}
			String key = string(s, p);
			skip(s, p);
			p[0]++; // ':'
			skip(s, p);
			String value;
			if (s.charAt(p[0]) == '"') {
				value = string(s, p);
			} else {
				int start = p[0];
				while (",}".indexOf(s.charAt(p[0])) < 0) {
					p[0]++;
				}
				value = s.substring(start, p[0]).trim();
			}
			m.put(key, value);
			skip(s, p);
			if (s.charAt(p[0]) == ',') {
				p[0]++;
			}
		}
	}

	private static void skip(String s, int[] p) {
		while (Character.isWhitespace(s.charAt(p[0]))) {
			p[0]++;
		}
	}

	private static String string(String s, int[] p) {
		StringBuilder sb = new StringBuilder();
		p[0]++;
		for (char c; (c = s.charAt(p[0]++)) != '"'; ) {
			if (c == '\\') {
				c = s.charAt(p[0]++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
					p[0] += 4;
				} else if (c == 'n') {
					c = '\n';
				} else if (c == 't') {
					c = '\t';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String quote(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 32 || c > 126) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	public static String object(Map<String, String> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : m.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
		}
		return sb.append('}').toString();
	}

	/** A small solid picture for a news item. */
	private static byte[] picture(int seed) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x40 + (seed & 0x7F), 0x80, 0xC0 - ((seed >> 8) & 0x7F)));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	static void replyText(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		System.out.println("[stub] -> " + status + " " + (type.startsWith("image") ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
