package net.brinevio.robotek.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import mojo.Element;
import mojo.GameActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.GameServerStub;

/**
 * Issue 8: the game server's session, the high scores, the multiplayer rankings, the profile, the
 * news feed and its badge, and the analytics hits (jobs J17-J19, J22, J29, J30), against the
 * stand-in of stubs/; then the signing and checking of the server's messages and the failure paths.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.close();
		}
	}

	/** Starts the game to the title menu. */
	private void title() {
		game = GameDriver.atTitle();
	}

	/** Title SCORES: logs in at this first online use and shows the high scores. */
	private ScoreScreen scores() {
		game.tap(734, 83);
		ScoreScreen screen = game.until(ScoreScreen.class, 50);
		waitFor(() -> message(screen) == null);
		return screen;
	}

	@Test
	public void highScoresAndProfileLogInUploadTheCampaignScoreAndRename() throws Exception {
		title();
		// What the campaign map records on a won battle.
		SocialClient.updateBest(0, 120);
		ScoreScreen screen = scores();
		assertTrue(SocialClient.instance.isLoggedIn());
		List<String> asked = requests();
		assertTrue(asked.get(0), asked.get(0).startsWith("GET /auth/session"));
		assertTrue(asked.get(1), asked.get(1).startsWith("POST /me/leaderboard") && asked.get(1).contains("value=120"));
		assertTrue(asked.get(2), asked.get(2).startsWith("GET /me/leaderboard") && asked.get(2).contains("scope=3"));
		assertTrue(game.texts().contains("HALL OF FAME"));
		RankEntry own = null;
		for (RankEntry e : screen.listConfig.entries) {
			if (e.highlighted) {
				own = e;
			}
		}
		assertNotNull(own);
		assertEquals(SocialClient.instance.getUserName(), own.playerName);
		assertEquals(120, own.score);
		assertTrue(game.texts().containsAll(java.util.Arrays.asList("1", "Ace Bot", "1500", own.playerName, "120")));
		assertFalse(SocialClient.hasScore(0));

		// The profile: the location, a taken name, a rename, a refused promo code.
		game.tap(760, 460);
		ProfileScreen profile = game.until(ProfileScreen.class, 50);
		game.frame(5);
		assertTrue(game.texts().containsAll(java.util.Arrays.asList("Username", "Location", "Testland", own.playerName)));
		game.tap(200, 105);
		assertTrue(game.text("Rusty"));
		waitFor(() -> message(profile) != null && !message(profile).endsWith("..."));
		assertEquals("This username is not available", message(profile));
		game.tap(400, 240);
		game.tap(200, 105);
		assertTrue(game.text("RoboOne"));
		waitFor(() -> "RoboOne".equals(SocialClient.instance.getUserName()));
		game.frame(2);
		assertTrue(game.texts().contains("RoboOne"));
		game.tap(200, 300);
		assertTrue(game.text("BADCODE"));
		waitFor(() -> message(profile) != null && !message(profile).endsWith("..."));
		assertEquals("Cannot Redeem Promocode", message(profile));
		assertTrue(requests().toString().contains("GET /me/redeem {code=BADCODE"));
		game.tap(400, 240);
		// Back on the high scores the own row carries the new name.
		game.back();
		game.until(ScoreScreen.class, 50);
		game.frame(2);
		assertEquals("RoboOne", own.playerName);
		assertTrue(game.texts().contains("RoboOne"));
	}

	@Test
	public void multiplayerRankingsUploadTheRatingAndShowTheTop50() throws Exception {
		title();
		// What the multiplayer screen records after a ranked match.
		SocialClient.setLastScore(1, 1040);
		game.tap(734, 27);
		game.tap(720, 83);
		game.until(RankingScreen.class, 50);
		game.frame(10);
		game.tap(400, 240);
		ScoreSubmitScreen screen = game.until(ScoreSubmitScreen.class, 50);
		waitFor(() -> message(screen) == null && screen.listConfig.entries != null);
		List<String> asked = requests();
		assertTrue(asked.get(1), asked.get(1).startsWith("POST /me/leaderboard") && asked.get(1).contains("mode=1") && asked.get(1).contains("value=1040"));
		assertTrue(asked.get(2), asked.get(2).contains("limit=50") && asked.get(2).contains("mode=1") && asked.get(2).contains("scope=4"));
		assertTrue(game.texts().containsAll(java.util.Arrays.asList("MULTIPLAYER RANKINGS", "Ace Bot", "1510", "1040")));
		// A list set up for another board fetches that one: the campaign's (no mode), all time, top 20.
		ScoreSubmitScreen campaign = new ScoreSubmitScreen();
		campaign.configure("HALL OF FAME", 0, 3, 20);
		GameApp.instance.pushScreen(campaign);
		waitFor(() -> game.top() == campaign && message(campaign) == null && campaign.listConfig.entries != null);
		asked = requests();
		String fetch = asked.get(asked.size() - 1);
		assertTrue(fetch, fetch.startsWith("GET /me/leaderboard") && fetch.contains("limit=20") && fetch.contains("scope=3") && !fetch.contains("mode="));
		assertTrue(game.texts().contains("HALL OF FAME"));
	}

	@Test
	public void newsFeedShowsPicturesTimesAndLinksFromTheTitleBadge() throws Exception {
		title();
		scores();
		// Back on the title the news are fetched once a day and the badge shows them as new.
		game.back();
		game.until(MainMenuScreen2.class, 50);
		waitFor(() -> game.component(7) != null);
		ImageWidget badge = (ImageWidget) ((Container) game.component(7)).getChild(0);
		assertEquals(Integer.valueOf(0xffe04040), centre(badge));
		game.tapOn(7);
		ScoreboardScreen news = game.until(ScoreboardScreen.class, 50);
		waitFor(() -> message(news) == null);
		List<String> texts = game.texts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("New robots!", "Two new robots joined the arena.", "1h ago", "1d 1h ago")));
		// The text column follows the item's picture, and the link tile follows the title.
		Container item = (Container) game.component(2);
		Component picture = item.getChild(0);
		Container text = (Container) item.getChild(1);
		assertEquals(picture.offsetX + picture.width + 10, text.offsetX);
		Container title = (Container) text.getChild(0);
		assertTrue(title.getChild(1).offsetX >= title.getChild(0).offsetX + title.getChild(0).width);
		assertNotNull(ResourceCache.getInstance().get(stubs.main.gameServer.url() + "/news/1.png"));
		assertNotNull(ResourceCache.getInstance().get(stubs.main.gameServer.url() + "/news/2.png"));
		game.tap(400, 60);
		Intent opened = shadowOf(game.activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1/news/1", opened.getDataString());
		game.back();
		game.until(MainMenuScreen2.class, 50);
		game.frame(2);
		assertEquals(Integer.valueOf(0xff808080), centre(badge));
	}

	@Test
	public void analyticsHitsForTheTrackedScreens() throws Exception {
		title();
		waitFor(() -> hits().size() > 0);
		assertTrue(hits().get(0), hits().get(0).contains("utmp=%2fmenu"));
		assertTrue(hits().get(0).contains("utmac=robotek"));
		// No referrer: the source "direct" goes in utmcsr, the campaign (none) in utmccn.
		assertTrue(hits().get(0), hits().get(0).contains("utmcsr%3ddirect%7cutmccn%3dnull%7c"));
		// The play menu has the same page as the title: no second hit; the tutorial battle has its own.
		game.tap(734, 27);
		game.until(MainMenuScreen.class, 50);
		game.tap(720, 139);
		game.until(BattleScreen.class, 300);
		waitFor(() -> hits().size() > 1);
		assertEquals(2, hits().size());
		assertTrue(hits().get(1), hits().get(1).contains("utmp=%2fgame%2f"));
	}

	@Test
	public void signedRepliesAreCheckedAndAChangedReplyOrAWrongNonceIsRefused() throws Exception {
		RequestSigner.initKeys();
		ObjectMap fields = new ObjectMap();
		fields.put("code", "ABC");
		HttpRequest request = RequestSigner.signRequest(0, stubs.main.gameServer.url() + "/me/redeem", fields);
		String sc = java.net.URLDecoder.decode(request.getUrl().substring(request.getUrl().indexOf("?sc=") + 4), "UTF-8");
		// The server opens the request with the shared secret (its own HMAC) and finds the fields and the nonce.
		Map<String, String> opened = stubs.main.gameServer.open(sc);
		assertEquals("ABC", opened.get("code"));
		assertEquals(fields.get("nonce"), opened.get("nonce"));

		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("nonce", (String) fields.get("nonce"));
		reply.put("product", "robot.pack");
		String signed = stubs.main.gameServer.sign(GameServerStub.object(reply));
		ObjectMap checked = RequestSigner.verifyResponse(fields, signed);
		assertEquals("robot.pack", ImageBank.getString(checked, "product", null));
		// One byte of the payload changed.
		char[] bad = signed.toCharArray();
		bad[3] = bad[3] == 'A' ? 'B' : 'A';
		assertNull(RequestSigner.verifyResponse(fields, new String(bad)));
		// A reply to another request.
		reply.put("nonce", "1234");
		assertNull(RequestSigner.verifyResponse(fields, stubs.main.gameServer.sign(GameServerStub.object(reply))));
		// Unsigned text and no reply.
		assertNull(RequestSigner.verifyResponse(fields, "{\"nonce\":\"" + fields.get("nonce") + "\"}"));
		assertNull(RequestSigner.verifyResponse(fields, null));
	}

	@Test
	public void theRequestMacIsHmacSha1OfTheGivenRangeWrittenWhereAsked() throws Exception {
		byte[] key = "secret".getBytes(StandardCharsets.US_ASCII);
		byte[] framed = "xxhello".getBytes(StandardCharsets.US_ASCII);
		Hmac mac = new Hmac(new DigestAlgorithm(), key);
		mac.updateRange(framed, 2, framed.length);
		byte[] out = new byte[24];
		mac.finish(out, 4);
		Mac standard = Mac.getInstance("HmacSHA1");
		standard.init(new SecretKeySpec(key, "HmacSHA1"));
		assertArrayEquals(standard.doFinal("hello".getBytes(StandardCharsets.US_ASCII)), Arrays.copyOfRange(out, 4, 24));
	}

	@Test
	public void anErrorStatusOrTheServerDownFailsTheRequest() throws Exception {
		GameActivity.context = RuntimeEnvironment.getApplication();
		// A wrong signing secret: the server answers the login with 403.
		System.setProperty("robotek.secret", "not the secret");
		SocialClient client = new SocialClient("robotek", "Robotek", "android", "1");
		List<Integer> events = listen(client);
		client.login();
		assertEquals(1, next(events));
		assertFalse(client.isLoggedIn());
		// The right secret logs in; then the server goes away and the next request gets no reply.
		stubs.main.apply();
		client = new SocialClient("robotek", "Robotek", "android", "1");
		events = listen(client);
		client.login();
		assertEquals(2, next(events));
		stubs.main.gameServer.stop();
		client.requestLeaderboard(0, 3, 10);
		assertEquals(5, next(events));
		client.setAgentName("Nobody");
		assertEquals(11, next(events));
	}

	/** The events that source fires, in order. */
	private static List<Integer> listen(SocialClient source) {
		List<Integer> events = new ArrayList<>();
		source.addListener(new Element() {
			@Override
			public void onEvent(int event, Object from, Object data) {
				events.add(event);
			}
		});
		return events;
	}

	/** Runs the posted tasks (the frame loop's first step) until source has fired; the first event. */
	private static int next(List<Integer> events) throws InterruptedException {
		for (int i = 0; i < 2000 && events.isEmpty(); i++) {
			GameActivity.runPosted();
			Thread.sleep(5);
		}
		assertFalse("no event", events.isEmpty());
		return events.remove(0);
	}

	private List<String> requests() {
		synchronized (stubs.main.gameServer) {
			return new ArrayList<>(stubs.main.gameServer.requests);
		}
	}

	private List<String> hits() {
		synchronized (stubs.main.gameServer) {
			return new ArrayList<>(stubs.main.gameServer.analyticsHits);
		}
	}

	/** The colour of an image widget on the last frame, below its word. */
	private Integer centre(Component c) {
		return game.pixel(c.offsetX + c.width / 2, c.offsetY + c.height * 3 / 4);
	}

	/** The text of the screen's open message, or null when none is shown. */
	private static String message(BaseScreen screen) {
		if (screen.messageScreen == null || screen.currentScreen != screen.messageScreen) {
			return null;
		}
		try {
			java.lang.reflect.Field f = TextLabel.class.getDeclaredField("text");
			f.setAccessible(true);
			return (String) f.get(screen.messageScreen);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			game.frame(1);
			if (!done.getAsBoolean()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
