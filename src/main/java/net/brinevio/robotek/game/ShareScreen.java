/*
 * Composes a social feed post from strings in a string table, previews its headline, body and
 * footer, and posts it through SocialClient when Share is pressed. Empty strings are read as null,
 * and null parts are not shown. In the preview the display name is put before the headline and
 * "${actor}" is replaced by the user's first name. SocialClient event 15 shows a failure message
 * and event 16 returns to the screen below this one. userId is public and is not assigned here.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Screen;
import mojo.StringTable;
import mojo.TextBuilder;

public final class ShareScreen extends BaseScreen {
    /**
     * Shared by all instances and created on the first initScreen.
     */
    private static Alignment textStyle;
    public String userId;
    public String bodyText;
    public String footerText;
    private String headline;
    private String linkUrl;
    private String name;
    private String pictureUrl;
    private String shareJson;
    
    @Override
    public final void readFrom(StringTable bundle) {
        headline = readString(bundle);
        linkUrl = readString(bundle);
        name = readString(bundle);
        bodyText = readString(bundle);
        footerText = readString(bundle);
        pictureUrl = readString(bundle);
        // A positive count means an action name and link follow and are turned into shareJson;
        // otherwise shareJson stays null.
        int size = bundle.readInt();
        if (size > 0) {
            TextBuilder builder = new TextBuilder();
            String actionName = bundle.readString();
            String actionLink = bundle.readString();
            // Builds {"name":"<actionName>","link":"<actionLink>"} from the two strings exactly as
            // read.
            builder.append("{\"name\":\"").append(actionName).append("\",\"link\":\"").append(actionLink).append("\"}");
            shareJson = builder.toString();
        }
    }
    
    private static String readString(StringTable bundle) {
        String string = bundle.readString();
        // Empty text becomes null, which addContent treats as absent.
        return string.length() == 0 ? null : string;
    }
    
    @Override
    protected final void initScreen() {
        if (textStyle == null) {
            textStyle = new Alignment();
            textStyle.style = 5;
            textStyle.setPadding(8, 0);
        }
    }
    
    @Override
    public final void show() {
        super.show();
        setScreen(createScreen(0));
        SocialClient.instance.addListener(this);
    }
    
    @Override
    public final void hide() {
        SocialClient.instance.removeListener(this);
        super.hide();
    }
    
    @Override
    protected final void addContent(Container parent) {
        placeAt(parent, 40, percentOfWidth(10));
        parent.add(new Margin(16, 2));
        int width = parent.getWidth();
        Font font = Font.getFont(4);
        String displayName = SocialClient.instance.getDisplayName();
        String firstName = SocialClient.instance.getFirstName();
        if (headline != null) {
            // Headline shown as the display name, a space and the headline, e.g. "<name> reached
            // level 3".
            String headlineText = displayName + " " + headline;
            String wrappedHeadline = font.wrap(width, headlineText);
            addLabel(parent, textStyle, wrappedHeadline, font, -2345);
        }
        if (bodyText != null) {
            // The substituted text replaces bodyText, so the posted body holds the first name and
            // later passes find no placeholder left.
            bodyText = AuthDialogListener.replaceAll(bodyText, "${actor}", firstName);
            String wrappedBody = font.wrap(width, bodyText);
            addLabel(parent, textStyle, wrappedBody, font, -6254);
        }
        if (footerText != null) {
            footerText = AuthDialogListener.replaceAll(footerText, "${actor}", firstName);
            String wrappedFooter = font.wrap(width, footerText);
            addLabel(parent, textStyle, wrappedFooter, font, -6254);
        }
    }
    
    private static TextWidget addLabel(Container parent, Alignment style, String text, Font font, int color) {
        TextWidget label = new TextWidget();
        label.setStyle(style);
        label.setText(text, font);
        label.setColor(color);
        parent.add(label);
        return label;
    }
    
    @Override
    protected final void addOverlay(Container parent) {
        Component cancelButton = addCancelButton(parent);
        cancelButton.setCommand(2);
        cancelButton.setListener(this);
        Component shareButton = addHighlightButton(parent, BaseScreen.localize("Share"), ImageBank.getImage(7), -1);
        shareButton.setCommand(1);
        shareButton.setListener(this);
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        if (source == messageScreen) {
            // Events from the message overlay are passed to tickBase.
            tickBase();
        } else if (source == SocialClient.instance) {
            switch (event) {
                case 15: {
                    String text = localize("Connection Failed");
                    showMessage(text, false);
                    break;
                }
                case 16: {
                    closeMessage();
                    // After a successful post, control returns to the screen directly below this
                    // one.
                    Screen previous = GameApp.instance.below(this);
                    GameApp.instance.returnToScreen(previous);
                    break;
                }
            }
        } else if (source instanceof Component) {
            switch (((Component) source).getCommand()) {
                case 1: {
                    ScreenUtil.playClick();
                    String text = localize("Sending Post...");
                    showMessage(text, true);
                    // Parts that were read as null are passed on as null.
                    SocialClient.instance.postFeed(userId, headline, linkUrl, name, bodyText, footerText, pictureUrl, shareJson);
                    break;
                }
                case 2: {
                    goBack();
                    break;
                }
            }
        }
    }
}
