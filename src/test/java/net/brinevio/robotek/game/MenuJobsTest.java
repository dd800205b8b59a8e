package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import mojo.GameActivity;
import mojo.Music;
import mojo.Screen;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 7's jobs on the title menu and in OPTIONS, each once through the running game: the title
 * music and the click sounds; the volume bars kept across restarts; reset campaign through its
 * dialog, and the Profile button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
public class MenuJobsTest {
	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();

	@Before
	public void freshDevice() {
		AssetSoundPool.played.clear();
		GameApp.shownReminders = 0;
		GameApp.bestTime = 0;
	}

	private static MediaPlayer titleMusic() throws Exception {
		java.lang.reflect.Field f = Music.class.getDeclaredField("player");
		f.setAccessible(true);
		return (MediaPlayer) f.get(ImageBank.getMusic(0));
	}

	@Test
	public void titleMusicLoopsEachEntryClicksAndOpensItsScreenAndBackOnTheTitleEnds() throws Exception {
		GameDriver game = GameDriver.atTitle();
		assertTrue(titleMusic().isPlaying());
		assertTrue(titleMusic().isLooping());
		// START (1) is the campaign's way in (CampaignJobsTest).
		Object[][] entries = {{2, ScoreScreen.class}, {3, OptionsScreen.class}, {4, RankingScreen2.class}};
		for (Object[] e : entries) {
			game.tapOn((Integer) e[0]);
			game.until(((Class<?>) e[1]).asSubclass(Screen.class), 20);
			game.back();
			game.until(MainMenuScreen2.class, 20);
			game.frame(8);
		}
		assertEquals(3, AssetSoundPool.played.size());
		assertNotEquals(AssetSoundPool.played.get(0), AssetSoundPool.played.get(1));
		assertTrue(AssetSoundPool.played.get(0).matches("sounds/4(08|09|10|11)\\.wav"));
		game.tapOn(6);
		assertTrue(game.webPage(), game.webPage().endsWith("help/index.html"));
		ShadowDialog.getLatestDialog().dismiss();
		// A fresh install is not old enough for the install reminder, so Back ends the app.
		assertFalse(game.activity.isFinishing());
		game.back();
		assertTrue(game.activity.isFinishing());
		game.close();
	}

	@Test
	public void optionsVolumeBarsAreKeptAcrossRestarts() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(730, 139);
		game.until(OptionsScreen.class, 10);
		game.tap(235, 73); // music "-": bar to 0
		game.tap(388, 174); // fifth pip of the sounds bar
		assertEquals(0, GameActivity.getSetting(0));
		assertEquals(50, GameActivity.getSetting(1));
		game.tap(44, 444); // BACK refreshes the title music
		game.until(MainMenuScreen2.class, 10);
		assertFalse("music stops at volume 0", titleMusic().isPlaying());
		game.close();

		game = GameDriver.atTitle();
		assertFalse(titleMusic().isPlaying());
		game.tap(730, 139);
		game.until(OptionsScreen.class, 10);
		game.frame(2);
		int lit = game.pixel(285, 174);
		assertEquals(lit, game.pixel(385, 174));
		assertNotEquals("the sounds bar shows 5 of 10", lit, game.pixel(415, 174));
		assertEquals("the music bar shows 0", game.pixel(415, 174), game.pixel(285, 73));
		game.tap(565, 73); // music "+": 10, playing again on the way back
		game.tap(44, 444);
		game.until(MainMenuScreen2.class, 10);
		assertEquals(100, GameActivity.getSetting(0));
		assertTrue(titleMusic().isPlaying());
		game.close();
	}

	@Test
	public void resetCampaignAsksThenGoesBackToTitleWithTutorialFlag() throws Exception {
		GameDriver game = GameDriver.atTitle();
		LevelScene.instance.addBonus(30, 0);
		game.tap(730, 139);
		game.until(OptionsScreen.class, 10);
		game.tap(760, 460);
		game.until(ProfileScreen.class, 10);
		game.back();
		game.until(OptionsScreen.class, 10);
		game.tap(500, 254);
		game.until(ConfirmDialog.class, 10);
		game.tap(20, 460); // CANCEL keeps the campaign
		game.until(OptionsScreen.class, 10);
		assertEquals(80, LevelScene.instance.getPoints());
		game.tap(500, 254);
		game.until(ConfirmDialog.class, 10);
		game.tap(778, 460); // OK
		game.until(MainMenuScreen2.class, 10);
		assertEquals(50, LevelScene.instance.getPoints());
		assertTrue(GameApp.hasFlag(4));
		game.back(); // the title is the only screen left: the app ends
		assertTrue(game.activity.isFinishing());
		game.close();
	}
}
