package net.brinevio.robotek.game;

import mojo.Element;
import mojo.Figure;
import mojo.Matrix;

public final class AnimatedSprite extends Element {
    private Figure image;
    private int dir;
    public UnitInfo source;
    public int cols;
    public int rows;
    public int frame;
    public int x;
    public int y;
    private static final int[] frameMap = new int[]{
         0, 1, 4, 5, 3
    };

    public final void draw() {
        // Parts are laid out three per direction. For example, dir 2 with frame 1 draws part 7.
        int i = this.dir * 3 + this.frame;
        Matrix localMatrix = ScreenUtil.layerOne;
        // Screen coordinates are converted to 16.16 fixed point.
        localMatrix.setTranslation(this.x << 16, this.y << 16);
        this.image.drawPart(0, i, localMatrix);
    } 

    public final void setup(UnitInfo paramUnitInfo, int paramInt) {
        this.source = paramUnitInfo;
        this.dir = paramInt;
        this.cols = paramUnitInfo.tier;
        this.rows = paramUnitInfo.cost;
        this.frame = 0;
        // tier must be between 10 and 14 to index frameMap.
        this.image = Figure.get(frameMap[paramUnitInfo.tier - 10]);
    }
}
