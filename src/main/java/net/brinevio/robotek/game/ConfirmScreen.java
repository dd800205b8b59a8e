package net.brinevio.robotek.game;

import mojo.App;
import mojo.Font;
import mojo.GameActivity;
import mojo.Graphics;
import mojo.Matrix;
import mojo.Sprite;
import mojo.StringTable;
import mojo.TextLabel;

/**
 * Confirmation screen with an icon, title and message. YEP opens a link and NO goes back.
 */
public final class ConfirmScreen extends BaseScreen {
    private static final Matrix buffer = new Matrix();
    private int imageId;
    private String[] choices;
    private String[] choiceActions;
    private String title3;
    private String message;
    private Sprite icon;
    private TextLabel yesText;
    private TextLabel noText;
    
    @Override
    public final void readFrom(StringTable bundle) {
        // Reads in bundle order: an image id, two string arrays, then the title and message, both
        // localized.
        imageId = bundle.readInt();
        choices = bundle.readStringArray();
        choiceActions = bundle.readStringArray();
        title3 = bundle.readString();
        String localized1 = localize(title3);
        title3 = localized1;
        message = bundle.readString();
        String localized2 = localize(message);
        message = localized2;
    }
    
    /**
     * True if any entry of choices is available; false for an empty array.
     */
    public final boolean hasPending() {
        int i = 0;
        boolean any = false;
        for (int count = choices.length; i < count; ++i) {
            String pendingId = choices[i];
            boolean available = GameActivity.isAvailable(pendingId);
            if (available) {
                any = true;
                break;
            }
        }
        return any;
    }
    
    @Override
    public final void show() {
        super.show();
        int iconId = imageId;
        // Loaded here and released in hide. drawBackground assumes the icon is non-null.
        Sprite icon = ImageBank.loadSprite(iconId);
        this.icon = icon;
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
        // Text is wrapped to 90% of the width; for example, 800 gives 720.
        int textWidth = (screenWidth * 90) / 100;
        TextLabel titleText = titleFont.createLabel();
        // yesText holds the wrapped title and noText holds the wrapped message.
        yesText = titleText;
        String title3CopyA = title3;
        String wrappedA = titleFont.wrap(textWidth, title3CopyA);
        int alignment3 = 16;
        titleText.setText(wrappedA, alignment3);
        TextLabel bodyText = bodyFont.createLabel();
        noText = bodyText;
        String messageCopyA = message;
        String wrappedB = bodyFont.wrap(textWidth, messageCopyA);
        int alignment4 = 16;
        bodyText.setText(wrappedB, alignment4);
    }
    
    @Override
    public final void drawBackground() {
        Graphics g = Graphics.instance;
        int background = 0;
        g.clear(background);
        int centerX = App.screenWidth / 2;
        Sprite icon = this.icon;
        // The baseline sits icon height + 20 px from the top. The icon is drawn above it from a
        // bottom-centre origin, and the reflection below it.
        int height = icon.getHeight() + 20;
        Matrix buffer = ConfirmScreen.buffer;
        int width = icon.getWidth();
        int iconOffsetX = -width / 2;
        int height2 = icon.getHeight();
        int iconOffsetY = -height2;
        buffer.setIdentity();
        buffer.translate(centerX << 16, height << 16);
        buffer.offset(iconOffsetX << 16, iconOffsetY << 16);
        int alpha1 = 255;
        int frameA = AuthDialogListener.replicateByte(alpha1);
        icon.setFrameId(frameA);
        icon.drawTransformed(buffer);
        // mirrored, dimmed reflection below the icon
        buffer.setIdentity();
        buffer.translate(centerX << 16, height << 16);
        buffer.scale(65536, -65536);
        buffer.offset(iconOffsetX << 16, iconOffsetY << 16);
        // 85 is a third of 255, matching the dimmer reflection.
        int alpha2 = 85;
        int frameB = AuthDialogListener.replicateByte(alpha2);
        icon.setFrameId(frameB);
        icon.drawTransformed(buffer);
        int textX = App.screenWidth / 2;
        // The title is drawn 40 px below the baseline and the message 40 px below the title.
        int textY = height + 40;
        int alignment = 20;
        yesText.draw(textX, textY, alignment);
        int noX = App.screenWidth / 2;
        int noY = textY + 40;
        int virtuallyCenter = 20;
        noText.draw(noX, noY, virtuallyCenter);
    }
    
    @Override
    protected final void addContent(Container parent) {
        // A panel with command 2, so tapping the content acts like YEP.
        Panel canvas = new Panel();
        Panel canvasCopy = canvas;
        int command = 2;
        canvasCopy.setCommand(command);
        canvasCopy.setListener(this);
        parent.add((Component) canvasCopy);
    }
    
    @Override
    protected final void addOverlay(Container parent) {
        int buttonStyle = -858993460;
        String noCopy = localize("NO");
        Component noButton = addButton(parent, noCopy, null, buttonStyle);
        int noCommand = 1;
        noButton.setCommand(noCommand);
        noButton.setListener(this);
        int yepStyle = -1;
        String yepCopy = localize("YEP!");
        Component yepButton = addHighlightButton(parent, yepCopy, null, yepStyle);
        int yepCommand = 2;
        yepButton.setCommand(yepCommand);
        yepButton.setListener(this);
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        // Every event must come from a Component; only the low 8 bits of the command are compared.
        int command = ((Component) source).getCommand();
        switch (command & 0xff) {
            case 1: {
                goBack();
                break;
            }
            case 2: {
                // choiceActions needs at least one entry.
                String url = choiceActions[0];
                int width = GameActivity.getScreenWidth();
                int height = GameActivity.getScreenHeight();
                // An 800x480 screen has a short side of 480, which is not below 480, so it keeps
                // the first link. A 320x480 screen takes the second link.
                int shortSide = Math.min(width, height);
                int length = choiceActions.length;
                // small screens use the alternative link when there is one
                if (length > 1 && shortSide < 480) {
                    int first = 1;
                    url = choiceActions[first];
                }
                GameActivity.openUrl(url);
                goBack();
                break;
            }
        }
    }
}
