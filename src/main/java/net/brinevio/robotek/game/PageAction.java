/*
 * One element of a help page: a wrapped label for kinds 19 and 20, a divider for 21, or an image
 * for 22. kind is not read here, so it must be set before readFrom, which reads a string for 19
 * and 20, an image id for 22 and nothing for 21. Any other kind reads nothing and adds nothing.
 */
package net.brinevio.robotek.game;

import mojo.Sprite;
import mojo.Resource;
import mojo.StringTable;

public final class PageAction extends Resource {
    int kind;
    private String text;
    private Sprite image;

    @Override
    public final void readFrom(StringTable st) {
        switch (this.kind) {
            case 20:
                this.text = st.readString();
                break;
            case 19:
                this.text = st.readString();
                break;
            case 22:
                // The short read here is an ImageBank image id, resolved once at load time.
                this.image = ImageBank.getImage(st.readShort());
                break;
        } 
    } 

    public final void addTo(Container container, PageStyle style) {
        switch (this.kind) {
            case 20:
                // Kind 20 uses the start font and colour with the start spacing, while kind 19 uses the
                // end font and colour with the end spacing. Both wrap.
                TextWidget textWidget1 = BaseScreen.addLabel(container, this.text, style.startFont, style.startColor, style.startAlignment);
                textWidget1.setWrap(true);
                textWidget1.setAlignment(16);
                break;
            case 19:
                TextWidget textWidget2 = BaseScreen.addLabel(container, this.text, style.endFont, style.endColor, style.endAlignment);
                textWidget2.setWrap(true);
                textWidget2.setAlignment(16);
                break;
            case 21:
                // The divider takes its spacing from the style's divider alignment.
                Divider divider = new Divider();
                divider.setStyle(style.dividerAlignment);
                container.add(divider);
                break;
            case 22:
                BaseScreen.addImage(container, this.image, -1, BaseScreen.getCachedAlignment(0, 3));
                break;
        } 
    } 
}
