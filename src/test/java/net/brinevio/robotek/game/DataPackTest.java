/*
 * Checks the generated game data against what the game's code reads, by loading it through the
 * game's own readers and then querying the static registries they fill. A @Before step sets the
 * Android context and a GameApp, then loads the font pack, image bank, figure pack, figure table
 * and the "game" pack. The tests then look records up through Resource.get, Figure.get,
 * TextEntry.getById and the app's assets. Every test depends on that shared static state, and
 * private fields are read reflectively through a helper that is given the declaring class.
 */
package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;

import mojo.Animation;
import mojo.Figure;
import mojo.GameActivity;
import mojo.Resource;
import mojo.ResourcePack;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Loads the generated data (pack "game", tables "fragments" and "figures", the figure atlas) through
 * the game's own readers, in the splash screen's order, and checks that every id the code uses is
 * there with its class and the counts the code indexes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataPackTest {

	/** Numbered ids the code reads, by class. */
	private static final Object[][] IDS = {
		{MoveSelector.class, 0, 0},
		{TextEntry.class, 27, 35},
		{UnitInfo.class, 36, 71},
		{Animation.class, 72, 73},
		{LevelList.class, 74, 74},
		{Level.class, 79, 79},
		{Projectile.class, 84, 87},
		{Projectile.class, 91, 91},
		{Robot.class, 92, 92},
		{Robot.class, 98, 111},
		{LevelScene.class, 112, 112},
		{Animator2.class, 363, 363},
		{WeightedPicker.class, 364, 364},
		{Upgrade.class, 366, 367},
		{TextTable.class, 399, 399},
		{ShareScreen.class, 400, 402},
		{TextTable.class, 403, 403},
		{ShareScreen.class, 404, 404},
		{Clock.class, 406, 458},
		{StoreScreen.class, 459, 460},
		{ConfirmScreen.class, 461, 463},
		{PageSet.class, 470, 470}, {PageSet.class, 472, 473}, {PageSet.class, 476, 476}, {PageSet.class, 478, 478},
		{PageSet.class, 487, 488}, {PageSet.class, 497, 497}, {PageSet.class, 506, 507}, {PageSet.class, 510, 511},
		{PageSet.class, 514, 515},
		{TextTable.class, 502, 503},
		{TextTable.class, 505, 505},
	};

	/** Image ids the code names. */
	private static final int[] IMAGES = {1, 2, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
		29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 49, 50, 57, 58, 59, 60, 61, 62,
		63, 64, 65, 66, 67, 68, 69, 70, 71};

	@Before
	public void load() {
		// Once GameActivity.app holds a GameApp, the data counts as loaded, so later tests reuse
		// the filled registries instead of reading everything again.
		if (GameActivity.app instanceof GameApp) {
			return;
		}
		// The context is set before any pack is read; assertAsset below also opens files through
		// it.
		GameActivity.context = RuntimeEnvironment.getApplication();
		GameActivity.app = new GameApp();
		ResourcePack.get("font").load();
		ImageBank.preload();
		ResourcePack.get("figure").load();
		Figure.init();
		Resource.load("game");
	}

	@Test
	public void everyNumberedIdHasItsClass() {
		// Each IDS row is a class followed by an inclusive id range, so {Animation, 72, 73} checks
		// ids 72 and 73; one class may appear in several rows with separate ranges.
		for (Object[] row : IDS) {
			Class<?> type = (Class<?>) row[0];
			for (int id = (Integer) row[1]; id <= (Integer) row[2]; id++) {
				Object o = Resource.get(id);
				assertNotNull("record " + id, o);
				// isInstance also accepts subclasses, and the message names the record's actual
				// class when it does not match.
				assertTrue("record " + id + " is " + o.getClass().getSimpleName(), type.isInstance(o));
			}
		}
	}

	@Test
	public void singletonsAreRead() throws Exception {
		assertNotNull(BattleScreen.instance);
		assertNotNull(LevelScene.instance);
		assertSame(LevelScene.instance, Resource.get(112));
		assertNotNull(CarouselScreen.instance);
		assertNotNull(RankingScreen2.instance);
		// Passing null as the target reads a static field of BattleScreen.
		assertTrue(((Object[]) get(BattleScreen.class, null, "levels")).length >= 3);
		assertEquals(30, BattleScreen.upgrades.length);
		Object[] tiles = (Object[]) get(BattleScreen.class, null, "tiles");
		assertEquals(36, tiles.length);
		// Tiles 0 to 35 must be the very objects at ids 36 to 71, the range IDS requires to be
		// UnitInfo.
		for (int i = 0; i < 36; i++) {
			// The battle's unit infos are the numbered ones, so what it sets on them is shared.
			assertSame(Resource.get(36 + i), tiles[i]);
		}
	}

	@Test
	public void talentsAndUnitInfosMatchTheirIds() {
		for (int i = 1; i <= 9; i++) {
			TextEntry talent = TextEntry.getById(i);
			assertNotNull("talent " + i, talent);
			assertTrue(talent.data.length >= 11);
		}
		// offsets[t] and counts[t] name the run of unit ids that must carry tier t; tier 1 covers
		// ids 60 to 63 and tier 4 ids 41 to 43, and together the runs cover 36 to 71.
		int[] offsets = {59, 60, 64, 68, 41, 44, 47, 50, 53, 56, 36, 37, 38, 39, 40};
		int[] counts = {1, 4, 4, 4, 3, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1};
		for (int tier = 0; tier < offsets.length; tier++) {
			for (int k = 0; k < counts[tier]; k++) {
				assertEquals("unit info " + (offsets[tier] + k), tier, ((UnitInfo) Resource.get(offsets[tier] + k)).tier);
			}
		}
	}

	@Test
	public void tablesHaveTheirLines() {
		// Each pair is a table id and its minimum number of lines; longer tables pass.
		int[][] lines = {{399, 1}, {403, 1}, {502, 3}, {503, 2}, {505, 3}};
		for (int[] t : lines) {
			assertTrue("table " + t[0], ((TextTable) Resource.get(t[0])).texts.length >= t[1]);
		}
	}

	@Test
	public void figuresHaveThePartsTheCodeDraws() throws Exception {
		for (int i = 0; i < 186; i++) {
			assertNotNull("figure " + i, Figure.get(i));
		}
		// Each pair is a figure id and the minimum length of its partIds array.
		int[][] parts = {{0, 6}, {1, 6}, {3, 6}, {4, 6}, {5, 6}, {22, 15}, {23, 13}, {128, 4}, {129, 3}};
		for (int[] p : parts) {
			assertTrue("figure " + p[0], ((int[]) get(Figure.class, Figure.get(p[0]), "partIds")).length >= p[1]);
		}
		for (int id = 92; id <= 111; id++) {
			// Ids 93 to 97 are skipped; only 92 and 98 to 111 are required to be Robot.
			if (id > 92 && id < 98) continue;
			Robot robot = (Robot) Resource.get(id);
			// The robot's spriteId picks its figure, and findPart must return a non-negative index
			// for both the body frame and the head frame.
			Figure figure = Figure.get((Integer) get(Robot.class, robot, "spriteId"));
			assertTrue("robot " + id + " body", figure.findPart((Integer) get(Robot.class, robot, "bodyFrame")) >= 0);
			assertTrue("robot " + id + " head", figure.findPart((Integer) get(Robot.class, robot, "headFrame")) >= 0);
		}
	}

	@Test
	public void imagesSoundsAndPlainFilesAreThere() throws Exception {
		for (int id : IMAGES) {
			assertAsset("img/" + id + ".png");
		}
		for (int id = 0; id <= 4; id++) {
			assertAsset("tex/" + id + ".png");
		}
		for (int id = 406; id <= 458; id++) {
			// Each Clock record names its sound through soundId, which must exist as
			// sounds/<soundId>.wav.
			assertAsset("sounds/" + get(Clock.class, Resource.get(id), "soundId") + ".wav");
		}
		assertAsset("music/0.wav");
		assertAsset("help/index.html");
		assertAsset("ui/close.png");
	}

	private static void assertAsset(String path) throws Exception {
		// open throws when the asset is missing, which fails the test; only existence matters, so
		// the stream is closed at once.
		InputStream in = GameActivity.context.getAssets().open(path);
		in.close();
	}

	private static Object get(Class<?> type, Object o, String name) throws Exception {
		// getDeclaredField searches only the given class, so callers pass the class that declares
		// the field; a null object reads a static field.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
