package stubs;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts all outside-service stand-ins on 127.0.0.1 (game server with analytics, billing and
 * licence; sign-in; UDP relay) and gives the app settings that point at them. Run as a program it
 * prints the settings as -Drobotek.NAME=VALUE lines (and writes them as a properties file when given
 * a path), then serves until killed. Arguments: [game-server port] [sign-in port] [relay port]
 * [properties file]; port 0 = any free port.
 */
public final class StubMain {
	public static final String SECRET = "stub-secret";

	public final GameServerStub gameServer;
	public final SignInStub signIn;
	public final RelayStub relay;

	public StubMain(int serverPort, int signInPort, int relayPort) throws Exception {
		gameServer = new GameServerStub(serverPort, SECRET);
		signIn = new SignInStub(signInPort);
		relay = new RelayStub(relayPort);
	}

	/** The app settings (names without the "robotek." prefix) that point at these stand-ins. */
	public Map<String, String> settings() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("server", gameServer.url());
		m.put("secret", SECRET);
		m.put("serverKey", gameServer.publicKeySetting());
		m.put("analytics", gameServer.url() + "/__utm.gif");
		m.put("billing", gameServer.url());
		m.put("licence", gameServer.url());
		m.put("relay", relay.address());
		m.put("signin", signIn.url());
		m.put("graph", signIn.url());
		m.put("lan.local", "127.0.0.1");
		m.put("lan.broadcast", "127.255.255.255");
		m.put("lan.port", "35497");
		return m;
	}

	/** Sets the settings as system properties of this JVM (for an app started in the same JVM). */
	public void apply() {
		for (Map.Entry<String, String> e : settings().entrySet()) {
			System.setProperty("robotek." + e.getKey(), e.getValue());
		}
	}

	public void stop() {
		gameServer.stop();
		signIn.stop();
		relay.stop();
	}

	public static void main(String[] args) throws Exception {
		int server = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int signIn = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int relay = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		StubMain stubs = new StubMain(server, signIn, relay);
		System.out.println("game server " + stubs.gameServer.url() + ", sign-in " + stubs.signIn.url() + ", relay udp " + stubs.relay.address());
		StringBuilder props = new StringBuilder();
		for (Map.Entry<String, String> e : stubs.settings().entrySet()) {
			System.out.println("-Drobotek." + e.getKey() + "=" + e.getValue());
			props.append("robotek.").append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		if (args.length > 3) {
			try (Writer w = new FileWriter(args[3])) {
				w.write(props.toString());
			}
		}
		System.out.flush();
		Thread.currentThread().join();
	}
}
