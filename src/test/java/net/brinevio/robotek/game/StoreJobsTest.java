package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import mojo.BaseActivity;
import mojo.GameActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The real-money stores (J11: campaign store 459 from the map's HUD, multiplayer store 460 from the
 * lobby's header) against the billing stand-in, which answers unpaid unless the test itself sets a
 * purchase; the premium gates (Duel entry, shop button, robot skins, J16) closed and then open; the
 * licence check, which the stand-in refuses, as analytics reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {
	private stubs.StubMain stubs;
	private GameDriver game;

	@Before
	public void start() throws Exception {
		stubs = new stubs.StubMain(0, 0, 0);
		stubs.apply();
		game = GameDriver.atTitle();
	}

	@After
	public void stop() throws Exception {
		game.close();
		stubs.stop();
		// One process here runs many starts: the billing source and the lobby (RankingScreen.instance)
		// outlive a start, so the next one begins unpaid and unconnected as a new process would.
		java.lang.reflect.Field billing = ActionSource.class.getDeclaredField("instance");
		billing.setAccessible(true);
		billing.set(null, null);
		RankingScreen.instance = new RankingScreen();
		System.clearProperty("robotek.billing");
	}

	@Test
	public void campaignStoreListsItsOffersAndAnUnpaidPurchaseFails() throws Exception {
		LevelScene map = openCampaign();
		int points = map.getPoints();
		StoreScreen store = openCampaignStore();
		assertSame(mojo.Resource.get(459), store);
		assertEquals(Arrays.asList("STORE", "Tap an offer to buy it.", "100 COINS", "500 COINS", "PREMIUM",
				"Purchases unlock premium play."), game.texts());
		assertEquals(3, offers().size());
		assertEquals("Purchase Failed", buy(store, 0));
		assertEquals(points, map.getPoints());
		assertFalse(map.isPremium());
		game.back();
		assertSame(map, game.top());
		assertFalse("shop button", hasButton(hud(map, "buttonBar"), 6));
	}

	@Test
	public void multiplayerStoreListsItsOffersAndAnUnpaidPurchaseFails() throws Exception {
		RankingScreen lobby = openLobby();
		StoreScreen store = openLobbyStore();
		assertSame(mojo.Resource.get(460), store);
		assertEquals(Arrays.asList("STORE", "Tap an offer to buy it.", "SKIN 1", "SKIN 2", "SKIN 3",
				"Unlock a robot skin."), game.texts());
		assertEquals("Purchase Failed", buy(store, 1));
		game.back();
		assertSame(lobby, game.top());
		assertFalse(lobby.hasUnlocks());
		assertEquals(0, skin(lobby));
	}

	@Test
	public void campaignPurchaseGrantsItsTierAndOpensThePremiumGates() throws Exception {
		game.tapOn(1);
		game.until(MainMenuScreen.class, 100);
		assertEquals(Arrays.asList("Campaign", "Multiplayer", "Tutorial"), game.texts());
		game.back();
		LevelScene map = openCampaign();
		PlayerState player = (PlayerState) field(map, "player");
		int points = map.getPoints();
		int upgradePoints = player.upgradePoints;
		StoreScreen store = openCampaignStore();
		stubs.gameServer.setPurchase("robotek.coins.large");
		assertEquals(null, buy(store, 1));
		assertSame(map, game.top());
		// Tier 2: 300 points and 5 upgrade points, premium from now on; the thank-you page is up.
		assertEquals(points + 300, map.getPoints());
		assertEquals(upgradePoints + 5, player.upgradePoints);
		assertTrue(map.isPremium());
		tapButton(hud(map, "buttonBar"), 9);
		assertTrue("shop button", hasButton(hud(map, "buttonBar"), 6));
		// Another offer is still unpaid: nothing more is granted.
		store = openCampaignStore();
		assertEquals("Purchase Failed", buy(store, 2));
		game.back();
		assertEquals(points + 300, map.getPoints());
		game.back();
		game.until(MainMenuScreen.class, 100);
		game.frame(2);
		assertEquals(Arrays.asList("Campaign", "Multiplayer", "Tutorial", "Duel"), game.texts());
		assertTrue(game.component(4).height > 0);
	}

	@Test
	public void skinPurchaseUnlocksARobotAndTheDuel() throws Exception {
		RankingScreen lobby = openLobby();
		StoreScreen store = openLobbyStore();
		stubs.gameServer.setPurchase("robotek.skin.2");
		assertEquals(null, buy(store, 1));
		assertSame(lobby, game.top());
		assertTrue(lobby.hasUnlocks());
		assertEquals(2, skin(lobby));
		// The play menu, built before, now offers the Duel among entries that still open.
		tapButton(hud(lobby, "hud"), 9);
		game.back();
		game.until(MainMenuScreen2.class, 100);
		game.tapOn(1);
		game.until(MainMenuScreen.class, 100);
		game.frame(2);
		assertEquals(Arrays.asList("Campaign", "Multiplayer", "Tutorial", "Duel"), game.texts());
		assertTrue(game.component(4).height > 0);
		game.tapOn(3);
		game.until(LevelScene.class, 100);
	}

	@Test
	public void refusalsLeaveTheGameUnpaid() throws Exception {
		// The licence stand-in refused the one check at start: the game stays unlicensed, and
		// analytics reports the player as unpaid.
		// The hit goes out on its own thread, so a slow machine may still be sending it.
		String hit = null;
		for (int i = 0; i < 500 && hit == null; i++) {
			synchronized (stubs.gameServer) {
				int count = stubs.gameServer.analyticsHits.size();
				hit = count > 0 ? stubs.gameServer.analyticsHits.get(count - 1) : null;
			}
			game.frame(1);
		}
		assertEquals(Arrays.asList("package=net.brinevio.robotek.game"), stubs.gameServer.licenceChecks);
		assertTrue(BaseActivity.unlicensed);
		assertFalse(BaseActivity.tampered);
		assertTrue(hit, hit.contains("utmctr%3dunpaid"));
		// Without a network, or without a billing service, the store says so.
		LevelScene map = openCampaign();
		ConnectivityManager cm = (ConnectivityManager) GameActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StoreScreen store = openCampaignStore();
		assertEquals("Connection Failed", message(store));
		game.back();
		shadowOf(cm).setActiveNetworkInfo(network);
		System.setProperty("robotek.billing", "");
		store = openCampaignStore();
		assertEquals("In-App Purchase Unavailable", message(store));
		game.back();
		assertSame(map, game.top());
		assertFalse(map.isPremium());
	}

	private LevelScene openCampaign() {
		game.tapOn(1);
		game.until(MainMenuScreen.class, 100);
		game.tapOn(3);
		LevelScene map = game.until(LevelScene.class, 100);
		game.frame(30);
		// The welcome page over the map closes with its button.
		tapButton(hud(map, "buttonBar"), 9);
		return map;
	}

	private StoreScreen openCampaignStore() {
		game.tap(640, 40);
		StoreScreen store = game.until(StoreScreen.class, 100);
		game.frame(20);
		return store;
	}

	private RankingScreen openLobby() {
		game.tapOn(1);
		game.until(MainMenuScreen.class, 100);
		game.tapOn(5);
		RankingScreen lobby = game.until(RankingScreen.class, 100);
		game.frame(90);
		return lobby;
	}

	private StoreScreen openLobbyStore() {
		tapButton(hud((RankingScreen) game.top(), "hud"), 8);
		StoreScreen store = game.until(StoreScreen.class, 100);
		game.frame(20);
		return store;
	}

	/** The store's offer rows (action 2 + index << 8), in order. */
	private List<Component> offers() {
		List<Component> out = new ArrayList<>();
		for (Component c : game.components()) {
			if ((c.getAction() & 0xff) == 2) {
				out.add(c);
			}
		}
		return out;
	}

	/** Taps offer i and waits for billing's answer: the message then shown, null when the store closed. */
	private String buy(StoreScreen store, int i) {
		Component c = offers().get(i);
		game.tap(c.offsetX + c.width / 2, c.offsetY + c.height / 2);
		for (int n = 0; n < 300 && game.top() == store && !"Purchase Failed".equals(message(store)); n++) {
			game.frame(1);
		}
		game.frame(2);
		return game.top() == store ? message(store) : null;
	}

	/** Whether the bar has an enabled button id (a disabled one never hits). */
	private static boolean hasButton(ButtonBar bar, int id) {
		for (int y = 0; y < 480; y += 4) {
			for (int x = 0; x < 800; x += 4) {
				if (bar.hitTest(x, y) == id) {
					return true;
				}
			}
		}
		return false;
	}

	private void tapButton(ButtonBar bar, int id) {
		for (int y = 0; y < 480; y += 4) {
			for (int x = 0; x < 800; x += 4) {
				if (bar.hitTest(x, y) == id) {
					game.tap(x + 2, y + 2);
					return;
				}
			}
		}
		throw new AssertionError("no button " + id + " on " + game.top());
	}

	private static ButtonBar hud(Object screen, String name) {
		return (ButtonBar) field(screen, name);
	}

	private static int skin(RankingScreen lobby) {
		return ((PlayerState) field(lobby, "playerRecord")).labelIndex;
	}

	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static String message(BaseScreen screen) {
		if (screen.messageScreen == null || screen.currentScreen != screen.messageScreen) {
			return null;
		}
		return (String) field(screen.messageScreen, "text");
	}
}
