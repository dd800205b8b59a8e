package net.brinevio.robotek.game;

import mojo.VertexAttribute;
import mojo.Element;
import mojo.FixedMath;
import mojo.GameActivity;
import mojo.GlConstants;
import mojo.Graphics;
import mojo.Sprite;
import mojo.Matrix;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * A batch of quads from one image, kept packed in slots 0..count-1. Callers hold handles, which
 * slotOf and indexOf map to and from slots.
 */
public final class SpriteBatch extends Element {
    private Sprite sheet;
    private boolean dirty;

    private short[] xs;
    private short[] ys;
    private byte[] flags;
    private int[] colors;

    private short[] slotOf;
    private short[] indexOf;
    private GlConstants vertexFormat;
    private VertexBuffer indexBuffer;
    private VertexBuffer vertexBuffer;
    private int[] vertexData;

    private int count;

    private int dirtyFrom;
    private int dirtyTo;
    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;

    public final void setImage(Sprite paramImage, int paramInt) {
        this.sheet = paramImage;
        // fixedMul by 32768 halves the size in 16.16. A 64 px image gives 32 << 16.
        this.width = FixedMath.fixedMul(paramImage.getWidth() << 16, 32768);
        this.height = FixedMath.fixedMul(paramImage.getHeight() << 16, 32768);
        this.halfWidth = (this.width / 2);
        this.halfHeight = (this.height / 2);
    }

    /**
     * Always resets count. Arrays and buffers are replaced only when paramInt is at least the
     * current capacity.
     */
    public final void reserve(int paramInt) {
        this.count = 0;
        if (paramInt != 0) {
            if (this.vertexFormat == null) {
                this.vertexFormat = new GlConstants(new VertexAttribute[]{
                    VertexAttribute.POSITION, VertexAttribute.COLOR, VertexAttribute.TEXCOORD
                });
            }
            if ((this.slotOf == null) || (paramInt >= this.slotOf.length)) {
                this.xs = new short[paramInt];
                this.ys = new short[paramInt];
                this.flags = new byte[paramInt];
                this.colors = new int[paramInt];
                this.slotOf = new short[paramInt];
                this.indexOf = new short[paramInt];
                // indexOf starts as the identity, so slot i first hands out handle i.
                for (int i = 0; i < paramInt; i++) {
                    this.indexOf[i] = ((short) i);
                }
                this.indexBuffer = ImageBank.createQuadIndices(paramInt);
                if (this.vertexBuffer != null) {
                    this.vertexBuffer.release();
                }
                // Each quad has 4 vertices of 5 ints: x, y, colour and two texture coordinates.
                // The buffer size is in bytes.
                int j = paramInt * 5 * 4;
                Graphics localGraphics = Graphics.instance;
                this.vertexBuffer = Graphics.createBuffer(this.vertexFormat, j * 4, true);
                this.vertexData = new int[j];
                this.dirty = false;
                this.dirtyFrom = Integer.MAX_VALUE;
                this.dirtyTo = Integer.MIN_VALUE;
            }
        }
    }

    /**
     * Tracks one min..max slot range. rebuild() rewrites and uploads every slot in it, clean or
     * not.
     */
    private void markDirty(int paramInt) {
        this.dirty = true;
        this.dirtyFrom = Math.min(this.dirtyFrom, paramInt);
        this.dirtyTo = Math.max(this.dirtyTo, paramInt);
    }

    /**
     * Returns a handle, not a slot. count must be below the reserved capacity.
     */
    public final int add(int paramInt1, int paramInt2, int paramInt3) {
        int i = this.count++;
        this.xs[i] = ((short) paramInt1);
        this.ys[i] = ((short) paramInt2);
        // 0x12 decodes to cos 1 and sin 0, so the sprite starts unrotated.
        this.flags[i] = 18;
        this.colors[i] = paramInt3;
        markDirty(i);
        int j = this.indexOf[i];
        this.slotOf[j] = ((short) i);
        return j;
    }

    public final void setColor(int paramInt1, int paramInt2) {
        int i = this.slotOf[paramInt1];
        if (this.colors[i] != paramInt2) {
            this.colors[i] = paramInt2;
            markDirty(i);
        }
    }

    /**
     * Swap-remove: the last slot moves into the freed one, so slots stay packed, and the moved
     * entry's handle is repointed to its new slot.
     */
    public final void remove(int paramInt) {
        int i = --this.count;
        int j = this.slotOf[paramInt];
        if (j != i) {
            int k = this.indexOf[i];
            this.xs[j] = this.xs[i];
            this.ys[j] = this.ys[i];
            this.flags[j] = this.flags[i];
            this.colors[j] = this.colors[i];
            this.indexOf[j] = ((short) k);
            this.slotOf[k] = ((short) j);
            markDirty(j);
        }
        // -1 marks the handle as free. Its handle goes to indexOf[count], so the next add() hands
        // it out again.
        this.slotOf[paramInt] = -1;
        this.indexOf[i] = ((short) paramInt);
    }

    public final void flush() {
        rebuild();
    }

    private void rebuild() {
        if (this.dirty) {
            Texture localTexture = this.sheet.getTexture();
            int i = this.sheet.getOffsetX();
            int j = this.sheet.getOffsetY();
            int k = this.sheet.getWidth();
            int m = this.sheet.getHeight();
            int n = this.width;
            int i1 = this.height;
            int i2 = this.halfWidth;
            int i3 = this.halfHeight;
            int i4 = this.dirtyFrom;
            int i5 = this.dirtyTo;
            for (int i6 = i4; i6 <= i5; i6++) {
                int i9 = i6 * 5 * 4;
                int i7 = this.xs[i6] << 16;
                int i8 = this.ys[i6] << 16;
                int i10 = this.flags[i6];
                int i11 = this.colors[i6];
                // Each nibble minus 1 gives an integer cos and sin. For example, flags 18 give cos
                // 1 and sin 0.
                int i12 = (i10 & 0xF) - 1;
                int i13 = (i10 >> 4 & 0xF) - 1;
                // The corners are offsets of plus or minus half the size around the centre,
                // rotated by (cos, sin).
                int i14 = 0 - i2;
                int i15 = 0 - i3;
                int i16 = i14 + n;
                int i17 = i15 + i1;
                this.vertexData[(i9 + 0 + 0)] = (i7 + i12 * i14 - i13 * i15);
                this.vertexData[(i9 + 0 + 1)] = (i8 + i13 * i14 + i12 * i15);
                this.vertexData[(i9 + 5 + 0)] = (i7 + i12 * i16 - i13 * i15);
                this.vertexData[(i9 + 5 + 1)] = (i8 + i16 * i13 + i12 * i15);
                this.vertexData[(i9 + 10 + 0)] = (i7 + i12 * i14 - i13 * i17);
                this.vertexData[(i9 + 10 + 1)] = (i8 + i14 * i13 + i12 * i17);
                this.vertexData[(i9 + 15 + 0)] = (i7 + i12 * i16 - i13 * i17);
                this.vertexData[(i9 + 15 + 1)] = (i8 + i16 * i13 + i12 * i17);
                ImageBank.putColor(this.vertexData, i9 + 2, 5, i11);
                ImageBank.putTexCoords(this.vertexData, i9 + 3, 5, localTexture, i, j, k, m);
            }
            // The offset and length are in ints: 20 per slot from dirtyFrom to dirtyTo.
            int i6 = i4 * 4 * 5;
            this.vertexBuffer.upload(this.vertexData, i6, i6, (i5 - i4 + 1) * 4 * 5);
            this.dirty = false;
            // Reset to empty sentinels so the next markDirty() starts a fresh range.
            this.dirtyFrom = Integer.MAX_VALUE;
            this.dirtyTo = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void run() {
        rebuild();
    }

    public final void draw(Matrix paramMatrix) {
        // An empty batch draws nothing.
        if (this.count != 0) {
            // While dirty, a rebuild is queued on the render thread and this frame is skipped.
            if (this.dirty) {
                GameActivity.runOnRenderThread(this);
            } else {
                Graphics localGraphics = Graphics.instance;
                localGraphics.setMatrix(paramMatrix);
                // Six indices per quad, drawn as GL_TRIANGLES (4).
                int j = this.count * 6;
                int i = this.count;
                localGraphics.setColor(-1);
                localGraphics.bindTexture(this.sheet.getTexture());
                localGraphics.bindIndices(this.indexBuffer, 0);
                localGraphics.bindVertices(this.vertexBuffer, 0);
                localGraphics.drawElements(4, 0, j);
            }
        }
    }
}
