/*
 * Sets up a two-player match. A difficulty slider and, in private mode, a channel picker report
 * their values through onEvent. PLAY starts a battle on this device when there is no discovery
 * service, and otherwise starts a search. When discovery reports a link, this side sends its
 * difficulty and flags. The side with direction 0 then picks a shared timestamp, field and AI
 * strength and sends them, and both sides hand the link and players to BattleScreen. onShow
 * registers with the discovery service, and onExit unregisters from it and from the link.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.Sprite;
import mojo.Font;

public final class MatchmakingScreen extends BaseScreen {
	private boolean privateMode;
	private int channelId, difficulty;
	private DiscoveryParams params;
	private AbstractDiscovery discovery;
	private DiscoveryLink link;
	private ScoreRecord scoreRecord;
	private PlayerState player1, player2;
	private Scene screen;

	public MatchmakingScreen(AbstractDiscovery service, boolean privateMode) {
		this.discovery = service;
		this.privateMode = privateMode;
	}

	protected final void addContent(Container cont) {
		placeAt(cont, 40, 0, 0);
		cont.add(new Margin(12, 2));

		// Difficulty goes back to 5 whenever the content is rebuilt, and the slider is created
		// with that value.
		difficulty = 5;

		Font font1 = Font.get(5);
		Font font2 = Font.get(2);
		Sprite sliderBG = ImageBank.getImage(65);
		Sprite sliderFG = ImageBank.getImage(64);
		ImageBank.getImage(61);
		ImageBank.getImage(60);
		Sprite channelIcon = ImageBank.getImage(50);

		Margin margin = new Margin(0, 2);
		Alignment rowLayout = new Alignment();
		rowLayout.height = 8;
		rowLayout.width = 8;
		rowLayout.gap = 5;
		Alignment labelLayout = new Alignment();
		labelLayout.height = 8;
		labelLayout.width = 8;

		Container row;
		row = addGroup(cont, margin, rowLayout);
		addText(row, labelLayout, localize("DIFFICULTY"), font1, -4945);
		addSlider(row, 3, 16, difficulty, sliderFG, sliderBG);

		if (privateMode) {
			row = addGroup(cont, margin, rowLayout);
			addText(row, labelLayout, localize("PRIVATE CHANNEL"), font1, -4945);
			ListItem item = new ListItem();
			item.setKind(4); item.setStyle(0);
			item.setWidth(100);
			item.setValue(channelId);
			item.setIcon(channelIcon);
			item.setFont(font2, -4945);
			item.setListener(this);
			row.add(item);
		}
	}

	protected final void addOverlay(Container cont) {
		Component item;
		item = this.addBackButton(cont);
		item.setAction(1); item.setListener(this);
		item = this.addHighlightButton(cont, "PLAY", null, -1);
		item.setAction(2); item.setListener(this);
	}

	protected final void initScreen() {
		screen = createScreen(0);
	}

	public final void onShow() {
		super.onShow();
		setScreen(screen);

		// Without a discovery service the screen sets up a hotseat match on this device.
		if (discovery == null) {
			return;
		}
		if (GameActivity.hasNetwork() && discovery.isAvailable()) {
			// The params, record and player states are made once, on the first networked show, and
			// reused afterwards. startSearch and the packet handlers use them.
			if (params == null) {
				params = new DiscoveryParams();
				scoreRecord = new ScoreRecord();
				player1 = new PlayerState();
				player1.name = "PLAYER 1";
				player1.labelIndex = 0;
				player2 = new PlayerState();
				player2.name = "PLAYER 2";
				player2.labelIndex = 0;
			}
			discovery.addListener(this);
			// player1.online is 1 when premium or when unlocks exist, and 0 otherwise. It goes to
			// the peer as the flags byte of the hello packet.
			boolean p = LevelScene.instance.isPremium();
			if (!p && RankingScreen.instance.hasUnlocks()) {
				p = true;
			}
			player1.online = p ? 1 : 0;
		} else {
			showMessage(localize("Networking is not available"), false);
		}
	}

	public final void onExit() {
		if (discovery != null) discovery.removeListener(this);
		if (link != null) { link.removeListener(this); link = null; }
		super.onExit();
	}

	public final void onEvent(int event, Object source, Object data) {
		// A tap on the message screen stops any running search, and then tickBase runs.
		if (source == messageScreen) {
			if (discovery != null && discovery.isRunning()) discovery.stop();
			tickBase();
		} else
		if (source == discovery) {
			switch (event) {
				case 1:
					link = (DiscoveryLink) data;
					showMessage("Connecting...", true);
					link.setOwner(this);
					// Hello packet: type 0, this side's difficulty, then flags - 1. The receiver
					// adds 1 back.
					PacketBuffer out = link.getOutBuffer();
					out.clear();
					out.writeByte(0);
					out.writeByte(difficulty);
					out.writeByte(player1.online - 1); // flags
					out.flip();
					link.sendPacket(out);
					break;
				case 2:
					showMessage("Connection failed", false);
					break;
			}
		} else
		if (source == link) {
			// Link events 2 and 3 drop back into a fresh search. Any other link event reads at
			// most one packet.
			switch (event) {
				case 2:
				case 3:
					startSearch();
					return;
			}
			PacketBuffer in = link.pollPacket();
			if (in != null)
			switch (in.readByte()) {
				case 0: {
					int peerDifficulty = in.readByte();
					player2.online = in.readByte() + 1; // flags
					// Only direction 0 picks the record and sends it; the other side waits for
					// packet type 1. Both then start with the same timestamp, level and aiStrength.
					if (link.getDirection() == 0) {
						scoreRecord.timestamp = GameActivity.currentTime();
						// aiStrength = (average of both difficulties - 1) * 30 / 9. For example, 5 and 5 give
						// 4 * 30 / 9 = 13. level is the battle field.
						scoreRecord.aiStrength = ((((difficulty + peerDifficulty) / 2) - 1) * 30) / 9;
						scoreRecord.level = RandomUtil.nextInt(2);
						PacketBuffer out = link.getOutBuffer();
						out.clear();
						out.writeByte(1);
						out.writeLong(scoreRecord.timestamp);
						out.writeByte(scoreRecord.level);
						out.writeByte(scoreRecord.aiStrength);
						out.flip();
						link.sendPacket(out);
						startMatch();
					}
					break;
				}
				case 1: {
					// The fields are read in the order the sender writes them: a long timestamp,
					// then the level byte, then the aiStrength byte.
					scoreRecord.timestamp = in.readLong();
					scoreRecord.level = in.readByte();
					scoreRecord.aiStrength = in.readByte();
					startMatch();
					break;
				}
			}
		} else
		if (source instanceof Component)
		switch (((Component) source).getType()) {
			case 3:
				// For type 3 the event code becomes the difficulty, floored at 1. For type 4 the
				// event code becomes the channel id.
				difficulty = Math.max(1, event);
				break;
			case 4:
				channelId = event;
				break;
			case 2:
				if (discovery == null) {
					// Hotseat: a random field, both sides at the chosen difficulty as level.
					BattleScreen.instance.startMatch(RandomUtil.nextInt(2), difficulty, false);
					BattleScreen.instance.nextScreen = MultiplayerMenu.instance;
					GameApp.instance.setScreen(BattleScreen.instance);
					break;
				}
				startSearch();
				break;
			case 1:
				onBack();
				break;
		}
	}

	private void startSearch() {
		showMessage(localize("Searching for a Match...||Tap to cancel"), false);
		params.subKind = 2;
		params.kind = 2;
		// The channel goes above a low byte of 1, so channel 3 gives (3 << 8) | 1 = 769.
		params.sessionId = (channelId << 8) | 1;
		discovery.start(params);
	}

	private void startMatch() {
		// player1 takes the link direction as its id and player2 takes the flipped value.
		// Direction 0 gives ids 0 and 1, and direction 1 gives 1 and 0.
		int sid = link.getDirection();
		player1.id = sid;
		player2.id = sid ^ 1;
		BattleScreen.instance.startOnlineMatch(link, scoreRecord, player1, player2);
		BattleScreen.instance.nextScreen = MultiplayerMenu.instance;
		GameApp.instance.setScreen(BattleScreen.instance);
	}
}
