package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import mojo.GameActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 9: ranked matches through the relay stand-in (J14, J15), robot skins and Duel locked until
 * an unlock (J16, J13), the multiplayer menu's hotseat and LAN matches (J31); then the reliable
 * channel and the relay client's lost connection at the protocol level. A
 * second player is a second RelayClient or DiscoveryClient in this JVM that speaks the screens'
 * packets (two apps can't share one Robolectric JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerJobsTest {
	private stubs.StubMain stubs;
	private GameDriver game;
	private final List<AbstractDiscovery> peers = new ArrayList<>();

	@Before
	public void start() throws Exception {
		stubs = new stubs.StubMain(0, 0, 0);
		stubs.apply();
		System.setProperty("robotek.lan.port", String.valueOf(35000 + (int) (System.nanoTime() % 5000)));
		forgetSingletons();
	}

	@After
	public void stop() throws Exception {
		for (AbstractDiscovery p : peers) {
			p.stop();
		}
		if (game != null) {
			game.close();
		}
		GameActivity.runPosted();
		stubs.stop();
		forgetSingletons();
		for (AbstractDiscovery p : peers) {
			p.stop();
		}
	}

	/**
	 * RelayClient and DiscoveryClient are one per process; a peer beside the app's own needs its
	 * own. The ones forgotten are stopped after the test.
	 */
	private void forgetSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {RelayClient.class, DiscoveryClient.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			if (f.get(null) != null && !peers.contains(f.get(null))) {
				peers.add((AbstractDiscovery) f.get(null));
			}
			f.set(null, null);
		}
	}

	private RelayClient newRelayClient(String id) throws Exception {
		forgetSingletons();
		RelayClient c = RelayClient.getInstance(id);
		forgetSingletons();
		return c;
	}

	private static DiscoveryParams params(int session) {
		DiscoveryParams p = new DiscoveryParams();
		p.kind = 2;
		p.subKind = 2;
		p.sessionId = session;
		return p;
	}

	/** Runs the posted network loops (no app running) until done, about 5 ms a tick. */
	private static void pump(BooleanSupplier done, int maxTicks) throws Exception {
		for (int i = 0; i < maxTicks; i++) {
			if (done.getAsBoolean()) {
				return;
			}
			GameActivity.runPosted();
			Thread.sleep(5);
		}
		fail("not done after " + maxTicks + " ticks");
	}

	/** Runs app frames until done. */
	private void frames(BooleanSupplier done, int max) {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			game.frame(1);
		}
		assertTrue("not done after " + max + " frames; top " + game.top(), done.getAsBoolean());
	}

	/**
	 * A scripted second player: takes the link its discovery hands over, sends the opening packet
	 * of the screen it plays against, answers the other side's opening with the match record when
	 * it is side 0, and keeps every packet it gets.
	 */
	static final class Peer extends mojo.Element {
		final AbstractDiscovery discovery;
		final byte[] opening;
		DiscoveryLink link;
		final List<Integer> linkEvents = new ArrayList<>();
		final List<byte[]> packets = new ArrayList<>();
		/** Writes the match record (type 1) as the screen wants it, or null to send none. */
		java.util.function.Consumer<PacketBuffer> record;

		Peer(AbstractDiscovery discovery, byte[] opening) {
			this.discovery = discovery;
			this.opening = opening;
			discovery.addListener(this);
		}

		@Override
		public void onEvent(int event, Object source, Object data) {
			if (source == discovery && event == 1) {
				link = (DiscoveryLink) data;
				link.addListener(this);
				if (opening != null) {
					send(opening);
				}
			} else if (source == link) {
				linkEvents.add(event);
				PacketBuffer in = event == 1 ? link.pollPacket() : null;
				if (in != null) {
					byte[] b = new byte[in.limit - in.position];
					System.arraycopy(in.data, in.position, b, 0, b.length);
					packets.add(b);
					if (b[0] == 0 && record != null && link.getDirection() == 0) {
						PacketBuffer out = link.getOutBuffer();
						out.clear();
						record.accept(out);
						out.flip();
						link.sendPacket(out);
					}
				}
			}
		}

		void send(byte[] bytes) {
			PacketBuffer out = link.getOutBuffer();
			out.clear();
			for (byte b : bytes) {
				out.writeByte(b);
			}
			out.flip();
			link.sendPacket(out);
		}
	}

	/** RankingScreen's profile packet (type 0) of a level-0 player rated 1000, online bit as given. */
	private static byte[] profile(String name, int online) {
		PacketBuffer p = new PacketBuffer(256);
		p.writeByte(0);
		p.writeString(name);
		p.writeByte(0);
		p.writeByte(online - 1);
		p.writeBytes(new byte[10]);
		p.writeInt(1000);
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort(0);
		p.writeShort(0);
		p.flip();
		byte[] b = new byte[p.limit];
		System.arraycopy(p.data, 0, b, 0, b.length);
		return b;
	}

	private void title() {
		game = GameDriver.atTitle();
	}

	/** Title START, then Multiplayer: the ranked screen, logged in. */
	private RankingScreen rankedScreen() {
		game.tap(740, 27);
		game.until(MainMenuScreen.class, 50);
		game.tap(720, 83);
		RankingScreen r = game.until(RankingScreen.class, 50);
		frames(() -> SocialClient.instance.isLoggedIn(), 300);
		game.frame(2);
		return r;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private boolean searching(RankingScreen r) {
		try {
			AbstractDiscovery d = (AbstractDiscovery) field(r, "discovery");
			return d != null && d.isRunning();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void rankedMatchPairsThroughTheRelayPlaysOnAfterTheLinkDropsAndUploadsTheRating() throws Exception {
		title();
		RankingScreen ranked = rankedScreen();
		// Find match, then a tap on the message cancels the search and the relay forgets the player.
		game.tap(760, 22);
		assertTrue(searching(ranked));
		game.tap(400, 240);
		assertSame(ranked, game.top());
		assertFalse(searching(ranked));
		// Find match again; a second player joins through the relay.
		game.tap(760, 22);
		assertTrue(searching(ranked));
		RelayClient other = newRelayClient("peer");
		Peer peer = new Peer(other, null);
		frames(() -> peersWaiting() == 1, 200);
		other.start(params(2));
		frames(() -> peer.link != null, 600);
		assertEquals(1, peer.link.getDirection());
		// The app (side 0) sent its profile; the peer's profile, online bit set, makes the app send
		// the match record and start the battle.
		peer.send(profile("Rival", 1));
		BattleScreen battle = game.until(BattleScreen.class, 300);
		frames(() -> peer.packets.size() >= 2, 300);
		assertEquals(0, peer.packets.get(0)[0]);
		assertEquals(1, peer.packets.get(1)[0]);
		assertEquals(BattleScreen.MODE_MULTIPLAYER, field(battle, "mode"));
		// The turn countdown runs while the turn waits.
		game.frame(40);
		String countdown = String.valueOf(field(battle, "countdown"));
		assertTrue(countdown, Integer.parseInt(countdown) < 30 * 30);
		// An emote from the peer (command 5) shows on its balloon.
		peer.send(new byte[] {0, 0, 0, 5, 0, 0, 0, 3});
		game.frame(6);
		LevelActor[] arrows = (LevelActor[]) field(battle, "arrows");
		assertEquals(3, arrows[1].getCurrentId());
		// The peer leaves: the computer takes its side and its robot is destroyed, so the app wins.
		peer.link.resetOwner();
		frames(() -> !(Boolean) fieldQuiet(battle, "online"), 400);
		for (int i = 0; i < 40 && !(game.top() instanceof RankingScreen); i++) {
			game.frame(20);
			game.tap(400, 240);
		}
		assertSame(ranked, game.top());
		frames(() -> lastRequest("POST /me/leaderboard") != null, 300);
		// Won against an equal rating: 1000 + 25, posted as the multiplayer score (mode 1).
		String post = lastRequest("POST /me/leaderboard");
		assertTrue(post, post.contains("mode=1") && post.contains("value=1025"));
		assertEquals(2, field(ranked, "stage"));
		// A tap closes the result; the 700 XP of the win then flow into the profile once.
		game.tap(400, 240);
		assertEquals(1, field(ranked, "stage"));
		frames(() -> (Integer) fieldQuiet(ranked, "pendingPoints") == 0, 300);
		assertEquals(700, ((PlayerState) field(ranked, "playerRecord")).xp);
	}

	private int peersWaiting() {
		try {
			return ((java.util.Map<?, ?>) field(stubs.relay, "waiting")).size();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static Object fieldQuiet(Object o, String name) {
		try {
			return field(o, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private String lastRequest(String prefix) {
		synchronized (stubs.gameServer) {
			String found = null;
			for (String r : new ArrayList<>(stubs.gameServer.requests)) {
				if (r.startsWith(prefix)) {
					found = r;
				}
			}
			return found;
		}
	}

	@Test
	public void skinsAndDuelStayLockedUntilAnUnlockThenHotseatAndLocalNetMatchesStart() throws Exception {
		title();
		RankingScreen ranked = rankedScreen();
		Robot head = (Robot) field(ranked, "leftSprite");
		mojo.Bounds rect = head.getHeadRect();
		int hx = (rect.x >> 16) + (rect.width >> 17);
		int hy = (rect.y >> 16) + (rect.height >> 17);
		// Nothing bought: the robot's head keeps skin 0.
		game.tap(hx, hy);
		assertEquals(0, ranked.getCharacter());
		// A promo code for skin 1 goes through the billing path and unlocks it.
		stubs.gameServer.registerPromoCode("SKIN1", "robotek.skin.1");
		SocialClient.instance.redeemCode("SKIN1");
		frames(() -> ranked.hasUnlocks(), 300);
		assertEquals(1, ranked.getCharacter());
		mojo.Element dialog488 = (mojo.Element) field(ranked, "messageBox");
		for (int i = 0; i < 10 && (Boolean) fieldQuiet(dialog488, "active"); i++) {
			game.tap(400, 400);
		}
		// The head cycles through the unlocked skins only: 1, then 0 (2 and 3 are locked), then 1;
		// the right robot's head, on the screen too, does the same.
		game.tap(hx, hy);
		assertEquals(0, ranked.getCharacter());
		rect = ((Robot) field(ranked, "rightSprite")).getHeadRect();
		hx = (rect.x >> 16) + (rect.width >> 17);
		assertTrue(hx < mojo.App.width);
		game.tap(hx, (rect.y >> 16) + (rect.height >> 17));
		assertEquals(1, ranked.getCharacter());
		// Duel now shows in the play menu and opens the multiplayer menu.
		game.tap(40, 440);
		game.frame(2);
		if (game.top() instanceof MainMenuScreen2) {
			game.tap(740, 27);
		}
		game.until(MainMenuScreen.class, 50);
		game.frame(2);
		game.tapOn(4);
		game.until(MultiplayerMenu.class, 50);
		game.frame(2);
		// Hotseat: PLAY starts a match on this device against the computer.
		game.tapOn(2);
		game.until(MatchmakingScreen.class, 50);
		game.frame(2);
		game.tapOn(2);
		BattleScreen battle = game.until(BattleScreen.class, 50);
		assertEquals(1, field(battle, "mode"));
		assertFalse((Boolean) field(battle, "online"));
		// Back to the menu, then Local Net: a LAN peer on loopback answers the announcement.
		battle.returnToMenu();
		game.until(MultiplayerMenu.class, 50);
		game.frame(2);
		game.tapOn(4);
		MatchmakingScreen lan = game.until(MatchmakingScreen.class, 50);
		game.frame(2);
		AbstractDiscovery appLan = (AbstractDiscovery) field(lan, "discovery");
		assertTrue(appLan instanceof DiscoveryClient);
		game.tapOn(2);
		assertTrue(appLan.isRunning());
		game.frame(20);
		forgetSingletons();
		DiscoveryClient other = DiscoveryClient.getInstance("robotek");
		forgetSingletons();
		Peer peer = new Peer(other, new byte[] {0, 5, -1});
		peer.record = out -> {
			out.writeByte(1);
			out.writeLong(12345L);
			out.writeByte(0);
			out.writeByte(13);
		};
		DiscoveryParams p = new DiscoveryParams();
		p.kind = 2;
		p.subKind = 2;
		p.sessionId = 1;
		other.start(p);
		battle = game.until(BattleScreen.class, 1500);
		assertTrue((Boolean) field(battle, "online"));
		assertEquals(1, field(battle, "mode"));
		assertEquals(0, peer.packets.get(0)[0]);
		// Emotes are open (skin 1): the app is side 1, so its balloon (top right) takes taps while
		// side 0 plays. It opens the picker, and the emote in the fourth cell (id 3) reaches the
		// peer as command 5.
		int sent = peer.packets.size();
		game.tap(795, 5);
		game.until(LevelGrid.class, 10);
		game.tap(440, 220);
		frames(() -> peer.packets.size() > sent, 300);
		assertEquals("[0, 0, 0, 5, 0, 0, 0, 3]", java.util.Arrays.toString(peer.packets.get(sent)));
	}

	// ---- protocol level: reliable channel, the relay client alone

	/** Owner of bare channels: counts ticks in mode, keeps what they deliver and how they close. */
	static final class Host extends AbstractDiscovery {
		final List<String> messages = new ArrayList<>();
		final List<Boolean> closed = new ArrayList<>();

		@Override
		protected void onMessage(ReliableChannel slot, int type, PacketBuffer buf) {
			messages.add(type + ":" + buf.readInt());
		}

		@Override
		protected void onSlotClosed(ReliableChannel slot, boolean error) {
			closed.add(error);
		}
	}

	private static PacketBuffer number(int n) {
		PacketBuffer b = new PacketBuffer(256);
		b.writeInt(n);
		b.flip();
		return b;
	}

	/** Feeds every waiting datagram to the channel (drop = read and throw away); returns the count. */
	private static int deliver(DatagramTransport t, ReliableChannel c, boolean drop) throws Exception {
		int n = 0;
		ByteBuffer buf = ByteBuffer.allocate(2048);
		for (int i = 0; i < 50; i++) {
			buf.clear();
			SocketAddress from = t.receive(buf);
			if (from == null) {
				Thread.sleep(2);
				continue;
			}
			buf.flip();
			buf.getShort();
			n++;
			if (!drop) {
				c.receive(buf);
			}
			if (i > 10) {
				break;
			}
		}
		return n;
	}

	@Test
	public void reliableChannelDeliversInOrderResendsWhatIsLostAndDropsRepeats() throws Exception {
		NetworkInfo net = NetworkInfo.detect();
		Host ha = new Host();
		Host hb = new Host();
		DatagramTransport ta = new DatagramTransport();
		DatagramTransport tb = new DatagramTransport();
		InetSocketAddress a = ta.bind(new InetSocketAddress("127.0.0.1", 0), false, false, true);
		InetSocketAddress b = tb.bind(new InetSocketAddress("127.0.0.1", 0), false, false, true);
		ReliableChannel ca = new ReliableChannel(ha);
		ReliableChannel cb = new ReliableChannel(hb);
		try {
			ca.open(net, ta, b, 7);
			cb.open(net, tb, a, 7);
			ca.enqueue(4, number(1));
			ca.enqueue(4, number(2));
			ca.update();
			// The first datagram is lost: nothing is delivered, and the sender keeps both.
			assertEquals(1, deliver(tb, cb, true));
			assertTrue(hb.messages.isEmpty());
			ca.enqueue(5, number(3));
			ha.tickCount += 10;
			ca.update();
			// The resend carries all three, delivered once each and in order.
			deliver(tb, cb, false);
			assertEquals(List.of("4:1", "4:2", "5:3"), hb.messages);
			// The same datagram again (the ack was lost) delivers nothing new.
			ha.tickCount += 10;
			ca.update();
			deliver(tb, cb, false);
			assertEquals(3, hb.messages.size());
			// The receiver's ack empties the sender's buffer: a later datagram carries only the new one.
			cb.update();
			deliver(ta, ca, false);
			ca.enqueue(4, number(4));
			ha.tickCount += 40;
			ca.update();
			deliver(tb, cb, false);
			assertEquals(List.of("4:1", "4:2", "5:3", "4:4"), hb.messages);
			assertTrue(ha.closed.isEmpty() && hb.closed.isEmpty());
		} finally {
			ta.close();
			tb.close();
		}
	}

	@Test
	public void reliableChannelClosesOnSilenceOnGoodbyeAndOnUnknownSequence() throws Exception {
		NetworkInfo net = NetworkInfo.detect();
		Host ha = new Host();
		Host hb = new Host();
		DatagramTransport ta = new DatagramTransport();
		DatagramTransport tb = new DatagramTransport();
		InetSocketAddress a = ta.bind(new InetSocketAddress("127.0.0.1", 0), false, false, true);
		InetSocketAddress b = tb.bind(new InetSocketAddress("127.0.0.1", 0), false, false, true);
		ReliableChannel ca = new ReliableChannel(ha);
		ReliableChannel cb = new ReliableChannel(hb);
		try {
			// Silence: still open at 360 ticks, closed (not as an error) after.
			ca.open(net, ta, b, 9);
			ha.tickCount += 360;
			ca.update();
			assertTrue(ca.active);
			ha.tickCount += 1;
			ca.update();
			assertFalse(ca.active);
			assertEquals(List.of(false), ha.closed);
			// Goodbye: the peer's 4-byte datagram closes the channel as a reset.
			ca.open(net, ta, b, 9);
			cb.open(net, tb, a, 9);
			cb.close(true);
			deliver(ta, ca, false);
			assertFalse(ca.active);
			assertEquals(List.of(false, true), ha.closed);
			// A packet that acknowledges messages never sent closes the channel and says goodbye.
			ca.open(net, ta, b, 9);
			ByteBuffer bad = ByteBuffer.allocate(12);
			bad.putInt(5).putInt(0).putShort((short) 0).flip();
			ca.receive(bad);
			assertFalse(ca.active);
			assertEquals(List.of(false, true, false), ha.closed);
			// A message longer than its one length byte can tell closes the channel the same way.
			ca.open(net, ta, b, 9);
			PacketBuffer big = new PacketBuffer();
			big.wrap(new byte[300], 0, 300);
			ca.enqueue(4, big);
			assertFalse(ca.active);
			assertEquals(List.of(false, true, false, false), ha.closed);
			// Among what reached the peer (keep-alives first), the last is the 4-byte goodbye.
			ByteBuffer bye = ByteBuffer.allocate(64);
			int last = 0;
			for (int i = 0; i < 50; i++) {
				bye.clear();
				if (tb.receive(bye) != null) {
					last = bye.position();
				} else {
					Thread.sleep(2);
				}
			}
			assertEquals(4, last);
		} finally {
			ta.close();
			tb.close();
		}
	}

	@Test
	public void lanDiscoveryListensAgainAfterASilentHandshakeAndStopEndsItsLink() throws Exception {
		forgetSingletons();
		DiscoveryClient app = DiscoveryClient.getInstance("robotek");
		forgetSingletons();
		Peer appSide = new Peer(app, null);
		app.start(params(1));
		assertTrue(app.isRunning());
		// A peer opens the handshake (type 1) on the app's session and then falls silent.
		NetworkInfo net = NetworkInfo.detect();
		Host silent = new Host();
		DatagramTransport t = new DatagramTransport();
		t.bind(new InetSocketAddress("127.0.0.1", 0), false, false, true);
		ReliableChannel c = new ReliableChannel(silent);
		try {
			c.open(net, t, (InetSocketAddress) field(app, "localAddress"), (Integer) field(app, "sessionId"));
			PacketBuffer hello = new PacketBuffer(256);
			hello.writeInt(0);
			hello.writeInt(0);
			hello.writeShort(0);
			hello.flip();
			c.enqueue(1, hello);
			c.update();
			pump(() -> !app.isRunning(), 200);
			// Its channel times out, and the app listens and announces again.
			pump(app::isRunning, 600);
		} finally {
			t.close();
		}
		// A real peer pairs; stopping the app then closes the link and tells its listeners.
		forgetSingletons();
		DiscoveryClient other = DiscoveryClient.getInstance("robotek");
		forgetSingletons();
		Peer peer = new Peer(other, null);
		other.start(params(1));
		pump(() -> appSide.link != null && peer.link != null, 600);
		app.stop();
		assertFalse(appSide.link.active);
		assertEquals(List.of(2), appSide.linkEvents);
		pump(() -> !peer.linkEvents.isEmpty(), 200);
		assertFalse(peer.link.active);
	}

	@Test
	public void relayClientReportsConnectionLostWhenTheRelayIsSilent() throws Exception {
		java.net.DatagramSocket silent = new java.net.DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		System.setProperty("robotek.relay", "127.0.0.1:" + silent.getLocalPort());
		try {
			RelayClient c = newRelayClient("alone");
			List<Object> failures = new ArrayList<>();
			c.addListener(new mojo.Element() {
				@Override
				public void onEvent(int event, Object source, Object data) {
					failures.add(event + " " + data);
				}
			});
			c.start(params(2));
			assertTrue(c.isRunning());
			pump(() -> !failures.isEmpty(), 1500);
			assertEquals(List.of("2 Connection lost"), failures);
			assertFalse(c.isRunning());
		} finally {
			silent.close();
		}
	}
}
