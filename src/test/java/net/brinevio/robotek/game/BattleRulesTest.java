package net.brinevio.robotek.game;

import static net.brinevio.robotek.game.CampaignJobsTest.call;
import static net.brinevio.robotek.game.CampaignJobsTest.get;
import static net.brinevio.robotek.game.CampaignJobsTest.openMap;
import static net.brinevio.robotek.game.CampaignJobsTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The rules under issue 6's jobs, on the running game's own objects: the battle's dice, card
 * costs, damage, winner and extra turn; the campaign's playable cells, rewards and level caps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
public class BattleRulesTest {
	@Rule
	public final GameDriver.Stubs stubs = new GameDriver.Stubs();

	@Test
	public void diceCardsDamageWinnerAndExtraTurn() throws Exception {
		GameDriver game = GameDriver.atTitle();
		game.tap(740, 27);
		game.until(MainMenuScreen.class, 20);
		game.tap(740, 139);
		BattleScreen battle = game.until(BattleScreen.class, 20);
		CampaignJobsTest.play(game, 1, 99, 400);

		// The reels' button is drawn where the code places it, unlike the panel beside it.
		ButtonBar bar = get(battle, "renderer");
		for (int i = 0; i < 60 && CampaignJobsTest.area(bar, 10) == null; i++) {
			game.frame(1);
		}
		game.frame(1);
		int[] spin = CampaignJobsTest.area(bar, 10);
		int y = spin[1] + spin[3] / 2;
		assertNotEquals(game.pixel(spin[0] - 4, y), game.pixel(spin[0] + 4, y));
		// A die's tiers panel: each row's badge (image 15 + level) is the size of image 15.
		CampaignJobsTest.tapArea(game, bar, 14);
		MenuPanel hud = get(battle, "hud");
		assertTrue(hud.isVisible());
		mojo.Sprite badge = ImageBank.load(15);
		for (int s = 0; s < 3; s++) {
			mojo.Sprite row = get(hud.item(s), "prefixBadge");
			assertEquals(badge.getWidth(), row.getWidth());
			assertEquals(badge.getHeight(), row.getHeight());
		}
		// The card list (tier 10's bar, slot 2): its four rows lie inside the panel, and the panel above the card bar.
		CampaignJobsTest.tapArea(game, bar, (2 << 8) + 4);
		mojo.Sprite panel = ImageBank.get(24);
		int rowsBottom = 8;
		for (int s = 0; s < 4; s++) {
			rowsBottom += hud.item(s).getHeight() + 8;
		}
		assertEquals(4, (int) (Integer) get(hud, "shown"));
		assertTrue(rowsBottom <= panel.getHeight() && (480 + panel.getHeight()) / 2 <= 480 - 54);

		// Dice: a pick sets the three symbols a reel repeats; all equal means an extra turn.
		ReelController deck = get(battle, "deck");
		deck.setPhase(2);
		for (int i = 0; i < 3; i++) {
			assertTrue(deck.getReelSymbol(i) >= 3 && deck.getReelSymbol(i) <= 5);
		}
		assertFalse((Boolean) call(battle, "allDiceEqual"));
		for (int i = 0; i < 3; i++) {
			deck.getReel(i).position = 0;
		}
		assertTrue((Boolean) call(battle, "allDiceEqual"));

		// Cards: playable only with a positive cost that the energy covers.
		PlayerState player = get(battle, "player1");
		AnimatedSprite[] cards = ((AnimatedSprite[][]) get(battle, "cardBars"))[0];
		player.energy = 3;
		call(battle, "refreshCardBars");
		for (AnimatedSprite card : cards) {
			assertEquals(card.cost > 0 && card.cost <= 3 ? 1 : 0, card.frame);
		}
		AnimatedSprite locked = cards[1];
		locked.cost = -1;
		call(battle, "useCard", 1);
		assertEquals(null, get(battle, "selectedCard"));

		// The AI's weighted pick: a rule that always holds adds its weight to its slot once a pick,
		// slot 0 as well as the rest.
		MoveSelector ai = new MoveSelector();
		ConditionBlock always = new ConditionBlock();
		always.weight = 5;
		always.children = new Condition[0];
		set(ai, "rules", new ConditionBlock[] {always});
		MoveSelector.sides = get(battle, "sides");
		MoveSelector.stats = new PlayerState[] {player, get(battle, "player2")};
		player.energy = 0;
		for (int i = 0; i < 2; i++) {
			ai.selectMove();
			assertEquals(5, ((int[]) get(ai, "scores"))[0]);
		}
		player.energy = 3;

		// Extra turn: the same side plays again, and the turn counts as a round.
		int side = get(battle, "currentSide");
		int rounds = battle.roundCount;
		set(battle, "state", 11);
		set(battle, "phaseTimer", 1);
		game.frame(1);
		assertEquals(side, (int) (Integer) get(battle, "currentSide"));
		assertEquals(rounds + 1, battle.roundCount);
		assertEquals(1, (int) (Integer) get(battle, "extraTurns"));

		// A banner hits the side's head once it has played to frame 100.
		Robot head = get(battle, "playerTwoUnit");
		int hp = head.hp;
		ScoreAnimation banner = get(battle, "banner");
		banner.start(1, 400, 420, 0, 7);
		battle.addActor(banner);
		game.frame(110);
		assertEquals(hp - 7, head.hp);

		// Damage stops at 0 and downs the robot; a downed head on side 1 makes side 0 the winner.
		assertEquals(-1, (int) (Integer) call(battle, "winningSide"));
		head.takeDamage(head.hp + 50);
		assertEquals(0, head.hp);
		assertTrue(head.isDead());
		assertEquals(0, (int) (Integer) call(battle, "winningSide"));

		// A shot whose speed reads as zero is not homing: it takes no travel frames.
		Projectile shot = (Projectile) ((Projectile) mojo.Resource.get(91)).copy();
		set(shot, "speed", 0);
		assertEquals(3, shot.launch(1, 1, get(battle, "playerOneUnit"), head, 5, 3));

		// Picks past what the counters hold (ten each from index 1) fill them and stop.
		byte[] counters = new byte[10];
		Thread pick = new Thread(() -> ((WeightedPicker) mojo.Resource.get(364)).drawWeighted(200, counters));
		pick.setDaemon(true);
		pick.start();
		pick.join(10000);
		assertFalse("picks still being dealt", pick.isAlive());
		for (int i = 1; i < counters.length; i++) {
			assertEquals(10, counters[i]);
		}
		game.close();
	}

	@Test
	public void playableCellsRewardsAndLevelCaps() throws Exception {
		GameDriver game = GameDriver.atTitle();
		LevelScene map = openMap(game);
		byte[] opened = get(map, "cellStates");
		// Cells: 0 start (opened), 1 level 2 cost 20, 2 level 1 cost 10, 3 level 2 cost 20,
		// 4 level 3 cost 30, 5 cost 0 (premium), 6 level 4, then the two final cells.
		assertTrue(canPlay(map, 1));
		assertFalse("opened", canPlay(map, 0));
		assertFalse("premium cell without premium time", canPlay(map, 5));
		assertFalse("level 4 at cap 3", canPlay(map, 6));
		assertFalse("level 3 at cap 3", canPlay(map, 4));
		set(map, "points", 10);
		assertTrue(canPlay(map, 2));
		assertFalse("points below the cost", canPlay(map, 3));
		set(map, "points", 50);

		// A first win: reward by cell level, score by level gap, xp, the cell opened.
		ButtonBar bar = get(map, "buttonBar");
		set(map, "selectedCell", 1);
		map.onBattleEnd(0, false);
		assertEquals(50 + GameTables.rewards[2], map.getPoints());
		assertEquals(200, map.getScore());
		assertEquals(900, (int) (Integer) get(map, "pendingXp"));
		assertEquals(2, opened[1]);
		assertFalse(canPlay(map, 1));
		closePopups(game, bar);
		assertEquals(0, map.getLevel());
		// A loss costs the cell's points and takes two off the combo; no cell opens.
		set(map, "selectedCell", 2);
		map.onBattleEnd(1, false);
		assertEquals(50 + GameTables.rewards[2] - 10, map.getPoints());
		assertEquals(0, (int) (Integer) get(map, "combo"));
		assertEquals(300, (int) (Integer) get(map, "pendingXp"));
		assertEquals(0, opened[2]);
		// A surrender before any round records nothing.
		BattleScreen.instance.roundCount = 0;
		map.onBattleEnd(1, true);
		assertEquals(0, (int) (Integer) get(map, "surrenderCount"));

		// Level caps: the xp of the results raises the level and with it the cap.
		closePopups(game, bar);
		assertEquals(1, map.getLevel());
		assertEquals(GameTables.levelCaps[1], (int) (Integer) get(map, "levelCap"));
		assertTrue("level 3 at cap 4", canPlay(map, 4));
		assertFalse("level 4 at cap 4", canPlay(map, 6));

		// The final cells 7 and 8 show once the last other cell is won; a reset hides them again,
		// so they can't be picked until the map is completed once more.
		Pickup[] cells = get(map, "cells");
		for (int i = 1; i <= 5; i++) {
			opened[i] = (byte) (i + 1);
		}
		set(map, "openedCells", 5);
		set(map, "selectedCell", 6);
		map.onBattleEnd(0, false);
		closePopups(game, bar);
		assertTrue(cells[7].marker != -1 && cells[8].marker != -1);
		map.resetProgress();
		assertEquals(-1, cells[7].marker);
		assertEquals(-1, cells[8].marker);
		game.close();
	}

	/** Taps through the result popup and any help, then lets the xp run into the bar. */
	private static void closePopups(GameDriver game, ButtonBar bar) throws Exception {
		for (int i = 0; i < 20; i++) {
			if (CampaignJobsTest.area(bar, 7) != null) {
				CampaignJobsTest.tapArea(game, bar, 7);
			} else if (CampaignJobsTest.area(bar, 9) != null) {
				CampaignJobsTest.tapArea(game, bar, 9);
			} else {
				break;
			}
		}
		game.frame(100);
	}

	private static boolean canPlay(LevelScene map, int cell) throws Exception {
		set(map, "selectedCell", cell);
		return (Boolean) call(map, "checkCanPlay");
	}
}
