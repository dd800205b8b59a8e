package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import mojo.App;
import mojo.Bounds;
import mojo.GameActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Issue 6's jobs, each once through the running game: the play menu and the tutorial with its tips
 * and QUIT; the campaign map, a battle won from GO to the result and the save that a restart
 * reads back (and refuses once damaged); the upgrades view and the coin shop; concede.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
public class CampaignJobsTest {
	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();


	/** Title START, then Campaign: the map with its intro help closed. */
	static LevelScene openMap(GameDriver game) throws Exception {
		game.tap(740, 27);
		game.until(MainMenuScreen.class, 20);
		game.tap(720, 27);
		LevelScene map = game.until(LevelScene.class, 20);
		ButtonBar bar = (ButtonBar) get(map, "buttonBar");
		while (area(bar, 9) != null) {
			tapArea(game, bar, 9);
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// the field is in a superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		for (Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The enabled area of a button bar with this id: x, y, width, height; null when none. */
	static int[] area(ButtonBar bar, int id) throws Exception {
		short[] data = get(bar, "data");
		int count = get(bar, "count");
		for (int i = 0; i < count; i++) {
			if (data[i * 6] == id && (data[i * 6 + 5] & 1) != 0) {
				return new int[] {data[i * 6 + 1], data[i * 6 + 2], data[i * 6 + 3], data[i * 6 + 4]};
			}
		}
		return null;
	}

	static void tapArea(GameDriver game, ButtonBar bar, int id) throws Exception {
		int[] a = area(bar, id);
		assertNotNull("button " + id, a);
		game.tap(a[0] + a[2] / 2, a[1] + a[3] / 2);
	}

	/** Taps the first component of the top menu screen with this action type (or tag when type is -1). */
	static void tapComponent(GameDriver game, int type, int tag) throws Exception {
		Component c = find((Component) get(game.top(), "overlay"), type, tag);
		assertNotNull(type + "/" + tag + " on " + game.top(), c);
		Bounds b = c.getBounds();
		game.tap(b.x + b.width / 2, b.y + b.height / 2);
	}

	/** The text on the top menu screen's button with this action type. */
	static String shownLabel(GameDriver game, int type) throws Exception {
		Container button = (Container) find((Component) get(game.top(), "overlay"), type, -1);
		return get(button.getChild(button.getChildCount() - 1), "text");
	}

	private static Component find(Component c, int type, int tag) {
		if ((type < 0 || c.getType() == type) && (tag < 0 || c.getTag() == tag) && c.getBounds().width > 0) {
			return c;
		}
		if (c instanceof Container) {
			Container k = (Container) c;
			for (int i = 0; i < k.getChildCount(); i++) {
				Component found = find(k.getChild(i), type, tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps map cell i where the map shows it. */
	static void pickCell(GameDriver game, LevelScene map, int i) throws Exception {
		int x = (Integer) call(map, "toScreenX", ((int[]) get(map, "cellX"))[i]) >> 16;
		int y = (Integer) call(map, "toScreenY", ((int[]) get(map, "cellY"))[i]) >> 16;
		game.frame(12);
		game.tap(x, y);
		assertEquals(i, (int) (Integer) get(map, "selectedCell"));
	}

	/**
	 * Plays the local side's turns (closes tips, confirms, taps to stop the reels) until the battle
	 * reaches the given state, or round; the AI plays its own turns.
	 */
	static void play(GameDriver game, int untilState, int untilRound, int maxFrames) throws Exception {
		BattleScreen battle = BattleScreen.instance;
		ButtonBar bar = get(battle, "renderer");
		int start = game.frames;
		while (game.frames - start < maxFrames) {
			int state = get(battle, "state");
			int side = get(battle, "currentSide");
			if ((Boolean) get(get(battle, "dialog"), "active")) {
				tapArea(game, bar, 5);
			} else if (state == untilState || battle.roundCount >= untilRound) {
				return;
			} else if (state == 1 && side == 0) {
				tapArea(game, bar, 10);
			} else if (state == 2 && side == 0) {
				game.tap(400, 240);
			} else {
				game.frame(1);
			}
		}
		throw new AssertionError("battle state " + get(battle, "state") + " after " + maxFrames + " frames");
	}

	@Test
	public void playMenuOpensTheTutorialWithItsTipsAndQuitLeavesIt() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(740, 27);
		MainMenuScreen menu = game.until(MainMenuScreen.class, 20);
		game.tap(740, 139);
		BattleScreen battle = game.until(BattleScreen.class, 20);
		game.frame(10);
		assertEquals(3, battle.mode);
		HelpDialog tip = get(battle, "dialog");
		assertTrue(tip.active);
		// The tip's title, rule and wrapped text lie one below the other, each as tall as its lines.
		Container page = get(tip, "currentPage");
		for (int i = 0; i < page.getChildCount(); i++) {
			Component c = page.getChild(i);
			assertTrue(i == 0 || c.offsetY >= page.getChild(i - 1).offsetY + page.getChild(i - 1).height);
			assertTrue(!(c instanceof TextWidget) || c.height >= ((mojo.TextLabel) get(c, "label")).getHeight());
		}
		assertSame(Resource(515), get(tip, "pages"));
		play(game, 1, 99, 400);
		assertFalse(tip.active);
		assertEquals(5, ((PlayerState) get(battle, "player1")).energy);
		tapArea(game, (ButtonBar) get(battle, "renderer"), 1);
		PauseScreen pause = game.until(PauseScreen.class, 10);
		assertNull(get(pause, "confirm"));
		tapComponent(game, 2, -1);
		assertSame(menu, game.until(MainMenuScreen.class, 10));
		// After a campaign reset START goes straight into the tutorial; its QUIT takes the battle off
		// the stack, so Back from the play menu shows the title.
		game.back();
		game.until(MainMenuScreen2.class, 10);
		game.tap(730, 139);
		game.until(OptionsScreen.class, 10);
		game.tap(500, 254);
		game.until(ConfirmDialog.class, 10);
		game.tap(778, 460);
		game.until(MainMenuScreen2.class, 10);
		game.tap(740, 27);
		game.until(BattleScreen.class, 20);
		play(game, 1, 99, 400);
		tapArea(game, (ButtonBar) get(battle, "renderer"), 1);
		game.until(PauseScreen.class, 10);
		tapComponent(game, 2, -1);
		assertSame(menu, game.until(MainMenuScreen.class, 10));
		game.back();
		game.until(MainMenuScreen2.class, 10);
		game.close();
	}

	private static Object Resource(int id) {
		return mojo.Resource.get(id);
	}

	@Test
	public void campaignBattleFromGoToTheResultIsKeptAcrossARestart() throws Exception {
		GameDriver game = GameDriver.atTitle();
		LevelScene map = openMap(game);
		assertEquals(50, map.getPoints());
		int zoom = get(map, "zoom");
		game.key(android.view.KeyEvent.KEYCODE_PLUS);
		game.frame(30);
		assertTrue((Integer) get(map, "zoom") > zoom);
		int originX = get(map, "viewOriginX");
		game.drag(400, 300, 300, 300, 5);
		assertTrue((Integer) get(map, "viewOriginX") > originX);
		pickCell(game, map, 1);
		assertTrue((Boolean) get(map, "canPlaySelected"));
		ButtonBar mapBar = get(map, "buttonBar");
		tapArea(game, mapBar, 2);
		BattleScreen battle = game.until(BattleScreen.class, 10);
		assertEquals(2, battle.mode);
		// Both random sources seeded: the rolls, and so the battle's length, are the same on every run.
		for (Field seed : new Field[] {RandomUtil.class.getDeclaredField("seed"), BattleScreen.class.getDeclaredField("randomSeed")}) {
			seed.setAccessible(true);
			seed.set(null, 1L);
		}
		play(game, -1, 1, 1500);
		// The opponent's head is all but down: the next hits end the battle.
		Robot head = get(battle, "playerTwoUnit");
		head.takeDamage(head.hp - 1);
		play(game, 12, 99, 4000);
		assertEquals(0, (int) (Integer) get(battle, "winner"));
		tapArea(game, (ButtonBar) get(battle, "renderer"), 3);
		assertSame(map, game.until(LevelScene.class, 10));
		assertEquals(5, (int) (Integer) get(map, "touchState"));
		assertEquals(50 + GameTables.rewards[2], map.getPoints());
		assertEquals(200, map.getScore());
		assertEquals(2, map.getOpenedCells());
		assertTrue(SocialClient.hasScore(0));
		tapArea(game, mapBar, 7);
		game.frame(80);
		assertEquals(900, ((PlayerState) get(map, "player")).xp);
		assertFalse((Boolean) get(map, "canPlaySelected"));
		game.close();

		GameDriver again = GameDriver.atTitle();
		LevelScene loaded = openMap(again);
		assertNotSame(map, loaded);
		assertEquals(50 + GameTables.rewards[2], loaded.getPoints());
		assertEquals(200, loaded.getScore());
		assertEquals(2, loaded.getOpenedCells());
		assertEquals(900, ((PlayerState) get(loaded, "player")).xp);
		assertTrue(SocialClient.hasScore(0));
		Method saveFile = GameApp.class.getDeclaredMethod("saveFile");
		saveFile.setAccessible(true);
		SaveFile save = (SaveFile) saveFile.invoke(null);
		assertNotNull(save.receive(0));
		File file = new File(GameActivity.context.getFilesDir(), "save0");
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.seek(40);
			int b = f.read();
			f.seek(40);
			f.write(b ^ 0x55);
		}
		assertNull(save.receive(0));
		assertEquals(-1, save.responseCode);
		again.close();
	}

	@Test
	public void upgradesViewAndCoinShopTakeAtMostTenCoinsASlot() throws Exception {
		GameDriver game = GameDriver.atTitle();
		LevelScene map = openMap(game);
		ButtonBar mapBar = get(map, "buttonBar");
		tapArea(game, mapBar, 5);
		game.until(UpgradesScreen.class, 10);
		// Each upgrade row is at least as tall as its icon and lies below the one before it.
		int rowBottom = 0;
		for (Component c : game.components()) {
			if (c instanceof Panel && c.getId() == 0) {
				assertTrue(c.height >= ImageBank.load(33).getHeight() && c.offsetY >= rowBottom);
				rowBottom = c.offsetY + c.height;
			}
		}
		assertTrue(rowBottom > 0);
		assertTrue(game.texts().contains("Your current score is 0."));
		game.back();
		game.until(LevelScene.class, 10);
		// A mode other than 2 lists the upgrades without the progress and score lines.
		GameApp.instance.pushScreen(new UpgradesScreen(get(map, "background"), get(map, "player"), 1));
		game.until(UpgradesScreen.class, 10);
		assertTrue(game.texts().contains("Upgrades Installed:"));
		assertFalse(game.texts().contains("Your current score is 0."));
		game.back();
		game.until(LevelScene.class, 10);
		assertNull(area(mapBar, 6));
		// Twelve coins as if from level-ups, kept by the save like the game's own.
		PlayerState player = get(map, "player");
		player.upgradePoints = 12;
		GameApp.saveState();
		game.close();

		game = GameDriver.atTitle();
		map = openMap(game);
		mapBar = get(map, "buttonBar");
		player = get(map, "player");
		tapArea(game, mapBar, 6);
		ShopScreen shop = game.until(ShopScreen.class, 10);
		// The coin counter, drawn under the slots at the top, stays clear of them.
		mojo.TextLabel coins = get(shop, "coinsLabel");
		assertTrue(((SlotButton[]) get(shop, "slots"))[0].offsetY >= 24 + coins.getHeight());
		tapComponent(game, -1, (4 << 8) | 2);
		Component insert = get(shop, "insertButton");
		SlotButton slot = ((SlotButton[]) get(shop, "slots"))[4];
		int item = slot.info.id;
		for (int i = 0; i < 11; i++) {
			tapComponent(game, -1, 3);
		}
		assertEquals(10, player.counters[item]);
		assertEquals(2, player.upgradePoints);
		assertFalse((Boolean) get(insert, "enabled"));
		game.back();
		game.until(LevelScene.class, 10);
		game.close();
	}

	@Test
	public void concedeAfterTheFirstRoundCostsTheCellsPoints() throws Exception {
		GameDriver game = GameDriver.atTitle();
		LevelScene map = openMap(game);
		pickCell(game, map, 1);
		tapArea(game, (ButtonBar) get(map, "buttonBar"), 2);
		BattleScreen battle = game.until(BattleScreen.class, 10);
		ButtonBar bar = get(battle, "renderer");
		play(game, 1, 99, 400);
		tapArea(game, bar, 1);
		PauseScreen pause = game.until(PauseScreen.class, 10);
		// Before the first round is over the pause menu offers only QUIT.
		assertEquals("QUIT", shownLabel(game, 2));
		assertNull(get(pause, "confirm"));
		game.back();
		game.until(BattleScreen.class, 10);
		play(game, -1, 1, 1500);
		play(game, 1, 99, 1500);
		tapArea(game, bar, 1);
		game.until(PauseScreen.class, 10);
		// The same pause menu, configured again, shows the new label on its button.
		assertEquals("CONCEDE", shownLabel(game, 2));
		tapComponent(game, 2, -1);
		ConfirmDialog dialog = game.until(ConfirmDialog.class, 10);
		assertEquals(((TextTable) Resource(502)).texts.length, ((String[]) get(dialog, "options")).length);
		tapComponent(game, 1, -1);
		assertSame(map, game.until(LevelScene.class, 10));
		assertEquals(50 - 20, map.getPoints());
		assertEquals(1, (int) (Integer) get(map, "surrenderCount"));
		assertEquals(1, map.getOpenedCells());
		assertEquals(3, ((java.util.List<?>) get(App.instance, "stack")).size());
		game.close();
	}
}
