/*
 * Runs one two-sided robot battle. startBattle resets both PlayerStates, the actors, the card
 * slots and the level. After that, update drives an integer state machine every frame and draw
 * renders the map, actors, dice deck, card row and health bars. A turn runs from state 4 (deck
 * settling) into planning in state 1, then a dice roll in state 2 or the AI wait in state 3.
 * resolveRound then plays one die group per call through states 7 to 10 and 13, and after the
 * groups comes the unit exchange, with advanceTurn called from state 11. Online, the side marked
 * remote is driven by packets read in update, randomInt starts from the session seed on both
 * peers, and continueOffline hands that side to the AI when the link drops.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.App;
import mojo.Figure;
import mojo.FixedMath;
import mojo.Font;
import mojo.GameActivity;
import mojo.Sprite;
import mojo.Matrix;
import mojo.Bounds;
import mojo.Resource;
import mojo.Screen;
import mojo.StringTable;
import mojo.TextBuilder;
import mojo.TextLabel;
import mojo.NumberFormat;

/**
 * Battle screen: runs the turn state machine, the dice rolls, card and unit
 * actions and the multiplayer exchange for a match between two players.
 */
public final class BattleScreen extends Screen {
	/** Singleton access used by units and effects. */
	public static BattleScreen instance;

	/**
	 * Upgrade table read by load, each entry given its position as index; startBattle passes it to
	 * Upgrade.applyUpgrades for each side.
	 */
	static Upgrade[] upgrades;

	/** Frames updated since the match started. */
	static int frameCount;

	/**
	 * Levels read by load; startBattle indexes this array directly with its kind argument.
	 */
	private static Level[] levels;

	/**
	 * Base unit infos read by load with posX set to their own index; sideTiles holds the per-side
	 * entries at the same indices.
	 */
	private static UnitInfo[] tiles;

	/** App width. */
	private static int screenWidth;
	/** App height. */
	private static int screenHeight;

	/**
	 * Comparator findUnitAt uses to order robots before hit testing, so the first robot in that
	 * order under the tap wins.
	 */
	private static RankComparator sorter = new RankComparator();

	/** Draw lists filled while actors are drawn, one per layer. */
	private static final net.brinevio.robotek.game.Sprite[] taskLists = new net.brinevio.robotek.game.Sprite[8];

	/**
	 * Card codes of the five slots in slot order; cardIndexOf maps a code back to its slot, so
	 * code 10 is slot 2.
	 */
	private static final int[] cardIds = {
		12, 13, 10, 11, 14
	};

	/**
	 * Base resource ids for faceTile, indexed by die symbol; the match count is added, so symbol 3
	 * with one extra match reads resource 50 + 1 = 51.
	 */
	private static final int[] faceTileIds =
		{ 41, 44, 47, 50, 53, 56, 60, 64, 68, 60, 64, 68 };

	/**
	 * Base resource ids for unitTile, indexed by tier or card code; unitTile(side, 13, 0) reads
	 * resource 39.
	 */
	private static final int[] unitTileIds =
		{ 59, 60, 64, 68, 41, 44, 47, 50, 53, 56, 36, 37, 38, 39, 40 };

	/**
	 * Maps a value of 0 to 14 to a tile type for tileTypeFor; -1 entries have no tile type.
	 */
	private static final int[] tileTypeMap = {
		-1, 6, 7, 8, 0, 1, 2, 3, 4, 5, -1, -1, -1, -1, -1
	};

	/** Shared RNG state; seeded from the session in multiplayer. */
	private static long randomSeed = GameActivity.currentTime();

	/** Logical battle mode. */
	static final int        MODE_LOCAL_PVP        = 1;
	static final int        MODE_CAMPAIGN         = 2;
	static final int        MODE_TUTORIAL         = 3;
	static final int        MODE_MULTIPLAYER      = 4;

	/** Current battle mode. */
	int mode;

	/** Number of completed battle turns. */
	int roundCount;

	/** Screen shown after a match that is neither campaign nor ranked multiplayer. */
	Screen nextScreen;

	/**
	 * Sparse actor store whose add returns the handle kept on each actor; refreshActors copies it
	 * into actors for iteration.
	 */
	private IndexedList      actorList;
	/** Dirty flag. */
	private boolean         actorsDirty;
	/** Snapshot size of the actor list. */
	private int             actorCount;
	/**
	 * Dense snapshot of actorList, valid for its first actorCount entries; update walks it
	 * forwards and draw backwards.
	 */
	private Actor[]     actors;
	/**
	 * Collision index: addActor inserts and removeActor removes, and update runs detectCollisions
	 * once per frame before actors update.
	 */
	private SpatialGrid        collisionGrid;

	/**
	 * Hit regions of all buttons; a code keeps its id in the low eight bits and, for card slots,
	 * the slot index above them.
	 */
	private ButtonBar         renderer        = new ButtonBar(16);
	/** Pointer target. */
	private int         pressedButton;
	/**
	 * Robot under the pointer at press time; onPointerUp opens its info only when the same robot
	 * is under the release point.
	 */
	private Robot    pressedUnit;

	/** Presentation state; 1 is in a player turn. */
	private int             state;
	/** State to restore when the pause menu is closed. */
	private int             savedState;

	/**
	 * Level picked in startBattle; supplies both side chains, the map header and the camera.
	 */
	private Level level;
	/** Chain for player and opponent. */
	private Chain[]     sides;
	/**
	 * Entered once per battle; draw shows only its first part on slow GPUs and all parts
	 * otherwise.
	 */
	private Animator2         map;
	/** Camera and level map. */
	private Sprite          camera;
	/** Camera transform. */
	private Matrix          transform       = new Matrix();

	/**
	 * Head robots on each side's start cell; their hp feeds the two health bars.
	 */
	private Robot         playerOneUnit;
	private Robot         playerTwoUnit;

	/**
	 * Dice reels of the acting side; setPhase, start, spin, releaseSpin and retreat move it
	 * through a turn, and its reel symbols drive resolveRound.
	 */
	private ReelController             deck            = new ReelController();

	private int turnIndex;
	/** Side currently acting in a normal turn. */
	private int currentSide;

	/**
	 * Extra turns granted in a row by three equal dice; cleared when the turn passes and read by
	 * startCombat and the exchange check in resolveRound.
	 */
	private int extraTurns;
	/** Countdown used before the next phase. */
	private int phaseTimer;
	/** Current hack difficulty threshold. */
	private int hackThreshold;
	/** Robot being hacked by the current move. */
	private Robot hackTarget;
	/** Visual effect tracking a hacked robot. */
	private SpriteEffect2 hackEffect;
	/** Destination tile for a successful hack. */
	private Cell hackMove;

	/** Damage dealt to the opposing side once the counterattack lands. */
	private int counterDamage;

	/** Whether the active exchange is a counterattack. */
	private boolean counterAttack;
	/**
	 * Both PlayerStates by side: player1 is index 0 and player2 index 1, made once in load and
	 * refilled before each match.
	 */
	private PlayerState[] players;
	private PlayerState player1;
	private PlayerState player2;
	/** Player whose hand and moves are active. */
	private PlayerState currentPlayer;

	/**
	 * Scratch arrays refilled by collectLinked in most methods; their content holds only until the
	 * next such call.
	 */
	private Robot[]   friendlyUnits              = new Robot[15];
	private Robot[]   enemyUnits              = new Robot[15];

	/**
	 * Image drawn anchored at the bottom-left corner each frame.
	 */
	private Sprite background;

	/**
	 * Animation started on a cell when a unit is destroyed or card 14 is played; state 13 waits
	 * until it finishes.
	 */
	private ScoreAnimation      banner           = new ScoreAnimation();

	/** Side awarded after the current round. */
	private int winner;

	/** Result banner drawn above all other in-match controls. */
	private Banner            resultBanner           = new Banner();

	/**
	 * Move chooser for AI sides, read from resource 0; beginPlayerTurn reads its choice and
	 * moveCode after selectMove.
	 */
	private MoveSelector cursor;

	/** Tutorial and tip dialog. */
	private HelpDialog dialog;

	/** Frame until which the versus message stays on screen. */
	private int messageTimer;

	/**
	 * Created on first use for the multiplayer opening text; drawn while frameCount is below
	 * messageTimer.
	 */
	private TextLabel         versusLabel;
	/** Remaining frames in the current online planning phase. */
	private int countdown;
	/**
	 * Whether draw shows the planning countdown figure and its label.
	 */
	private boolean             showCountdown;
	private TextLabel         countdownText;
	/**
	 * Figure drawn under the countdown; countdownX and countdownY are the right and bottom edges
	 * of its first frame in pixels, used to place the figure and label.
	 */
	private Figure                countdownFigure;
	private int                   countdownX;
	private int                   countdownY;

	/**
	 * True while the acting side is local and human: only then can a tap release the dice, and
	 * only then does startCombat send the choice to the peer.
	 */
	private boolean canConfirm;

	/** Pause menu. */
	private PauseScreen         pauseMenu = new PauseScreen();
	/**
	 * Concede confirmation, built on first quit and offered through the pause menu.
	 */
	private ConfirmDialog surrenderMenu;
	/**
	 * Multiplayer quit confirmation; onEvent handles its Yes result.
	 */
	private ConfirmDialog multiplayerMenu;

	/**
	 * Last left health ratio in 16.16 fixed point; -1 forces updateStatusLabels to build the label
	 * once after a match starts.
	 */
	private int              leftHealthRatio;
	private TextLabel         leftHealthLabel;
	private int              rightHealthRatio;
	private TextLabel         rightHealthLabel;
	/**
	 * Last energy written to energyLabel, compared so the text is rebuilt only on change.
	 */
	private int              energyValue;
	private TextLabel         energyLabel;
	/** Card slots per side. */
	private AnimatedSprite[][] cardBars;
	/**
	 * Card slot picked for the coming roll, drawn with frame 2; startCombat copies it into
	 * pendingCard.
	 */
	private AnimatedSprite selectedCard;

	/**
	 * Count of live popups packed at the front of popups.
	 */
	private int         popupCount;
	/**
	 * Info panel for robot stats, die faces and the card list; each show is followed by
	 * refreshCardArea to add the closing button.
	 */
	private MenuPanel hud;
	/** Visual popup slots. */
	private final Projectile2[] popups             = new Projectile2[8];
	/** Reusable pool for small battle messages. */
	private final Projectile2   effectPool         = new Projectile2(8, 0);
	/**
	 * Single message line near the bottom of the screen; showMessage reuses it, so a new message
	 * replaces the old one.
	 */
	private final Projectile2   messageBox         = new Projectile2(9, 1);

	/** Dice already resolved in the current round. */
	private int pickCount;
	/** Dice faces already used in the current round. */
	private int pickedMask;
	/**
	 * Card whose effect resolveRound applies, and whose cost it charges, once all three dice are
	 * handled.
	 */
	private AnimatedSprite pendingCard;

	/** Alternate-attack flag for the current round. */
	private int alternateMode;

	/**
	 * Entries filled in pendingHits by the two resolveExchange calls of a round.
	 */
	private int hitCount;
	/** Damage events queued during a round. */
	private Projectile[] pendingHits = new Projectile[64];
	/** Tutorial phase cursor. */
	private int tutorialStep;

	/**
	 * Per-side copies of the unit infos, indexed like tiles and refilled by Upgrade.applyUpgrades
	 * for each side's level at every match start.
	 */
	private UnitInfo[][] sideTiles;

	/**
	 * Arrow actors for online matches, made once; arrows[0] belongs to player 1 and arrows[1] to
	 * player 2.
	 */
	private LevelActor[] arrows;
	/**
	 * Overlay for changing an arrow's shape, created on first use.
	 */
	private LevelGrid arrowPanel;
	/** Multiplayer link for live matches. */
	private DiscoveryLink network;
	/** Reusable outgoing packet buffer. */
	private PacketBuffer outgoing;
	/** Local side in multiplayer. */
	private int localSide;
	/**
	 * True from beginOnlineMatch until continueOffline; gates all packets and the planning
	 * countdown.
	 */
	private boolean online;
	/**
	 * Set by continueOffline so the next planning state shows tip 472 once.
	 */
	private boolean             resumeAfterPause;

	@Override
	public final void load(final StringTable stringTable) {
		// instance is set here and again in onEnter, so units and effects can reach the screen as
		// soon as data is loaded.
		instance = this;
		// Levels are read first, followed by upgrades and unit infos.
		int count = stringTable.readInt();
		levels = new Level[count];
		for (int i = 0; i < count; i++) {
			levels[i] = (Level) stringTable.readObject();
		}

		count = stringTable.readInt();
		upgrades = new Upgrade[count];
		for (int i = 0; i < count; i++) {
			Upgrade upgrade = (Upgrade) stringTable.readObject();
			upgrade.index = i;
			upgrades[i] = upgrade;
		}

		count = stringTable.readInt();
		tiles = new UnitInfo[count];
		for (int i = 0; i < count; i++) {
			UnitInfo unitTile = (UnitInfo) stringTable.readObject();
			// posX is set to the table position. faceTile and unitTile use it to find the same
			// entry in sideTiles.
			unitTile.posX = i;
			tiles[i] = unitTile;
		}

		// The two PlayerStates are made once and reused by every match; ids 0 and 1 equal their
		// index in players.
		player1 = new PlayerState();
		player1.id = 0;
		player2 = new PlayerState();
		player2.id = 1;
		players = new PlayerState[2];
		players[0] = player1;
		players[1] = player2;
	}

	@Override
	public final void onEnter() {
		// Only local PvP and multiplayer have their own page; campaign and tutorial both report
		// the campaign page.
		instance = this;
		String page = "/game/campaign";
		if (mode == MODE_LOCAL_PVP) {
			page = "/game/duel";
		} else if (mode == MODE_MULTIPLAYER) {
			page = "/game/multiplayer";
		}
		AnalyticsTracker.instance.trackPage(page);
	}

	@Override
	public final void onLeave() {
	}

	@Override
	public final void onHide() {
		// Stops the five looping sounds that startBattle starts.
		refreshActors();
		ScreenUtil.stopSound(455);
		ScreenUtil.stopSound(420);
		ScreenUtil.stopSound(421);
		ScreenUtil.stopSound(422);
		ScreenUtil.stopSound(423);
	}

	@Override
	public final void onShow() {
		refreshActors();
		// State 0 is the pause set by quitMatch; coming back restores the saved state, and any
		// other state is left as it is.
		if (state == 0) {
			state = savedState;
		}
	}

	@Override
	protected final void onBack() {
		quitMatch();
	}

	private void quitMatch() {
		// In multiplayer the match keeps running: only the quit overlay is shown, and its answer
		// arrives in onEvent.
		if (mode == MODE_MULTIPLAYER) {
			ScreenUtil.playClick();
			if (multiplayerMenu == null) {
				TextTable table = (TextTable) Resource.get(503);
				multiplayerMenu = new ConfirmDialog(2, table.texts);
			}
			multiplayerMenu.reset();
			GameApp.instance.showOverlay(multiplayerMenu);
			return;
		}
		if (surrenderMenu == null) {
			TextTable table = (TextTable) Resource.get(502);
			surrenderMenu = new ConfirmDialog(3, table.texts);
		}
		// Quit is the default menu action; in campaign it turns into concede after the first
		// round.
		pauseMenu.configure(localize("QUIT"), null);
		if (mode == MODE_CAMPAIGN) {
			if (instance.roundCount > 0) {
				pauseMenu.configure(localize("CONCEDE"), surrenderMenu);
			}
		} else if (mode == MODE_MULTIPLAYER) {
			pauseMenu.configure(localize("CONCEDE"), surrenderMenu);
		}
		// State 0 stops update until onShow or the menu restores savedState.
		savedState = state;
		state = 0;
		ScreenUtil.playClick();
		GameApp.instance.showMenu(pauseMenu);
	}

	private void releaseNetwork() {
		// Detaches this screen from the link; a second call does nothing because network is then
		// null.
		if (network != null) {
			network.removeListener(this);
			network.resetOwner();
			network = null;
		}
	}

	public final void returnToMenu() {
		if (network != null) {
			releaseNetwork();
		}
		// This path reports to the next screen with a true flag, while the result button in
		// onPointerUp passes the winner and false.
		if (mode == MODE_CAMPAIGN) {
			LevelScene.instance.onBattleEnd(1, true);
			GameApp.instance.setScreen(LevelScene.instance);
		} else if (mode == MODE_MULTIPLAYER) {
			RankingScreen.instance.onMatchResult(localSide, true);
			GameApp.instance.setScreen(RankingScreen.instance);
		} else {
			GameApp.instance.setScreen(nextScreen);
		}
	}

	/**
	 * Expects load to have run and the players to be filled by one of the start methods; kind
	 * indexes levels.
	 */
	private void startBattle(int mode, int kind) {
		this.mode = mode;
		turnIndex = 0;
		this.level = levels[kind];
		cursor = (MoveSelector) Resource.get(0);
		player1.actions = 0;
		player1.card = 0;
		// Player 1 starts with 1 energy and player 2 with 0; advanceTurn adds one on each pass, so
		// player 2 also has 1 on its first turn.
		player1.energy = 1;
		player1.recalcIntervals();
		player2.actions = 0;
		player2.card = 0;
		player2.energy = 0;
		player2.recalcIntervals();
		frameCount = 0;
		screenWidth = App.width;
		screenHeight = App.height;
		actorsDirty = true;
		// The first match allocates the actor store; later matches first release every actor left
		// from the previous one.
		if (actorList == null) {
			actorList = new IndexedList(256);
			this.actors = new Actor[256];
			collisionGrid = new SpatialGrid();
		} else {
			refreshActors();
			int actorCount = this.actorCount;
			Actor[] actors = this.actors;
			for (int i = 0; i < actorCount; i++) {
				Actor actor = actors[i];
				// Same teardown as removeActor, except the actorList entries are dropped all at
				// once by clear below.
				actor.handle = 0;
				actor.onExit();
				collisionGrid.remove(actor);
				actor.release();
			}
			actorsDirty = true;
			actorList.clear();
			for (int i = 0; i < actors.length; i++) {
				actors[i] = null;
			}
		}
		background = ImageBank.get(47);
		renderer.clear();
		// Button 1 is the 64-pixel quit square in the bottom-left corner.
		renderer.append(1, 0, screenHeight - 64, 64, 64);
		deck.init(renderer);
		pressedButton = 0;
		this.extraTurns = 0;
		this.roundCount = 0;
		currentSide = 0;
		currentPlayer = players[currentSide];
		sides = level.groups;
		sides[0].reset();
		sides[1].reset();
		MoveSelector.sides = sides;
		MoveSelector.stats = players;
		map = level.header;
		map.onEnter();
		camera = level.getCamera();
		// Both scales are 16.16: the camera image is stretched to the screen width and 600 units
		// to the screen height. An 800-pixel screen with a 400-pixel camera gives (800 << 16) /
		// 400 = 131072, which is 2.0.
		int scaleX = (screenWidth << 16) / camera.getWidth();
		int scaleY = (screenHeight << 16) / 600;
		transform.reset();
		transform.scale(scaleX, scaleY);
		transform.translate(0, -camera.getHeight() << 16);
		transform.postTranslate(0, screenHeight << 16);
		// Countdown label and figure are built once; their offsets come from the first frame's
		// bounds, shifted from 16.16 to pixels.
		if (countdownText == null) {
			countdownText = Font.get(0).createLabel();
			countdownFigure = Figure.get(21);
			Bounds bounds = countdownFigure.frameBounds(0);
			countdownX = (bounds.x + bounds.width) >> 16;
			countdownY = (bounds.y + bounds.height) >> 16;
		}
		if (hud == null) {
			hud = new MenuPanel(5);
		}
		popupCount = 0;
		messageBox.looping = true;
		messageBox.onExit();
		// Per-side unit infos are allocated once and refilled below for each match.
		if (sideTiles == null) {
			UnitInfo[] sides0 = new UnitInfo[tiles.length];
			UnitInfo[] sides1 = new UnitInfo[tiles.length];
			for (int i = 0; i < tiles.length; i++) {
				sides0[i] = new UnitInfo();
				sides1[i] = new UnitInfo();
			}
			sideTiles = new UnitInfo[2][];
			sideTiles[0] = sides0;
			sideTiles[1] = sides1;
		}
		for (int side = 0; side < 2; side++) {
			PlayerState info = players[side];
			Upgrade.applyUpgrades(sideTiles[side], tiles, upgrades, info.level);
			// The tier-0 entry of each side takes the player's name and title, so info built from
			// it shows the player.
			UnitInfo tile = unitTile(info.id, 0, 0);
			tile.name = info.name;
			tile.description = info.title;
		}
		if (cardBars == null) {
			AnimatedSprite[] slots0 = new AnimatedSprite[5];
			AnimatedSprite[] slots1 = new AnimatedSprite[5];
			for (int i = 0; i < 5; i++) {
				slots0[i] = new AnimatedSprite();
				slots1[i] = new AnimatedSprite();
			}
			cardBars = new AnimatedSprite[2][];
			cardBars[0] = slots0;
			cardBars[1] = slots1;
		}
		// Each slot is bound to the side's unit info for its card code.
		for (int side = 0; side < 2; side++) {
			AnimatedSprite[] slots = cardBars[side];
			for (int i = 0; i < 5; i++) {
				int cardId = cardIds[i];
				slots[i].setup(unitTile(side, cardId, 0), side);
			}
		}
		// Five 54-pixel slots form a 270-pixel row centred at the bottom. Each sprite sits at its
		// slot centre, and both sides share those positions because only the acting side's row is
		// drawn. Slot i adds button (i << 8) + 4, so slot 2 is code 516.
		int slotX = (screenWidth - 270) / 2;
		int slotY = screenHeight - 54;
		AnimatedSprite[] slots0 = cardBars[0];
		AnimatedSprite[] slots1 = cardBars[1];
		for (int i = 0; i < 5; i++) {
			AnimatedSprite slot0 = slots0[i];
			AnimatedSprite slot1 = slots1[i];
			slot0.x = slotX + 27;
			slot0.y = slotY + 27;
			slot1.x = slotX + 27;
			slot1.y = slotY + 27;
			renderer.append((i << 8) + 4, slotX, slotY, 54, 54);
			slotX += 54;
		}
		refreshCardBars();
		// All three labels are made together the first time, guarded by leftHealthLabel.
		if (leftHealthLabel == null) {
			energyLabel = Font.get(0).createLabel();
			energyLabel.setColor(0xFF00FF96);
			leftHealthLabel = Font.get(1).createLabel();
			leftHealthLabel.setColor(0xFF000000);
			rightHealthLabel = Font.get(1).createLabel();
			rightHealthLabel.setColor(0xFF000000);
		}
		leftHealthRatio = -1;
		rightHealthRatio = -1;
		dialog = new HelpDialog();
		// A labelIndex above 0 restores the head robot from that player's entry: labelIds for
		// player 1, altLabelIds for player 2.
		playerOneUnit = createPlayerUnit(98, 0);
		playerTwoUnit = createPlayerUnit(105, 1);
		if (player1.labelIndex > 0) {
			playerOneUnit.restoreFrom(GameTables.labelIds[player1.labelIndex]);
		}
		if (player2.labelIndex > 0) {
			playerTwoUnit.restoreFrom(GameTables.altLabelIds[player2.labelIndex]);
		}
		// Runs now so labels and ratios match the new head robots before the first draw.
		updateStatusLabels();
		this.alternateMode = 0;
		pendingCard = null;
		resumeAfterPause = false;
		ScreenUtil.loopSound(455);
		ScreenUtil.loopSound(420);
		ScreenUtil.loopSound(421);
		ScreenUtil.loopSound(422);
		ScreenUtil.loopSound(423);
		messageTimer = 0;
		showCountdown = false;
		// Arrows are set up only online: one for each player with online set, and a button to
		// change it only for a side that is not remote.
		if (online) {
			Bounds bounds = Figure.get(51).frameBounds(0);
			// arrowRadius is the right edge of figure 51's first frame in pixels; arrows sit that
			// far from the top corners and their buttons are 2 * arrowRadius squares.
			int arrowRadius = (bounds.x + bounds.width) >> 16;
			if (arrows == null) {
				LevelActor left = new LevelActor();
				left.place(0, arrowRadius, arrowRadius, 1);
				LevelActor right = new LevelActor();
				right.place(1, screenWidth - arrowRadius, arrowRadius, -1);
				arrows = new LevelActor[2];
				arrows[0] = left;
				arrows[1] = right;
			}
			if (player1.online != 0) {
				LevelList arrowTemplate = (LevelList) Resource.get(74);
				LevelActor arrow = arrows[0];
				arrow.setLevelList(arrowTemplate);
				arrow.selectLevel(7);
				instance.addActor(arrow);
				if (!player1.remote) {
					renderer.append(6, 0, 0, arrowRadius * 2, arrowRadius * 2);
				}
			}
			if (player2.online != 0) {
				LevelList arrowTemplate = (LevelList) Resource.get(74);
				LevelActor arrow = arrows[1];
				arrow.setLevelList(arrowTemplate);
				arrow.selectLevel(7);
				instance.addActor(arrow);
				if (!player2.remote) {
					renderer.append(7, screenWidth - arrowRadius * 2, 0, arrowRadius * 2, arrowRadius * 2);
				}
			}
		}
		// The first turn always belongs to side 0.
		beginPlayerTurn();
		if (mode == MODE_TUTORIAL) {
			this.tutorialStep = 0;
			// Runs after beginPlayerTurn, so player 1 has five energy in its first tutorial turn.
			currentPlayer.energy = 5;
		} else if (mode == MODE_CAMPAIGN
				&& (player1.level < 5 && player2.points > 0 && player2.level - player1.level > 0)) {
			showTip(470);
		}
	}

	/** Advances every visual, network message and state transition. */
	@Override
	public final void update() {
		// A pause (state 0) or an open help dialog freezes everything, including frameCount and
		// the packet queue.
		if (state == 0 || dialog.active) {
			return;
		}
		frameCount++;
		int i;
		int count = popupCount;
		int live = 0;
		// Popups are compacted in place: live ones move to the front and finished ones are
		// released.
		for (i = 0; i < count; i++) {
			Projectile2 effect = popups[i];
			effect.update();
			if (effect.isShowing()) {
				popups[live++] = effect;
			} else {
				effect.release();
			}
		}
		popupCount = live;
		if (messageBox.isShowing()) messageBox.update();
		updateStatusLabels();
		collisionGrid.detectCollisions();
		refreshActors();
		int actorCount = this.actorCount;
		Actor[] actors = this.actors;
		// Actors removed earlier in this frame still sit in the snapshot with handle 0 and are
		// skipped.
		for (i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor.handle != 0) {
				actor.update();
			}
		}
		deck.update();
		// Packets are only peeked; one is consumed only when the current state accepts it. A
		// packet that arrives early stays at the head of the queue, and holds back the ones behind
		// it, until its state is reached.
		if (online) {
			do {
				PacketBuffer buf = network.peekPacket();
				if (buf == null) {
					break;
				}
				boolean found = false;
				int cmd = buf.readInt();
				// Command 5 carries the peer's arrow shape and is accepted in any state.
				if (cmd == 5) {
					int arrowShape = buf.readInt();
					arrows[localSide].selectLevel(arrowShape);
					found = true;
				} else
				switch(state) {
					case 14:
						// Command 2 is the peer's planning result: a card code or -1, then its
						// deck phase. startCombat sets state 2, which is replaced by 15 to wait
						// for the peer's dice.
						if (cmd == 2) {
							int card = buf.readInt();
							int pick = buf.readInt();
							if (card != -1) {
								useCard(cardIndexOf(card));
							}
							currentPlayer.card = pick;
							deck.setPhase(pick);
							startCombat();
							state = 15;
							found = true;
						}
						// Command 4 means the peer's planning ended without a roll; state 6 passes
						// the turn once the deck stops.
						if (cmd == 4) {
							deck.retreat();
							state = 6;
							found = true;
						}
						break;
					case 15:
						// Command 3 carries the peer's three dice faces; it waits until the local
						// deck has settled, then the reels stop on those faces.
						if (deck.isSettled() && cmd==3) {
							int face0 = buf.readInt();
							int face1 = buf.readInt();
							int face2 = buf.readInt();
							deck.stopAt(face0, face1, face2);
							state = 2;
							found = true;
						}
						break;
					default:
						break;
				}
				if (!found) break;
				network.pollPacket();
			} while (true);
		}
		switch (state) {
			case 1:
				// Only online planning has a time limit; when it runs out, endPlanning ends the
				// turn and tells the peer.
				if (online) {
					if (tickCountdown()) {
						endPlanning();
					}
				}
				if (resumeAfterPause) {
					resumeAfterPause=false;
					showTip(472);
				}
				break;
			case 2:
				// Dice are rolling; a pending auto-roll fires when the countdown runs out.
				if (canConfirm && deck.isSettled()) {
					// countdown is 150 online, set by startCombat, and Integer.MAX_VALUE offline,
					// so in practice only online rolls release by themselves.
					if (--countdown == 0) {
						countdown = Integer.MAX_VALUE;
						deck.releaseSpin();
						if (online) {
							sendDiceRolls();
						}
					}
				}
				// The deck goes inactive when the roll ends; the chosen phase becomes the player's
				// card before the reels retreat.
				if (!deck.isActive()) {
					currentPlayer.card = deck.getPhase();
					deck.retreat();
					state = 5;
					notifyPhase(1);
				}
				break;
			case 3: {
				// AI side: roll once the first die shows the chosen tile type.
				if (deck.isSettled()) {
					RingCursor reel = deck.getReel(0);
					// ceilFixed rounds the 16.16 reel position up to a slot; phaseTimer holds the
					// random delay set in state 4.
					if (reel.slotAt(FixedMath.ceilFixed(reel.position)) == currentPlayer.tileType) {
						if (--phaseTimer < 0) {
							deck.releaseSpin();
							state = 2;
						}
					}
				}
				break;
			}
			case 4:
				// Wait until the deck settles, then open the planning phase.
				if (!deck.isSpinning()) {
					if (resumeAfterPause) {
						resumeAfterPause=false;
						showTip(472);
						break;
					}
					// The versus text stays up for 80 frames in the first round of a multiplayer
					// match.
					if (mode == MODE_MULTIPLAYER && roundCount == 0) {
						if (versusLabel == null) {
							versusLabel = Font.get(3).createLabel();
						}
						TextBuilder text = ScreenUtil.buffer;
						text.clear();
						text.append(player1.name);
						text.append("\nvs\n");
						text.append(player2.name);
						messageTimer = 80;
						versusLabel.setText(text, 16);
					}
					notifyPhase(0);
					state = 1;
					// Only a local human side can confirm; AI and remote sides are driven by
					// update and by packets.
					canConfirm = !currentPlayer.aiControlled && !currentPlayer.remote;
					countdown = Integer.MAX_VALUE;
					if (online) {
						// 900 frames, shown as 30 seconds by tickCountdown's division by 30.
						countdown = 30 * 30;
						showCountdown = true;
						tickCountdown();
					}
					// An AI side starts its roll at once and waits in state 3; a remote side waits
					// in state 14 for command 2 or 4.
					if (currentPlayer.aiControlled) {
						startCombat();
						state = 3;
						phaseTimer = RandomUtil.nextInt(14);
					} else if (currentPlayer.remote) {
						state = 14;
					}
				}
				break;
			case 5:
				// After the roll the deck spins back; once it stops, the dice are resolved one
				// group at a time from state 7.
				if (!deck.isSpinning()) {
					state = 7;
					setArrowVisibility(true, true);
					resolveRound();
				}
				break;
			case 6:
				if (!deck.isSpinning()) {
					advanceTurn(false);
				}
				break;
			case 7:
				// State 7 is the shared wait between effects: each effect sets phaseTimer, and
				// resolveRound runs again when it expires.
				if (--phaseTimer > 0) {
					break;
				}
				resolveRound();
				break;
			case 8: {
				// Counterattack landed: damage the whole opposing side.
				if (--phaseTimer > 0) {
					break;
				}
				Chain side = sides[currentSide ^ 1];
				Robot head = side.startCell.link;
				// The head is appended after the linked units, so the whole side takes
				// counterDamage.
				int n = side.collectLinked(enemyUnits);
				int total = n + 1;
				enemyUnits[n] = head;
				for (int k = 0; k < total; k++) {
					enemyUnits[k].takeDamage(counterDamage);
				}
				TextEntry message = TextEntry.getById(9);
				// The follow-up counterattack can happen once per chain, because
				// startCounterAttack(0, true) sets counterAttack and blocks the next one.
				if (!counterAttack && !head.isDead() && currentPlayer.tick(message)) {
					startCounterAttack(0, true);
					sides[currentSide].startCell.link.floatMessage(message.name, message.color);
					break;
				}
				state = 7;
				phaseTimer=50;
				break;
			}
			case 9: {
				// Hack attempt resolves once the effect has played.
				if (--phaseTimer > 0) {
					break;
				}
				ScreenUtil.stopSound(432);
				Animator animation = hackEffect.getAnimation();
				// randomInt(99) returns 0 to 99, so a threshold of 30 succeeds on 30 of the 100
				// values.
				if (randomInt(99) < hackThreshold) {
					ScreenUtil.playSound(434);
					hackEffect.init(104, animation.x, animation.y, 7, 0);
					state = 10;
					hackTarget.remove();
					break;
				}
				ScreenUtil.playSound(433);
				hackEffect.init(103, animation.x, animation.y, 7, 0);
				instance.showMessage("HACK FAILED", 50);
				state = 7;
				phaseTimer=60;
				TextEntry text = TextEntry.getById(4);
				// After a failed hack, a talent tick lets the target strike back.
				if (currentPlayer.tick(text)) {
					hackTarget.startAttack();
					hackTarget.floatMessage(text.name, text.color);
				}
				break;
			}
			case 10:
				if (hackTarget.isReady()) {
					hackTarget.placeAt(hackMove, -hackTarget.scale);
					state = 7;
					phaseTimer = 36;
				}
				break;
			case 11:
				if (--phaseTimer > 0) {
					break;
				}
				// Three equal dice give the same side another turn.
				advanceTurn(allDiceEqual());
				break;
			case 13:
				if (!banner.isActive()) {
					state = 7;
					phaseTimer = 20;
					// When a side has already won, the wait is skipped and resolveRound shows the
					// result on the next frame.
					if (winningSide() != -1) {
						phaseTimer = 0;
					}
				}
				break;
			case 14:
				tickCountdown();
				// After the 900-frame planning limit the peer gets until countdown drops below
				// -150, 1051 ticks in all, before play goes offline.
				if (countdown < -150) {
					releaseNetwork();
					continueOffline();
				}
				break;
			case 15:
				// startCombat set countdown to 150, so the peer's dice have 301 frames to arrive.
				countdown--;
				if (countdown < -150) {
					releaseNetwork();
					continueOffline();
				}
				break;
			default:
				break;
		}
	}

	private void endPlanning() {
		// Ends local planning without a roll and sends command 4, which the peer's state 14
		// expects.
		deck.retreat();
		state = 6;
		showCountdown=false;
		countdown = Integer.MAX_VALUE;
		if (online) {
			outgoing.clear();
			outgoing.writeInt(4);
			outgoing.flip();
			network.sendPacket(outgoing);
		}
	}

	private void beginPlayerTurn() {
		// An AI side picks its move before the deck starts and plays any card at once. With a
		// chance of 100 - 5 * level percent, floored at 0, its level is replaced by its tier's
		// cost: 80% at level 4, never from level 20. tileType is what state 3 waits for on reel 0.
		if (currentPlayer.aiControlled) {
			MoveSelector.currentSide = currentSide;
			cursor.selectMove();
			int level = cursor.choice;
			int card = cursor.moveCode;
			if (card != -1) {
				useCard(cardIndexOf(card));
			}
			int tier = UnitInfo.tierForLevel(level);
			if (RandomUtil.chance(Math.max(0, 100 - currentPlayer.level * 5))) {
				level = UnitInfo.costForLevel(tier);
			}
			currentPlayer.card = tier;
			currentPlayer.tileType = tileTypeFor(currentSide, level);
		}
		deck.setSide(currentSide);
		deck.setPhase(currentPlayer.card);
		deck.start(currentPlayer);
		state = 4;
		// Online, the left arrow button is enabled while side 1 acts and the right one while side
		// 0 acts.
		setArrowVisibility(currentSide==1,currentSide==0);
	}

	private boolean allDiceEqual() {
		int a = deck.getReelSymbol(0);
		int b = deck.getReelSymbol(1);
		int c = deck.getReelSymbol(2);
		return a == b && b == c;
	}

	@Override
	public final void draw() {
		int i = 0;
		// Slow GPUs draw only the first map part.
		if (GameApp.slowGpu) {
			map.getPart(0).onStop();
		} else {
			map.onPause();
			map.drawParts();
		}
		camera.drawTransformed(transform);
		// Task lists are cleared before the level and actors draw, so only tasks added through
		// addTask during this frame are flushed below.
		for (int k = 0; k < 8; k++) {
			taskLists[k] = null;
		}
		level.draw();

		refreshActors();
		// Actors draw from the highest index down, so lower indices end up on top.
		for (int k = actorCount - 1; k >= 0; k--) {
			actors[k].draw();
		}
		for (int k = 0; k < 8; k++) {
			// Each layer is a singly linked list through parent, so its tasks run in the reverse
			// order of addTask; layers go from 0 to 7.
			for (net.brinevio.robotek.game.Sprite task = taskLists[k]; task != null; task = task.parent) {
				task.onStop();
			}
		}
		deck.render();
		// Only the acting side's card row is drawn, with the energy label on the middle slot.
		AnimatedSprite[] bars = cardBars[currentSide];
		for (int k = 0; k < 5; k++) {
			bars[k].draw();
		}
		AnimatedSprite badge = bars[2];
		energyLabel.draw(badge.x, badge.y, 48);
		Sprite icon = ImageBank.get(10);
		int iconW = icon.getWidth();
		int iconH = icon.getHeight();
		// The health bars sit 135 pixels either side of the centre, just outside the 270-pixel
		// card row, with their labels centred on the bar image.
		int y = screenHeight - 4 - iconH;
		int xLeft = screenWidth / 2 - 135 - iconW;
		drawHealthBar(10, 11, leftHealthRatio, xLeft, y);
		leftHealthLabel.draw(xLeft + iconW / 2, iconH / 2 + y, 48);
		int xRight = screenWidth / 2 + 135;
		drawHealthBar(8, 9, rightHealthRatio, xRight, y);
		rightHealthLabel.draw(iconW / 2 + xRight, iconH / 2 + y, 48);
		background.drawAnchored(4, screenHeight - 4, 9);
		if (showCountdown) {
			int xc = screenWidth / 2;
			y -= 4;
			// Negative countdown values are the overtime spent waiting for the peer, and nothing
			// is drawn then.
			if (this.countdown >= 0) {
				Matrix matrix = ScreenUtil.layerOne;
				matrix.setTranslation((xc + 0) << 16, (y - this.countdownY) << 16);
				// The figure frame follows the countdown, so it advances one frame per tick.
				int frame = this.countdown % this.countdownFigure.frameCount();
				this.countdownFigure.drawFrame(frame, matrix);
				// The label blinks during the last five seconds.
				boolean hidden = this.countdown < 150 && (this.countdown & 8) == 0;
				if (!hidden) {
					this.countdownText.draw(xc + this.countdownX, y - this.countdownY + 2, 33);
				}
			}
		}
		int count = popupCount;
		for (; i < count; i++) {
			popups[i].draw();
		}
		if (messageBox.isShowing()) {
			messageBox.draw();
		}
		hud.draw();
		// versusLabel exists here, because messageTimer is raised only where the label is created.
		if (frameCount < messageTimer) {
			versusLabel.draw(screenWidth / 2, screenHeight / 2, 48);
		}
		// The help dialog hides the result banner, which is drawn only in state 12.
		if (dialog.active) {
			dialog.render();
		} else if (state == 12) {
			resultBanner.draw();
		}
	}

	/** Adds an Actor to the layer used by gameplay. */
	public final void addActor(Actor actor) {
		// handle comes from actorList. Zero means the actor is not in the map, and such
		// actors are skipped by update.
		actor.handle = actorList.add(actor);
		actorsDirty = true;
		actor.onAdded();
		actor.activate();
		collisionGrid.insert(actor);
	}

	/** Removes an Actor and discards it. */
	public final void removeActor(Actor actor) {
		// The handle is cleared so update skips the actor while the current snapshot still holds
		// it.
		actorsDirty = true;
		actorList.removeAt(actor.handle);
		actor.handle = 0;
		actor.onExit();
		collisionGrid.remove(actor);
		actor.release();
	}

	/** Rebuilds the dense Actor view after the layer changes. */
	private void refreshActors() {
		// The array only grows; entries past actorCount are stale and never read.
		if (actorsDirty) {
			int n = actorList.size();
			if (actors.length < n) {
				actors = new Actor[n];
			}
			actorList.copyTo(actors, 0, n);
			actorCount = n;
		}
	}

	public static void addTask(net.brinevio.robotek.game.Sprite task, int layer) {
		// Pushes onto the head of a layer's list; layer must be 0 to 7.
		task.parent = taskLists[layer];
		taskLists[layer] = task;
	}

	@Override
	public final void onKey(int key) {
		super.onKey(key);
	}

	/** Stores the action under the pointer. */
	@Override
	public final void onPointerDown(int x, int y) {
		pressedButton = 0;
		pressedUnit = null;
		// The quit button is taken before anything else, even while dice roll or the panel is
		// open.
		int button = renderer.hitTest(x, y);
		if (button == 1) {
			pressedButton = button;
			return;
		}
		// Once the local player's dice have settled, any tap releases them and sends the faces to
		// the peer.
		if (state == 2) {
			if (canConfirm) {
				if (deck.isSettled()) {
					countdown = Integer.MAX_VALUE;
					deck.releaseSpin();
					if (online) {
						sendDiceRolls();
					}
					return;
				}
			}
		}
		// While the panel is open only ids 1 to 5 and 14 to 16 stay active; any other tap becomes
		// -1, which closes the panel on release.
		if (hud.isVisible()) {
			int id = button & 0xFF;
			if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5 || id == 14
					|| id == 15 || id == 16) {
				pressedButton = button;
				return;
			}
			button = -1;
		}
		pressedButton = button;
		pressedUnit = findUnitAt(x, y);
	}

	@Override
	public final void onPointerDrag(int x, int y) {
	}

	/**
	 * Handles a completed tap.
	 * Button events are consumed by the ButtonBar; board taps inspect robots directly.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
		// A button acts only if press and release hit the same code; otherwise the panel closes
		// and the tap may open the info of a robot pressed and released on.
		int button = renderer.hitTest(x, y);
		if (button == -1 || button != pressedButton) {
			hideCardArea();
			Robot hit = findUnitAt(x, y);
			if (hit == null || hit != pressedUnit) {
				return;
			}
			ScreenUtil.playClick();
			ItemRow info = hud.item(0);
			// The badge slot is the robot's stage capped at 3, or -1 while it is idle.
			int min = Math.min(3, hit.stage);
			int slot = !hit.isIdle() ? min : -1;
			UnitInfo tile = hit.stats;
			info.setStyleAndBadges(tile.getTier(), tile.name, tile.description, slot, hit.hp, tile.attack, tile.defense);
			hud.show(1);
			refreshCardArea();
			return;
		}
		int id = button & 255;
		switch (id) {
			case 1:
				quitMatch();
				break;
			case 2:
				hideCardArea();
				break;
			case 3:
				// Button 3 is the full-screen result area added in resolveRound; leaving passes
				// the winner and false to the next screen.
				if (mode == MODE_CAMPAIGN) {
					LevelScene.instance.onBattleEnd(winner, false);
					GameApp.instance.setScreen(LevelScene.instance);
					break;
				}
				if (mode == MODE_MULTIPLAYER) {
					releaseNetwork();
					RankingScreen.instance.onMatchResult(winner, false);
					GameApp.instance.setScreen(RankingScreen.instance);
					break;
				}
				releaseNetwork();
				GameApp.instance.setScreen(nextScreen);
				break;
			case 4:
				// With the panel open, a slot tap lists all cards; otherwise it picks the slot's
				// card, button >> 8, but only during planning.
				if (hud.isVisible()) {
					showCardList();
					break;
				}
				if (state == 1) {
					ScreenUtil.playClick();
					useCard(button >> 8);
				}
				break;
			case 5:
				ScreenUtil.playClick();
				// Button 5 is the full-screen tip area added by showTip; it is removed once
				// advance returns false.
				if (!dialog.advance()) {
					renderer.remove(5);
				}
				break;
			case 6:
			case 7: {
				ScreenUtil.playClick();
				// Codes 6 and 7 map to arrows[0] and arrows[1].
				int arrowId = button - 6;
				if (arrowPanel == null) {
					arrowPanel = new LevelGrid();
				}
				arrowPanel.setLevelPicker(arrows[arrowId]);
				GameApp.instance.showOverlay(arrowPanel);
				break;
			}
			case 10:
				startCombat();
				break;
			case 11:
			case 12:
			case 13:
				if (state == 1) {
					ScreenUtil.playClick();
					// Codes 11 to 13 choose deck phase 0 to 2.
					button -= 11;
					deck.setPhase(button);
				}
				break;
			case 14:
			case 15:
			case 16:
				if (state == 1) {
					ScreenUtil.playClick();
					// Codes 14 to 16 show the symbol of reel 0 to 2 at all three match levels, one
					// panel row per level.
					button -= 14;
					int face = deck.getReelSymbol(button);
					for (int s = 0; s < 3; s++) {
						UnitInfo info = faceTile(currentSide, face, s);
						this.hud.item(s).setStyleAndBadges(info.getTier(), info.name, info.description, s,
								info.health, info.attack, info.defense);
					}
					hud.show(3);
					refreshCardArea();
				}
				break;
			default:
				break;
		}
	}

	private void useCard(int code) {
		AnimatedSprite[] bars = cardBars[currentSide];
		AnimatedSprite source = bars[RandomUtil.clamp(code, 0, bars.length - 1)];
		// Tier 10 is the list slot: tapping it opens the card list instead of selecting.
		if (source.tier == 10) {
			showCardList();
			return;
		}
		// The old selection returns to frame 1; tapping the selected card again only clears the
		// selection.
		if (selectedCard != null) {
			selectedCard.frame = 1;
		}
		if (selectedCard == source) {
			selectedCard = null;
			ScreenUtil.playSound(406);
			return;
		}
		selectedCard = null;
		// Frame 0 marks a card that cannot be afforded: it is not selected, but its name popup
		// still appears.
		if (source.frame != 0) {
			selectedCard = source;
			source.frame = 2;
			ScreenUtil.playSound(407);
			notifyPhase(3);
		}
		int x = source.x;
		// The popup sits 8 pixels above the top of the 54-pixel slot, converted to 16.16 for
		// spawnText.
		int y = source.y - 27 - 8;
		TextBuilder text = ScreenUtil.buffer;
		UnitInfo tile = source.source;
		text.clear();
		text.append(tile.name);
		if (source.tier != 10) {
			text.appendChar(' ');
			text.appendChar('(');
			// Cost 3 shows as name (3), and a negative cost as name (LOCKED).
			if (source.cost < 0) {
				text.append("LOCKED");
			} else {
				NumberFormat.appendInt(text, source.cost);
			}
			text.appendChar(')');
		}
		Projectile2 popup = spawnText(x << 16, y << 16, text, -1, 15);
		popup.riseStep = 0;
	}

	/** Refreshes the health and energy labels when their values change. */
	private void updateStatusLabels() {
		final Robot first = playerOneUnit;
		final Robot second = playerTwoUnit;
		TextBuilder sb = ScreenUtil.buffer;
		// Ratios are 16.16: 30 of 120 hp gives (30 << 16) / 120 = 16384, a quarter bar. Labels are
		// rebuilt only when a ratio or the energy changes.
		int ratio = (first.hp << 16) / first.stats.health;
		if (this.leftHealthRatio != ratio) {
			this.leftHealthRatio = ratio;
			sb.clear();
			NumberFormat.appendInt(sb, first.hp);
			sb.append("/");
			NumberFormat.appendInt(sb, first.stats.health);
			this.leftHealthLabel.setText(sb, 0);
		}
		ratio = (second.hp << 16) / second.stats.health;
		if (this.rightHealthRatio != ratio) {
			this.rightHealthRatio = ratio;
			sb.clear();
			NumberFormat.appendInt(sb, second.hp);
			sb.append("/");
			NumberFormat.appendInt(sb, second.stats.health);
			this.rightHealthLabel.setText(sb, 0);
		}
		int energy = currentPlayer.energy;
		if (this.energyValue != energy) {
			this.energyValue = energy;
			sb.clear();
			NumberFormat.appendInt(sb, energy);
			this.energyLabel.setText(sb, 0);
		}
	}

	private static int cardIndexOf(int code) {
		// Linear search that returns -1 for a code not in cardIds.
		int i = 0;
		do {
			if (i >= cardIds.length) {
				break;
			}
			if (cardIds[i] == code) {
				return i;
			}
			i++;
		} while (true);
		return -1;
	}

	private void refreshCardBars() {
		int energy = currentPlayer.energy;
		AnimatedSprite[] bars = cardBars[currentSide];
		for (int i = 0; i < bars.length; i++) {
			AnimatedSprite card = bars[i];

			// Frame 1 marks an affordable card with a positive cost; a cost of 0 or below, or too
			// little energy, gives frame 0. Any selection is dropped afterwards.
			card.frame = (card.cost > 0) && (energy >= card.cost) ? 1 : 0;
		}
		selectedCard = null;
	}

	private static void drawHealthBar(int bgFrame, int fillFrame, int value, int x, int y) {
		Sprite bg = ImageBank.get(bgFrame);
		Sprite fill = ImageBank.get(fillFrame);
		bg.drawAnchored(x, y, 0);
		// value is the 16.16 ratio; 0 or below draws only the background.
		if (value <= 0) {
			return;
		}
		Graphics canvas = GameActivity.canvas();
		int fillW = fill.getWidth();
		int fillH = fill.getHeight();
		int fillX = (bg.getWidth() - fillW) / 2 + x;
		int fillY = y + (bg.getHeight() - fillH) / 2;
		// The fill is cropped, not scaled: a 100-pixel fill at 16384 draws its left 25 pixels.
		int scaledW = (fillW + 0) * value + 0 >> 16;
		if (scaledW > 0) {
			canvas.drawRegion(fill, 0, 0, scaledW, fillH, fillX, fillY);
		}
	}

	/** Creates a small text popup using the shared reusable text buffer. */
	public final Projectile2 spawnText(int x, int y, String text, int color, int lifetime) {
		TextBuilder sb = ScreenUtil.buffer;
		sb.clear();
		sb.append(text);
		return spawnText(x, y, sb, color, lifetime);
	}

	public final Projectile2 spawnText(int x, int y, TextBuilder text, int color, int lifetime) {
		// At most 8 popups are live; past that the popup is still set up and returned but never
		// entered, updated or drawn.
		Projectile2 popup = (Projectile2) effectPool.duplicate();
		popup.setup(text, color, x, y, lifetime);
		if (popupCount != 8) {
			popup.onEnter();
			popups[popupCount++] = popup;
		}
		return popup;
	}

	private void showMessage(String text, int lifetime) {
		TextBuilder sb = ScreenUtil.buffer;
		sb.clear();
		sb.append(text);
		// The box is centred 80 pixels above the bottom, and a new message replaces the current
		// one.
		messageBox.setup(sb, 16777215, screenWidth / 2, screenHeight - 80, lifetime);
		messageBox.onEnter();
	}

	public final void clearMessage() {
		messageBox.onExit();
	}

	private void showCardList() {
		AnimatedSprite[] bars = cardBars[currentSide];
		int section = 0;
		// The list slot (tier 10) is skipped so rows stay packed; cost -1 shows as --.
		for (int i = 0; i < 5; i++) {
			AnimatedSprite source = bars[i];
			if (source.tier != 10) {
				UnitInfo tile = source.source;
				ItemRow slot = this.hud.item(section++);
				slot.setStyle(tile.getTier(), tile.name, tile.description, -1);
				TextBuilder text = ScreenUtil.buffer;
				text.clear();
				if (source.cost != -1) {
					NumberFormat.appendInt(text, source.cost);
				} else {
					text.appendText("--");
				}
				slot.setRightText(text);
			}
		}
		hud.show(section);
		refreshCardArea();
	}

	private void refreshCardArea() {
		Sprite panel = ImageBank.get(24);
		int x = (GameApp.screenWidth - panel.getWidth()) / 2;
		int y = (GameApp.screenHeight - panel.getHeight()) / 2;
		// Removing button 2 first keeps a single entry; it covers the centred panel image, and
		// tapping it closes the panel.
		renderer.remove(2);
		renderer.insertFirst(2, x, y, panel.getWidth(), panel.getHeight());
	}

	private void hideCardArea() {
		hud.show(0);
		renderer.remove(2);
	}

	private void startCombat() {
		Chain side = sides[currentSide];
		Robot head1 = side.startCell.link;
		Robot head2 = sides[currentSide ^ 1].startCell.link;
		PlayerState me = players[currentSide];
		PlayerState opp = players[currentSide ^ 1];
		// Bias handed to the deck for this roll; -1 and 0 disable the help.
		int defenseBudget;
		// A remote side gets no bias, since its dice come from the peer.
		if (me.remote) {
			defenseBudget = 0;
		} else if (mode == MODE_MULTIPLAYER ? (me.actions - opp.actions >= 3) : (me.aiControlled && (me.actions - opp.actions > (this.roundCount / 10)))) {
			defenseBudget = -1;
		} else if (this.extraTurns > 0) {
			defenseBudget = 0;
			if (me.aiControlled) {
				if (this.extraTurns >= 2) {
					defenseBudget = -1;
				}
			}
		} else {
			int selfHpPct = (head1.hp * 100) / head1.stats.health;
			int oppHpPct = (head2.hp * 100) / head2.stats.health;
			boolean attackBranch = (oppHpPct > 10) & (oppHpPct > selfHpPct);
			defenseBudget = 0;
			if (attackBranch) {
				int[] weights = GameTables.thresholds;
				if (mode != MODE_MULTIPLAYER) {
					if (opp.aiControlled && me.level < opp.level) {
						weights = GameTables.shifts;
					}
					if (me.aiControlled) {
						weights = GameTables.offsets;
					}
				}
				// Reached only when the opponent's health percent is higher, so the ratio is below
				// 100 and bucket runs 0 to 4. At 30% against 60%: 3000 / 60 = 50, and 50 / 20 = 2.
				int bucket = (selfHpPct * 100) / oppHpPct / 20;
				defenseBudget = weights[bucket];
			}
			if (!me.aiControlled) {
				// A side that is not AI-controlled always gets a bias of at least 2, even when the branch
				// above set 0.
				defenseBudget = Math.max(defenseBudget, 2);
			}
		}
		// The die picks restart, and the selected card is held in pendingCard until all dice are
		// resolved.
		deck.spin(defenseBudget);
		state = 2;
		pickCount = 0;
		pickedMask = 0;
		pendingCard = selectedCard;
		showCountdown = false;
		countdown = Integer.MAX_VALUE;
		if (online) {
			// Online the roll releases by itself after 150 frames, and only a local human side
			// sends command 2.
			countdown = 30 * 5;
			if (this.canConfirm) {
				// Send the chosen card code and tile type to the peer.
				int card = selectedCard != null ? selectedCard.tier : -1;
				int tileType = deck.getPhase();
				outgoing.clear();
				outgoing.writeInt(2);
				outgoing.writeInt(card);
				outgoing.writeInt(tileType);
				outgoing.flip();
				network.sendPacket(outgoing);
			}
		}
	}

	private void advanceTurn(boolean extraTurn) {
		// An extra turn keeps the side and its bonuses and counts an action. A normal pass clears
		// bonuses on both sides, switches side and gives the new side one energy. roundCount grows
		// in both cases.
		if (extraTurn) {
			this.extraTurns++;
			currentPlayer.actions++;
			prepareRound(true);
			instance.showMessage("EXTRA TURN", 40);
		} else {
			this.extraTurns = 0;
			prepareRound(false);
			currentSide ^= 1;
			currentPlayer = players[currentSide];
			currentPlayer.energy += 1;
			refreshCardBars();
			notifyPhase(2);
		}
		this.roundCount++;
		showCountdown = false;
		beginPlayerTurn();
	}

	private void resolveRound() {
		// Each call does one step: a win ends the match in state 12. Otherwise one die group is
		// played, and after the last group the pending card or the unit exchange runs, leaving
		// state 11 to pass the turn.
		winner = winningSide();
		if (winner != -1) {
			state = 12;
			resultBanner.show(winner, mode == MODE_MULTIPLAYER?
					AuthDialogListener.replaceAll("$1\nWON", "$1", players[winner].name):GameTables.winnerNames[winner]);
			// Button 3 covers the whole screen, so any tap leaves the match.
			renderer.insertFirst(3, 0, 0, screenWidth, screenHeight);
			notifyPhase(4);
			return;
		}
		// pickCount above 2 means all three dice are handled.
		if (pickCount > 2) {
			if (this.pendingCard != null) {
				AnimatedSprite bar = this.pendingCard;
				instance.showMessage(bar.source.name, 40);
				// The card's cost is charged only here, when its effect runs.
				this.currentPlayer.energy -= bar.cost;
				refreshCardBars();
				switch (bar.tier) {
					case 11: {
						int templateId = currentSide==0?102:109;
						// randomInt(2) returns 0 to 2, so side 0 gets resource 102 to 104 and side
						// 1 gets 109 to 111.
						Robot creature = spawnUnit(templateId + randomInt(2), currentSide);
						creature.spawnRound = this.roundCount;
						creature.level = 3;
						creature.xp=0;
						creature.updateLevel(false);
						state = 7;
						phaseTimer=36;
						break;
					}
					case 12: {
						// alternateMode 1 makes resolveExchange fire attack + attack * 1 hits for
						// the acting side. It lasts through extra turns, and the effect sprites
						// below only mark the units able to attack.
						this.alternateMode = 1;
						int allies = sides[this.currentSide].collectLinked(this.friendlyUnits);
						Robot[] members = this.friendlyUnits;
						int count = 0;

						for (int i = 0; i < allies; i++) {
							Robot member = members[i];

							if (!member.disabled) {
								int att = member.stats.attack;
								int def = member.stats.defense + member.defenseBonus;

								if (att != 0 && def > 0) {
									Bounds robotBounds = member.getHeadRect();
									int centerX = robotBounds.x + robotBounds.width / 2;
									int top = robotBounds.y;
									SpriteEffect2.create(147, centerX, robotBounds.height / 2 + top, 7, 0);
									count++;
								}
							}
						}
						if (count > 0) {
							ScreenUtil.playSound(449);
						}
						state = 7;
						// With no unit able to attack there is no effect to wait for.
						phaseTimer=(count==0?0:36);
						break;
					}
					case 13: {
						Chain side = this.sides[this.currentSide];
						Robot robot = side.startCell.link;
						int neighbors = side.collectLinked(this.friendlyUnits);
						// The amount is the card info's speed; disabled units are reset before
						// they heal.
						int amount = unitTile(currentSide, 13, 0).speed;
						robot.heal(amount);
						Robot[] robotList = this.friendlyUnits;
						for (int i = 0; i < neighbors; i++) {
							Robot unit = robotList[i];
							if (unit.disabled) {
								unit.reset();
							}
							unit.heal(amount);
						}
						state = 7;
						phaseTimer = 36;
						break;
					}
					case 14: {
						Cell cell = sides[currentSide ^ 1].endCell;
						// The banner goes to the opponent's end cell, with the card info's defense
						// as its last argument, and state 13 waits for it.
						int maxAge = unitTile(currentSide, 14, 0).defense;
						int xx = cell.posX >> 16;
						int yy = screenHeight - 60;
						banner.start(currentSide ^ 1, xx, yy, 20, maxAge);
						instance.addActor(banner);
						SpriteEffect2.create(131, xx << 16, yy << 16, 7, 0);
						state = 13;
						break;
					}
					default:
						break;
				}
				this.pendingCard = null;
			} else if (this.roundCount - this.extraTurns != 0 && !allDiceEqual()) {
				// The exchange is skipped when roundCount equals extraTurns, as in the opening
				// round, or when all three dice match. The acting side attacks first with
				// alternateMode, then the other side without doubling.
				hitCount = 0;
				resolveExchange(currentSide, currentSide ^ 1, this.alternateMode);
				resolveExchange(currentSide ^ 1, currentSide, 0);
				int count = hitCount;
				// Hits on robots still spawning set a delay that every other hit adds, so those
				// hits land only after the spawn hits end; phaseTimer covers the last hit plus 20
				// frames.
				int spawnDelay = 0;
				for (int i = 0; i < count; i++) {
					Projectile proj = pendingHits[i];
					if (proj.target.isSpawning()) {
						spawnDelay = Math.max(spawnDelay, proj.getEndFrame());
					}
				}
				int lastEndFrame = 0;
				for (int i = 0; i < count; i++) {
					Projectile proj = pendingHits[i];
					if (!proj.target.isSpawning()) {
						proj.spawnDelay += spawnDelay;
					}
					lastEndFrame = Math.max(lastEndFrame, proj.getEndFrame());
				}
				state = 11;
				phaseTimer = lastEndFrame + 20;
			} else {
				state = 11;
				phaseTimer = 0;
			}
			return;
		}
		// type is the next unhandled symbol and count how many later dice share it. For dice 3, 3,
		// 5 the first call plays 3 with count 1 and skips die 1. The next call plays 5 with count
		// 0, and the third finds pickCount at 3.
		int type = deck.getReelSymbol(pickCount);
		int count = 0;
		int i = pickCount + 1;
		while (i < 3) {
			int type2 = deck.getReelSymbol(i);
			if (type == type2) {
				count++;
			}
			i++;
		}
		pickedMask |= 1 << type;
		pickCount++;
		for (;;) {
			if (pickCount >= 3 || (1 << deck.getReelSymbol(pickCount) & pickedMask) == 0) {
				break;
			}
			pickCount++;
		}
		// The group's face info names the message and, in each case, sets the effect strength at
		// level count.
		UnitInfo tile = faceTile(this.currentSide, type, count);
		instance.showMessage(tile.name, 40);
		boolean played;
		switch (type) {
			case 0: {
				// Hack: take over one enemy unit.
				Chain enemyChain = this.sides[this.currentSide ^ 1];
				int optionCount = enemyChain.collectLinked(this.enemyUnits);
				if (optionCount == 0) {
					played = false;
					break;
				}
				int disabledCount = 0;
				for (i = 0; i < optionCount; i++) {
					Robot unit = this.enemyUnits[i];
					// Units sort ascending by stage * 100 + hp, with disabled ones first at -1000.
					// count 0 takes the weakest enabled unit, 1 the middle of the enabled range
					// and 2 the strongest; with 5 units, 1 disabled, that is index 1, 3 or 4.
					int rank = unit.stage * 100 + unit.hp;
					if (unit.disabled) {
						rank = -1000;
						disabledCount++;
					}
					unit.sortKey = rank;
				}
				AuthDialogListener.sort(this, this.enemyUnits, 0, optionCount);
				i = 0;
				switch (count) {
					case 0:
						if (disabledCount < optionCount) {
							i = disabledCount;
						}
						break;
					case 1:
						if (disabledCount >= optionCount) {
							i = optionCount / 2;
							break;
						}
						i = (disabledCount + optionCount) / 2;
						break;
					case 2:
						i = optionCount - 1;
						break;
					default:
						i = 0;
						break;
				}
				int index = RandomUtil.clamp(i, 0, optionCount - 1);
				Robot target = this.enemyUnits[index];
				// The target needs a free cell of its kind on the acting side, or the hack is not
				// played.
				Cell freeCell = this.sides[this.currentSide].findFreeByKind(target.kind);
				if (freeCell == null) {
					played = false;
					break;
				}
				Bounds bounds = target.getHeadRect();
				int x = bounds.x + bounds.width / 2;
				int top = bounds.y;
				SpriteEffect2 effect = SpriteEffect2.create(105, x, bounds.height / 2 + top, 7, 0);
				// Success chance in percent against randomInt(99). For example, energy 10 with 3
				// enemy units gives 30. An AI-controlled side gets 75% of that, so 22.
				int chance = this.faceTile(this.currentSide, 0, count).energy * optionCount;
				if (this.currentPlayer.aiControlled) {
					chance = chance * 75 / 100;
				}
				this.hackThreshold = chance;
				this.hackTarget = target;
				this.hackEffect = effect;
				this.hackMove = freeCell;
				ScreenUtil.playSound(432);
				state = 9;
				// The effect plays for (count + 1) * 20 frames before state 9 rolls.
				phaseTimer = (count + 1) * 20;
				played = true;
				break;
			}
			case 1: {
				// Boost own units and weaken enemy units.
				int allyCount = this.sides[this.currentSide].collectLinked(this.friendlyUnits);
				int targetCount = this.sides[this.currentSide ^ 1].collectLinked(this.enemyUnits);
				if (allyCount == 0 && targetCount == 0) {
					played = false;
					break;
				}
				// A talent tick doubles both the boost and the penalty and switches to the other
				// effect sprites.
				int multiplier = 1;
				String effectLabel = "DAMAGE";
				int allySprite = 34;
				int enemySprite = 32;
				TextEntry talent = TextEntry.getById(5);
				if (currentPlayer.tick(talent)) {
					multiplier = 2;
					effectLabel = talent.name;
					allySprite = 35;
					enemySprite = 33;
				}
				UnitInfo effect = faceTile(this.currentSide, 1, count);
				applyPercentStat(this.friendlyUnits, allyCount, effect.range * multiplier, effectLabel, allySprite);
				applyPercentStat(this.enemyUnits, targetCount, -effect.cooldown * multiplier, effectLabel, enemySprite);
				ScreenUtil.playSound(416);
				state = 7;
				phaseTimer = 20;
				played = true;
				break;
			}
			case 2: {
				Chain ch = this.sides[this.currentSide];
				Robot unit = ch.endCell.link;
				if (unit == null) {
					Robot created = createUnit(92);
					// An empty end cell gets a new robot from resource 92 at level count; an
					// occupied one is raised to at least count and then upgraded or repaired.
					created.placeAt(ch.endCell, this.currentSide == 0 ? -1 : 1);
					created.spawnRound = this.roundCount;
					created.level = count;
					created.xp = 0;
					created.updateLevel(false);
				} else {
					unit.level = Math.max(unit.level, count);
					if (unit.updateLevel(true)) {
						instance.showMessage("UPGRADE", 30);
					} else {
						instance.showMessage("REPAIR", 30);
						unit.heal(faceTile(this.currentSide, 2, count).speed);
					}
				}
				state = 7;
				phaseTimer = 36;
				played = true;
				break;
			}
			case 3: {
				Chain enemyChain = this.sides[this.currentSide ^ 1];
				Robot enemyHead = enemyChain.startCell.link;
				int optionCount = enemyChain.collectLinked(this.enemyUnits);
				for (i = 0; i < optionCount; i++) {
					Robot unit = this.enemyUnits[i];
					// Enabled units sort first because of the 65536 offset, then by attack *
					// defense, highest first.
					unit.sortKey = -((unit.disabled ? 0 : 65536) + unit.stats.attack * unit.stats.defense);
				}
				AuthDialogListener.sort(this, this.enemyUnits, 0, optionCount);
				Robot head = this.sides[this.currentSide].startCell.link;
				Projectile template = (Projectile) Resource.get(91);
				int shots = count + 1;
				TextEntry talent = TextEntry.getById(7);
				if (currentPlayer.tick(talent)) {
					shots++;
					head.floatMessage(talent.name, talent.color);
				}
				int damage = faceTile(this.currentSide, 3, count).defense;
				int idx = 0;
				Robot[] order = this.friendlyUnits;
				Robot enemyVictim = enemyChain.endCell.link;
				// Shots go to the end cell first, then to ranked units, then to the head.
				if (enemyVictim != null) {
					// The end-cell robot first takes enough shots to cover its hp, rounded up: hp
					// 25 at damage 10 needs (25 + 9) / 10 = 3. Then each ranked unit gets one and
					// the rest go to the head; friendlyUnits serves as the shot order.
					int breach = Math.min((enemyVictim.hp + damage - 1) / damage, shots);
					for (int a = 0; a < breach; a++) {
						order[idx++] = enemyVictim;
					}
					shots -= breach;
				}
				if (optionCount > 0) {
					int ranked = Math.min(optionCount, shots);
					for (int a = 0; a < ranked; a++) {
						order[idx++] = this.enemyUnits[a];
					}
					shots -= ranked;
				}
				for (i = 0; i < shots; i++) {
					order[idx++] = enemyHead;
				}
				int lastEndFrame = 0;
				for (i = 0; i < idx; i++) {
					Robot defender = order[i];
					Projectile shot = (Projectile) template.copy();
					// Shots launch 20 frames apart.
					int endFrame = shot.launch(7, count, head, defender, -damage, i * 20);
					instance.addActor(shot);
					lastEndFrame = Math.max(lastEndFrame, endFrame);
				}
				state = 7;
				phaseTimer = lastEndFrame + 20;
				played = true;
				break;
			}
			case 4: {
				Chain enemyChain = this.sides[this.currentSide ^ 1];
				int optionCount = enemyChain.collectLinked(this.enemyUnits);
				for (i = 0; i < optionCount; i++) {
					Robot candidate = this.enemyUnits[i];
					// Higher (stage << 8) + hp sorts first.
					candidate.sortKey = -((candidate.stage << 8) + candidate.hp);
				}
				AuthDialogListener.sort(this, this.enemyUnits, 0, optionCount);
				Robot[] targets = this.enemyUnits;
				int total = optionCount + 1;
				// The head goes after the ranked units, and an occupied end cell is shifted in
				// front of them all.
				targets[optionCount] = enemyChain.startCell.link;
				Robot enemyVictim = enemyChain.endCell.link;
				if (enemyVictim != null) {
					GameActivity.arraycopy(this.enemyUnits, 0, this.enemyUnits, 1, total);
					this.enemyUnits[0] = enemyVictim;
					total++;
				}
				Robot head = this.sides[this.currentSide].startCell.link;
				Projectile template = (Projectile) Resource.get(count + 84);
				int damage = faceTile(this.currentSide, 4, count).defense;
				TextEntry talent = TextEntry.getById(8);
				if (currentPlayer.tick(talent)) {
					damage = damage * 120 / 100;
					head.floatMessage(talent.name, talent.color);
				}
				int endFrame = 0;
				// Damage is spread along the targets until it is used up.
				for (i = 0; i < total; i++) {
					Robot defender = this.enemyUnits[i];
					Projectile shot = (Projectile) template.copy();
					// Each target takes at most its hp: 30 damage against hp 12 and then hp 25
					// deals 12 and 18. Each shot gets the previous shot's end frame, so they
					// follow one another.
					int capacity = Math.min(defender.hp, damage);
					endFrame = shot.launch(8, count, head, defender, capacity, endFrame);
					instance.addActor(shot);
					damage -= capacity;
					if (damage <= 0) {
						break;
					}
				}
				state = 7;
				phaseTimer = endFrame + 20;
				played = true;
				break;
			}
			case 5:
				played = startCounterAttack(count, false);
				break;
			case 6:
				// Symbols 6 to 11 each spawn or improve the units made from one resource.
				played = playUnitCard(type, 102, count);
				break;
			case 7:
				played = playUnitCard(type, 103, count);
				break;
			case 8:
				played = playUnitCard(type, 104, count);
				break;
			case 9:
				played = playUnitCard(type, 109, count);
				break;
			case 10:
				played = playUnitCard(type, 110, count);
				break;
			case 11:
				played = playUnitCard(type, 111, count);
				break;
			default:
				played = false;
				break;
		}
		// An effect that could not be played hides the name message shown above.
		if (!played) {
			instance.messageBox.onExit();
		}
	}

	/** Returns the winning side, or -1 while both head robots stand. */
	private int winningSide() {
		// A head that is missing, inactive or dead counts as down; side 1 is checked first, so if
		// both are down, side 0 wins.
		int side1HeadDown = (sides[1].startCell.link == null
				|| !sides[1].startCell.link.isActive()
				|| sides[1].startCell.link.isDead()) ? 1 : 0;
		int side0HeadDown = (sides[0].startCell.link == null
				|| !sides[0].startCell.link.isActive()
				|| sides[0].startCell.link.isDead()) ? 1 : 0;
		if (side1HeadDown != 0) {
			return 0;
		}
		if (side0HeadDown != 0) {
			return 1;
		}
		return -1;
	}

	/** Prepares the opposing units and starts the banner effect when a unit is destroyed. */
	final void onUnitDestroyed(Robot unit) {
		// The unit's tier field is used as its side; every linked robot of the other side gets
		// prepare.
		byte side = unit.tier;
		int n = this.sides[side ^ 1].collectLinked(this.friendlyUnits);
		int i = 0;
		while (i < n) {
			Robot other = this.friendlyUnits[i];
			other.prepare();
			i++;
		}
		// A running banner is kept and the state is left unchanged.
		if (this.banner.isActive()) {
			return;
		}
		Cell cell = unit.cell;
		int x = cell.posX >> 16;
		int y = screenHeight - 60;

		// The banner starts at the unit's cell, 60 pixels above the bottom, and state 13 waits for
		// it.
		banner.start(side, x, y, 0, 100);
		instance.addActor(banner);
		state = 13;
	}

	/** Damages the head robot of the unit's side by a fifth of the unit's health. */
	final void onMobileUnitDestroyed(Robot unit) {
		int side = unit.cell.side;
		Robot robot = sides[side].startCell.link;
		if (robot == null) {
			return;
		}
		// Health 50 gives 10 damage; integer division floors, so health below 5 gives 0.
		robot.takeDamage(unit.stats.health / 5);
	}

	/** Spawns the unit of a card, or upgrades or repairs the units already on the board. */
	private boolean playUnitCard(int card, int entityId, int count) {
		// With no unit from this template, a new one is spawned at level count. Otherwise each
		// such unit is revived if disabled, raised to at least count, then upgraded or repaired by
		// the face info's speed.
		Chain chain = this.sides[this.currentSide];
		int n = chain.collectLinked(this.friendlyUnits);
		Robot[] units = this.friendlyUnits;
		Robot template = (Robot) Resource.get(entityId);
		int j = 0;
		Robot existing = null;
		while (j < n) {
			Robot unit = units[j];
			// Units are matched to their template through its template field, set by createUnit.
			if (unit.template == template) {
				existing = unit;
				break;
			}
			j++;
		}
		if (existing == null) {
			Robot unit = spawnUnit(entityId, this.currentSide);
			unit.spawnRound = this.roundCount;
			unit.level = count;
			unit.xp=0;
			unit.updateLevel(false);
		} else {
			UnitInfo info = faceTile(this.currentSide, card, count);
			j = 0;
			while (j < n) {
				Robot unit = friendlyUnits[j];
				if (unit.template == template) {
					if (unit.disabled) {
						unit.reset();
					}
					if (unit.stage < count) {
						unit.level = count;
					}
					if (unit.updateLevel(true)) {
						instance.showMessage("UPGRADE", 30);
					} else {
						instance.showMessage("REPAIR", 30);
						unit.heal(info.speed);
					}
				}
				j++;
			}
		}
		state = 7;
		phaseTimer = 36;
		// Always reports the card as played.
		return true;
	}

	private static Robot createUnit(int resourceId) {
		final Robot template = (Robot) Resource.get(resourceId);
		final Robot result = (Robot) template.copy();
		// template links each copy to its source robot, so playUnitCard can find units made from it.
		result.template = template;
		// The copy becomes an actor at once.
		instance.addActor(result);
		return result;
	}

	private Robot createPlayerUnit(int tag, int side) {
		Chain chain = sides[side];
		Robot unit = createUnit(tag);
		// Head robots sit on the start cell, are reset and take the player's level as stage.
		unit.placeAt(chain.startCell, 1);
		unit.reset();
		unit.stage = players[side].level;
		return unit;
	}

	private Robot spawnUnit(int tag, int row) {
		Chain chain = sides[row];
		Robot unit = createUnit(tag);
		// The cell comes from findFreeByKind on the given side's chain.
		unit.placeAt(chain.findFreeByKind(unit.kind), 1);
		return unit;
	}

	@Override
	public final int compare(Object first, Object second) {
		Robot a = (Robot) first;
		Robot b = (Robot) second;
		// Ascending by sortKey; callers store negated values to sort highest first.
		return a.sortKey - b.sortKey;
	}

	private static void applyPercentStat(Robot[] units, int count, int percent, String label, int effectId) {
		TextBuilder sb = ScreenUtil.buffer;
		int i = 0;
		while (i < count) {
			Robot unit = units[i];

			// delta is percent of the base defense, truncated toward zero: defense 12 at 25 gives
			// +3 and at -25 gives -3. A zero delta shows nothing.
			int delta = unit.stats.defense * percent / 100;
			if (delta != 0) {
				unit.defenseBonus += delta;

				sb.clear();
				if (delta > 0) {
					sb.appendChar('+');
				}
				NumberFormat.appendInt(sb, delta);
				sb.appendChar(' ');
				sb.append(label);
				unit.floatText(sb, 0x00FFFF00);
				unit.spawnEffect(effectId, 0);
			}
			i++;
		}
	}

	private boolean startCounterAttack(int count, boolean asCounter) {
		// Targets sort by highest max health, and the head is appended, so with no linked units
		// the shot goes to the head.
		Chain side = sides[currentSide ^ 1];
		int targetCount = side.collectLinked(enemyUnits);
		int i = 0;
		while (i < targetCount) {
			Robot unit = enemyUnits[i];
			unit.sortKey = -unit.stats.health;
			i++;
		}
		AuthDialogListener.sort(this, enemyUnits, 0, targetCount);
		enemyUnits[targetCount] = side.startCell.link;

		Robot me = sides[currentSide].startCell.link;
		Projectile proj = (Projectile) Resource.get(87);
		Robot defender = enemyUnits[0];
		Projectile shot = (Projectile) proj.copy();
		// The shot itself carries 0 damage; state 8 deals the face info's defense to the whole
		// side after endFrame + 5 frames.
		int endFrame = shot.launch(9, count, me, defender, 0, 0);
		instance.addActor(shot);
		counterAttack = asCounter;
		defender.startCooldown(endFrame);

		UnitInfo info = faceTile(currentSide, 5, count);
		int damage = info.defense;
		state = 8;
		phaseTimer = endFrame + 5;
		counterDamage = damage;
		return true;
	}

	/**
	 * Hits the head, if any, and each linked unit once by amount.
	 */
	public final void damageSide(int side, int amount) {
		Chain ch = sides[side];
		int count = ch.collectLinked(enemyUnits);
		Robot head = ch.startCell.link;
		if (head != null) {
			head.takeDamage(amount);
		}
		for (int i = 0; i < count; i++) {
			Robot target = enemyUnits[i];
			target.takeDamage(amount);
		}
	}

	/**
	 * Queues one projectile per hit from sideA's units at sideB's, dealing no damage directly;
	 * pendingDamage counts what is already on its way so later hits move to the next target.
	 */
	private void resolveExchange(int sideA, int sideB, int counter) {
		PlayerState a = players[sideA];
		PlayerState b = players[sideB];
		Chain attackerChain = sides[sideA];
		Robot[] allies = friendlyUnits;
		int allyCount = attackerChain.collectLinked(allies);
		Chain defenderChain = sides[sideB];
		Robot[] targets = enemyUnits;
		int targetCount = defenderChain.collectLinked(targets);
		Robot fallbackDefender = defenderChain.startCell.link;
		Robot defenderTail = defenderChain.endCell.link;

		// Attackers sort by per-hit damage, stats.defense plus defenseBonus, highest first.
		for (int i = 0; i < allyCount; i++) {
			Robot unit = allies[i];
			int combat = unit.stats.defense + unit.defenseBonus;
			unit.sortKey = -combat;
		}
		AuthDialogListener.sort(this, allies, 0, allyCount);
		// Targets sort by attack times per-hit damage, scaled by max health over current hp,
		// highest first; a robot at half health counts double.
		for (int i = 0; i < targetCount; i++) {
			Robot unit = targets[i];
			int combat = unit.stats.attack * (unit.stats.defense + unit.defenseBonus);
			combat = combat * unit.stats.health / unit.hp;
			unit.sortKey = -combat;
		}
		AuthDialogListener.sort(this, targets, 0, targetCount);

		TextEntry harvest = TextEntry.getById(1);
		TextEntry lightMiss = TextEntry.getById(3);
		TextEntry ranging = TextEntry.getById(2);
		TextEntry antiSplash = TextEntry.getById(6);

		for (int i = 0; i < allyCount; i++) {
			Robot unit = allies[i];
			if (unit.disabled) {
				continue;
			}
			int attack = unit.stats.attack;
			int defense = unit.stats.defense + unit.defenseBonus;
			if (attack == 0 || defense <= 0) {
				continue;
			}

			// When its talent ticks, kind 1 gains one hit and kind 3 gets 35% more damage per hit.
			if (unit.kind == 1 && a.tick(harvest)) {
				attack++;
				unit.floatMessage(harvest.name, harvest.color);
			}
			if (unit.kind == 3 && a.tick(lightMiss)) {
				defense = (defense * 135) / 100;
				unit.floatMessage(lightMiss.name, lightMiss.color);
			}

			// counter is 0 or 1, so hits is attack or twice attack.
			int hits = attack + attack * counter;
			Projectile proj = unit.projectileTemplate;
			boolean isRanged = proj.isHoming();

			for (int j = 0; j < hits; j++) {
				Robot victim;
				// The end-cell robot is hit until it is covered, then the first uncovered target
				// in sorted order, and the head once all are covered.
				if (defenderTail != null && defenderTail.pendingDamage < defenderTail.hp) {
					victim = defenderTail;
				} else {
					victim = fallbackDefender;
					for (int k = 0; k < targetCount; k++) {
						Robot u = targets[k];
						if (u.pendingDamage < u.hp) {
							victim = u;
							break;
						}
					}
				}

				// A blocked hit zeroes the damage for the rest of this unit's hits.
				if (isRanged) {
					if (victim.kind == 2 && b.tick(ranging)) {
						defense = 0;
					}
					if (victim.kind == 6 && b.tick(antiSplash)) {
						defense = 0;
					}
				}

				// doomed marks a robot whose queued damage already reaches its hp.
				victim.pendingDamage += defense;
				victim.doomed = victim.pendingDamage >= victim.hp;

				// One unit's hits launch 20 frames apart, and j is stored on each projectile.
				int delay = j * 20;
				Projectile spawned = unit.fireAt(victim, defense, delay);
				spawned.hits = j;
				// pendingHits holds 64 entries and hitCount is reset only before the first of
				// the two exchange calls. The hits of both sides share it.
				pendingHits[hitCount++] = spawned;
			}
		}
	}

	private void prepareRound(boolean keepBonuses) {
		if (!keepBonuses) {
			alternateMode = 0;
		}
		Chain chain = this.sides[this.currentSide];
		int ownCount = chain.collectLinkedWithEnds(this.friendlyUnits);
		Chain otherChain = this.sides[this.currentSide ^ 1];
		int otherCount = otherChain.collectLinkedWithEnds(this.enemyUnits);
		// Mask -1 keeps every defenseBonus for an extra turn and 0 clears them; pending damage and
		// xp are reset either way, on both sides, ends included.
		int bonusMask = keepBonuses ? -1 : 0;
		clearRobotRound(this.friendlyUnits, ownCount, bonusMask);
		clearRobotRound(this.enemyUnits, otherCount, bonusMask);
	}

	private static void clearRobotRound(Robot[] units, int count, int bonusMask) {
		int i = 0;
		while (i < count) {
			Robot unit = units[i];

			unit.defenseBonus &= bonusMask;
			unit.pendingDamage = 0;
			unit.flushXp();
			i++;
		}
	}

	/** Tutorial messages are attached only to the expected phase. */
	private void notifyPhase(int phase) {
		// Phases: 0 planning opens, 1 roll finished, 2 turn passed, 3 card selected, 4 match won.
		// Each step waits for one phase and shows its tip once.
		if (mode != MODE_TUTORIAL) {
			return;
		}
		// A win shows the closing tip from any step.
		if (phase == 4) {
			showTip(510);
			tutorialStep = 6;
			return;
		}
		switch (tutorialStep) {
			case 0:
				if (phase == 0) {
					showTip(515);
					tutorialStep = 1;
				}
				break;
			case 1:
				if (phase == 1) {
					showTip(511);
					tutorialStep = 2;
				}
				break;
			case 2:
				if (phase == 0 && currentSide == 0) {
					// Step 2 waits for a planning start of player 1 with exactly 6 energy.
					if (currentPlayer.energy == 6) {
						showTip(514);
						tutorialStep = 3;
					}
				}
				break;
			case 3:
				if (phase == 0 && currentSide == 0) {
					// Step 3 waits for a planning start where any card of player 1 is affordable
					// (frame 1).
					boolean canCast = false;
					AnimatedSprite[] bars = cardBars[0];
					for (int i = 0; i < bars.length; i++) {
						AnimatedSprite card = bars[i];
						if (card.frame == 1) {
							canCast = true;
							break;
						}
					}
					if (canCast) {
						showTip(506);
						tutorialStep = 4;
					}
				}
				break;
			case 4:
				if (phase == 3 && currentSide == 0) {
					showTip(507);
					tutorialStep = 5;
				}
				break;
			default:
				break;
		}
	}

	private void showTip(int pageId) {
		PageSet pages = (PageSet) Resource.get(pageId);
		dialog.open(pages);
		// The full-screen button 5 takes taps to page the dialog, and update stops while it is
		// active.
		renderer.insertFirst(5, 0, 0, screenWidth, screenHeight);
	}

	private Robot findUnitAt(int x, int y) {
		// Taps are tested in 16.16 against the acting side's robots first, ends included, then the
		// other side's.
		final int px = x << 16;
		final int py = y << 16;
		Chain chain = this.sides[this.currentSide];
		int n = chain.collectLinkedWithEnds(this.friendlyUnits);
		Chain enemyChain = this.sides[this.currentSide ^ 1];
		int m = enemyChain.collectLinkedWithEnds(this.enemyUnits);
		AuthDialogListener.sort(sorter, this.friendlyUnits, 0, n);
		AuthDialogListener.sort(sorter, this.enemyUnits, 0, m);
		Robot result = findUnitIn(px, py, friendlyUnits, n);
		if (result == null) {
			result = findUnitIn(px, py, enemyUnits, m);
		}
		return result;
	}

	private static Robot findUnitIn(int px, int py, Robot[] units, int count) {
		for (int i = 0; i < count; i++) {
			Robot unit = units[i];
			Bounds bounds = unit.getHeadRect();
			// Spawning robots are hit-tested by body instead of head.
			if (unit.isSpawning()) {
				bounds = unit.getBodyRect();
			}
			boolean hit = (px >= bounds.x && py >= bounds.y
					&& px - bounds.x < bounds.width && py - bounds.y < bounds.height);
			if (hit) {
				return unit;
			}
		}
		return null;
	}

	private UnitInfo faceTile(int side, int tier, int level) {
		// faceTile(side, 3, 1) reads resource 50 + 1 and returns that side's entry at the
		// resource's posX.
		int tile = ((UnitInfo) Resource.get(faceTileIds[tier] + level)).posX;
		return sideTiles[side][tile];
	}

	public final UnitInfo unitTile(int side, int tier, int level) {
		int tile = ((UnitInfo) Resource.get(unitTileIds[tier] + level)).posX;
		return sideTiles[side][tile];
	}

	public static int tileTypeFor(int side, int type) {
		int tileType = tileTypeMap[type];
		// For side 1, values below 4 shift by 3: value 2 gives 7 for side 0 and 10 for side 1.
		if (side == 1 && type < 4) {
			return tileType + 3;
		}
		return tileType;
	}

	public final void startTutorial() {
		this.network = null;
		online = false;
		resetPlayers(0, 0);
		// The tutorial fixes player 1 at level 5 and lets player 2 play as the AI-controlled side.
		// startBattle then sets the current player's energy to 5.
		player1.level = 5;
		player2.aiControlled = true;
		startBattle(MODE_TUTORIAL, 0);
	}

	public final void startMatch(int level, int intellect, boolean player2Ready) {
		this.network = null;
		online = false;
		// Both players get the intellect level; player2Ready makes player 2 AI-controlled.
		resetPlayers(intellect, 0);
		player2.aiControlled = player2Ready;
		startBattle(MODE_LOCAL_PVP, level);
	}

	public final void startSavedMatch(int level, PlayerState first, PlayerState second) {
		this.network = null;
		online = false;
		// Each player keeps the level of the state it is copied from.
		copyPlayer(this.player1, first, first.level);
		copyPlayer(this.player2, second, second.level);
		// Campaign always has an AI-controlled player 2.
		this.player2.aiControlled = true;
		startBattle(MODE_CAMPAIGN, level);
	}

	public final void startOnlineMatch(DiscoveryLink network, ScoreRecord session, PlayerState player1, PlayerState player2) {
		// Matches started here run in local PvP mode and joined ones in multiplayer mode, which
		// changes analytics, quit handling and where the result goes.
		beginOnlineMatch(MODE_LOCAL_PVP, network, session, player1, player2);
	}

	public final void joinOnlineMatch(DiscoveryLink network, ScoreRecord session, PlayerState player1, PlayerState player2) {
		beginOnlineMatch(MODE_MULTIPLAYER, network, session, player1, player2);
	}

	private void beginOnlineMatch(int mode, DiscoveryLink network, ScoreRecord session, PlayerState player1, PlayerState player2) {
		this.network = network;
		online = true;
		outgoing = new PacketBuffer(256);
		network.addListener(this);
		// Both peers seed randomInt from the session, so their draws agree as long as both make
		// the same calls in the same order.
		randomSeed = session.timestamp;
		int intellect = session.aiStrength;
		// localSide takes the id of the player2 argument and is the index of the side marked
		// remote below.
		localSide = player2.id;
		// Exactly one side is marked remote. State 4 sends that side's turns to state 14, which
		// waits for the peer's packets.
		if (localSide == 0) {
			copyPlayer(this.player1, player2, intellect);
			copyPlayer(this.player2, player1, intellect);
			this.player1.remote = true;
		} else {
			copyPlayer(this.player1, player1, intellect);
			copyPlayer(this.player2, player2, intellect);
			this.player2.remote = true;
		}
		startBattle(mode, session.level);
		ScreenUtil.playSound(456);
	}

	/**
	 * Copies profile and counters and sets the level; control flags are cleared, so callers set
	 * aiControlled or remote afterwards.
	 */
	private static void copyPlayer(PlayerState target, PlayerState source, int level) {
		target.name = source.name;
		target.title = source.title;
		target.labelIndex = source.labelIndex;
		target.online = source.online;
		target.level = level;
		GameActivity.arraycopy(source.counters, 0, target.counters, 0, source.counters.length);
		target.aiControlled = false;
		target.remote = false;
		target.points = source.points;
	}

	private void resetPlayers(int level, int unused) {
		// Resets names and levels and draws fresh counters from the weighted picker in resource
		// 364.
		WeightedPicker weightedNumberPicker = (WeightedPicker) Resource.get(364);
		player1.id = 0;
		player1.name = "PLAYER 1";
		player1.title = "";
		player1.labelIndex = 0;
		player1.online = 0;
		player1.level = level;
		player1.aiControlled = false;
		player1.remote = false;
		weightedNumberPicker.drawWeighted(0, player1.counters);
		player2.id = 1;
		player2.name = "PLAYER 2";
		player2.title = "";
		player2.labelIndex = 0;
		player2.online = 0;
		player2.level = level;
		player2.aiControlled = false;
		player2.remote = false;
		weightedNumberPicker.drawWeighted(0, player2.counters);
	}

	/** Deterministic random number in 0..bound, shared by both peers in multiplayer. */
	public static int randomInt(int bound) {
		// A linear congruential step with the java.util.Random multiplier and increment, kept to
		// 48 bits. The top 31 bits are taken, so the result is non-negative and runs from 0 to
		// bound inclusive: randomInt(99) gives 0 to 99.
		randomSeed = randomSeed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;

		return (int) (randomSeed >> 17) % (bound + 1);
	}

	private boolean tickCountdown() {
		// Returns true once countdown reaches 0. Until then the label shows whole seconds rounded
		// up at 30 frames each: 899 shows 30 and 31 shows 2.
		--countdown;
		if (countdown <= 0) {
			return true;
		}
		int seconds = (countdown + 29) / 30;
		TextBuilder sb = ScreenUtil.buffer;
		sb.clear();
		NumberFormat.appendInt(sb, seconds);
		countdownText.setText(sb, 0);
		return false;
	}

	/**
	 * LevelActor.selectLevel's call for an arrow already in the scene: the new shape goes to the
	 * peer through sendArrowPacket. Arrows enter the scene through addActor.
	 */
	public final void onArrowChanged(LevelActor arrow) {
		sendArrowPacket(arrow);
	}

	public final void sendArrowPacket(LevelActor arrow) {
		// Sent only online, and never for arrows[localSide], the remote side's arrow, whose shape
		// arrives from the peer as command 5.
		if (!online || arrow.id == localSide) {
			return;
		}
		int shape = arrow.getCurrentId();
		outgoing.clear();
		outgoing.writeInt(5);
		outgoing.writeInt(shape);
		outgoing.flip();
		network.sendPacket(outgoing);
	}

	private void setArrowVisibility(boolean left, boolean right) {
		if (!online) {
			return;
		}
		renderer.setEnabled(6, left);
		renderer.setEnabled(7, right);
	}

	/** Handles connection events from the multiplayer link. */
	@Override
	public final void onEvent(int event, Object source, Object data) {
		// Result of the multiplayer quit dialog: 1 (Yes) leaves the match.
		if (source == multiplayerMenu) {
			if (event == 1) {
				returnToMenu();
			}
			return;
		}
		if (source != network) {
			return;
		}
		// Event 2 continues offline. Event 3 does too and then, unless the match is over, deals
		// 1000 damage to the remote side's head if it still stands.
		switch (event) {
			case 2:
				continueOffline();
				break;
			case 3:
				if (!online) {
					return;
				}
				continueOffline();
				if (state == 12) {
					return;
				}
				Robot head = sides[localSide].startCell.link;
				if (head != null && head.isActive() && !head.isDead()) {
					head.takeDamage(1000);
				}
				break;
			default:
				break;
		}
	}

	/** Hands the disconnected remote side over to the AI and continues locally. */
	private void continueOffline() {
		if (!online) {
			return;
		}
		// The side marked remote at match start, players[localSide], becomes AI-controlled, so its turns
		// are chosen by cursor.selectMove from now on.
		PlayerState player = players[localSide];
		player.aiControlled = true;
		player.remote = false;
		online = false;
		resumeAfterPause = true;
		showCountdown=false;
		// Arrow buttons and actors exist only online, so both are removed.
		renderer.remove(6);
		renderer.remove(7);
		LevelActor arrow = arrows[0];
		if (arrow.isActive()) {
			removeActor(arrow);
		}
		arrow = arrows[1];
		if (arrow.isActive()) {
			removeActor(arrow);
		}
		// A pending remote planning phase either ends, if its timer ran out, or restarts as a turn
		// for the AI-controlled side. A pending remote roll recomputes the tile type from the current pick
		// and goes straight to state 3.
		switch (state) {
			case 14:
				if (countdown <= 0) {
					endPlanning();
				} else {
					beginPlayerTurn();
				}
				break;
			case 15: {
				int tile = deck.getPhase();
				int level = UnitInfo.costForLevel(tile);
				currentPlayer.card = tile;
				currentPlayer.tileType = tileTypeFor(currentSide, level);
				state = 3;
				phaseTimer = 0;
				break;
			}
			default:
				break;
		}
	}

	private void sendDiceRolls() {
		// Sends command 3 with each reel's current slot; the peer's state 15 stops its reels on
		// the same faces.
		int face0 = deck.getReel(0).currentSlot();
		int face1 = deck.getReel(1).currentSlot();
		int face2 = deck.getReel(2).currentSlot();
		outgoing.clear();
		outgoing.writeInt(3);
		outgoing.writeInt(face0);
		outgoing.writeInt(face1);
		outgoing.writeInt(face2);
		outgoing.flip();
		network.sendPacket(outgoing);
	}
}
