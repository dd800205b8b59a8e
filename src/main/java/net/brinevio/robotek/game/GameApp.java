package net.brinevio.robotek.game;

import mojo.Animation;
import mojo.App;
import mojo.Config;
import mojo.Resource;

/**
 * The game's app: opens the splash screen, makes the objects of the data pack by type tag, and
 * keeps the flags and reminder bits and the saved state (slot 0: version, flags, reminder bits,
 * campaign and multiplayer profile; slot 1: server session; slot 2: analytics visitor).
 */
public final class GameApp extends App {
	/** Version written into slot 0; RankingScreen reads its newer fields from version 5 on. */
	private static final int VERSION = 5;

	public static GameApp instance;

	/** Format version of the loaded save. */
	public static final class Cache {
		public int version = VERSION;
	}

	public static final Cache cache = new Cache();

	/** Bit flags: 1 and 2 option toggles (2 lets scores go to the server), 4 start a game on the next START; a fresh start sends scores. */
	private static int flags = 2;
	/** Bits of the install reminders shown (1, 2, 4 for 461-463). */
	public static int shownReminders;
	/** Bits of the install rewards granted. */
	public static int bestTime;
	/** Drawing shortcuts for slow graphics; not set on this host. */
	public static boolean slowGpu;
	/** Projectile speed scale, 1024 = 1. */
	public static int speedScale = 1024;

	private static SaveFile saveFile;
	/** Set once loadState has run, so that a pause never writes the unloaded state over the save. */
	private static boolean loaded;

	public GameApp() {
		instance = this;
	}

	/** Makes the server and analytics clients, then opens the splash screen. */
	@Override
	public void start() {
		new SocialClient("robotek", Config.gameName, "android", Config.gameVersion);
		new AnalyticsTracker("robotek", null);
		pushScreen(new SplashScreen());
	}

	/** The object for a type tag of the data pack, with the tag fields set that its reader needs. */
	@Override
	public Resource create(int type) {
		switch (type) {
		case 19:
		case 20:
		case 21:
		case 22: {
			PageAction action = new PageAction();
			action.kind = type;
			return action;
		}
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
			return condition(new CompositeCondition(), type);
		case 36:
		case 37:
		case 39:
		case 40:
		case 41:
			return condition(new UnitSelector(), type);
		case 43:
		case 44:
		case 45:
			return condition(new ScoreCondition(), type);
		case 34:
			return condition(new ConstCondition(), type);
		case 38:
			return condition(new UnitListSelector(), type);
		case 63:
			return mapObject(new Pickup(), type);
		case 64:
			return mapObject(new ByteEntity(), type);
		case 65:
			return mapObject(new MenuItem2(), type);
		case 100: return new MoveSelector();
		case 101: return new ConditionBlock();
		case 102: return new TextEntry();
		case 103: return new UnitInfo();
		case 104: return new Upgrade();
		case 105: return new WeightedPicker();
		case 106: return new Clock();
		case 107: return new TextTable();
		case 108: return new PageSet();
		case 109: return new PageStyle();
		case 110: return new ShareScreen();
		case 111: return new StoreScreen();
		case 112:
			return new LevelScene();
		case 113: return new ConfirmScreen();
		case 114: return new CarouselScreen();
		case 115: return new RankingScreen2();
		case 116: return new TrialPurchaseScreen();
		case 117: return new BattleScreen();
		case 118: return new Level();
		case 119: return new Animator2();
		case 120: return new SpriteEffect();
		case 121: return new Animation();
		case 122: return new Sprite();
		case 123: return new Billboard();
		case 124: return new BadgeSprite();
		case 125: return new SpriteView();
		case 126: return new ScrollingBackground();
		case 127: return new BackgroundFill();
		case 128: return new SpriteModel();
		case 129: return new MenuItemList();
		case 130: return new MenuItem2();
		case 131: return new Robot();
		case 132: return new Projectile();
		case 133: return new SpriteEffect2();
		case 134: return new LevelList();
		}
		return null;
	}

	private static Condition condition(Condition c, int type) {
		c.opcode = type;
		return c;
	}

	private static MenuItem2 mapObject(MenuItem2 o, int type) {
		o.type = type;
		return o;
	}

	public static boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public static void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}

	private static SaveFile saveFile() {
		if (saveFile == null)
			saveFile = new SaveFile(1024);
		return saveFile;
	}

	/** Reads the three save slots; a missing or broken slot gives the fresh-start state. */
	public static void loadState() {
		SaveFile file = saveFile();
		ByteStream in = file.receive(0);
		if (in != null) {
			cache.version = in.readByte();
			flags = in.readInt();
			shownReminders = in.readInt();
			bestTime = in.readInt();
		}
		LevelScene.instance.loadState(in);
		RankingScreen.instance.load(in);
		SocialClient.instance.load(file.receive(1));
		AnalyticsTracker.instance.load(file.receive(2));
		loaded = true;
	}

	/** The app went to the background: the game is saved, the reminder bits and rewards with it. */
	@Override
	public void pause() {
		super.pause();
		if (loaded)
			saveState();
	}

	/** Writes the three save slots; the analytics slot only when a page was tracked. */
	public static void saveState() {
		SaveFile file = saveFile();
		ByteStream out = file.beginPacket();
		out.writeByte(VERSION);
		out.writeInt(flags);
		out.writeInt(shownReminders);
		out.writeInt(bestTime);
		LevelScene.instance.saveState(out);
		RankingScreen.instance.writeState(out);
		file.send(0);
		SocialClient.instance.save(file.beginPacket());
		file.send(1);
		if (AnalyticsTracker.instance.save(file.beginPacket()))
			file.send(2);
	}
}
