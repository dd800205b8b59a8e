package net.brinevio.robotek.game;

/**
 * Multiplayer ranking screen that shows the player's level, XP and rating,
 * starts matchmaking searches and exchanges profiles with the matched peer.
 *
 * <h3>Lifecycle</h3>
 * <ol>
 *   <li>{@link #onCreate(mojo.StringTable)} — store singleton
 *   <li>{@link #load(ByteStream)} — parse persistent profile from save data
 *   <li>{@link #update()} — start network authentication if needed
 *   <li>{@link #onKey}/{@link #onPress}/{@link #onRelease} — user interaction
 *   <li>{@link #tick()} — animate the XP bar
 *   <li>{@link #paint()} — render the full screen scene
 * </ol>
 *
 * <h3>Matchmaking</h3>
 * <p>The screen opens a {@link AbstractDiscovery} on the global network and
 * registers itself as its listener. When a peer connects, both sides send
 * their profile; the side with direction 0 also sends the match record
 * before both hand off to {@link BattleScreen}.
 */
public final class RankingScreen extends mojo.Screen {
    // Cached state for reuse across partial updates
    private int lastXp;        // Last computed XP for which labels were generated
    /**
     * Zero until updateXpBar first runs; once computed it is at least 12, the bar's left inset,
     * and a value of zero skips drawing the fill.
     */
    private int xpBarWidth;    // Width of the filled part of the XP bar

    // Sprites
    private Robot leftSprite;
    private Robot rightSprite;

    // Dialog / overlay panels
    private ScoreSubmitScreen rankingsScreen;
    private PageSet dialog;
    private ScorePopup ratingPanel;   // Rating delta panel shown after a match
    private InfoPanel levelUpPanel;   // Level-up panel

    // Sub-screens and dialogs
    private HelpDialog messageBox;
    private StoreScreen opponentList;

    // Matchmaking session objects
    private AbstractDiscovery discovery;
    private DiscoveryLink match;
    private DiscoveryParams matchRequest;
    private ScoreRecord resultData;
    /**
     * Holds the rating received in the peer's profile packet. onMatchResult compares the player's
     * rating against it.
     */
    private int opponentRating;

    // Player profile data
    private PlayerState playerRecord;
    private PlayerState opponentRecord;

    // Screen dimensions and layout
    private int width;
    private int height;
    private mojo.Matrix transform = new mojo.Matrix();
    private int panelX;
    private int panelY;
    private int layerX;
    private int layerY;

    private StatsPanel infoPanel; // Player profile box with name, level and match stats

    // Persisted rating data
    private int minRating;             // Historical lowest rating
    private int maxRating;             // Historical best rating
    /**
     * Set to the time of the latest store purchase. Any nonzero value keeps slot 6 enabled and the
     * points indicator visible.
     */
    private long lastTime;

    // Store purchase tracking
    private int matchesPlayed;           // Number of store purchases
    /**
     * Bit n belongs to the store item at index n. Character idx needs bit idx + 3.
     */
    private int unlockedMask;            // Bit per purchased store item

    // Screen state
    private int stage;              // 0 = connecting, 1 = idle, 2 = match result shown
    private int phase;              // 1 = rating panel, 2 = level-up panel
    private int pendingPoints;      // XP still to be transferred to the profile
    private int frameCount;
    private boolean pendingStart;
    private boolean messageVisible;

    // Labels
    private mojo.TextLabel levelLabel;
    private mojo.TextLabel xpLabel;
    private mojo.TextLabel messageText;

    public static RankingScreen instance = new RankingScreen();

    private ShopScreen shopScreen;
    private Animator2 tileMap;
    private mojo.Sprite mapSprite;
    private mojo.Sprite panelSprite;
    private mojo.Figure backgroundLayer;

    // Map layout
    private ButtonBar hud = new ButtonBar(16);

    // Player rating stats
    private int rating;       // Current multiplayer rating (Elo-like)
    private int wins;         // Total wins
    private int losses;       // Total losses
    private int activeMatches; // Number of matches played
    private int streak;       // Consecutive wins streak

    /**
     * Stores {@link #instance} for static access from other UI code.
     *
     * @param arg ignored
     */
    @Override
    public final void onCreate(mojo.StringTable arg) {
        instance = this;
    }

    /**
     * @return {@code true} if any store item has been unlocked
     */
    public final boolean hasUnlocks() {
        return this.unlockedMask != 0;
    }

    // ====================================================================
    // ===== Data Accessors =====

    /**
     * Provides the player's level for use by other screens.
     *
     * @return the current player level
     */
    public final int getLevel() {
        return this.playerRecord.level;
    }

    /**
     * Provides the player's selected character index.
     *
     * @return the active character ID
     */
    public final int getCharacter() {
        return this.playerRecord.labelIndex;
    }

    /**
     * Serialises the profile and the multiplayer stats to the given byte
     * stream for persistence.
     *
     * @param stream the output stream to write to
     */
    public final void writeState(ByteStream stream) {
        // Field order must match the read order in load. These fields are read back in full only
        // when the cache version is 5 or more.
        stream.writeInt(this.playerRecord.xp);
        stream.writeShort(this.playerRecord.upgradePoints);
        stream.writeBytes(this.playerRecord.counters);
        stream.writeByte(this.playerRecord.labelIndex);
        stream.writeInt(this.rating);
        stream.writeInt(this.minRating);
        stream.writeInt(this.maxRating);
        stream.writeShort(this.wins);
        stream.writeShort(this.losses);
        stream.writeShort(this.activeMatches);
        stream.writeShort(this.streak);
        stream.writeLong(this.lastTime);
        stream.writeShort(this.matchesPlayed);
        // Written as a single byte, so purchase bits above bit 7 are not kept.
        stream.writeByte(this.unlockedMask);
    }

    // ====================================================================
    // ===== State Persistence =====

    /**
     * Parses the multiplayer profile from the save stream. The structure is
     * sequential — fields are read in order rather than by explicit offset.
     *
     * <p>New players (no save data) start at rating 1000 with zero stats.
     * Also constructs all visual elements: sprites, panels, dialogs, and the
     * HUD button bar.
     *
     * @param stream the saved data stream to parse
     */
    public final void load(ByteStream stream) {
        this.playerRecord = new PlayerState();
        this.playerRecord.name = "";
        this.opponentRecord = new PlayerState();
        this.width = mojo.App.width;
        height = mojo.App.height;

        Level level = (Level) mojo.Resource.get(79);
        this.tileMap = level.header;
        this.tileMap.onEnter();
        this.mapSprite = level.getImage();
        // Scale factors are 16.16 fixed point. The map is stretched to the screen width and is
        // treated as 600 pixels tall for vertical scaling. For an 800 wide screen and a 400 wide
        // map, mapScaleX is 131072, a factor of 2.
        int mapScaleX = (this.width << 16) / this.mapSprite.getWidth();
        int mapScaleY = (height << 16) / 600;
        this.transform.reset();
        this.transform.scale(mapScaleX, mapScaleY);
        // Moving up by the map height and then down by the screen height pins the map's bottom
        // edge to the bottom of the screen.
        this.transform.translate(0, -this.mapSprite.getHeight() << 16);
        this.transform.postTranslate(0, height << 16);

        // Robots on the left and right
        this.leftSprite = createCharacter(level, 98, 0);
        this.rightSprite = createCharacter(level, 105, 1);

        ScrollingBackground backgroundLayerAnims = (ScrollingBackground) this.tileMap.getPart(0);
        this.shopScreen = new ShopScreen();
        this.shopScreen.attach(backgroundLayerAnims, this.playerRecord);

        this.opponentList = (StoreScreen) mojo.Resource.get(460);
        this.opponentList.setBackground(backgroundLayerAnims);
        mojo.GameActivity.getActionSource().addListener(this);

        // Overlay panels
        this.levelUpPanel = new InfoPanel();
        this.messageBox = new HelpDialog();
        this.ratingPanel = new ScorePopup("RATING");
        this.infoPanel = new StatsPanel();

        // Center the info panel on the screen
        int infoX = (this.width - 380) / 2;
        // 380 is the same fixed width that connect uses for button 11.
        int infoY = (height - this.infoPanel.getHeight()) / 2;
        this.panelX = infoX;
        this.panelY = infoY;

        this.panelSprite = ImageBank.get(42); // Panel background sprite

        this.backgroundLayer = mojo.Figure.get(19);
        mojo.Bounds bgBox = this.backgroundLayer.frameBounds(0);
        // This is a fixed point position, and 524288 is 8 << 16. The layer sits 8 pixels in from
        // the right and top edges, shifted by its own frame bounds.
        this.layerX = (this.width - 8 << 16) + bgBox.x;
        this.layerY = 524288 - bgBox.y;

        // Level label
        this.levelLabel = mojo.Font.get(0).createLabel();
        this.levelLabel.setColor(-13115393); // 0xFF37DFFF

        // XP value label
        this.xpLabel = mojo.Font.get(0).createLabel();
        this.xpLabel.setColor(-16777216); // 0xFF000000 black
        this.lastXp = -1;

        int panelW = this.panelSprite.getWidth() + 16; // panel width with padding
        int panelH = this.panelSprite.getHeight() + 16; // panel height with padding
        // Button 1 is panelW wide and panelH tall and sits in the bottom left corner.
        this.hud.clear();
        this.hud.upsert(1, 0, height - panelH, panelW, panelH); // panel
        this.hud.upsert(4, (this.width - panelW) / 2, height - panelH, panelW, panelH);
        // Button 4 is registered but stays disabled. restart disables it again.
        this.hud.setEnabled(4, false);

        // Compute a hit region for the background layer
        mojo.Bounds bgBox2 = this.backgroundLayer.frameBounds(0);
        // layerX, layerY and the frame bounds are 16.16 fixed point, and shifting by 16 gives pixels.
        // The button extends 8 pixels beyond the layer on every side.
        int bgLeft = this.layerX + bgBox2.x >> 16;
        int bgTop = this.layerY + bgBox2.y >> 16;
        int bgBtnW = bgBox2.width >> 16;
        int bgBtnH = bgBox2.height >> 16;
        this.hud.upsert(2, bgLeft - 8, bgTop - 8, bgBtnW + 16, bgBtnH + 16);

        // Header image at the top center
        mojo.Sprite titleSprite = ImageBank.get(49);
        int w1 = titleSprite.getWidth();
        int h1 = titleSprite.getHeight();
        int x1 = (this.width - (w1 + 16)) / 2;
        this.hud.upsert(8, x1, 0, w1 + 16, h1 + 16);
        mojo.Sprite xpBarFrame = ImageBank.get(68); // XP bar frame
        mojo.Sprite exitSprite = ImageBank.get(1);
        int w2 = xpBarFrame.getWidth();
        int h2 = xpBarFrame.getHeight();
        w2 += 16;
        h2 += 16;
        this.hud.upsert(5, 0, 0, w2, h2);
        this.hud.upsert(6, w2, 0, exitSprite.getWidth(), h2);
        // Portrait buttons cycle character
        mojo.Bounds rect = this.leftSprite.getHeadRect();
        this.hud.append(12, rect.x >> 16, rect.y >> 16, rect.width >> 16, rect.height >> 16);
        rect = this.rightSprite.getHeadRect();
        this.hud.append(12, rect.x >> 16, rect.y >> 16, rect.width >> 16, rect.height >> 16);

        // Network connection message overlay
        this.messageText = mojo.Font.get(3).createLabel();

        this.rankingsScreen = new ScoreSubmitScreen();
        this.rankingsScreen.configure("MULTIPLAYER RANKINGS", 1, 4, 50);

        // Stage 0 lasts until connect sees a logged-in user.
        this.stage = 0; // INIT state
        int version = GameApp.cache.version;
        // A null stream means there is no save. Rating starts at 1000, min and max are set equal
        // to it, and every other stat keeps its default.
        if (stream == null) {
            rating = 1000;
            minRating = rating;
            maxRating = rating;
        } else {
            this.playerRecord.addXp(stream.readInt());
            this.playerRecord.upgradePoints = stream.readShort();
            this.playerRecord.counters = stream.readBytes();
            // Older saves lack the character byte and the trailing time, purchase count and unlock
            // mask. Those keep their defaults.
            if (version >= 5) {
                this.playerRecord.labelIndex = stream.readByte();
            }
            rating = stream.readInt();
            // Ratings below 100 are raised to 100, the same floor that onMatchResult applies.
            if (rating < 100) {
                rating = 100;
            }
            minRating = stream.readInt();
            maxRating = stream.readInt();
            wins = stream.readShort();
            losses = stream.readShort();
            activeMatches = stream.readShort();
            streak = stream.readShort();
            if (version >= 5) {
                lastTime = stream.readLong();
                matchesPlayed = stream.readShort();
                unlockedMask = stream.readByte();
            }
        }
        // Slot 6 opens the shop. It is enabled once the player has a level or has bought anything.
        this.hud.setEnabled(6, this.playerRecord.level > 0 || lastTime > 0L);
        refreshLabels();
        // character must be a valid index into both GameTables.labelIds and altLabelIds.
        this.leftSprite.restoreFrom(GameTables.labelIds[this.playerRecord.labelIndex]);
        this.rightSprite.restoreFrom(GameTables.altLabelIds[this.playerRecord.labelIndex]);
    }

    /**
     * Resets per-session multiplayer state for a new sequence. If no profile
     * is loaded, delegates to {@link #load(ByteStream)} to default values.
     */
    public final void restart() {
        // Without a profile there is nothing to reset, so load builds everything with first-run
        // values.
        if (this.playerRecord == null) {
            load((ByteStream) null);
            return;
        }
        // Rating and match counters are cleared. min and max rating, lastTime, the purchase count
        // and the unlock mask are kept.
        rating = 1000;
        wins = 0;
        losses = 0;
        activeMatches = 0;
        streak = 0;
        this.pendingStart = true;
        this.stage = 0;
        this.hud.setEnabled(4, false);
        this.hud.setEnabled(6, lastTime > 0L);
        this.playerRecord.reset();
    }

    // ====================================================================
    // ===== Network / MultiPlayer Access =====

    /**
     * Called once at the start of each screen activation. Dismisses the
     * connecting overlay, refreshes the XP bar and connects if necessary.
     */
    @Override
    public final void onShow() {
        this.hideMessage();
        this.updateXpBar();
        connect();
    }

    /**
     * Logs the player in with the social layer. Without a network an error
     * overlay is shown. Once logged in, the profile takes the user name, the
     * info panel is refreshed and the initial "connecting" stage moves on to
     * the idle stage.
     */
    private void connect() {
        SocialClient social = SocialClient.instance;
        // When not logged in this returns early. The login result comes back through onEvent,
        // which calls connect again on success.
        if (!social.isLoggedIn()) {
            // Not currently logged in
            if (!mojo.GameActivity.isNetworkAvailable()) {
                this.showMessage(localize("Connection Failed"));
                return;
            }
            // Register as listener and log in
            social.setListener(this);
            this.showMessage(localize("Connecting..."));
            social.login();
            return;
        }
        // Logged in — update player state
        String name = social.getUserName();
        // online is 0 only for a player with no premium, no unlocks and bit 4 of GameApp.bestTime
        // clear. The value travels in the profile packet.
        boolean validate = !LevelScene.instance.isPremium()
                && !instance.hasUnlocks()
                && (GameApp.bestTime & 4) == 0;
        this.playerRecord.name = name;
        this.playerRecord.online = validate ? 0 : 1;
        this.infoPanel.update(this.playerRecord.name, this.playerRecord.level,
                this.wins, this.losses, this.activeMatches, this.streak,
                this.rating, this.maxRating);
        // Button 11 is sized to the info panel only after setData has fixed its height.
        this.hud.upsert(11, this.panelX, this.panelY, 380, this.infoPanel.getHeight());
        // The move from stage 0 to stage 1 happens once after load or restart. Later logins leave
        // the stage unchanged.
        if (this.stage == 0) {
            this.stage = 1; // INIT → IDLE transition
            if (this.pendingStart) {
                this.pendingStart = false;
                this.showDialog((PageSet) mojo.Resource.get(478));
            }
        }
    }

    /**
     * Cleans up all event listeners. Called when the screen is destroyed.
     */
    @Override
    public final void onDestroy() {
        // Detach from social events
        SocialClient.instance.removeListener(this);
        // Detach from discovery
        if (this.discovery != null) {
            this.discovery.detach(this);
        }
        // Detach from the peer link
        if (this.match != null) {
            this.match.detach(this);
            this.match = null;
        }
        super.onDestroy();
    }

    /**
     * Central event handler for all multiplayer events. Dispatches based on
     * the source object:
     * <ul>
     *   <li><b>SocialClient</b> — login results (1=failure, 2=success)
     *   <li><b>Discovery</b> — peer connected (1) / failure (2)
     *   <li><b>Peer link</b> — data exchange between the two connected players
     *   <li><b>Other ActionSource</b> (store) — purchase completion callbacks
     * </ul>
     */
    @Override
    public final void onEvent(int eventId, Object source, Object data) {
        if (source == SocialClient.instance) {
            switch (eventId) {
                case 1: // Login failed
                    this.showMessage(localize("Connection Failed"));
                    break;
                case 2: // Login succeeded
                    this.hideMessage();
                    connect();
                    break;
            }
            return;
        }
        if (source == this.discovery) {
            switch (eventId) {
                case 1: { // Peer connected
                    // The link becomes the source that later events are matched against. Attaching
                    // before sending ensures the peer's reply is delivered here.
                    this.match = (DiscoveryLink) data;
                    this.showMessage("Connecting...");
                    this.match.attach(this);
                    // Send player profile packet
                    int packed = this.playerRecord.online | (this.playerRecord.labelIndex << 1);
                    PacketBuffer packet = this.match.getOutBuffer();
                    packet.clear();
                    packet.writeByte(0); // packet type 0 = profile
                    packet.writeString(this.playerRecord.name);
                    packet.writeByte(this.playerRecord.level);
                    packet.writeByte(packed - 1);
                    packet.writeBytes(this.playerRecord.counters);
                    // The peer stores this rating in opponentRating.
                    packet.writeInt(this.rating);
                    packet.writeShort(this.wins);
                    packet.writeShort(this.losses);
                    packet.writeShort(this.activeMatches);
                    packet.writeShort(this.streak);
                    packet.flip();
                    this.match.sendPacket(packet);
                    break;
                }
                case 2: // Discovery failed
                    this.showMessage("Connection failed");
                    break;
            }
            return;
        }
        if (source == this.match) {
            // Events 2 and 3 restart the search
            if (eventId == 2 || eventId == 3) {
                startSearch();
                return;
            }
            // Any other event reads at most one packet, and a null poll is ignored.
            PacketBuffer packet = this.match.pollPacket();
            if (packet != null) {
                switch (packet.readByte()) {
                    case 0: { // Profile packet from peer
                        this.opponentRecord.name = packet.readString();
                        this.opponentRecord.level = packet.readByte();
                        int packedChar = packet.readByte() + 1;
                        // Only two bits are kept, so the opponent's character is always 0 to 3.
                        this.opponentRecord.labelIndex = (packedChar >> 1) & 3;
                        this.opponentRecord.online = packedChar & 1;
                        this.opponentRecord.counters = packet.readBytes();
                        this.opponentRating = packet.readInt();
                        int opponentWins = packet.readShort();
                        int opponentLosses = packet.readShort();
                        this.opponentRecord.title = buildStatsText(
                                this.opponentRecord.level, this.opponentRating, opponentWins, opponentLosses);
                        // Only the side with direction 0 picks the match record, so both players
                        // start with the same values. The other side calls sendResult when the
                        // record arrives as packet type 1.
                        if (this.match.getDirection() == 0) {
                            // This side sends the match record to the peer
                            int aiStrength = (this.playerRecord.level + this.opponentRecord.level + 1) / 2;
                            ScoreRecord record = this.resultData;
                            record.timestamp = mojo.GameActivity.now();
                            record.aiStrength = aiStrength;
                            // 0 or 1 is chosen once here and shared with the peer.
                            record.level = RandomUtil.nextInt(2);
                            DiscoveryLink link = this.match;
                            PacketBuffer outPacket = link.getOutBuffer();
                            outPacket.clear();
                            outPacket.writeByte(1); // packet type 1 = match record
                            outPacket.writeLong(this.resultData.timestamp);
                            outPacket.writeByte(this.resultData.aiStrength);
                            outPacket.writeByte(this.resultData.level);
                            outPacket.flip();
                            link.sendPacket(outPacket);
                            sendResult();
                        }
                        break;
                    }
                    case 1: // Match record from peer
                        this.resultData.timestamp = packet.readLong();
                        this.resultData.aiStrength = packet.readByte();
                        this.resultData.level = packet.readByte();
                        sendResult();
                        break;
                }
            }
            return;
        }
        if (source instanceof ActionSource) {
            switch (eventId) {
                case 5: { // Purchase(s) completed
                    PurchaseItem[] purchases = (PurchaseItem[]) data;
                    boolean unlocked = false;
                    for (int j = 0; j < purchases.length; j++) {
                        boolean success = false;
                        PurchaseItem purchase = purchases[j];
                        if (purchase.isPurchased()) {
                            ItemType item = ItemRegistry.instance.find(purchase.getProductId());
                            if (item != null) {
                                // An index of -1 means the product is not one of this store's
                                // items, and the purchase is ignored.
                                int bitIndex = this.opponentList.findItemIndex(item.id);
                                if (bitIndex != -1) {
                                    // This is checked before lastTime is overwritten, so the
                                    // first-purchase dialog opens only once.
                                    boolean isFirstPurchase = (lastTime == 0L);
                                    this.matchesPlayed++;
                                    this.unlockedMask |= 1 << bitIndex;
                                    lastTime = mojo.GameActivity.now();
                                    // The bonus grows with each purchase and stops at 10. The
                                    // third purchase gives 3 points; the twelfth gives 10.
                                    int bonusPerMatch = Math.min(this.matchesPlayed, 10);
                                    this.playerRecord.upgradePoints += bonusPerMatch;
                                    this.hud.setEnabled(6, true);
                                    // Item bit n selects character n - 3, the inverse of the bit
                                    // idx + 3 test used when cycling portraits.
                                    this.setCharacter(bitIndex - 4 + 1);
                                    if (isFirstPurchase) {
                                        this.showDialog((PageSet) mojo.Resource.get(488));
                                    }
                                    // Labels show the count plus one, capped at 10, so from 9
                                    // purchases on the text no longer changes.
                                    if (this.matchesPlayed < 10) {
                                        refreshLabels();
                                    }
                                    success = true;
                                }
                            }
                        }
                        unlocked |= success;
                    }
                    // State is saved once per callback, and only if at least one item was applied.
                    if (unlocked) {
                        GameApp.saveState();
                    }
                    break;
                }
            }
        }
    }

    /** Displays the connecting overlay with the given message text. */
    private void showMessage(String text) {
        this.messageText.setText(text, 0);
        this.messageVisible = true;
        // Hiding first drops any earlier region for button 10 before it is shown again over the
        // whole screen. A tap there dismisses the message.
        this.hud.remove(10);
        this.hud.insertFirst(10, 0, 0, this.width, height); // full-screen tap area
    }

    /** Hides the connecting overlay and removes the associated button. */
    private void hideMessage() {
        this.messageVisible = false;
        this.hud.remove(10);
    }

    /**
     * Builds the profile stats text. Lines include level (if level > 0),
     * rating, and win/loss statistics.
     *
     * @param level   the player's level (0 if none)
     * @param rating  the player's rating
     * @param wins    total wins
     * @param losses  total losses
     * @return a formatted multi-line stats string
     */
    private static String buildStatsText(int level, int rating, int wins, int losses) {
        // ScreenUtil.buffer is shared, so toString is taken before any other caller clears it.
        mojo.TextBuilder buffer = ScreenUtil.buffer;
        buffer.clear();
        if (level > 0) {
            buffer.append("Level: ");
            mojo.NumberFormat.appendInt(buffer, level);
            buffer.put('\n');
        }
        buffer.append("Rating: ");
        mojo.NumberFormat.appendInt(buffer, rating);
        buffer.put('\n');
        buffer.put('\n');
        if (wins + losses > 0) {
            buffer.append("Wins: ");
            mojo.NumberFormat.appendInt(buffer, wins);
            buffer.put('\n');
            buffer.append("Losses: ");
            mojo.NumberFormat.appendInt(buffer, losses);
            buffer.put('\n');
            // The percentage is an integer and truncated: 2 wins and 1 loss give 66. The wins +
            // losses check keeps the divisor above zero.
            int winLossRatio = (wins * 100) / (wins + losses);
            buffer.append("Win/Loss Ratio: ");
            mojo.NumberFormat.appendInt(buffer, winLossRatio);
            buffer.put('%');
            buffer.put('\n');
            buffer.put('\n');
        }
        return buffer.toString();
    }

    /**
     * Opens the given page set in the message box and enables the
     * full-screen button that advances it.
     */
    private void showDialog(PageSet pageSet) {
        this.messageBox.open(pageSet);
        this.hud.insertFirst(9, 0, 0, this.width, height); // message overlay
    }

    // ====================================================================
    // ===== Character / Visual Setup =====

    /**
     * Creates a character sprite from the given template ID. Each character
     * is placed at the location of the specified level group (0 = left,
     * 1 = right) and reset.
     *
     * @param level  the level scene container with character group definitions
     * @param id     the template ID
     * @param group  the level group index to position the character at
     */
    private Robot createCharacter(Level level,
            int id, int group) {
        Robot template = (Robot) mojo.Resource.get(id);
        Robot sprite = (Robot) template.copy();
        sprite.template = template;
        // The level is copied at creation. In load the profile was just made, so the sprite gets
        // its default level.
        sprite.stage = this.playerRecord.level;
        sprite.placeAt(level.groups[group].startCell, 1);
        sprite.reset();
        return sprite;
    }

    /**
     * Handles the result of a rating match. Computes rating changes (Elo-like),
     * XP rewards, updates win/loss counters, submits the new score to the
     * social layer, shows the rating delta panel, and persists state.
     *
     * @param winner the winner's side (0 or 1); compared against the
     * player's side to determine win/lose
     * @param win on a loss, {@code true} selects the smaller base XP award
     */
    public final void onMatchResult(int winner, boolean win) {
        // sendResult counted the match and took 40 rating points before the battle, then saved
        // that state. These two lines reverse it, so a battle that never reports a result stays
        // saved with the deduction.
        this.activeMatches--;
        this.rating += 40;
        this.dialog = null;
        // Rating difference to the opponent in steps of 25
        int ratingDiff = (this.rating - this.opponentRating) / 25;
        // 1 if the player won, -1 if the player lost
        int dirWon = (winner == this.playerRecord.id) ? 1 : -1;
        int ratingDelta, xpReward;
        if (dirWon == 1) {
            // Player won
            ScreenUtil.playSound(445);
            // Beating a weaker player gives 15, an even one 25, and a stronger one 45.
            if (ratingDiff >= 0) {
                ratingDelta = 15;
                if (ratingDiff == 0) {
                    ratingDelta = 25;
                }
            } else {
                ratingDelta = 45;
            }
            // XP formula: base + own level bonus + opponent level bonus
            xpReward = 700 + this.playerRecord.level * 10 + this.opponentRecord.level * 100;
            if (this.playerRecord.level == 30) {
                xpReward = 0;
            }
            this.wins++;
            this.streak++;
        } else {
            // Player lost
            ScreenUtil.playSound(443);
            // Losing to a weaker player costs 35, an even one 15, and a stronger one 5.
            if (ratingDiff >= 0) {
                ratingDelta = -35;
                if (ratingDiff == 0) {
                    ratingDelta = -15;
                }
            } else {
                ratingDelta = -5;
            }
            this.losses++;
            this.streak = 0;
            // XP formula: base + level bonus
            xpReward = win ? 100 : 300;
            xpReward += this.playerRecord.level * 20;
            if (this.playerRecord.level == 30) {
                xpReward = 0;
            }
        }
        // Update rating stats
        this.rating = Math.max(this.rating + ratingDelta, 100);
        this.minRating = Math.min(this.rating, this.minRating);
        this.maxRating = Math.max(this.rating, this.maxRating);
        // Submit score to leaderboard
        SocialClient.setLastScore(1, this.rating);
        SocialClient.instance.submitScore(1);
        // Show rating delta panel
        // dirWon selects the win or loss form. The third argument is always 0.
        this.ratingPanel.setResult(dirWon == 1, this.playerRecord.name, 0, xpReward, ratingDelta);
        this.stage = 2; // TRANSITION state
        // Stage 2 holds the XP transfer in tick until button 7 returns to stage 1.
        this.phase = 1;
        this.pendingPoints = xpReward;
        this.hud.insertFirst(7, 0, 0, this.width, height);
        GameApp.saveState();
    }

    // ====================================================================
    // ===== Input Handling =====

    @Override
    public final void onKey(int keyCode) {
    }

    /** Tracks which button index is currently pressed (0 = none). */
    private int pressedButton;

    /** Records the HUD button under the touch point. */
    @Override
    public final void onPress(int x, int y) {
        // A miss keeps the earlier pressedButton. onRelease clears it either way.
        int button = this.hud.hitTest(x, y);
        if (button != -1) {
            this.pressedButton = button;
        }
    }

    @Override
    public final void onHold(int x, int y) {
        if (this.pressedButton == 0) {
            return;
        }
    }

    /**
     * Activates the HUD button when the touch is released over the same
     * button it started on.
     */
    @Override
    public final void onRelease(int x, int y) {
        int released = this.hud.hitTest(x, y);
        // The action fires only when the release hits the same button as the press. The pressed id
        // is cleared in both branches.
        if (released == this.pressedButton) {
            this.pressedButton = 0;
        } else {
            this.pressedButton = 0;
            return;
        }
        switch (released) {
            case 1: // Footer — back
                close();
                break;
            case 2: // Background — start matchmaking
                // Searching is refused while XP from the last match is still pending.
                if (this.pendingPoints == 0) {
                    ScreenUtil.playClick();
                    if (!mojo.GameActivity.isNetworkAvailable()) {
                        this.showMessage(localize("Connection Failed"));
                        break;
                    }
                    // The discovery, request and result record are created on first use and reused
                    // for every later search.
                    if (this.discovery == null) {
                        this.discovery = mojo.GameActivity.openDiscovery("global", "robotek");
                        if (this.discovery == null) {
                            this.showMessage(localize("Networking is not available"));
                            break;
                        }
                        this.matchRequest = new DiscoveryParams();
                        this.resultData = new ScoreRecord();
                    }
                    if (!this.discovery.isAvailable()) {
                        this.showMessage(localize("Networking is not available"));
                        break;
                    }
                    this.startSearch();
                }
                break;
            case 6: // Navigate to shop
                ScreenUtil.playClick();
                GameApp.instance.pushScreen(this.shopScreen);
                break;
            case 7: // Advance through level-up / result reveal stages
                ScreenUtil.playClick();
                // A false result forces phase to 3 after the increment. The level-up panel is then
                // skipped and the reveal closes in one tap.
                if (!this.playerRecord.canLevelUp(this.pendingPoints)) {
                    this.phase = 2; // No level-up: go straight to dismissal
                }
                this.phase++;
                switch (this.phase) {
                    case 2: { // Show the level-up panel
                        ScreenUtil.playSound(448);
                        // Each level-up panel adds one point.
                        this.playerRecord.upgradePoints++;
                        this.hud.setEnabled(6, true);
                        Upgrade upgrade = (Upgrade) mojo.Resource.get(366);
                        this.levelUpPanel.setup(
                                upgrade.icon, "LEVEL UP!", upgrade.name, upgrade.description);
                        break;
                    }
                    case 3: { // Dismiss reveal, return to idle
                        this.stage = 1; // IDLE
                        this.phase = 0;
                        this.hud.remove(7);
                        break;
                    }
                }
                break;
            case 8: { // Header image — open store
                ScreenUtil.playClick();
                // dirty is true exactly when the player has neither premium nor any unlock.
                this.opponentList.dirty = LevelScene.instance.isPremium()
                        || instance.hasUnlocks() ? false : true;
                GameApp.instance.pushScreen(this.opponentList);
                break;
            }
            case 9: // Message overlay — dismiss current dialog page
                ScreenUtil.playClick();
                if (!this.messageBox.advance()) {
                    this.hud.remove(9);
                }
                break;
            case 10: // Connecting overlay — dismiss message
                this.hideMessage();
                // In stage 0 the overlay belongs to login, so tapping it leaves the screen. Later
                // a tap cancels a running search.
                if (this.stage == 0) { // INIT
                    close();
                    return;
                }
                ScreenUtil.playClick();
                if (this.discovery != null && this.discovery.isRunning()) {
                    this.discovery.stop();
                }
                break;
            case 11: // Info panel — open rankings screen
                ScreenUtil.playClick();
                GameApp.instance.pushScreen(this.rankingsScreen);
                break;
            case 12: { // Portrait — cycle through unlocked characters
                // With no unlocks only character 0 is available, so the tap does nothing.
                if (this.unlockedMask != 0) {
                    int idx = this.playerRecord.labelIndex;
                    int count = GameTables.labelIds.length;
                    do {
                        idx = (idx + 1) % count;
                    } while (idx != 0 && (this.unlockedMask & (1 << idx - 1 + 4)) == 0);
                    ScreenUtil.playClick();
                    this.setCharacter(idx);
                }
                break;
            }
        }
    }

    /**
     * Swaps the displayed character to the given index. Restores both the
     * left and right sprites from the respective ID tables.
     *
     * @param idx the character index
     */
    private void setCharacter(int idx) {
        // The sprite reload is skipped when the character is unchanged.
        if (this.playerRecord.labelIndex != idx) {
            this.playerRecord.labelIndex = idx;
            this.leftSprite.restoreFrom(GameTables.labelIds[idx]);
            this.rightSprite.restoreFrom(GameTables.altLabelIds[idx]);
        }
    }

    /**
     * Starts a matchmaking search on the global network. Detaches and then
     * re-attaches the event listener, fills in the match request with the
     * current rating and starts discovery.
     */
    private void startSearch() {
        // Detaching first keeps the screen registered only once, however often the search
        // restarts.
        this.discovery.detach(this);
        this.discovery.attach(this);
        this.showMessage(localize("Searching for a Match...||Tap to cancel"));
        DiscoveryParams request = this.matchRequest;
        request.subKind = 2;
        request.kind = 2;
        request.sessionId = (2);
        // The current rating is passed in the request's flags.
        request.flags = this.rating;
        this.discovery.start(request);
    }

    /**
     * Launches the multiplayer battle. Updates the profile stats text,
     * adjusts the rating counters, saves state, sets side assignments, and
     * transitions to {@link BattleScreen}.
     */
    private void sendResult() {
        // The stats text is built before the provisional change below, so it shows the rating from
        // before the match.
        this.playerRecord.title = buildStatsText(
                this.playerRecord.level, this.rating, this.wins, this.losses);
        // This change is provisional: one more match and 40 points less, saved now and reversed in
        // onMatchResult.
        this.activeMatches++;
        this.rating -= 40;
        this.minRating = Math.min(this.rating, this.minRating);
        this.maxRating = Math.max(this.rating, this.maxRating);
        GameApp.saveState();
        // Side (0 or 1) of this player, taken from the link direction
        int playerSide = this.match.getDirection();
        this.playerRecord.id = playerSide;
        this.opponentRecord.id = playerSide ^ 1;
        // Launch the multiplayer battle
        BattleScreen.instance.joinOnlineMatch(
                this.match, this.resultData, this.playerRecord, this.opponentRecord);
        // After the battle, control goes to MainMenuScreen2 rather than back here.
        BattleScreen.instance.nextScreen = MainMenuScreen2.instance;
        GameApp.instance.setScreen(BattleScreen.instance);
    }

    // ====================================================================
    // ===== Animation =====

    /**
     * Per-frame tick. Advances both robots and, outside the result stage,
     * transfers points from {@code pendingPoints} into the player's XP
     * gradually (1/64th of the level range per frame), updating the XP bar.
     */
    @Override
    public final void tick() {
        this.frameCount++;
        this.leftSprite.flushXp();
        this.rightSprite.flushXp();

        // The transfer waits while result panels show. Each frame moves at most one 64th of the
        // level's XP range, so a full level takes about 64 frames.
        if (this.stage != 2 && this.pendingPoints > 0) {
            int lvlRange = (this.playerRecord.levelEnd - this.playerRecord.levelStart) / 64;
            int xpToAdd = Math.min(this.pendingPoints, lvlRange);
            this.pendingPoints -= xpToAdd;
            this.playerRecord.addXp(xpToAdd);
            updateXpBar();
        }
    }

    // ====================================================================
    // ===== Paint =====

    /**
     * Master render. Draws the entire ranking screen as layered scene:
     * <ol>
     *   <li>Background level map with scaling matrix
     *   <li>Robots
     *   <li>Header image
     *   <li>Footer panel and XP bar
     *   <li>Background menu layer animation
     *   <li>Info panel overlay (outside the connecting stage)
     *   <li>Rating panel / level-up panel (during the result stage)
     *   <li>Message / connecting overlay
     * </ol>
     */
    @Override
    public final void paint() {
        this.tileMap.onPause();
        this.tileMap.drawParts();
        this.mapSprite.drawTransformed(this.transform);

        // Robots
        this.leftSprite.stopSprite();
        this.rightSprite.stopSprite();

        // Header image
        mojo.Sprite headerImg = ImageBank.get(49);
        headerImg.drawAnchored(this.width / 2, 0, 20);

        // Footer panel
        this.panelSprite.drawAnchored(8, height - 8, 9);

        // XP bar frame and fill
        mojo.Sprite xpBarFrame = ImageBank.get(68);
        mojo.Sprite xpBarFill = ImageBank.get(69);
        int frameW = xpBarFrame.getWidth();
        int frameH = xpBarFrame.getHeight();
        xpBarFrame.drawAnchored(8, 8, 0);
        if (this.xpBarWidth > 0) {
            mojo.Graphics g = mojo.GameActivity.graphics();
            g.drawRegion(xpBarFill, 0, 0, this.xpBarWidth, frameH, 8, 8);
        }
        // XP and level labels
        this.xpLabel.draw(frameW / 2 + 8, frameH / 2 + 10, 48);
        this.levelLabel.draw(frameW / 2 + 8, frameH + 10, 20);

        // Points indicator next to the XP bar
        if (this.playerRecord.level > 0 || lastTime > 0L) {
            // The points indicator uses image 1 when points are available and image 2 otherwise.
            int starCount = this.playerRecord.upgradePoints > 0 ? 1 : 0;
            mojo.Sprite star = ImageBank.get(starCount != 0 ? 1 : 2);
            int starX = xpBarFrame.getWidth() + 8;
            int starY = 8;
            star.setTint(-1);
            star.drawAnchored(starX, starY, 5);
            // Flash the indicator while points are available
            if ((GameApp.frameCounter & 0x10) != 0 && starCount != 0) {
                star.setTint(16777215);
                star.drawAnchored(starX, starY, 5);
            }
        }

        // Background menu animation (cycles all frames)
        int lastFrame = this.backgroundLayer.boxY(0);
        // boxY(0) is taken as the last frame index, so the animation loops through frames 0 to
        // that value.
        int curFrame = GameApp.frameCounter % (lastFrame + 1);
        // Position the background menu layer
        mojo.Matrix m = ScreenUtil.layerOne;
        m.setTranslation(this.layerX, this.layerY);
        this.backgroundLayer.drawFrame(curFrame, m);

        // Info panel overlay
        if (this.stage > 0) {
            this.infoPanel.draw(this.panelX, this.panelY);
        }
        // Result panels
        if (this.stage == 2) {
            // Phase 1 shows the rating panel. Any other phase in stage 2 shows the level-up panel.
            if (this.phase == 1) {
                // Rating delta result panel
                this.ratingPanel.draw();
            } else {
                // Level-up panel
                this.levelUpPanel.render();
            }
        }

        // Dialog overlay (if an active dialog is open)
        if (this.messageBox.active) {
            this.messageBox.render();
        }

        // "Connecting..." message overlay
        if (this.messageVisible) {
            // This is drawn last so the overlay covers everything else.
            mojo.Graphics g = mojo.GameActivity.graphics();
            g.setColor(-1610612736); // 0xA0000000 semi-transparent black
            g.fillRect(0, 0, this.width, height);
            this.messageText.draw(this.width / 2, height / 2, 48);
        }
    }

    /**
     * Recomputes the XP bar width and the level and XP labels when the
     * clamped XP value differs from the cached one. The bar width is scaled
     * to the current level range inside a 12 pixel margin on each side.
     */
    private void updateXpBar() {
        PlayerState data = this.playerRecord;
        int lvl = data.level;
        int minXp = data.levelStart;
        int maxXp = data.levelEnd;
        // Clamping keeps the bar inside the level's range.
        int xp = RandomUtil.clamp(data.xp, minXp, maxXp); // clamp to current level range
        // lastXp starts at -1 in load, so the first call always builds the labels.
        if (this.lastXp != xp) {
            this.lastXp = xp;
            mojo.Sprite xpBarFrame = ImageBank.get(68);
            int barWidth = xpBarFrame.getWidth() - 24; // subtract margins for inset bar
            // For a 224 pixel frame, barWidth is 200, and XP halfway through the level gives 12 +
            // 100 = 112.
            this.xpBarWidth = 12 + barWidth * (xp - minXp) / (maxXp - minXp);
            mojo.TextBuilder buffer = ScreenUtil.buffer;
            // Level label: "LEVEL <number>"
            buffer.clear();
            // Level 0 gets an empty level label.
            if (data.level > 0) {
                buffer.append("LEVEL");
                buffer.append(" ");
                mojo.NumberFormat.appendInt(buffer, data.level);
            }
            this.levelLabel.setText(buffer, 0);
            // XP label: "current/max XP"
            buffer.clear();
            // At level 30 the XP label is empty.
            if (lvl < 30) {
                mojo.NumberFormat.appendInt(buffer, xp - minXp);
                buffer.append("/");
                mojo.NumberFormat.appendInt(buffer, maxXp - minXp);
                buffer.put(" XP");
            }
            this.xpLabel.setText(buffer, 0);
        }
    }

    /**
     * Replaces the placeholder "%1" on every store item with the purchase
     * count plus one, capped at 10.
     */
    private void refreshLabels() {
        String countStr = String.valueOf(Math.min(this.matchesPlayed + 1, 10));
        StoreItem[] labels = this.opponentList.getItems();
        for (int j = 0; j < labels.length; j++) {
            StoreItem item = labels[j];
            // The formatted text goes into label while defaultLabel keeps the placeholder, so this can
            // run again.
            item.label = AuthDialogListener.replaceAll(item.defaultLabel, "%1", countStr);
        }
        this.opponentList.reloadOnResume = true;
    }

    /**
     * Adds two points to the profile, marks it online and enables the
     * button at slot 6.
     */
    public final void addBonus(int bonus) {
        this.playerRecord.upgradePoints += 2;
        this.playerRecord.online = 1;
        this.hud.setEnabled(6, true);
    }
}
