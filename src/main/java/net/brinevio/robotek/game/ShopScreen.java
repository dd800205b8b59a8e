/*
 * Shows nine item slots in a three-by-three grid; the player picks one and spends coins to raise
 * its count. attach must supply the player state and the background before the screen is shown,
 * and onShow reloads counts and coins from that state. Button taps arrive through onAction and
 * presses on the two ButtonBar regions through the touch handlers. Both end in handleAction, which
 * decodes a tag into select, insert or back. Each insert moves one coin from upgradePoints into
 * the selected item's counter.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.TextLabel;
import mojo.Resource;

public final class ShopScreen extends BaseScreen {
    /**
     * Resource ids of the nine slot entries in grid order, three per row.
     */
    private static final int[] slotIds = new int[]{33, 34, 35, 27, 28, 29, 30, 31, 32};
    private Scene root;
    private PlayerState gameState;
    private ButtonBar regions = new ButtonBar(2);

    private SlotButton[] slots;
    private Component insertButton;
    private SlotButton selected;
    private TextWidget summaryLabel;
    private ScrollingBackground background;
    private TextLabel coinsLabel;
    /**
     * Region pressed on touch-down, or 0 when none is pressed; drags reach the base screen only
     * while it is 0.
     */
    private int mode;

    @Override
    public final void onTouchDown(int x, int y) {
        // A press on a ButtonBar region is held for onTouchUp instead of reaching the base screen.
        int region = this.regions.hitTest(x, y);
        if (region != -1) {
            this.mode = region;
        } else {
            super.onTouchDown(x, y);
        }
    }

    @Override
    public final void onTouchMove(int x, int y) {
        if (this.mode == 0) {
            super.onTouchMove(x, y);
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // The action fires only when the finger lifts on the same region it pressed. Any other
        // release resets mode and passes the event on.
        int region = this.regions.hitTest(x, y);
        if (region == this.mode) {
            this.mode = 0;
            this.handleAction(region);
        } else {
            this.mode = 0;
            super.onTouchUp(x, y);
        }
    }

    @Override
    public final void drawBackground() {
        this.background.onStop();
        this.coinsLabel.draw(screenWidth / 2, 24, 20);
    }

    @Override
    public final void onShow() {
        super.onShow();
        // The selection is cleared on every show, so the insert button starts disabled and the
        // summary hidden.
        this.selected = null;
        this.refreshCoins();
        for (int n = 0; n < this.slots.length; ++n) {
            SlotButton slot = this.slots[n];
            int itemId = slot.info.id;
            slot.setCount(this.gameState.counters[itemId]);
        }
        this.refreshSlots();
        this.updateInsert();
    }

    @Override
    protected final void initScreen() {
        Scene scene = createScreen(0);
        this.root = scene;
        setScreen(scene);
    }

    @Override
    protected final void addOverlay(Container container) {
        Component backButton = addBackButton(container);
        backButton.setTag(1);
        backButton.setListener(this);
        Component button = addHighlightButton(container, "INSERT", null, -1);
        this.insertButton = button;
        button.setTag(3);
        this.insertButton.setListener(this);
        // Stays disabled until a slot is selected; updateInsert decides after each change.
        this.insertButton.setEnabled(false);
    }

    @Override
    protected final void addContent(Container container) {
        placeAt(container, 16, 0, 0);
        container.setLayout(new Margin(20, 2));
        container.setAlignment(getCachedAlignment(0, 0));
        this.coinsLabel = Font.get(3).createLabel();
        Font font = Font.get(0);
        Alignment rowAlignment = getCachedAlignment(0, 3);
        this.slots = new SlotButton[9];
        // Each slot's tag packs its index above the action code 2, so slot 5 gets 5 << 8 | 2 =
        // 1282.
        for (int n = 0; n < 9; ++n) {
            TextEntry entry = (TextEntry) Resource.lookup(slotIds[n]);
            SlotButton button = new SlotButton();
            button.bind(entry);
            button.setTag(n << 8 | 2);
            button.setListener(this);
            this.slots[n] = button;
        }
        // Runs after all nine are bound, so the shared cell size fits the widest name, sprite and
        // count.
        SlotButton.layoutAll(this.slots);
        int index = 0;
        for (int row = 0; row < 3; ++row) {
            Container rowContainer = new Container();
            rowContainer.setLayout(new Margin(20, 1));
            rowContainer.setAlignment(rowAlignment);
            for (int column = 0; column < 3; ++column) {
                rowContainer.add(this.slots[index]);
                index++;
            }
            container.add(rowContainer);
        }
        Alignment labelAlignment = Alignment.create(5, 5);
        labelAlignment.gap = 40;
        this.summaryLabel = addLabel(container, "", font, -1, rowAlignment);
        this.summaryLabel.setVisible(true);
        this.summaryLabel.setBackColor(16);
        this.summaryLabel.setAlignment(labelAlignment);
    }

    private void refreshCoins() {
        int coins = this.gameState.upgradePoints;
        TextBuilder text = ScreenUtil.buffer;
        text.clear();
        NumberFormat.appendInt(text, coins);
        text.appendChar(' ');
        text.append("COINS");
        this.coinsLabel.setText(text, 0);
    }

    private void updateInsert() {
        boolean enabled = false;
        if (this.selected != null) {
            int itemId = this.selected.info.id;
            // Insertion is enabled only while the item's counter is below 10 and at least one coin
            // remains.
            enabled = this.gameState.counters[itemId] < 10 && this.gameState.upgradePoints > 0;
        }
        this.insertButton.setEnabled(enabled);
    }

    private void refreshSlots() {
        for (int n = 0; n < this.slots.length; ++n) {
            SlotButton slot = this.slots[n];
            // Marking the selected slot transparent makes SlotButton.draw give it the highlight
            // panel.
            slot.setTransparent(slot == this.selected);
        }
        if (this.selected == null) {
            this.summaryLabel.setEnabled(false);
        } else {
            this.summaryLabel.setEnabled(true);
            this.summaryLabel.setTextId(this.selected.info.color);
            this.summaryLabel.setText(this.selected.info.summary);
            this.summaryLabel.relayout();
        }
    }

    @Override
    public final void onAction(int id, Object source, Object data) {
        if (!(source instanceof Component)) {
            return;
        }
        this.handleAction(((Component) source).getTag());
    }

    // the low byte is the action, the bits above it the slot index
    private void handleAction(int tag) {
        switch (tag & 0xFF) {
            case 2: {
                // Tag 1282 gives action 1282 & 0xFF = 2 and slot 1282 >> 8 = 5.
                this.selected = this.slots[tag >> 8];
                this.refreshSlots();
                this.updateInsert();
                return;
            }
            case 3: {
                // The counter and coins change only while the insert button reports pressed. The
                // new count, the coin label and the enabled state are then refreshed.
                if (this.insertButton.isPressed()) {
                    SlotButton current = this.selected;
                    int itemId = current.info.id;
                    this.gameState.counters[itemId]++;
                    this.gameState.upgradePoints--;
                    current.setCount(this.gameState.counters[itemId]);
                    this.refreshCoins();
                    this.updateInsert();
                    ScreenUtil.playSound(412);
                    return;
                }
                return;
            }
            case 1: {
                this.back();
                return;
            }
        }
    }

    /**
     * Must be called before the screen is shown, because onShow, drawing and inserting all read
     * these two objects.
     */
    public final void attach(ScrollingBackground background, PlayerState gameState) {
        this.background = background;
        this.gameState = gameState;
    }
}
