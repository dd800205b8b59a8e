package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import mojo.Element;
import mojo.GameActivity;
import mojo.Resource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import stubs.SignInStub;

/**
 * Issue 10: the title's account menu with web sign-in, share, friends, the friends' leaderboard and
 * sign out (jobs J25-J28), against the stand-ins of stubs/; then the sign-in dialog's token rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();
	private GameDriver game;

	@After
	public void stop() {
		if (game != null) {
			game.close();
		}
	}

	/** Starts the game, opens the account menu from the title and signs in on the stand-in's page. */
	private AccountMenuScreen signedIn() throws Exception {
		game = GameDriver.atTitle();
		game.tapOn(8);
		AccountMenuScreen menu = game.until(AccountMenuScreen.class, 50);
		waitFor(() -> game.webPage() != null);
		assertTrue(game.signIn());
		waitFor(() -> message(menu) == null);
		return menu;
	}

	@Test
	public void signInFromTheAccountIconAndSignOut() throws Exception {
		signedIn();
		assertTrue(SocialClient.instance.canPublish());
		assertEquals("Test Pilot", SocialClient.instance.getDisplayName());
		assertEquals("Test", SocialClient.instance.getFirstName());
		assertTrue(game.texts().containsAll(java.util.Arrays.asList("Share", "Friends", "Leaderboard", "Sign out")));
		game.tapOn(6);
		game.until(MainMenuScreen2.class, 50);
		assertFalse(SocialClient.instance.canPublish());
		assertNull(SocialClient.instance.getFirstName());
		// The next visit asks to sign in again.
		game.tapOn(8);
		AccountMenuScreen menu = game.until(AccountMenuScreen.class, 50);
		waitFor(() -> game.webPage() != null);
		assertTrue(game.webPage(), game.webPage().startsWith(stubs.main.signIn.url() + "/dialog/oauth?client_id=YOUR_FACEBOOK_APP_ID&"));
		assertEquals("Connecting...", message(menu));
	}

	@Test
	public void shareProgressPostsToTheFeed() throws Exception {
		signedIn();
		game.tapOn(2);
		ShareScreen share = game.until(ShareScreen.class, 50);
		assertEquals(Resource.get(404), share);
		String progress = LevelScene.instance.getCompletionText();
		assertTrue(game.texts().contains("Test Pilot Share progress"));
		tapCommand(1);
		game.until(AccountMenuScreen.class, 200);
		String post = waitForPost();
		assertTrue(post, post.startsWith("/me/feed message=Share+progress&"));
		assertTrue(post, post.contains("conquered+" + progress.replace("%", "%25") + "%25+of+the+world"));
		assertTrue(post, post.contains("access_token=" + SignInStub.TOKEN));
	}

	/** Friends (J27): the list, a challenge and an invite; then their leaderboard (J28), from one start. */
	@Test
	public void friendsListInvitesAndLeaderboard() throws Exception {
		signedIn();
		game.tapOn(3);
		MultiplayerLobby lobby = game.until(MultiplayerLobby.class, 50);
		waitFor(() -> message(lobby) == null);
		List<String> texts = game.texts();
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Rusty", "Offline", "INVITE", "Sparky", "Online 1m ago", "700")));
		// A row's panel fills with the quarter black it is given, so the backdrop shows through at three quarters.
		Component row = game.component(0 << 8 | 2);
		int x = row.offsetX + row.width / 2;
		assertEquals((game.pixel(x, row.offsetY - 4) & 0xff) * 0.75, game.pixel(x, row.offsetY + row.height / 2) & 0xff, 3);
		// Rows by score: Rusty 900 (offline), Sparky 700 (online), the player 0 (no row).
		game.tapOn(1 << 8 | 2);
		assertEquals(Resource.get(401), game.until(ShareScreen.class, 50));
		tapCommand(1);
		game.until(MultiplayerLobby.class, 200);
		String post = waitForPost();
		assertTrue(post, post.startsWith("/2002/feed message=challenges+you"));
		assertTrue(post, post.contains("Test+is+coming+to+catch+you"));
		game.tapOn(0 << 8 | 2);
		assertEquals(Resource.get(402), game.until(ShareScreen.class, 50));
		game.back();
		game.until(MultiplayerLobby.class, 50);
		game.back();
		game.until(AccountMenuScreen.class, 50);

		game.tapOn(4);
		SocialScreen board = game.until(SocialScreen.class, 50);
		waitFor(() -> board.listConfig.entries != null);
		RankEntry[] rows = board.listConfig.entries;
		assertEquals(3, rows.length);
		assertEquals("Rusty", rows[0].playerName);
		assertEquals(900, rows[0].score);
		assertFalse(rows[0].highlighted);
		assertEquals(SignInStub.USER_ID, rows[2].title);
		assertTrue(rows[2].highlighted);
	}

	/** The redirect's token: query and fragment merged, the fragment's value winning; expiry in seconds, 0 = never. */
	@Test
	public void tokenFromTheRedirect() throws Exception {
		game = new GameDriver(16);
		AuthSession session = new AuthSession("app");
		List<Integer> events = listen(session);
		redirect(session, "fbconnect://success?expires_in=5&access_token=old#access_token=T1&expires_in=3600");
		long now = GameActivity.now();
		assertEquals("[3]", events.toString());
		assertEquals("T1", session.getAccessToken());
		assertTrue(Math.abs(session.getAccessExpires() - (now + 3600000L)) < 5000);
		assertTrue(session.isSessionValid());
		redirect(session, "fbconnect://success#access_token=T2&expires_in=0");
		assertEquals(0, session.getAccessExpires());
		assertTrue(session.isSessionValid());
		session.logout();
		assertFalse(session.isSessionValid());
	}

	/** A redirect without a token, or with one already expired, an error, or a page error fail; a refusal cancels. */
	@Test
	public void signInFailures() throws Exception {
		game = new GameDriver(16);
		AuthSession session = new AuthSession("app");
		List<Integer> events = listen(session);
		redirect(session, "fbconnect://success#expires_in=0");
		redirect(session, "fbconnect://success#access_token=T&expires_in=-5");
		redirect(session, "fbconnect://success?error=server_error");
		redirect(session, "fbconnect://success?error=access_denied");
		redirect(session, "fbconnect://cancel");
		assertEquals("[1, 1, 1, 2, 2]", events.toString());
		assertFalse(session.isSessionValid());
		session.login("x");
		WebView web = webView();
		web.getWebViewClient().onReceivedError(web, -2, "host lookup", "http://x");
		game.frame(2);
		assertEquals("[1, 1, 1, 2, 2, 1]", events.toString());
	}

	// ---- helpers ----

	private static List<Integer> listen(AuthSession session) {
		List<Integer> events = new ArrayList<>();
		session.setListener(new Element() {
			@Override
			public void onEvent(int event, Object source, Object data) {
				events.add(event);
			}
		});
		return events;
	}

	/** Opens the session's sign-in dialog and hands its web client the URL the page redirects to. */
	private void redirect(AuthSession session, String url) {
		session.login("publish_stream");
		WebView web = webView();
		WebViewClient client = web.getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		game.frame(2);
	}

	private static WebView webView() {
		WebView web = GameDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		assertNotNull(shadowOf(web).getLastLoadedUrl());
		return web;
	}

	/** The open message's text on the screen, or null when none is up. */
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

	private void tapCommand(int command) {
		for (Component c : game.components()) {
			if (c.getCommand() == command) {
				game.tap(c.offsetX + c.width / 2, c.offsetY + c.height / 2);
				return;
			}
		}
		throw new AssertionError("no command " + command);
	}

	private String waitForPost() {
		waitFor(() -> !stubs.main.signIn.posts.isEmpty());
		return stubs.main.signIn.posts.get(stubs.main.signIn.posts.size() - 1);
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			game.frame(1);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
