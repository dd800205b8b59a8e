package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Resource;
import mojo.StringTable;

public final class PageStyle extends Resource {
    public Font startFont;
    public int startColor;
    public Font endFont;
    public int endColor;
    private int startSpacing;
    private int endSpacing;
    private int dividerSpacing;
    public Alignment endAlignment;
    public Alignment startAlignment;
    public Alignment dividerAlignment;

    @Override
    public final void readFrom(StringTable st) {
        this.startFont = Font.get(st.readShort());
        // Alpha is forced to fully opaque.
        this.startColor = st.readInt() | 0xFF000000;
        // Sizes are a percent of the font height: 50 with a 20 px font gives 10. The start
        // spacing uses the start font, while the end and divider spacings use the end font.
        this.startSpacing = st.readShort() * this.startFont.getHeight() / 100;
        this.endFont = Font.get(st.readShort());
        this.endColor = st.readInt() | 0xFF000000;
        this.endSpacing = st.readShort() * this.endFont.getHeight() / 100;
        this.dividerSpacing = st.readShort() * this.endFont.getHeight() / 100;
        this.endAlignment = createSpacing(this.endSpacing);
        this.startAlignment = createSpacing(this.startSpacing);
        this.dividerAlignment = createSpacing(this.dividerSpacing);
    } 

    /**
     * Uses the same spacing before and after.
     */
    private static Alignment createSpacing(int spacing) {
        Alignment alignment = Alignment.create(0, 3);
        alignment.spacingBefore = spacing;
        alignment.spacingAfter = spacing;
        return alignment;
    } 
}
