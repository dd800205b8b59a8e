/*
 * Asks the user to confirm opening a link, showing an icon with a mirrored reflection, a title and
 * a message read from a string table. readFrom loads the data, initScreen wraps the texts, and
 * show and hide own the icon sprite. The confirm button and the content panel both send command 2,
 * which opens the first URL, or the second one on small screens when it exists, and then returns.
 * Command 1 returns without opening anything. isInstalled lets callers check whether any entry of
 * choices is available.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.Font;
import mojo.GameActivity;
import mojo.Graphics;
import mojo.Matrix;
import mojo.Sprite;
import mojo.StringTable;
import mojo.TextLabel;

public final class ConfirmScreen extends BaseScreen {
    private static final Matrix transform = new Matrix();
    private int imageId;
    /**
     * Entries passed to GameActivity.isAvailable by isInstalled.
     */
    private String[] choices;
    /**
     * Index 0 is the default link; index 1, when present, is used on small screens.
     */
    private String[] urls;
    private String title3;
    private String message;
    private Sprite icon;
    private TextLabel titleLabel;
    private TextLabel messageLabel;
    
    @Override
    public final void readFrom(StringTable bundle) {
        imageId = bundle.readInt();
        choices = bundle.readStringArray();
        urls = bundle.readStringArray();
        title3 = localize(bundle.readString());
        message = localize(bundle.readString());
    }
    
    /**
     * True if the app of any entry of choices is installed; false for an empty array.
     */
    public final boolean isInstalled() {
        int i = 0;
        boolean any = false;
        for (int count = choices.length; i < count; ++i) {
            if (GameActivity.isAvailable(choices[i])) {
                any = true;
                break;
            }
        }
        return any;
    }
    
    @Override
    public final void show() {
        super.show();
        // Loaded here and released in hide. drawBackground assumes the icon is non-null.
        icon = ImageBank.loadSprite(imageId);
    }
    
    @Override
    public final void hide() {
        super.hide();
        icon.release();
        icon = null;
    }
    
    @Override
    protected final void initScreen() {
        super.initScreen();
        Font bodyFont = Font.getFont(4);
        Font titleFont = Font.getFont(3);
        // Text is wrapped to 90 percent of the screen width, e.g. 720 px on an 800 px screen.
        int textWidth = (screenWidth * 90) / 100;
        titleLabel = titleFont.createLabel();
        titleLabel.setText(titleFont.wrap(textWidth, title3), 16);
        messageLabel = bodyFont.createLabel();
        messageLabel.setText(bodyFont.wrap(textWidth, message), 16);
    }
    
    @Override
    public final void drawBackground() {
        Graphics g = Graphics.instance;
        g.clear(0);
        int centerX = App.screenWidth / 2;
        // Puts the icon's bottom edge 20 px below its own height from the top; the icon is
        // anchored at its bottom centre.
        int baseline = icon.getHeight() + 20;
        int iconOffsetX = -icon.getWidth() / 2;
        int iconOffsetY = -icon.getHeight();
        transform.setIdentity();
        transform.translate(centerX << 16, baseline << 16);
        transform.offset(iconOffsetX << 16, iconOffsetY << 16);
        icon.setTint(AuthDialogListener.replicateByte(255));
        icon.drawTransformed(transform);
        // mirrored, dimmed reflection below the icon
        transform.setIdentity();
        transform.translate(centerX << 16, baseline << 16);
        transform.scale(65536, -65536);
        transform.offset(iconOffsetX << 16, iconOffsetY << 16);
        icon.setTint(AuthDialogListener.replicateByte(85));
        icon.drawTransformed(transform);
        int textX = App.screenWidth / 2;
        // Title 40 px below the icon's bottom edge and message 40 px below that, both centred
        // horizontally.
        int textY = baseline + 40;
        titleLabel.draw(textX, textY, 20);
        messageLabel.draw(App.screenWidth / 2, textY + 40, 20);
    }
    
    @Override
    protected final void addContent(Container parent) {
        Panel panel = new Panel();
        // The content panel sends the same command as the confirm button, so it acts as confirm
        // too.
        panel.setCommand(2);
        panel.setListener(this);
        parent.add(panel);
    }
    
    @Override
    protected final void addOverlay(Container parent) {
        Component noButton = addButton(parent, localize("NO"), null, -858993460);
        noButton.setCommand(1);
        noButton.setListener(this);
        Component yepButton = addHighlightButton(parent, localize("YEP!"), null, -1);
        yepButton.setCommand(2);
        yepButton.setListener(this);
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        // The cast assumes every event comes from a Component; only the low 8 bits of the command
        // are checked.
        int command = ((Component) source).getCommand();
        switch (command & 0xff) {
            case 1: {
                goBack();
                break;
            }
            case 2: {
                // urls needs at least one entry.
                String url = urls[0];
                int width = GameActivity.getScreenWidth();
                int height = GameActivity.getScreenHeight();
                // Uses the shorter side, e.g. 800x480 gives 480, which keeps the default link,
                // while 480x320 gives 320 and picks urls[1].
                int shortSide = Math.min(width, height);
                // small screens use the alternative link when there is one
                if (urls.length > 1 && shortSide < 480) {
                    url = urls[1];
                }
                GameActivity.openUrl(url);
                goBack();
                break;
            }
        }
    }
}
