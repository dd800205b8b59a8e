package net.brinevio.robotek.game;

import mojo.Sprite;
import mojo.Resource;
import mojo.StringTable;

public final class PageAction extends Resource {
    int kind;
    private String text;
    private Sprite image;

    @Override
    public final void readFrom(StringTable paramStringTable) {
        // kind must be set before readFrom(). Kind 21 reads nothing, and unknown kinds read
        // nothing either.
        switch (this.kind) {
            case 20:
                this.text = paramStringTable.readString();
                break;
            case 19:
                this.text = paramStringTable.readString();
                break;
            case 22:
                this.image = ImageBank.getImage(paramStringTable.readShort());
                break;
        } 
    } 

    public final void addTo(Container paramContainer, PageStyle paramPageStyle) {
        switch (this.kind) {
            case 20:
                // Kind 20 uses the start font and colour with glow spacing, while kind 19 uses the
                // end font and colour with shadow spacing. Both wrap.
                TextWidget textWidget1 = BaseScreen.addLabel(paramContainer, this.text, paramPageStyle.startPalette, paramPageStyle.startColor, paramPageStyle.glow);
                textWidget1.setWrap(true);
                textWidget1.setAlignment(16);
                break;
            case 19:
                TextWidget textWidget2 = BaseScreen.addLabel(paramContainer, this.text, paramPageStyle.endPalette, paramPageStyle.endColor, paramPageStyle.shadow);
                textWidget2.setWrap(true);
                textWidget2.setAlignment(16);
                break;
            case 21:
                Divider localDivider = new Divider();
                localDivider.setStyle(paramPageStyle.outline);
                paramContainer.add(localDivider);
                break;
            case 22:
                // The image was resolved from its id when loaded.
                BaseScreen.addImage(paramContainer, this.image, -1, BaseScreen.getCachedAlignment(0, 3));
                break;
        } 
    } 
}
