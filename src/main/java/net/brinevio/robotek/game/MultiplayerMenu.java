/*
 * Top multiplayer menu. It always offers Hotseat, and it offers Internet and Local Net only when
 * GameActivity returns a discovery service for them. Each item opens its own MatchmakingScreen.
 * The constructor overwrites the static instance, which battles use as their next screen.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.Font;

public final class MultiplayerMenu extends BaseScreen {
	static MultiplayerMenu instance = new MultiplayerMenu();
	/**
	 * hotseat has no service, so its screen starts battles on this device. internet and local are
	 * created only in addContent, and internet is built in private mode, which shows the channel
	 * picker.
	 */
	private MatchmakingScreen local, internet, hotseat = new MatchmakingScreen(null, false);

	public MultiplayerMenu() {
		instance = this;
	}

	protected final void addContent(Container cont) {
		Font font = Font.get(1);

		this.addListItem(cont, this, 2, localize("Hotseat"), font, -1);

		AbstractDiscovery service;

		service = GameActivity.getDiscovery("global", "robotek");
		if (service != null) {
			internet = new MatchmakingScreen(service, true);
			this.addListItem(cont, this, 3, localize("Internet"), font, -1);
		}

		service = GameActivity.getDiscovery("local", "robotek");
		if (service != null) {
			local = new MatchmakingScreen(service, false);
			this.addListItem(cont, this, 4, localize("Local Net"), font, -1);
		}

		this.addLeftButton(cont);
	}

	protected final void addOverlay(Container cont) {
		Component item;
		item = this.addBackButton(cont);
		item.setAction(1);
		item.setListener(this);
	}

	public final void onEvent(int event, Object source, Object data) {
		ScreenUtil.playClick();
		// Types 3 and 4 open screens that addContent creates only together with their list items.
		switch (((Component) source).getType()) {
			case 3: GameApp.instance.openScreen(internet); break;
			case 4: GameApp.instance.openScreen(local); break;
			case 1: onBack(); break;
			case 2: GameApp.instance.openScreen(hotseat); break;
		}
	}
}
