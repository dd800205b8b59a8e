package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Resource;
import mojo.StringTable;

public final class PageStyle extends Resource {
    public Font startPalette;
    public int startColor;
    public Font endPalette;
    public int endColor;
    private int glowSize;
    private int shadowSize;
    private int outlineSize;
    public Alignment shadow;
    public Alignment glow;
    public Alignment outline;

    @Override
    public final void readFrom(StringTable st) {
        this.startPalette = Font.get(st.readShort());
        // Alpha is forced to fully opaque.
        this.startColor = st.readInt() | 0xFF000000;
        // Sizes are a percent of the font height: 50 with a 20 px font gives 10. Glow uses the
        // start font, while shadow and outline use the end font.
        this.glowSize = st.readShort() * this.startPalette.getHeight() / 100;
        this.endPalette = Font.get(st.readShort());
        this.endColor = st.readInt() | 0xFF000000;
        this.shadowSize = st.readShort() * this.endPalette.getHeight() / 100;
        this.outlineSize = st.readShort() * this.endPalette.getHeight() / 100;
        this.shadow = createSprite(this.shadowSize);
        this.glow = createSprite(this.glowSize);
        this.outline = createSprite(this.outlineSize);
    } 

    /**
     * Uses the same spacing before and after.
     */
    private static Alignment createSprite(int spacing) {
        Alignment sprite = Alignment.create(0, 3);
        sprite.spacingBefore = spacing;
        sprite.spacingAfter = spacing;
        return sprite;
    } 
}
