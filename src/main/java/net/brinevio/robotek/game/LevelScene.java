/*
 * Runs the level map screen: it turns the loaded map objects into selectable cells, tiles and a
 * background picture, keeps the player's map progress, and starts a battle against the selected
 * cell. loadState has to run before the screen is entered, updated or drawn, because it creates
 * the player, labels, cell arrays, marker batches and button bar that every other method reads.
 * Input goes to the button bar first (ids 1 to 9); anything else scrolls, pinches, double-taps to
 * zoom or picks a cell. The field touchState links input, update and draw: 2 is a drag, 3 a
 * pending tap, 4 a zoom animation and 5 the result popup. After a battle, onBattleEnd records the
 * result and update feeds the XP gain into the player in small steps, recoloring markers when the
 * level cap changes.
 */
package net.brinevio.robotek.game;

import mojo.Animation;
import mojo.App;
import mojo.Figure;
import mojo.FixedMath;
import mojo.Font;
import mojo.TextLabel;
import mojo.Matrix;
import mojo.NumberFormat;
import mojo.GameActivity;
import mojo.Bounds;
import mojo.Resource;
import mojo.Screen;
import mojo.StringTable;
import mojo.TextBuilder;

public final class LevelScene extends Screen {
    /**
     * Set in onCreate; onTouchUp reads it back through this static field when deciding the store's
     * dirty flag.
     */
    public static LevelScene instance;
    /**
     * Vertical scroll limits for viewOriginY in 16.16 map units, recomputed by updateBounds
     * whenever the zoom changes.
     */
    private int scrollMinY;
    private int scrollMaxY;
    // Map zoom in 16.16 fixed point (65536 == 1.0).
    private int zoom;
    /**
     * Frame number of the most recent touch move; on release, a move less than 2 frames old turns
     * the last swipe into scroll velocity.
     */
    private int dragStartFrame;
    /**
     * Inertial scroll speed in 16.16 map units per frame. update subtracts it from the view origin
     * and moves it toward zero by at most 0.5 per frame.
     */
    private int scrollVelX;
    private int scrollVelY;
    /**
     * Screen position of the touch down. While dragging, it is moved to each new touch point, so
     * every move measures only the step since the previous one.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Last move offset times 21845, which is about one third in 16.16. A 30 pixel step becomes
     * roughly 10.0 before unscale turns it into map units.
     */
    private int swipeX;
    private int swipeY;
    /**
     * Screen point, in 16.16, that the zoom animation keeps fixed over animTargetX/Y.
     */
    private int animFocusX;
    private int animFocusY;
    private int animStartZoom;
    /**
     * Map point, in 16.16 map units, kept under animFocusX/Y while the zoom animation runs.
     */
    private int animTargetX;
    private int animTargetY;
    private int animTargetZoom;
    /**
     * GameApp.ticks when the zoom animation started; the animation lasts 10 ticks.
     */
    private int animStartTime;
    private Animation selectionAnimation;
    private int pointsLabelX;
    private int pointsLabelY;
    private TextLabel pointsLabel;
    private mojo.Sprite zoomInButton;
    private mojo.Sprite zoomOutButton;
    private mojo.Sprite backButton;
    /**
     * Battle opponent, refilled from the selected cell's label, cost, level, description and
     * avatar each time the go button starts a match.
     */
    private PlayerState opponent;
    /**
     * Cached entry from GameTables.levelCaps for the player's level. Cells at or above it cannot
     * be played and get a fixed marker color.
     */
    private int levelCap;
    /**
     * Filled width of the XP bar in pixels, derived in updateXpLabels from progress through the
     * current level.
     */
    private int xpBarWidth;
    private TextLabel levelLabel;
    private TextLabel xpLabel;
    /**
     * Clamped XP last shown in the labels. Starting at -1 makes the first updateXpLabels call
     * rebuild the text.
     */
    private int displayedXp;
    /**
     * Result popup step advanced by taps on button 7: 1 shows the score popup, 2 to 4 show
     * level-up panels, and 5 closes it.
     */
    private int popupStage;
    /**
     * XP won in the last battle but not yet given to the player. update feeds it in only after the
     * popup is closed.
     */
    private int pendingXp;
    /**
     * Number of early-level loss hints shown so far, at most 3. It is not part of the saved state.
     */
    private int lossHintCount;
    /**
     * Help page queued by onBattleEnd and opened once the result popup is dismissed.
     */
    private PageSet pendingHelp;
    private ScorePopup scorePopup;
    private InfoPanel levelUpPanel;
    private HelpDialog helpDialog;
    private UpgradesScreen upgradesScreen;
    private ShopScreen shopScreen;
    private StoreScreen storeScreen;
    /**
     * One-shot flags set by loadState. onEnter consumes at most one per entry, in the order
     * premium, intro, completion.
     */
    private boolean showPremiumHelp;
    private boolean showIntroHelp;
    private boolean showCompletionHelp;
    /**
     * True from the moment two pointers start a pinch until every pointer is lifted.
     */
    private boolean pinchActive;
    /**
     * Midpoint of the two pinch pointers in screen pixels, fixed for the whole pinch.
     */
    private int pinchFocusX;
    private int pinchFocusY;
    private int pinchStartZoom;
    /**
     * Pointer distance at the start of the pinch, at least 1, used as the divisor for the zoom
     * ratio.
     */
    private int pinchStartDistance;
    private mojo.Sprite infoButton;
    /**
     * Button id hit at touch down, or 0 when the touch started on the map. A button action fires
     * only if the release hits the same id.
     */
    private int pressedButton;
    private Figure hudFigure;
    private int goButtonX;
    private int goButtonY;
    private Figure goButtonFigure;
    private RankingHeader nodeInfo;
    private boolean showNodeInfo;
    /**
     * Cached result of checkCanPlay; it selects the go button's figure and gates the go action.
     */
    private boolean canPlaySelected;
    /**
     * GameApp.ticks at the previous map tap; a second tap within 10 ticks counts as a double tap.
     */
    private int lastTapTime;
    private int score;
    /**
     * Win streak multiplier, raised by 1 per win up to 10 and lowered by 2 per counted loss, never
     * below 0.
     */
    private int combo;
    private int points;
    /**
     * 0 until something is bought. A purchase stores the current time; addBonus adds 1. isPremium
     * needs more than 1, while the shop and free-cell checks need only more than 0.
     */
    private long premiumTime;
    // Per cell: 0 when not yet opened, otherwise the order in which it was opened.
    private byte[] cellStates;
    /**
     * Count of nonzero entries in cellStates; it is also the highest opening order handed out.
     */
    private int openedCells;
    /**
     * Result statistics: each count has a matching sum of the cell levels involved. They are saved
     * as shorts.
     */
    private int winCount;
    private int winLevelSum;
    private int surrenderCount;
    private int surrenderLevelSum;
    private int lossCount;
    private int lossLevelSum;
    private PlayerState player;
    /**
     * Map content from the string table; its items hold the cell (type 63), tile (type 64) and
     * picture (type 65) objects.
     */
    private MenuItemList mapData;
    private Figure selectionFigure;
    /**
     * Cells in map order. cellX, cellY and cellLabels are parallel arrays using the same index,
     * with positions in 16.16 map units.
     */
    private Pickup[] cells;
    private int[] cellX;
    private int[] cellY;
    private TextLabel[] cellLabels;
    /**
     * Markers for unopened cells, while doneMarkers holds markers for opened ones. Each cell's
     * marker field is its index in one of the two batches, or -1 when the cell has no marker.
     */
    private SpriteBatch openMarkers;
    private SpriteBatch doneMarkers;
    private ByteEntity[] tiles;
    private TextLabel[] tileLabels;
    private mojo.Sprite mapImage;
    /**
     * Points at the same Matrix as mapTransform, so every view update also moves the map picture.
     */
    private Matrix mapImageTransform;
    /**
     * Map picture size in 16.16 map units, which is its pixel size shifted left by 16.
     */
    private int mapWidth;
    private int mapHeight;
    private int frameCount;
    private int screenWidth;
    private int screenHeight;
    /**
     * 0 idle, 2 dragging, 3 touch down awaiting a tap or drag, 4 zoom animating, 5 result popup
     * open.
     */
    private int touchState;
    /**
     * Map coordinate shown at the screen's top left, in 16.16, kept within the scrollMin/Max
     * limits.
     */
    private int viewOriginX;
    private int viewOriginY;
    /**
     * Screen size divided by the zoom, giving the visible map area in 16.16 map units.
     */
    private int viewWidth;
    private int viewHeight;
    private int scrollMinX;
    private int scrollMaxX;
    private Matrix mapTransform = new Matrix();
    /**
     * Index into cells, or -1 when nothing is selected. Methods such as centerOnSelected and
     * updateNodeInfo index with it directly.
     */
    private int selectedCell = -1;
    private final ButtonBar buttonBar = new ButtonBar(16);
    private ScrollingBackground background = new ScrollingBackground();
    private Matrix hudTransform = new Matrix();
    private Matrix drawTransform = new Matrix();

    @Override
    public final void onCreate(StringTable stringTable) {
        instance = this;
        int screenIndex = stringTable.getIndex();
        this.background.setup(screenIndex, 16384);
        this.mapData = (MenuItemList) stringTable.getContent();
    }

    /**
     * A premiumTime of exactly 1, as left by a single addBonus call on a fresh state, does not
     * count here.
     */
    public final boolean isPremium() {
        return this.premiumTime > 1L;
    }

    public final int getLevel() {
        return this.player.level;
    }

    public final int getPoints() {
        return this.points;
    }

    /**
     * Field order and widths must match the reads in loadState exactly. combo fits in a byte
     * because it stays within 0 to 10.
     */
    public final void saveState(ByteStream saveData) {
        saveData.writeInt(this.score);
        saveData.writeByte(this.combo);
        saveData.writeInt(this.points);
        saveData.writeLong(this.premiumTime);
        saveData.writeInt(this.player.xp);
        saveData.writeShort(this.player.upgradePoints);
        saveData.writeBytes(this.player.counters);
        saveData.writeBytes(this.cellStates);
        saveData.writeShort(this.winCount);
        saveData.writeShort(this.winLevelSum);
        saveData.writeShort(this.lossCount);
        saveData.writeShort(this.lossLevelSum);
        saveData.writeShort(this.surrenderCount);
        saveData.writeShort(this.surrenderLevelSum);
    }

    public final void loadState(ByteStream saveData) {
        // The map picture is loaded only on the first call; later calls reuse it and its size.
        if (this.mapImage == null) {
            this.background.onStart();
            MenuItem2[] objects = this.mapData.items;
            for (int i = 0; i < objects.length; i++) {
                MenuItem2 object = objects[i];
                // The first type 65 object supplies the map picture.
                if (object.type == 65) {
                    this.mapImage = ImageBank.loadImage(((BadgeSprite) object.getBody()).imageId);
                    this.mapWidth = this.mapImage.getWidth() << 16;
                    this.mapHeight = this.mapImage.getHeight() << 16;
                    this.mapImageTransform = this.mapTransform;
                    break;
                }
            }
        }

        // Player and opponent are rebuilt on every call, so progress comes only from saveData
        // below.
        this.player = new PlayerState();
        this.player.id = 0;
        this.player.name = "PLAYER";
        this.player.title = "";
        this.opponent = new PlayerState();
        this.opponent.id = 1;
        this.opponent.aiControlled = true;
        this.upgradesScreen = new UpgradesScreen(this.background, this.player, 2);
        this.shopScreen = new ShopScreen();
        this.shopScreen.attach(this.background, this.player);
        this.storeScreen = (StoreScreen) Resource.get(459);
        this.storeScreen.setBackground(this.background);
        // Subscribes to the action source so purchase results reach onEvent.
        GameActivity.getActionSource().addListener(this);
        this.screenWidth = App.width;
        this.screenHeight = App.height;
        this.nodeInfo = new RankingHeader();
        this.scorePopup = new ScorePopup("SCORE POINTS");
        this.levelUpPanel = new InfoPanel();
        this.helpDialog = new HelpDialog();
        this.zoomInButton = ImageBank.getImage(70);
        this.zoomOutButton = ImageBank.getImage(71);
        this.backButton = ImageBank.getImage(42);
        this.infoButton = ImageBank.getImage(36);
        this.hudFigure = Figure.load(128);
        Bounds hudBounds = this.hudFigure.getBounds(0);
        int boundsTop = hudBounds.y;
        int boundsRight = hudBounds.x + hudBounds.width;
        // The HUD is anchored to the top right corner of the screen.
        int hudX = (this.screenWidth << 16) - boundsRight;
        // Moves the figure's top edge to screen row 0, while hudX lines its right edge up with the
        // screen's right edge.
        int hudY = 0 - boundsTop;
        this.hudTransform.setTranslation(hudX, hudY);
        Bounds pointsBounds = this.hudFigure.partBounds(0, 2);
        // The shift binds looser than +, so the whole 16.16 sum is converted to a pixel column at
        // the center of HUD part 2.
        this.pointsLabelX = pointsBounds.x + hudX + pointsBounds.width / 2 >> 16;
        int pointsTop = pointsBounds.y + hudY;
        this.pointsLabelY = pointsBounds.height / 2 + pointsTop >> 16;
        this.pointsLabel = Font.get(3).createLabel();
        Bounds goBounds = this.hudFigure.partBounds(0, 3);
        // Kept in 16.16 rather than pixels, because draw uses it directly as a matrix translation.
        this.goButtonX = hudX + goBounds.x + goBounds.width / 2;
        this.goButtonY = goBounds.y + hudY + goBounds.height / 2;
        this.levelLabel = Font.get(0).createLabel();
        this.levelLabel.setColor(-13115393);
        this.xpLabel = Font.get(0).createLabel();
        this.xpLabel.setColor(-16777216);
        this.displayedXp = -1;
        this.selectionFigure = Figure.load(129);
        this.selectionAnimation = (Animation) Resource.get(72);

        // First pass only counts cells and tiles so the arrays can be sized exactly.
        MenuItem2[] objects = this.mapData.items;
        int cellCount = 0;
        int tileCount = 0;
        for (int i = 0; i < objects.length; i++) {
            MenuItem2 object = objects[i];
            if (object.type == 63) {
                cellCount++;
            }
            if (object.type == 64) {
                tileCount++;
            }
        }

        this.cells = new Pickup[cellCount];
        this.cellX = new int[cellCount];
        this.cellY = new int[cellCount];
        this.cellLabels = new TextLabel[cellCount];
        this.tiles = new ByteEntity[tileCount];
        this.tileLabels = new TextLabel[tileCount];
        Font font = Font.get(0);
        // The last two map objects are the final cells.
        int finalCellsStart = objects.length - 2;
        int tileIndex = 0;
        int cellIndex = 0;
        // Second pass fills the arrays in map order, so a cell's index here matches its index in
        // cellStates and in saved data.
        for (int i = 0; i < objects.length; i++) {
            MenuItem2 object = objects[i];
            if (object.type == 63) {
                Pickup cell = (Pickup) object;
                this.cells[cellIndex] = cell;
                Sprite position = cell.getBody();
                int x = position.x;
                int y = position.y;
                this.cellX[cellIndex] = x;
                this.cellY[cellIndex] = y;
                this.cellLabels[cellIndex] = font.createLabel().withText(cell.label, 0);
                // Cost 0 marks a cell as state 1: playable only after a purchase or bonus, with
                // its level following the player. Of the other cells, those among the last two map
                // objects become state 2.
                if (cell.cost == 0) {
                    cell.state = 1;
                } else if (i >= finalCellsStart) {
                    cell.state = 2;
                }
                cellIndex++;
            } else if (object.type == 64) {
                ByteEntity tile = (ByteEntity) object;
                this.tiles[tileIndex] = tile;
                this.tileLabels[tileIndex] = font.createLabel().withText(tile.label, 0);
                tileIndex++;
            }
        }

        // All zero, meaning nothing is opened, until saved states are copied in below.
        this.cellStates = new byte[cellCount];
        // Starts at zoom 1.0 with the view centered on the map. updateBounds must run first so
        // viewWidth and viewHeight match that zoom.
        this.zoom = 65536;
        this.updateBounds();
        this.viewOriginX = (this.mapWidth - this.viewWidth) / 2;
        this.viewOriginY = (this.mapHeight - this.viewHeight) / 2;
        this.updateMapTransform();
        this.touchState = 0;
        this.updateGoButton();
        // Without saved data, a new game starts with 50 points and everything else at its default.
        if (saveData == null) {
            this.points = 50;
        } else {
            this.score = saveData.readInt();
            this.combo = saveData.readByte();
            this.points = saveData.readInt();
            this.premiumTime = saveData.readLong();
            // Saved XP goes through addXp rather than being assigned, so the player's level data
            // is derived from it.
            this.player.addXp(saveData.readInt());
            this.player.upgradePoints = saveData.readShort();
            this.player.counters = saveData.readBytes();
            byte[] states = saveData.readBytes();
            // Copies only the overlap, so a saved array longer or shorter than the current cell
            // count is accepted: extra saved bytes are dropped and missing cells stay unopened.
            GameActivity.copyArray(states, 0, this.cellStates, 0, Math.min(this.cellStates.length, states.length));
            this.winCount = saveData.readShort();
            this.winLevelSum = saveData.readShort();
            this.lossCount = saveData.readShort();
            this.lossLevelSum = saveData.readShort();
            this.surrenderCount = saveData.readShort();
            this.surrenderLevelSum = saveData.readShort();
        }

        // With cache version 1 and a stored purchase, 300 points and 3 upgrade points are added
        // and the premium help page is queued.
        if (GameApp.cache.version == 1 && this.premiumTime > 0L) {
            this.showPremiumHelp = true;
            this.points += 300;
            this.player.upgradePoints += 3;
        }

        int opened = 0;
        for (int i = 0; i < this.cellStates.length; i++) {
            if (this.cellStates[i] != 0) {
                opened++;
            }
        }
        // When no cell is opened, the first cell gets opening order 1 and counts as opened.
        if (opened == 0) {
            this.cellStates[0] = 1;
            this.openedCells = 1;
        } else {
            // Select the cell that was opened last.
            int lastOpened = 0;
            int highestOrder = 0;
            for (int i = 0; i < this.cellStates.length; i++) {
                // Orders are read unsigned, and only a strictly higher order replaces the current
                // pick, so the cell with the largest order wins.
                int order = this.cellStates[i] & 0xff;
                if (order > highestOrder) {
                    lastOpened = i;
                    highestOrder = order;
                }
            }
            this.selectedCell = lastOpened;
            this.openedCells = opened;
        }

        // Only the starting cell open means a new game: the intro help is queued and cell 1
        // selected. On a completed map, index openedCells + 1 is selected; with 20 cells, total is
        // 17 and index 18 is selected.
        this.showIntroHelp = this.openedCells == 1;
        this.showCompletionHelp = this.isCompleted();
        if (this.showIntroHelp) {
            this.selectedCell = 1;
        } else if (this.showCompletionHelp) {
            this.selectedCell = this.openedCells + 1;
        }
        this.updateNodeInfo();
        // selectedCell is a valid index here: it is set by the loop above or by the intro or
        // completion branches.
        PageSet help = this.cells[this.selectedCell].help;
        this.buttonBar.setEnabled(4, help != null && this.isHelpUnlocked(help));
        this.centerOnSelected();
        this.buildMarkers();
        // The bar is rebuilt from scratch, so ids from an earlier load do not pile up.
        this.buttonBar.clear();
        int buttonWidth = this.backButton.getWidth() + 16;
        int buttonHeight = this.backButton.getHeight() + 16;
        // Bottom row: back at the left (1), zoom toggle at the right (3) and help in the center
        // (4), each 16 pixels larger than the back image.
        this.buttonBar.append(1, 0, this.screenHeight - buttonHeight, buttonWidth, buttonHeight);
        this.buttonBar.append(3, this.screenWidth - buttonWidth, this.screenHeight - buttonHeight, buttonWidth, buttonHeight);
        this.buttonBar.append(4, (this.screenWidth - buttonWidth) / 2, this.screenHeight - buttonHeight, buttonWidth, buttonHeight);
        // The help button is enabled only when the selected cell has a page and every cell
        // carrying that page is opened.
        this.buttonBar.setEnabled(4, help != null && this.isHelpUnlocked(help));
        int offsetX = this.hudTransform.c;
        int offsetY = this.hudTransform.f;
        // The go button (2) covers HUD part 3 exactly. The store button (8) covers part 1 with an
        // 8 pixel margin and part 2 without one.
        this.addButton(2, offsetX, offsetY, this.hudFigure.partBounds(0, 3), 0);
        this.addButton(8, offsetX, offsetY, this.hudFigure.partBounds(0, 1), 8);
        this.addButton(8, offsetX, offsetY, this.hudFigure.partBounds(0, 2), 0);
        mojo.Sprite xpBar = ImageBank.getImage(68);
        int xpButtonWidth = xpBar.getWidth() + 16;
        int xpButtonHeight = xpBar.getHeight() + 16;
        // Upgrades (5) over the XP bar at the top left, shop (6) just to its right.
        this.buttonBar.append(5, 0, 0, xpButtonWidth, xpButtonHeight);
        mojo.Sprite shopIcon = ImageBank.getImage(1);
        this.buttonBar.append(6, xpButtonWidth, 0, shopIcon.getWidth(), xpButtonHeight);
        // The shop is enabled once the player has a level, unspent upgrade points or any purchase.
        this.buttonBar.setEnabled(6, this.player.level > 0 || this.player.upgradePoints > 0 || this.premiumTime > 0L);
    }

    public final void resetProgress() {
        // Without a prior load, a full load with no saved data is the reset. Otherwise only
        // progress is cleared in place; premiumTime and lossHintCount are kept.
        if (this.player == null) {
            this.loadState((ByteStream) null);
        } else {
            this.points = 50;
            this.score = 0;
            this.combo = 0;
            this.winCount = 0;
            this.winLevelSum = 0;
            this.lossCount = 0;
            this.lossLevelSum = 0;
            this.surrenderCount = 0;
            this.surrenderLevelSum = 0;
            for (int i = 0; i < this.cellStates.length; i++) {
                this.cellStates[i] = 0;
            }
            this.cellStates[0] = 1;
            this.openedCells = 1;
            // The zoom goes back to 1.0 before updateBounds so the scroll limits match it before
            // centering.
            this.zoom = 65536;
            this.updateBounds();
            this.selectedCell = 1;
            this.centerOnSelected();
            // The player is reset before buildMarkers so marker colors and the level cap use the
            // reset level.
            this.player.reset();
            this.buildMarkers();
            this.showIntroHelp = true;
            this.touchState = 0;
            this.buttonBar.setEnabled(4, false);
            this.buttonBar.setEnabled(6, this.premiumTime > 0L);
        }
    }

    private void centerOnSelected() {
        // Puts the selected cell in the middle of the view, clamped to the scroll limits, so near
        // the map edges it ends up off center. selectedCell must not be -1.
        this.viewOriginX = RandomUtil.clamp(this.cellX[this.selectedCell] - this.viewWidth / 2, this.scrollMinX, this.scrollMaxX);
        this.viewOriginY = RandomUtil.clamp(this.cellY[this.selectedCell] - this.viewHeight / 2, this.scrollMinY, this.scrollMaxY);
        this.updateMapTransform();
    }

    public final String getCompletionText() {
        // The count excludes three cells: the starting one and the two final ones.
        int total = this.cells.length - 1 - 2;
        // Completion in tenths of a percent.
        int permille = this.openedCells * 1000 / total;
        // With 33 cells the total is 30. Seven opened gives 233 permille, written as "23.3"; 350
        // permille is written as "35", with no ".0".
        int whole = permille / 10;
        int fraction = permille % 10;
        TextBuilder text = ScreenUtil.buffer;
        text.clear();
        NumberFormat.appendInt(text, whole);
        if (fraction > 0) {
            text.appendChar('.');
            NumberFormat.appendInt(text, fraction);
        }
        return text.toString();
    }

    private boolean isCompleted() {
        int total = this.cells.length - 1 - 2;
        // The map counts as complete once openedCells reaches cells.length - 3, which is also when
        // the final cells are revealed.
        return this.openedCells >= total;
    }

    public final int getOpenedCells() {
        return this.openedCells;
    }

    public final int getScore() {
        return this.score;
    }

    @Override
    public final void onEnter() {
        // Labels and the go button are refreshed on every entry, since a battle or dialog may have
        // changed points, XP or the selection.
        this.updateXpLabels();
        this.updatePointsLabel();
        this.canPlaySelected = this.checkCanPlay();
        this.updateGoButton();
        // At most one help page opens per entry; any flag not consumed stays set for a later
        // entry.
        if (this.showPremiumHelp) {
            this.showPremiumHelp = false;
            this.showHelp((PageSet) Resource.get(497));
        } else if (this.showIntroHelp) {
            this.showIntroHelp = false;
            this.showHelp((PageSet) Resource.get(478));
        } else if (this.showCompletionHelp) {
            this.showCompletionHelp = false;
            this.showHelp((PageSet) Resource.get(476));
        }
    }

    private void updatePointsLabel() {
        TextBuilder text = ScreenUtil.buffer;
        text.clear();
        NumberFormat.appendInt(text, this.points);
        this.pointsLabel.setText(text, 0);
    }

    private boolean checkCanPlay() {
        boolean canPlay = false;
        // Only an unopened selected cell can be played. A state 1 cell needs any purchase or bonus
        // (premiumTime above 0); every other cell needs a level under the cap and at least its
        // cost in points.
        if (this.selectedCell != -1 && (this.cellStates[this.selectedCell] & 0xff) == 0) {
            Pickup cell = this.cells[this.selectedCell];
            if (cell.state == 1) {
                if (this.premiumTime > 0L) {
                    canPlay = true;
                }
            } else if (cell.level < this.levelCap && this.points >= cell.cost) {
                canPlay = true;
            }
        }
        return canPlay;
    }

    private void addButton(int id, int offsetX, int offsetY, Bounds bounds, int margin) {
        // Converts 16.16 bounds, offset by the HUD translation, to pixels and grows the rectangle
        // by margin on every side. A 40 pixel wide part with margin 8 becomes 56 wide, starting 8
        // pixels to the left.
        int x = bounds.x + offsetX >> 16;
        int y = bounds.y + offsetY >> 16;
        int width = bounds.width >> 16;
        int height = bounds.height >> 16;
        this.buttonBar.append(id, x - margin, y - margin, width + margin * 2, height + margin * 2);
    }

    private void showHelp(PageSet page) {
        this.helpDialog.open(page);
        // A full-screen button 9 is placed at the front of the bar. Taps on it go to onTouchUp,
        // which advances the dialog and removes the button once the dialog ends.
        this.buttonBar.insertFirst(9, 0, 0, this.screenWidth, this.screenHeight);
    }

    public final void onBattleEnd(int winnerId, boolean surrendered) {
        int scoreGain = 0;
        int pointsGain = 0;
        int xpGain = 0;
        this.pendingHelp = null;
        // A surrender before any round changes nothing except the save below: no counters, points,
        // combo or XP.
        boolean noResult = surrendered && BattleScreen.instance.roundCount == 0;
        boolean won = winnerId == this.player.id;
        Pickup cell = this.cells[this.selectedCell];
        // State 1 cells only pay bonus points by level on a win. A loss there counts as no result,
        // so no cost is paid.
        if (cell.state == 1) {
            if (won) {
                pointsGain = pick(GameTables.bonusRewards, cell.level);
                this.points += pointsGain;
            } else {
                noResult = true;
            }
        } else if (won) {
            this.winCount++;
            this.winLevelSum += cell.level;
            ScreenUtil.playSound(445);
            // True for every state 0 cell, since checkCanPlay only allows unopened cells. State 2
            // cells give score but no points, and they are never marked opened here.
            boolean firstWin = cell.state == 0;
            this.showNodeInfo = false;
            if (firstWin) {
                int[] rewards = GameTables.rewards;
                pointsGain = pick(this.isPremium() ? GameTables.premiumRewards : rewards, cell.level);
            }
            // The level gap, clamped to 1..10, sets the base, and the combo multiplies it. A level
            // 7 cell against a level 3 player gives 400; with combo 2 that becomes 400 + 800 =
            // 1200.
            int levelBonus = RandomUtil.clamp(cell.level - this.player.level, 1, 10) * 100;
            scoreGain = levelBonus + this.combo * levelBonus;
            if (cell.state == 2) {
                // State 2 cells replace that score with (level - 30), clamped to 2..30, times
                // 1000: a level 35 cell gives 5000, and any level up to 32 gives 2000.
                scoreGain = RandomUtil.clamp(cell.level - 30, 2, 30) * 1000;
            }
            // A level 7 cell won by a level 3 player gives 700 + 700 + 30 = 1430 XP. At level 30
            // the gain is 0, and updateXpLabels also hides the XP text there.
            xpGain = cell.level * 100 + 700 + this.player.level * 10;
            if (this.player.level == 30) {
                xpGain = 0;
            }
            if (firstWin) {
                int index = this.selectedCell;
                this.openedCells++;
                // Records the opening order; openedCells was raised first, so the newest cell
                // always has the highest order.
                this.cellStates[index] = (byte) this.openedCells;
                // Moves the cell's marker from the open batch to the done batch, and cell.marker
                // now points into doneMarkers.
                this.openMarkers.remove(cell.marker);
                cell.marker = this.doneMarkers.add(this.cellX[index] >> 16, this.cellY[index] >> 16, -1);
            }
            this.points += pointsGain;
            // The combo used for this win's score was the old value; the increase applies to the
            // next win.
            this.combo = Math.min(this.combo + 1, 10);
            this.score += scoreGain;
            SocialClient.updateBest(0, this.score);
            if (firstWin) {
                if (this.isCompleted()) {
                    this.pendingHelp = (PageSet) Resource.get(476);
                    // Reveal the final cells.
                    SpriteBatch markers = this.openMarkers;
                    int count = this.cells.length;
                    for (int i = 0; i < count; i++) {
                        Pickup other = this.cells[i];
                        if (other.state == 2 && other.marker == -1) {
                            int levelDiff = Math.max(0, other.level - this.player.level);
                            int color = pick(GameTables.levelColors, levelDiff);
                            other.marker = markers.add(this.cellX[i] >> 16, this.cellY[i] >> 16, AuthDialogListener.premultiply(color, 256));
                        }
                    }
                    this.selectedCell = this.openedCells + 1;
                    this.updateNodeInfo();
                    this.centerOnSelected();
                } else {
                    PageSet help = cell.help;
                    if (help != null && this.isHelpUnlocked(help)) {
                        this.pendingHelp = help;
                    }
                }
            }
        } else if (!noResult) {
            ScreenUtil.playSound(443);
            this.showNodeInfo = false;
            // A counted loss or surrender costs the cell's price and cuts the combo by 2, never
            // below 0.
            pointsGain = -cell.cost;
            this.points += pointsGain;
            this.combo = Math.max(this.combo - 2, 0);
            int baseXp;
            if (surrendered) {
                this.surrenderCount++;
                this.surrenderLevelSum += cell.level;
                baseXp = 100;
            } else {
                this.lossCount++;
                this.lossLevelSum += cell.level;
                baseXp = 300;
            }
            // A level 4 player earns 300 + 80 = 380 XP for a loss, or 100 + 80 = 180 for a
            // surrender.
            int xp = baseXp + this.player.level * 20;
            xpGain = this.player.level == 30 ? 0 : xp;
            // Players below level 3 get the loss hint page queued at most three times.
            if (this.player.level < 3 && this.lossHintCount < 3) {
                this.lossHintCount++;
                this.pendingHelp = (PageSet) Resource.get(473);
            }
        }

        // With no result the screen goes straight back to idle. Otherwise the popup opens at stage
        // 1, a full-screen button 7 catches taps, and pendingXp waits to be fed in by update.
        if (noResult) {
            this.touchState = 0;
        } else {
            ScorePopup popup = this.scorePopup;
            String title = cell.getTitle();
            popup.setResult(won, title, pointsGain, xpGain, scoreGain);
            this.touchState = 5;
            this.popupStage = 1;
            this.pendingXp = xpGain;
            this.buttonBar.insertFirst(7, 0, 0, this.screenWidth, this.screenHeight);
        }
        // Saved in every case; the XP in pendingXp has not reached the player yet at this point.
        GameApp.saveState();
    }

    private static int pick(int[] values, int index) {
        // Clamps the index into the table, so an index of 12 in a 10 entry table reads the last
        // entry and a negative one reads the first.
        return values[RandomUtil.clamp(index, 0, values.length - 1)];
    }

    // True unless some cell showing this help page is not opened yet.
    private boolean isHelpUnlocked(PageSet page) {
        for (int i = 0; i < this.cells.length; i++) {
            // A page shared by several cells unlocks only after every one of them is opened.
            if (this.cells[i].help == page && this.cellStates[i] <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onKey(int key) {
        // Zoom in adds half the current zoom and zoom out removes half, so 1.0 goes to 1.5 or 0.5,
        // and zoomBy clamps the result to 0.7..2.5.
        switch (0xffff & key) {
            case KEY_ZOOM_IN:
                this.zoomBy(this.zoom / 2);
                break;
            case KEY_ZOOM_OUT:
                this.zoomBy(-this.zoom / 2);
                break;
            default:
                break;
        }
    }

    private static int pinchDistance(int[] xs, int[] ys) {
        int scaleX = App.touchScaleX;
        int scaleY = App.touchScaleY;
        // Touch deltas are scaled by App.touchScale into screen pixels before squaring.
        int dx = scaleX * (xs[0] - xs[1]) >> 16;
        int dy = scaleY * (ys[0] - ys[1]) >> 16;
        // Only the ratio of two results of this method is used, so the units of the root cancel
        // out.
        return FixedMath.sqrt(dx * dx + dy * dy);
    }

    @Override
    public final boolean onMultiTouch(int changedPointers, int activePointers, int[] xs, int[] ys) {
        boolean handled = false;
        // Counts pointers that are down or just changed; mask 3 means exactly pointers 0 and 1 are
        // down.
        int touchCount = Integer.bitCount(activePointers | changedPointers);
        if (this.pinchActive) {
            if (activePointers == 0) {
                this.pinchActive = false;
                this.touchState = 0;
                handled = true;
            } else if (touchCount == 2 && activePointers == 3) {
                // The zoom moves by half the change in distance: twice the start distance gives
                // 1.5 times the start zoom, and half the distance gives 0.75 times. The result is
                // clamped to 0.7..2.5.
                int ratio = (pinchDistance(xs, ys) << 16) / this.pinchStartDistance;
                int newZoom = RandomUtil.clamp(FixedMath.fixedMul((ratio - 65536) / 2 + 65536, this.pinchStartZoom), 45875, 163840);
                // The map point is taken under the fixed pinch midpoint at the current zoom, so
                // that point stays under the fingers as the zoom changes.
                this.applyZoom(newZoom, this.pinchFocusX << 16, this.pinchFocusY << 16,
                        this.toMapX(this.pinchFocusX << 16), this.toMapY(this.pinchFocusY << 16));
                handled = true;
            } else {
                handled = true;
            }
        } else if (touchCount > 1 && (this.touchState == 0 || this.touchState == 3 || this.touchState == 2) && activePointers == 3) {
            int distance = Math.max(1, pinchDistance(xs, ys));
            this.pinchActive = true;
            this.pinchFocusX = (xs[0] + xs[1]) / 2 * App.touchScaleX >> 16;
            this.pinchFocusY = (ys[0] + ys[1]) / 2 * App.touchScaleY >> 16;
            this.pinchStartZoom = this.zoom;
            this.pinchStartDistance = distance;
        }
        return handled;
    }

    @Override
    public final void onTouchDown(int x, int y) {
        // Buttons take priority. Away from buttons, only an idle screen starts a pending tap,
        // which also stops any inertial scroll.
        int button = this.buttonBar.hitTest(x, y);
        if (button != -1) {
            this.pressedButton = button;
        } else if (this.touchState == 0) {
            this.touchState = 3;
            this.scrollVelX = 0;
            this.scrollVelY = 0;
            this.touchDownX = x;
            this.touchDownY = y;
            this.swipeX = 0;
            this.swipeY = 0;
        }
    }

    @Override
    public final void onTouchMove(int x, int y) {
        // Only touches that began on the map scroll it.
        if (this.pressedButton == 0) {
            int dx = x - this.touchDownX;
            int dy = y - this.touchDownY;
            this.dragStartFrame = this.frameCount;
            this.swipeX = dx * 21845;
            this.swipeY = dy * 21845;
            switch (this.touchState) {
                case 2:
                    this.touchDownX = x;
                    this.touchDownY = y;
                    // The view moves opposite to the finger. The pixel step is turned into map
                    // units at the current zoom, so one finger pixel covers fewer map units when
                    // zoomed in.
                    this.viewOriginX = RandomUtil.clamp(this.viewOriginX - this.unscale(dx << 16), this.scrollMinX, this.scrollMaxX);
                    this.viewOriginY = RandomUtil.clamp(this.viewOriginY - this.unscale(dy << 16), this.scrollMinY, this.scrollMaxY);
                    this.updateMapTransform();
                    break;
                case 3:
                    // Only horizontal movement beyond 8 pixels turns a pending tap into a drag;
                    // purely vertical movement leaves it a tap.
                    if (Math.abs(dx) > 8) {
                        this.touchState = 2;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        int button = this.buttonBar.hitTest(x, y);
        // A button action fires only when press and release hit the same id; pressedButton is
        // cleared in both cases.
        if (button == this.pressedButton) {
            this.pressedButton = 0;
            switch (button) {
                case 1:
                    this.back();
                    break;
                case 2:
                    // Blocked while pendingXp is still being fed in, so the next match starts from
                    // settled XP.
                    if (this.canPlaySelected && this.pendingXp == 0) {
                        ScreenUtil.playClick();
                        Pickup cell = this.cells[this.selectedCell];
                        if (this.points >= cell.cost) {
                            // A state 1 cell is rolled at one level above the player for each
                            // play. State 1 and state 2 cells pick a random variant of 2, while
                            // state 0 cells keep theirs.
                            if (cell.state == 1) {
                                cell.level = this.player.level + 1;
                                cell.variant = RandomUtil.nextInt(2);
                            }
                            if (cell.state == 2) {
                                cell.variant = RandomUtil.nextInt(2);
                            }
                            this.player.labelIndex = RankingScreen.instance.getCharacter();
                            this.player.points = this.points;
                            this.opponent.name = cell.label;
                            this.opponent.points = cell.cost;
                            this.opponent.level = cell.level;
                            this.opponent.title = cell.description;
                            this.opponent.labelIndex = cell.avatar;
                            ((WeightedPicker) Resource.get(364)).drawWeighted(cell.level * 1, this.opponent.counters);
                            // The battle screen returns here, where onBattleEnd reports the result
                            // for the same selectedCell.
                            BattleScreen.instance.nextScreen = this;
                            BattleScreen.instance.startSavedMatch(cell.variant, this.player, this.opponent);
                            GameApp.instance.pushScreen(BattleScreen.instance);
                            this.touchState = 0;
                            GameApp.saveState();
                        }
                    }
                    break;
                case 3: {
                    // Zooms about the selected cell's screen position, or about the screen center
                    // when nothing is selected.
                    int centerX = this.screenWidth / 2;
                    int centerY = this.screenHeight / 2;
                    if (this.selectedCell != -1) {
                        centerX = this.toScreenX(this.cellX[this.selectedCell]) >> 16;
                        centerY = this.toScreenY(this.cellY[this.selectedCell]) >> 16;
                    }
                    ScreenUtil.playClick();
                    this.toggleZoomAt(centerX, centerY);
                    break;
                }
                case 4:
                    this.showHelp(this.cells[this.selectedCell].help);
                    break;
                case 5:
                    ScreenUtil.playClick();
                    GameApp.instance.showDialog(this.upgradesScreen);
                    break;
                case 6:
                    ScreenUtil.playClick();
                    GameApp.instance.showDialog(this.shopScreen);
                    break;
                case 7:
                    ScreenUtil.playClick();
                    // When the pending XP cannot produce a level up, the stage jumps to 4 so the
                    // increment below closes the popup at 5. This check runs on every tap, so a
                    // later false result also closes the popup early.
                    if (!this.player.canLevelUp(this.pendingXp)) {
                        this.popupStage = 4;
                    }
                    this.popupStage++;
                    switch (this.popupStage) {
                        case 2: {
                            ScreenUtil.playSound(448);
                            Upgrade reward = (Upgrade) Resource.get(367);
                            this.levelUpPanel.setup(reward.icon, "LEVEL UP!", reward.name, reward.description);
                            break;
                        }
                        case 3: {
                            // Indexed by the player's current level, which has not risen yet,
                            // because update holds pendingXp back while touchState is 5.
                            Upgrade reward = BattleScreen.upgrades[this.player.level];
                            this.levelUpPanel.setup(reward.icon, "LEVEL UP!", reward.name, reward.description);
                            break;
                        }
                        case 4: {
                            // The final level-up panel grants one upgrade point and turns on the
                            // shop button.
                            this.player.upgradePoints++;
                            this.buttonBar.setEnabled(6, true);
                            Upgrade reward = (Upgrade) Resource.get(366);
                            this.levelUpPanel.setup(reward.icon, "LEVEL UP!", reward.name, reward.description);
                            break;
                        }
                        case 5:
                            // Closing returns the screen to idle so update starts feeding
                            // pendingXp. A queued help page opens right after.
                            this.touchState = 0;
                            this.popupStage = 0;
                            this.buttonBar.remove(7);
                            if (this.pendingHelp != null) {
                                this.showHelp(this.pendingHelp);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    ScreenUtil.playClick();
                    // The store is marked dirty for players without premium and without unlocks.
                    this.storeScreen.dirty = !instance.isPremium() && !RankingScreen.instance.hasUnlocks();
                    GameApp.instance.showDialog(this.storeScreen);
                    break;
                case 9:
                    ScreenUtil.playClick();
                    // The full-screen help button stays until advance reports that no page is
                    // left.
                    if (!this.helpDialog.advance()) {
                        this.buttonBar.remove(9);
                    }
                    break;
                default:
                    break;
            }
        } else {
            this.pressedButton = 0;
            switch (this.touchState) {
                case 2:
                    this.touchState = 0;
                    // Keep scrolling after a quick swipe.
                    if (this.frameCount - this.dragStartFrame < 2) {
                        this.scrollVelX = this.unscale(this.swipeX);
                        this.scrollVelY = this.unscale(this.swipeY);
                    }
                    break;
                case 3: {
                    int elapsed = GameApp.ticks - this.lastTapTime;
                    this.lastTapTime = GameApp.ticks;
                    // A second tap within 10 ticks toggles zoom around the tap point and starts
                    // the zoom animation instead of selecting a cell.
                    if (elapsed < 10) {
                        this.toggleZoomAt(x, y);
                        break;
                    }
                    this.touchState = 0;
                    int nearest = -1;
                    int nearestDistance = Integer.MAX_VALUE;
                    // The pick radius is 40 map units converted to screen pixels, 100 pixels at
                    // zoom 2.5, and the search compares squared distances.
                    int radius = this.scale(40);
                    int maxDistance = radius * radius;
                    int count = this.cells.length;
                    for (int i = 0; i < count; i++) {
                        int screenX = this.toScreenX(this.cellX[i]) >> 16;
                        int screenY = this.toScreenY(this.cellY[i]) >> 16;
                        // Only cells on screen with a marker can be picked, so hidden final cells
                        // cannot be selected before completion.
                        if (ScreenUtil.inBounds(screenX, screenY, 0, 0, this.screenWidth, this.screenHeight) && this.cells[i].marker != -1) {
                            int dx = screenX - x;
                            int dy = screenY - y;
                            int distance = dx * dx + dy * dy;
                            if (distance <= maxDistance && distance < nearestDistance) {
                                nearest = i;
                                nearestDistance = distance;
                            }
                        }
                    }
                    // A tap far from every cell clears the selection, hides the info box and
                    // disables help and go.
                    if (nearest == -1) {
                        this.selectedCell = -1;
                        this.showNodeInfo = false;
                        this.canPlaySelected = false;
                        this.buttonBar.setEnabled(4, false);
                        this.updateGoButton();
                        break;
                    }
                    ScreenUtil.playClick();
                    this.selectedCell = nearest;
                    this.canPlaySelected = this.checkCanPlay();
                    this.updateNodeInfo();
                    this.updateGoButton();
                    PageSet help = this.cells[this.selectedCell].help;
                    this.buttonBar.setEnabled(4, help != null && this.isHelpUnlocked(help));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void toggleZoomAt(int x, int y) {
        // Toggles between 1.0 and 2.5 (163840) while keeping the map point under (x, y) in place.
        this.startZoomAnimation(this.zoom >= 163840 ? 65536 : 163840, x << 16, y << 16, this.toMapX(x << 16), this.toMapY(y << 16));
    }

    private void zoomBy(int delta) {
        // The step is clamped to 0.7..2.5 (45875..163840). No animation starts when the clamp
        // leaves the zoom unchanged.
        int targetZoom = RandomUtil.clamp(this.zoom + delta, 45875, 163840);
        if (this.zoom != targetZoom) {
            int centerX = this.screenWidth / 2 << 16;
            int centerY = this.screenHeight / 2 << 16;
            // The map point now at the screen center stays centered during the animation.
            int viewCenterX = this.viewWidth / 2 + this.viewOriginX;
            int viewCenterY = this.viewHeight / 2 + this.viewOriginY;
            this.startZoomAnimation(targetZoom, centerX, centerY, viewCenterX, viewCenterY);
        }
    }

    private void startZoomAnimation(int targetZoom, int focusX, int focusY, int mapX, int mapY) {
        this.animFocusX = focusX;
        this.animFocusY = focusY;
        this.animTargetX = mapX;
        this.animTargetY = mapY;
        this.animStartZoom = this.zoom;
        this.animTargetZoom = targetZoom;
        // State 4 makes update interpolate the zoom over 10 ticks and blocks new touches from
        // starting a tap.
        this.touchState = 4;
        this.animStartTime = GameApp.ticks;
    }

    // Sets the zoom so that the map point (mapX, mapY) stays under the screen point (focusX, focusY).
    private void applyZoom(int newZoom, int focusX, int focusY, int mapX, int mapY) {
        this.zoom = newZoom;
        // The limits are recomputed before clamping so they fit the new zoom. At zoom 2.0 with
        // focus at 100 pixels, the offset is 50; a map point at 300 gives an origin of 250, and
        // toScreenX(300) = (300 - 250) * 2 = 100.
        this.updateBounds();
        int offsetX = this.unscale(focusX);
        int offsetY = this.unscale(focusY);
        this.viewOriginX = RandomUtil.clamp(mapX - offsetX, this.scrollMinX, this.scrollMaxX);
        this.viewOriginY = RandomUtil.clamp(mapY - offsetY, this.scrollMinY, this.scrollMaxY);
        this.updateMapTransform();
    }

    private void updateNodeInfo() {
        Pickup cell = this.cells[this.selectedCell];
        // State 1 cells other than index 0 always show one level above the player. selectedCell
        // must be valid here.
        if (this.selectedCell > 0 && cell.state == 1) {
            cell.level = this.player.level + 1;
        }
        this.nodeInfo.setData(cell.label, cell.description, cell.level, cell.cost);
        this.showNodeInfo = true;
    }

    private void updateBounds() {
        this.viewWidth = this.unscale(this.screenWidth << 16);
        this.viewHeight = this.unscale(this.screenHeight << 16);
        // The margins are 256 and 300 screen pixels (16777216 and 19660800 are those values
        // shifted by 16), turned into map units at the current zoom.
        int margin = this.unscale(16777216);
        int halfMargin = margin / 2;
        int rightMargin = this.unscale(19660800);
        // At zoom 1.0, the view may go 64 pixels past the left edge, 256 past the top, 300 past
        // the right and 128 past the bottom. A maximum of at least 0 keeps a map smaller than the
        // view scrollable from 0.
        this.scrollMinX = 0 - halfMargin / 2;
        this.scrollMinY = 0 - margin;
        this.scrollMaxX = Math.max(0, this.mapWidth + rightMargin - this.viewWidth);
        this.scrollMaxY = Math.max(0, this.mapHeight + halfMargin - this.viewHeight);
    }

    private void updateMapTransform() {
        // Uses the same formula as toScreenX and toScreenY, so the drawn picture and markers line
        // up with tap hit tests.
        int offsetX = FixedMath.fixedMul(0 - this.viewOriginX, this.zoom);
        int offsetY = FixedMath.fixedMul(0 - this.viewOriginY, this.zoom);
        this.mapTransform.setScale(this.zoom);
        this.mapTransform.setTranslation(offsetX, offsetY);
    }

    private int scale(int value) {
        return FixedMath.fixedMul(value, this.zoom);
    }

    /**
     * toScreen and toMap are inverses, up to rounding: screen = (map - origin) * zoom, and map =
     * origin + screen / zoom.
     */
    private int toScreenX(int x) {
        return FixedMath.fixedMul(x - this.viewOriginX, this.zoom);
    }

    private int toScreenY(int y) {
        return FixedMath.fixedMul(y - this.viewOriginY, this.zoom);
    }

    private int unscale(int value) {
        return FixedMath.fixedDiv(value, this.zoom);
    }

    private int toMapX(int x) {
        return this.viewOriginX + FixedMath.fixedDiv(x, this.zoom);
    }

    private int toMapY(int y) {
        return this.viewOriginY + FixedMath.fixedDiv(y, this.zoom);
    }

    @Override
    public final void update() {
        this.frameCount++;
        switch (this.touchState) {
            case 4: {
                int elapsed = GameApp.ticks - this.animStartTime;
                RandomUtil.lerpScaled(0, this.animTargetX, elapsed, 10);
                RandomUtil.lerpScaled(0, this.animTargetY, elapsed, 10);
                // The zoom is interpolated from the start to the target over 10 ticks, keeping the
                // anchored map point under the focus point. The animation finishes when exactly 10
                // ticks have passed.
                this.applyZoom(RandomUtil.lerpScaled(this.animStartZoom, this.animTargetZoom, elapsed, 10),
                        this.animFocusX, this.animFocusY, this.animTargetX, this.animTargetY);
                if (elapsed == 10) {
                    this.touchState = 0;
                }
                break;
            }
            default:
                break;
        }
        // Inertial scroll runs every frame in any state. The velocity then moves toward zero by at
        // most 0.5 map units per frame: 2.0 goes to 1.5, 1.0, 0.5 and then 0, and 0.3 drops to 0
        // at once.
        this.viewOriginX = RandomUtil.clamp(this.viewOriginX - this.scrollVelX, this.scrollMinX, this.scrollMaxX);
        this.viewOriginY = RandomUtil.clamp(this.viewOriginY - this.scrollVelY, this.scrollMinY, this.scrollMaxY);
        this.updateMapTransform();
        this.scrollVelX += RandomUtil.clamp(-this.scrollVelX, -32768, 32768);
        this.scrollVelY += RandomUtil.clamp(-this.scrollVelY, -32768, 32768);
        // Feed the pending experience into the player's bar step by step.
        if (this.touchState != 5 && this.pendingXp > 0) {
            // Each frame adds one sixty-fourth of the current level's XP span, so a full level
            // fills in about 64 frames.
            int step = (this.player.levelEnd - this.player.levelStart) / 64;
            int amount = Math.min(this.pendingXp, step);
            this.pendingXp -= amount;
            // When addXp returns true, the level cap is recomputed. A changed cap opens the help
            // page listed for the new level, unless that entry is -1.
            if (this.player.addXp(amount)) {
                int cap = this.getLevelCap();
                if (this.levelCap != cap) {
                    this.levelCap = cap;
                    short[] helpIds = GameTables.levelHelpIds;
                    int level = this.player.level;
                    if (level < helpIds.length) {
                        short helpId = helpIds[level];
                        if (helpId != -1) {
                            this.showHelp((PageSet) Resource.get(helpId));
                        }
                    }
                }
                int currentCap = this.levelCap;
                SpriteBatch markers = this.openMarkers;
                int count = this.cells.length;
                for (int i = 0; i < count; i++) {
                    Pickup cell = this.cells[i];
                    // Unopened cells with markers are recolored by the same rules as buildMarkers:
                    // by level gap, a fixed color at or above the cap, and a plain color for state
                    // 1.
                    if (cell.marker != -1 && (this.cellStates[i] & 0xff) <= 0) {
                        int levelDiff = Math.max(0, cell.level - this.player.level);
                        int color = pick(GameTables.levelColors, levelDiff);
                        if (cell.level >= currentCap) {
                            color = -16777120;
                        }
                        if (cell.state == 1) {
                            color = -1;
                        }
                        int markerColor = AuthDialogListener.premultiply(color, 256);
                        markers.setColor(cell.marker, markerColor);
                    }
                }
            }
            // Called every frame while XP is fed in; displayedXp keeps it from rebuilding text
            // when nothing changed.
            this.updateXpLabels();
        }
    }

    @Override
    public final void draw() {
        // Draw order sets layering: map, markers, selection, tile labels, HUD, XP bar, info box,
        // bottom buttons, popup, then the help dialog on top.
        this.background.onStop();
        this.mapImage.setColor(16777215);
        this.mapImage.draw(this.mapImageTransform);
        int halfZoom = FixedMath.fixedMul(32768, this.zoom);
        this.openMarkers.draw(this.mapTransform);
        this.doneMarkers.draw(this.mapTransform);
        if (this.selectedCell != -1) {
            int x = this.cellX[this.selectedCell];
            int y = this.cellY[this.selectedCell];
            int screenX = this.toScreenX(x);
            int screenY = this.toScreenY(y);
            this.drawTransform.setTranslation(screenX, screenY);
            int frame = this.frameCount % this.selectionAnimation.getFrameCount();
            // The selection pulse uses half the zoom times the current animation frame's first
            // value, cycling with frameCount.
            int selectionScale = FixedMath.fixedMul(halfZoom, this.selectionAnimation.getFrame(frame)[0]);
            this.drawTransform.setScale(selectionScale);
            this.selectionFigure.drawPart(0, 2, this.drawTransform);
        }
        int tileCount = this.tiles.length;
        for (int i = 0; i < tileCount; i++) {
            Sprite position = this.tiles[i].getBody();
            int screenX = this.toScreenX(position.x);
            int screenY = this.toScreenY(position.y);
            int tileScale = FixedMath.fixedMul(32768, this.zoom);
            this.drawTransform.setScale(tileScale);
            this.drawTransform.setTranslation(0, 0);
            // Only each tile's label is drawn, centered scale(20) pixels below the tile's screen
            // position.
            int labelY = (screenY >> 16) + this.scale(20);
            this.tileLabels[i].draw(screenX >> 16, labelY, 20);
        }
        this.hudFigure.drawPart(0, 0, this.hudTransform);
        // HUD part 1 is drawn only while points are below 200.
        if (this.points < 200) {
            this.hudFigure.drawPart(0, 1, this.hudTransform);
        }
        int lastFrame = this.goButtonFigure.getLastFrame(0);
        // The go button cycles through its frames with the tick counter; updateGoButton decides
        // which figure is used.
        int frame = GameApp.ticks % (lastFrame + 1);
        Matrix matrix = ScreenUtil.layerOne;
        matrix.setTranslation(this.goButtonX, this.goButtonY);
        this.goButtonFigure.drawFrame(frame, matrix);
        this.pointsLabel.draw(this.pointsLabelX, this.pointsLabelY, 48);
        mojo.Sprite xpBar = ImageBank.getImage(68);
        mojo.Sprite xpFill = ImageBank.getImage(69);
        int barWidth = xpBar.getWidth();
        int barHeight = xpBar.getHeight();
        xpBar.drawAt(8, 8, 0);
        if (this.xpBarWidth > 0) {
            // The fill image is clipped to xpBarWidth at the bar's position, so only the earned
            // part shows.
            GameActivity.getGraphics().drawRegion(xpFill, 0, 0, this.xpBarWidth, barHeight, 8, 8);
        }
        this.xpLabel.draw(barWidth / 2 + 8, barHeight / 2 + 10, 48);
        this.levelLabel.draw(barWidth / 2 + 8, barHeight + 10, 20);
        if (this.player.level > 0 || this.premiumTime > 0L) {
            // Image 1 is used while upgrade points are unspent, otherwise image 2.
            mojo.Sprite shopIcon = ImageBank.getImage(this.player.upgradePoints > 0 ? 1 : 2);
            int iconX = xpBar.getWidth() + 8;
            shopIcon.setColor(-1);
            shopIcon.drawAt(iconX, 8, 5);
            // Blink while upgrade points are available.
            if ((GameApp.ticks & 0x10) != 0 && this.player.upgradePoints > 0) {
                shopIcon.setColor(16777215);
                shopIcon.drawAt(iconX, 8, 5);
            }
        }
        if (this.showNodeInfo) {
            // The info box sits scale(20) pixels to the right of the selected cell and is
            // vertically centered on it. showNodeInfo is only true while selectedCell is valid.
            int x = this.toScreenX(this.cellX[this.selectedCell]) >> 16;
            int y = this.toScreenY(this.cellY[this.selectedCell]) >> 16;
            int infoX = x + this.scale(20);
            int infoY = y - this.nodeInfo.getHeight() / 2;
            this.nodeInfo.draw(infoX, infoY);
        }
        this.backButton.drawAt(8, this.screenHeight - 8, 9);
        (this.zoom < 163840 ? this.zoomInButton : this.zoomOutButton).drawAt(this.screenWidth - 8, this.screenHeight - 8, 10);
        if (this.buttonBar.isEnabled(4)) {
            this.infoButton.drawAt(this.screenWidth / 2, this.screenHeight - 8, 24);
        }
        if (this.touchState == 5) {
            // Stage 1 shows the battle result; the later stages show the level-up panel prepared
            // in onTouchUp.
            if (this.popupStage == 1) {
                this.scorePopup.draw();
            } else {
                this.levelUpPanel.render();
            }
        }
        if (this.helpDialog.active) {
            this.helpDialog.render();
        }
    }

    private void updateGoButton() {
        // Figure 19 when the selected cell can be played, figure 18 otherwise.
        this.goButtonFigure = Figure.load(18);
        if (this.canPlaySelected) {
            this.goButtonFigure = Figure.load(19);
        }
    }

    private void updateXpLabels() {
        PlayerState player = this.player;
        int level = player.level;
        int minXp = player.levelStart;
        int maxXp = player.levelEnd;
        // XP is clamped into the current level's range. With a 200 pixel bar at the halfway point,
        // the width is 12 + 176 * 1/2 = 100 pixels.
        int xp = RandomUtil.clamp(player.xp, minXp, maxXp);
        if (this.displayedXp != xp) {
            this.displayedXp = xp;
            this.xpBarWidth = (ImageBank.getImage(68).getWidth() - 24) * (xp - minXp) / (maxXp - minXp) + 12;
            TextBuilder text = ScreenUtil.buffer;
            text.clear();
            // At level 0 the level label is empty, and from level 30 the XP text is empty.
            if (player.level > 0) {
                text.append("LEVEL");
                text.append(" ");
                NumberFormat.appendInt(text, player.level);
            }
            this.levelLabel.setText(text, 0);
            text.clear();
            if (level < 30) {
                NumberFormat.appendInt(text, xp - minXp);
                text.append("/");
                NumberFormat.appendInt(text, maxXp - minXp);
                text.appendText(" XP");
            }
            this.xpLabel.setText(text, 0);
        }
    }

    private int getLevelCap() {
        int level = this.player.level;
        int[] caps = GameTables.levelCaps;
        // Levels past the end of the table have no cap.
        return level < caps.length ? caps[level] : Integer.MAX_VALUE;
    }

    private void buildMarkers() {
        int count = this.cells.length;
        // Also refreshes the cached levelCap so later recoloring in update compares against the
        // right value.
        int cap = this.levelCap = this.getLevelCap();
        if (this.openMarkers == null) {
            this.openMarkers = new SpriteBatch();
        }
        SpriteBatch open = this.openMarkers;
        open.reserve(count);
        open.setImage(ImageBank.getImage(37), 32768);
        if (this.doneMarkers == null) {
            this.doneMarkers = new SpriteBatch();
        }
        SpriteBatch done = this.doneMarkers;
        done.reserve(count);
        done.setImage(ImageBank.getImage(25), 32768);
        boolean completed = this.isCompleted();
        for (int i = 0; i < count; i++) {
            Pickup cell = this.cells[i];
            int x = this.cellX[i] >> 16;
            int y = this.cellY[i] >> 16;
            int order = this.cellStates[i] & 0xff;
            // Every marker is cleared first, so cells skipped below are left with -1 and cannot be
            // tapped.
            cell.marker = -1;
            // The final cells only show up once the rest of the map is completed.
            if (cell.state != 2 || completed) {
                // Order 0 means unopened and gets a colored open marker. Opened cells get a plain
                // done marker.
                if (order == 0) {
                    int levelDiff = Math.max(0, cell.level - this.player.level);
                    int color = pick(GameTables.levelColors, levelDiff);
                    if (cell.level >= cap) {
                        color = -16777120;
                    }
                    if (cell.state == 1) {
                        color = -1;
                    }
                    cell.marker = open.add(x, y, AuthDialogListener.premultiply(color, 256));
                } else {
                    cell.marker = done.add(x, y, -1);
                }
            }
        }
        // Each batch is flushed after all cells are added.
        open.flush();
        done.flush();
    }

    @Override
    public final void onEvent(int event, Object source, Object data) {
        if (source instanceof ActionSource) {
            switch (event) {
                // Event 5 carries purchases. A purchase is granted only when it is valid, its
                // product is known and the store lists it.
                case 5: {
                    PurchaseItem[] purchases = (PurchaseItem[]) data;
                    boolean changed = false;
                    for (int i = 0; i < purchases.length; i++) {
                        PurchaseItem purchase = purchases[i];
                        boolean granted;
                        if (!purchase.isValid()) {
                            granted = false;
                        } else {
                            ItemType product = ItemRegistry.instance.find(purchase.getProductId());
                            if (product == null) {
                                granted = false;
                            } else {
                                int tier = this.storeScreen.findItemIndex(product.id);
                                if (tier == -1) {
                                    granted = false;
                                } else {
                                    int bonusPoints;
                                    // Tier 1 gives 100 points and 2 upgrade points, tier 2 gives
                                    // 300 and 5, tier 3 gives 600 and 10. Any other listed tier
                                    // gives nothing but still counts as a purchase.
                                    switch (tier) {
                                        case 1:
                                            this.points += 100;
                                            bonusPoints = 2;
                                            break;
                                        case 2:
                                            this.points += 300;
                                            bonusPoints = 5;
                                            break;
                                        case 3:
                                            this.points += 600;
                                            bonusPoints = 10;
                                            break;
                                        default:
                                            bonusPoints = 0;
                                            break;
                                    }
                                    // The purchase help page opens only on the first purchase,
                                    // before premiumTime is set below.
                                    if (this.premiumTime == 0L) {
                                        this.showHelp((PageSet) Resource.get(487));
                                    }
                                    PlayerState player = this.player;
                                    player.upgradePoints = bonusPoints + player.upgradePoints;
                                    this.buttonBar.setEnabled(6, true);
                                    // Storing the current time marks the purchase, which turns on
                                    // isPremium, the shop button and state 1 cells.
                                    this.premiumTime = GameActivity.currentTime();
                                    granted = true;
                                }
                            }
                        }
                        changed |= granted;
                    }
                    // Saving and the label refresh happen once, and only if at least one purchase
                    // was granted.
                    if (changed) {
                        GameApp.saveState();
                        this.updatePointsLabel();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void addBonus(int bonusPoints, int upgradePoints) {
        this.points += bonusPoints;
        this.player.upgradePoints += upgradePoints;
        // Adds 1 to premiumTime. From 0 this enables the shop and state 1 cells, but isPremium
        // stays false until the value exceeds 1.
        this.premiumTime += 1L;
        this.buttonBar.setEnabled(6, true);
    }
}
