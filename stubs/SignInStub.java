package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the web sign-in service and its graph API, on 127.0.0.1 (JDK HttpServer):
 * /dialog/oauth is the sign-in page, which redirects to the app's redirect_uri
 * (fbconnect://success) with an access token in the fragment; /me gives the signed-in user's id and
 * names; POST /{user}/feed records a feed post; /me/friends lists friends. Every request is logged
 * to stdout. Settings for the app: "signin" and "graph" = {@link #url()}.
 */
public final class SignInStub {
	public static final String TOKEN = "stub-token-1";
	public static final String USER_ID = "3001";

	private final HttpServer server;
	/** Feed posts received: the path and the form fields, oldest first. */
	public final List<String> posts = new ArrayList<>();

	public SignInStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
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

	private synchronized void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		String body = new String(GameServerStub.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		Map<String, String> q = GameServerStub.form(ex.getRequestURI().getRawQuery());
		q.putAll(GameServerStub.form(body));
		System.out.println("[sign-in] " + method + " " + ex.getRequestURI() + (body.isEmpty() ? "" : " body=" + body));
		if (path.equals("/dialog/oauth")) {
			String target = q.getOrDefault("redirect_uri", "fbconnect://success") + "#access_token=" + TOKEN + "&expires_in=0";
			ex.getResponseHeaders().set("Location", target);
			GameServerStub.reply(ex, 302, "text/html", ("<a href=\"" + target + "\">Continue</a>").getBytes(StandardCharsets.UTF_8));
		} else if (!TOKEN.equals(q.get("access_token"))) {
			GameServerStub.replyText(ex, 400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"bad token\"}}");
		} else if (path.equals("/me")) {
			GameServerStub.replyText(ex, 200, "{\"id\":\"" + USER_ID + "\",\"name\":\"Test Pilot\",\"first_name\":\"Test\"}");
		} else if (path.equals("/me/friends")) {
			GameServerStub.replyText(ex, 200, "{\"data\":[{\"id\":\"2001\",\"name\":\"Rusty\"},{\"id\":\"2002\",\"name\":\"Sparky\"}]}");
		} else if (path.endsWith("/feed") && method.equals("POST")) {
			posts.add(path + " " + body);
			GameServerStub.replyText(ex, 200, "{\"id\":\"" + path.split("/")[1] + "_" + posts.size() + "\"}");
		} else {
			GameServerStub.replyText(ex, 404, "{\"error\":\"no route\"}");
		}
	}
}
