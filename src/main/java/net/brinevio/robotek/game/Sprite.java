/*
 * Holds a 2D placement read from the data table: position, scale, rotation as 16.16 cosine and
 * sine, colour, depth and visibility. It keeps a transform matrix in step with these values. The
 * position, scale and rotation setters rewrite the matching part of the matrix right away, while
 * depth, tag, colour and visibility are only stored. onStart and onStop are empty hooks for
 * subclasses.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.FixedMath;
import mojo.Matrix;
import mojo.StringTable;

public class Sprite extends Resource {
    Sprite parent;
    protected int x;
    protected int y;
    protected Matrix transform = new Matrix();
    protected int depth;
    protected int color = -1;
    protected boolean visible = true;
    private int tag;
    private int scaleX = 65536;
    private int scaleY = 65536;
    /**
     * Rotation is kept as cosine and sine so setSize can rebuild the matrix without the angle.
     */
    private int cos = 65536;
    private int sin = 0;

    @Override
    public void readFrom(StringTable dataFile) {
        this.scaleX = dataFile.readInt();
        this.scaleY = dataFile.readInt();
        int angle = FixedMath.degToRad(dataFile.readShort());
        // An angle of 0 skips the trig calls and stores the identity rotation directly.
        if (angle == 0) {
            this.cos = 65536;
            this.sin = 0;
        } else {
            this.cos = FixedMath.cos(angle);
            this.sin = FixedMath.sin(angle);
        }
        this.x = dataFile.readInt();
        this.y = dataFile.readInt();
        this.color = dataFile.readInt();
        this.depth = dataFile.readByte();
        this.visible = dataFile.readBoolean();
        applyTransform();
    }

    public final int getTag() {
        return this.tag;
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    // replaces the top byte of the colour
    public final void setAlpha(int alpha) {
        this.color = (alpha << 24) | (this.color & 16777215);
    }

    public final void setScale(int scale) {
        setSize(scale, scale);
    }

    public final void setSize(int scaleX, int scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        // Rotation is kept and only the scale changes. setRotation does the reverse.
        this.transform.setRotationScale(this.cos, this.sin, scaleX, scaleY);
    }

    public final void setRotation(int angle) {
        this.cos = FixedMath.cos(angle);
        this.sin = FixedMath.sin(angle);
        this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.transform.setOffset(x, y);
    }

    public final void setDepth(int depth) {
        this.depth = depth;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    private void applyTransform() {
        this.transform.setOffset(this.x, this.y);
        this.transform.setRotationScale(this.cos, this.sin, this.scaleX, this.scaleY);
    }

    public void onStart() {}

    public void onStop() {}

    /**
     * Copies placement and appearance but not parent, then rebuilds this sprite's own matrix from
     * the copied values.
     */
    protected final void copyFrom(Sprite src) {
        this.scaleX = src.scaleX;
        this.scaleY = src.scaleY;
        this.cos = src.cos;
        this.sin = src.sin;
        this.x = src.x;
        this.y = src.y;
        this.tag = src.tag;
        this.color = src.color;
        this.depth = src.depth;
        this.visible = src.visible;
        applyTransform();
    }
}
