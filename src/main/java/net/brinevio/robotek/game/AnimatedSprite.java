package net.brinevio.robotek.game;

import mojo.Element;
import mojo.Figure;
import mojo.Matrix;

public final class AnimatedSprite extends Element {
    private Figure image;
    private int side;
    public UnitInfo source;
    public int tier;
    public int cost;
    public int frame;
    public int x;
    public int y;
    private static final int[] figureIds = new int[]{
         0, 1, 4, 5, 3
    };

    public final void draw() {
        // Parts are laid out three per side. For example, side 1 with frame 2 draws part 5.
        int i = this.side * 3 + this.frame;
        Matrix matrix = ScreenUtil.layerOne;
        // Screen coordinates are converted to 16.16 fixed point.
        matrix.setTranslation(this.x << 16, this.y << 16);
        this.image.drawPart(0, i, matrix);
    } 

    public final void setup(UnitInfo info, int side) {
        this.source = info;
        this.side = side;
        this.tier = info.tier;
        this.cost = info.cost;
        this.frame = 0;
        // tier must be between 10 and 14 to index figureIds.
        this.image = Figure.get(figureIds[info.tier - 10]);
    }
}
