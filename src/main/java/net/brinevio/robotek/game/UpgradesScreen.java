/*
 * Shows the list of BattleScreen.upgrades, each row an icon beside its wrapped name and
 * description. Rows at or past the player's level are drawn locked. initScreen builds the styles
 * and sizes the icon column from the largest upgrade icon. addContent stores the container that
 * onShow empties and refills, so it must run before onShow. In mode 2, two extra lines give world
 * completion and score from LevelScene. The back button from addOverlay carries id 1, and
 * onMessage answers it with goBack.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Sprite;
import mojo.TextBuilder;
import mojo.NumberFormat;

public final class UpgradesScreen extends BaseScreen {
    private int mode;
    private PlayerState playerData;
    private ScrollingBackground background;
    private Scene backdrop;
    private Container menu;
    private Margin gap;
    private Alignment dimStyle;
    private Alignment iconStyle;
    private Alignment labelStyle;
    private Alignment valueStyle;
    private Alignment titleStyle;
    private Alignment bodyStyle;
    private Font font;

    public UpgradesScreen(ScrollingBackground background, PlayerState playerData, int mode) {
        this.background = background;
        this.playerData = playerData;
        this.mode = mode;
    }

    @Override
    protected final void initScreen() {
        this.backdrop = createScreen(0);
        setScreen(this.backdrop);
        this.font = Font.forSize(0);
        this.titleStyle = getCachedAlignment(1, 3);
        getCachedAlignment(1, 4);
        this.gap = new Margin(0, 1);
        this.dimStyle = new Alignment();
        this.dimStyle.alignX = 5;
        this.dimStyle.alignY = 5;
        this.dimStyle.setSize(100, 1);
        Upgrade[] upgrades = BattleScreen.upgrades;
        int maxIconW = 0;
        int maxIconH = 0;
        // The icon column takes the widest and tallest upgrade icon, so the text of every row
        // starts at the same place.
        for (Upgrade upg : upgrades) {
            Sprite icon = ImageBank.load(GameTables.iconIds[upg.icon]);
            maxIconW = Math.max(maxIconW, icon.getWidth());
            maxIconH = Math.max(maxIconH, icon.getHeight());
        }
        this.iconStyle = new Alignment();
        this.iconStyle.alignX = 0;
        this.iconStyle.alignY = 0;
        this.iconStyle.setSize(maxIconW, 0);
        this.iconStyle.setMinSize(maxIconH, 0);
        this.labelStyle = this.titleStyle;
        this.valueStyle = Alignment.of(1, 3);
        this.bodyStyle = Alignment.of(0, 3);
        this.bodyStyle.setPadding(16);
    }

    /**
     * The list is rebuilt from scratch on each call. Upgrades below the player level show unlocked,
     * the rest show image 33 and the text LOCKED.
     */
    @Override
    public final void onShow() {
        super.onShow();
        this.menu.removeAll();
        // The player level is the count of unlocked upgrades, so level 3 unlocks indices 0 to 2.
        int availableUpgrades = this.playerData.level;
        int i = 0;
        Upgrade[] upgrades = BattleScreen.upgrades;
        int itemCount = BattleScreen.upgrades.length;
        int columnWidth = this.menu.getWidth();
        Container contentGroup = new Container();
        contentGroup.setLayout(new Margin(0, 2));
        this.menu.add(contentGroup);
        Font descFont = Font.forSize(4);
        if (this.mode == 2) {
            // $p and $s are replaced by the completion text and the formatted score.
            addLabel(contentGroup, AuthDialogListener.replaceAll("You have conquered $p% of the world.", "$p", LevelScene.instance.getCompletionText()), descFont, -16746296, this.bodyStyle);
            int totalScore = LevelScene.instance.getScore();
            TextBuilder buf = ScreenUtil.buffer;
            buf.clear();
            NumberFormat.appendInt(buf, totalScore);
            addLabel(contentGroup, AuthDialogListener.replaceAll("Your current score is $s.", "$s", buf.toString()), descFont, -25600, this.bodyStyle);
        }
        addLabel(contentGroup, "Upgrades Installed:", descFont, -1, this.bodyStyle);
        while (i < itemCount) {
            Upgrade upgrade = upgrades[i];
            boolean unlocked = i < availableUpgrades;
            Panel row = new Panel();
            row.setLayout(this.gap);
            row.setLayout(this.dimStyle);
            contentGroup.add(row);
            int iconId = upgrade.icon;
            int iconResId = GameTables.iconIds[iconId];
            int titleIconColor = GameTables.paletteLight[iconId];
            int descColor = GameTables.paletteDark[iconId];
            Sprite iconSprite = ImageBank.load(iconResId);
            if (!unlocked) {
                iconSprite = ImageBank.load(33);
            }
            ImageWidget iconWidget = new ImageWidget();
            iconWidget.setImage(iconSprite);
            iconWidget.setAlignment(this.iconStyle);
            row.add(iconWidget);
            // Text wraps to what is left of the column after the icon and 10 pixels. A locked row
            // measures image 33 instead.
            int remainingWidth = columnWidth - (iconSprite.getWidth() + 10);
            Container textColumn = new Container();
            textColumn.setLayout(new Margin(0, 2));
            textColumn.setLayout(Alignment.of(5, 0));
            addLabel(textColumn, this.font.wrap(remainingWidth, upgrade.name), this.font, titleIconColor, this.labelStyle);
            String descText = this.font.wrap(remainingWidth, upgrade.description);
            // The name still shows on a locked row, and only the description becomes LOCKED.
            if (!unlocked) {
                descText = "LOCKED";
            }
            addLabel(textColumn, descText, this.font, descColor, this.valueStyle);
            row.add(textColumn);
            Divider spacer = new Divider();
            spacer.setColor(-2139062144);
            contentGroup.add(spacer);
            i++;
        }
        // Lays out the rebuilt tree once, after all rows are added.
        this.menu.relayout();
    }

    @Override
    public final void onMessage(int msg, Object sender, Object param) {
        if (sender instanceof Component) {
            // Only the low byte of the id is compared, so any higher bits are ignored.
            switch (((Component) sender).getId() & 255) {
                case 1:
                    goBack();
                    break;
            }
        }
    }

    @Override
    protected final void addOverlay(Container overlay) {
        Component backButton = addBackButton(overlay);
        // Id 1 and this screen as listener route the back button's press to onMessage.
        backButton.setId(1);
        backButton.setListener(this);
    }

    @Override
    protected final void addContent(Container content) {
        // The same container becomes the menu that onShow clears and fills.
        placeAt(content, 0, 70, 0);
        this.menu = content;
    }

    @Override
    public final void drawBackground() {
        // The scrolling background passed in at construction does the drawing.
        this.background.onStop();
    }
}
