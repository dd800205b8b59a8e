/*
 * Drives the running game through GameDriver to check the actions that lead out of it: ABOUT's
 * links, the more-games carousel, HELP's web view and the exit reminder. Each outgoing link is
 * read back as the ACTION_VIEW intent the app started. The statics GameApp.shownReminders and
 * bestTime and the list of played sounds outlive one GameDriver, so each test resets them first.
 * reminderRules sets the scene's and ranking's fields by reflection and calls the title's goBack
 * to see which reminder each state picks.
 */
package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import mojo.Resource;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Issue 7's jobs that lead out of the game, each once through the running game: ABOUT's links, the
 * more-games carousel, HELP's web view, the exit reminder with its reward on the next start; and
 * the reminder's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
public class MenuLinksTest {
	/**
	 * One day in milliseconds, used to age the package's firstInstallTime.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();

	@Before
	public void freshDevice() {
		AssetSoundPool.played.clear();
		GameApp.shownReminders = 0;
		GameApp.bestTime = 0;
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String nextUrl() {
		// If no activity was started, i is null and getAction throws a NullPointerException, which
		// fails the test.
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	@Test
	public void aboutLinkRowOpensItsUrl() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(740, 195);
		game.until(RankingScreen2.class, 10);
		// The last link row (Support, id 1 << 8 | 2) lies above BACK (id 1).
		Component support = game.component(1 << 8 | 2);
		assertTrue(support.offsetY + support.height <= game.component(1).offsetY);
		game.tap(177, 220);
		assertEquals("https://example.com/robotek", nextUrl());
		game.close();
	}

	@Test
	public void moreGamesCarouselMovesByDragAndKeysAndOpensItem() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(763, 451);
		game.until(CarouselScreen.class, 10);
		game.frame(10);
		// The drag moves one item in 10 steps; the frames before the tap let the carousel settle
		// on it.
		game.drag(600, 200, 200, 200, 10); // one item on
		game.frame(10);
		game.tap(400, 200);
		assertEquals("https://example.com/robotek/chess", nextUrl());
		game.key(android.view.KeyEvent.KEYCODE_DPAD_LEFT);
		game.key(android.view.KeyEvent.KEYCODE_DPAD_LEFT);
		game.frame(20);
		game.key(android.view.KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals("https://example.com/robotek/golf", nextUrl());
		game.close();
	}

	@Test
	public void helpShowsTheBundledPageAndItsCloseButtonCloses() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(750, 251);
		assertEquals("file:///android_asset/help/index.html", game.webPage());
		// webPage() returning null afterwards shows the dialog has closed.
		game.tap(784, 16);
		assertNull(game.webPage());
		assertTrue(game.top() instanceof MainMenuScreen2);
		game.close();
	}

	@Test
	public void exitReminderOpensTheAdAndTheNextStartRewardsTheInstall() throws Exception {
		String me = app().getPackageName();
		// Back-dates the install by five days, past the four-day wait that reminderRules checks.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(me).firstInstallTime = System.currentTimeMillis() - 5 * DAY;
		GameDriver game = GameDriver.atTitle();
		// The campaign starts at 50 points, so 40 remain, which picks the reminder that opens the
		// golf link.
		LevelScene.instance.addBonus(-10, 0); // 40 points: reminder 461
		game.back();
		assertSame(Resource.get(461), game.until(ConfirmScreen.class, 10));
		game.tap(760, 460); // YEP!
		assertEquals("https://example.com/robotek/golf", nextUrl());
		assertTrue(game.top() instanceof MainMenuScreen2);
		game.close();

		// The advertised app is still not installed, so nothing is granted and the points stay at
		// 40.
		game = GameDriver.atTitle(); // not installed yet: no reward
		assertEquals(0, GameApp.bestTime);
		assertEquals(40, LevelScene.instance.getPoints());
		game.close();

		PackageInfo golf = new PackageInfo();
		golf.packageName = "net.brinevio.robotek.golf";
		// Once the package is installed, the next start grants the reward: bestTime becomes 1 and
		// 50 points are added, from 40 to 90.
		shadowOf(app().getPackageManager()).installPackage(golf);
		game = GameDriver.atTitle();
		assertEquals(1, GameApp.bestTime);
		assertEquals(90, LevelScene.instance.getPoints());
		game.close();
		game = GameDriver.atTitle(); // granted once
		assertEquals(90, LevelScene.instance.getPoints());
		game.close();
	}

	private static void set(Object target, String field, Object value) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there, not in a superclass.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object get(Object target, String field) throws Exception {
		java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Which reminder the title's back action shows (its bit in GameApp.shownReminders), 0 for none. */
	private static int reminderShown() {
		// The mask is cleared first, so the value returned holds only the bit this goBack sets.
		GameApp.shownReminders = 0;
		MainMenuScreen2.instance.goBack();
		return GameApp.shownReminders;
	}

	@Test
	public void reminderRules() throws Exception {
		String me = app().getPackageName();
		PackageInfo mine = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(me);
		GameDriver game = GameDriver.atTitle();
		LevelScene scene = LevelScene.instance;
		RankingScreen ranking = RankingScreen.instance;
		set(scene, "points", 40);
		// One minute short of four days shows no reminder; one minute past shows bit 1.
		mine.firstInstallTime = System.currentTimeMillis() - 4 * DAY + 60000;
		assertEquals("not before four days", 0, reminderShown());
		mine.firstInstallTime = System.currentTimeMillis() - 4 * DAY - 60000;
		assertEquals(1, reminderShown());
		set(scene, "points", 75);
		assertEquals("50 to 99 points match neither campaign reminder", 0, reminderShown());
		set(scene, "points", 100);
		PlayerState player = (PlayerState) get(scene, "player");
		player.level = 10;
		assertEquals(2, reminderShown());
		// The player's own level drops to 9, so bit 4 comes from the ranking record's level of 10
		// alone.
		player.level = 9;
		((PlayerState) get(ranking, "playerRecord")).level = 10;
		assertEquals(4, reminderShown());
		set(scene, "points", 40);
		PackageInfo golf = new PackageInfo();
		golf.packageName = "net.brinevio.robotek.golf";
		shadowOf(app().getPackageManager()).installPackage(golf);
		// With golf installed, the 40-point reminder is skipped and bit 4 shows, since the ranking
		// record still has level 10.
		assertEquals("an installed app is not advertised: the next one is", 4, reminderShown());
		set(ranking, "unlockedMask", 1);
		assertEquals("none after a store unlock", 0, reminderShown());
		set(ranking, "unlockedMask", 0);
		set(scene, "premiumTime", System.currentTimeMillis());
		assertEquals("none for premium players", 0, reminderShown());
		set(scene, "premiumTime", 0L);
		GameApp.bestTime = 2;
		assertEquals("none once a reward was granted", 0, reminderShown());
		game.close();
	}
}
