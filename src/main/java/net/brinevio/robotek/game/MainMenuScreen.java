package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.Font;

/**
 *  Main menu screen.
 */
public final class MainMenuScreen extends BaseScreen {
	/** The title menu this menu was opened from. */
	MainMenuScreen2 menuScreen;
	private Container screen;

	// Access point to main menu.
	static MainMenuScreen INSTANCE = new MainMenuScreen();

	// Duel allowed?
	private boolean duelUnlocked;

	// Create main menu.
	public MainMenuScreen() {
		// Each new instance replaces INSTANCE, so it refers to the most recently built menu.
		INSTANCE = this;
		setTitle("/menu");
	}

	@Override
	public final void start() {
		super.start();

		// The menu is rebuilt only when duel availability changes, not on every return to this
		// screen.
		boolean du = LevelScene.instance.isPremium() || RankingScreen.instance.hasUnlocks();

		if (duelUnlocked != du) {
			duelUnlocked = du;
			buildMenu();
			screen.relayout();
		}
	}

	@Override
	protected final void addContent(final Container root) {
		screen = root;
		// Set here too, so the start() comparison sees the state the menu was first built with.
		duelUnlocked = LevelScene.instance.isPremium() || RankingScreen.instance.hasUnlocks();
		buildMenu();
	}

	private void buildMenu() {
		screen.removeAll();
		Font f;
		f = Font.get(1);

		// Campaign.
		addListItem(screen, this, 3, translate("Campaign"), f, -1);

		// Multiplayer.
		addListItem(screen, this, 5, translate("Multiplayer"), f, -1);

		// Tutorial
		addListItem(screen, this, 2, translate("Tutorial"), f, -1);

		// Duel.
		if (duelUnlocked) {
			addListItem(screen, this, 4, translate("Duel"), f, -1);
		}

		layoutItems(screen);
	}

	@Override
	protected final void addOverlay(Container root) {
		Component backButton = addBackButton(root);
		backButton.setScale(1);
		backButton.setListener(this);
	}

	@Override
	public final void onEvent(final int code, final Object source,
			final Object data) {
		ScreenUtil.playClick();

		// Every event source is assumed to be a Component. Codes match the ids given to
		// addListItem, and 1 is the back button.
		final int action = ((Component) source).getAction();

		switch (action) {

		// Back to previous screen.
		case 1:
			goBack();
			break;
			
		// Tutorial.
		case 2:
			openGame();
			break;

		case 3: // Campaign
			// A fresh scene is created on each campaign entry; its back returns here.
			LevelScene screen = (LevelScene) Resource.create('p');
			GameApp.instance.pushScreen(screen);
			break;

		case 4: // Duel.
			GameApp.instance.switchScreen(MultiplayerMenu.instance);
			break;

		case 5: // Multiplayer.
			GameApp.instance.switchScreen(RankingScreen.instance);
			break;
		}
	}
	
	public final void openGame() {
		BattleScreen.instance.startTutorial();
		BattleScreen.instance.nextScreen = this;
		GameApp.instance.pushScreen(BattleScreen.instance);
	}
}
