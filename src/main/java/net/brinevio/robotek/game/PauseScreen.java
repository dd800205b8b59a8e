package net.brinevio.robotek.game;

/**
 * The battle's pause menu: RESUME, and QUIT or CONCEDE. With a confirmation dialog configured,
 * the second button opens it first; its OK (result 1) leaves the battle.
 */
public final class PauseScreen extends BaseScreen {
	private String label;
	private ConfirmDialog confirm;

	/** Sets the second button's text and the dialog it opens (null leaves at once). */
	public final void configure(String label, ConfirmDialog confirm) {
		this.label = label;
		this.confirm = confirm;
		this.skipBackground = false;
		// The overlay is built again on the next start, so its button shows this label.
		this.currentScreen = null;
	}

	protected final void addContent(Container cont) {
		placeAt(cont, 40, percentOfWidth(10));
	}

	protected final void addOverlay(Container cont) {
		Component item = addButton(cont, localize("RESUME"), null, -1);
		item.setAction(1);
		item.setListener(this);
		item = addHighlightButton(cont, label, null, -1);
		item.setAction(2);
		item.setListener(this);
	}

	protected final void onBack() {
		ScreenUtil.playClick();
		goBack();
	}

	public final void onEvent(int event, Object source, Object data) {
		if (source == confirm) {
			// Result of the confirmation dialog: 1 leaves the battle.
			if (event == 1) {
				BattleScreen.instance.returnToMenu();
			}
			return;
		}
		switch (((Component) source).getType()) {
			case 1:
				ScreenUtil.playClick();
				goBack();
				break;
			case 2:
				ScreenUtil.playClick();
				if (confirm == null) {
					BattleScreen.instance.returnToMenu();
				} else {
					GameApp.instance.showDialog(confirm);
				}
				break;
		}
	}
}
