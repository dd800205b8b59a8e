/*
 * Draws many copies of one sprite image as textured quads in a single indexed draw. Items sit
 * packed in parallel arrays at slots 0 to count minus 1, while callers hold stable handles. slotOf
 * maps a handle to its slot, indexOf maps a slot back to its handle, and freed handles wait in
 * indexOf past count. Changes widen a dirty slot range, and rebuild regenerates and uploads only
 * that range. setImage and reserve must run before add.
 */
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

public final class SpriteBatch extends Element {
    private Sprite sheet;
    /**
     * True while vertexData for slots dirtyFrom to dirtyTo has not yet been uploaded.
     */
    private boolean dirty;

    private short[] xs;
    private short[] ys;
    /**
     * The low nibble holds cos plus one and the high nibble sin plus one. add stores 18, which
     * gives cos 1 and sin 0, an unrotated quad.
     */
    private byte[] flags;
    private int[] colors;

    private short[] slotOf;
    private short[] indexOf;
    private GlConstants vertexFormat;
    private VertexBuffer indexBuffer;
    private VertexBuffer vertexBuffer;
    private int[] vertexData;

    private int count;

    /**
     * Inclusive dirty slot range. It is reset to MAX_VALUE and MIN_VALUE when nothing is dirty, so
     * the first markDirty sets both ends.
     */
    private int dirtyFrom;
    private int dirtyTo;
    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;

    public final void setImage(Sprite image, int unused) {
        this.sheet = image;
        // width and height are 16.16 values made from the image size through fixedMul with 32768.
        // Their halves centre each quad on its point.
        this.width = FixedMath.fixedMul(image.getWidth() << 16, 32768);
        this.height = FixedMath.fixedMul(image.getHeight() << 16, 32768);
        this.halfWidth = (this.width / 2);
        this.halfHeight = (this.height / 2);
    }

    /**
     * Always resets count. Arrays and buffers are replaced only when capacity is at least the
     * current capacity.
     */
    public final void reserve(int capacity) {
        this.count = 0;
        // A zero capacity only resets count and keeps any existing arrays and buffers.
        if (capacity != 0) {
            if (this.vertexFormat == null) {
                this.vertexFormat = new GlConstants(new VertexAttribute[]{
                    VertexAttribute.POSITION, VertexAttribute.COLOR, VertexAttribute.TEXCOORD
                });
            }
            if ((this.slotOf == null) || (capacity >= this.slotOf.length)) {
                this.xs = new short[capacity];
                this.ys = new short[capacity];
                this.flags = new byte[capacity];
                this.colors = new int[capacity];
                this.slotOf = new short[capacity];
                this.indexOf = new short[capacity];
                for (int i = 0; i < capacity; i++) {
                    this.indexOf[i] = ((short) i);
                }
                this.indexBuffer = ImageBank.createQuadIndices(capacity);
                if (this.vertexBuffer != null) {
                    this.vertexBuffer.release();
                }
                // Four vertices per quad and five ints per vertex: x, y, colour and two texture
                // coordinates. Capacity 100 gives 2000 ints, or 8000 bytes.
                int size = capacity * 5 * 4;
                this.vertexBuffer = Graphics.createBuffer(this.vertexFormat, size * 4, true);
                this.vertexData = new int[size];
                this.dirty = false;
                this.dirtyFrom = Integer.MAX_VALUE;
                this.dirtyTo = Integer.MIN_VALUE;
            }
        }
    }

    private void markDirty(int slot) {
        this.dirty = true;
        this.dirtyFrom = Math.min(this.dirtyFrom, slot);
        this.dirtyTo = Math.max(this.dirtyTo, slot);
    }

    public final int add(int x, int y, int color) {
        // There is no bounds check, so count must stay below the reserved capacity. The handle is
        // whatever indexOf holds at this slot, which after removals is a recycled handle.
        int slot = this.count++;
        this.xs[slot] = ((short) x);
        this.ys[slot] = ((short) y);
        this.flags[slot] = 18;
        this.colors[slot] = color;
        markDirty(slot);
        int handle = this.indexOf[slot];
        this.slotOf[handle] = ((short) slot);
        return handle;
    }

    public final void setColor(int handle, int color) {
        int slot = this.slotOf[handle];
        if (this.colors[slot] != color) {
            this.colors[slot] = color;
            markDirty(slot);
        }
    }

    /**
     * Moves the last item into the freed slot so live items stay packed. For example, after adding
     * handles 0, 1 and 2, removing handle 0 moves handle 2 to slot 0 and parks handle 0 at
     * indexOf[2], so the next add returns handle 0 again.
     */
    public final void remove(int handle) {
        int last = --this.count;
        int slot = this.slotOf[handle];
        if (slot != last) {
            int movedHandle = this.indexOf[last];
            this.xs[slot] = this.xs[last];
            this.ys[slot] = this.ys[last];
            this.flags[slot] = this.flags[last];
            this.colors[slot] = this.colors[last];
            this.indexOf[slot] = ((short) movedHandle);
            this.slotOf[movedHandle] = ((short) slot);
            markDirty(slot);
        }
        // The freed handle must not be used until add returns it again. The old last slot needs no
        // dirty mark, because draw covers only count quads.
        this.slotOf[handle] = -1;
        this.indexOf[last] = ((short) handle);
    }

    public final void flush() {
        // Rebuilds on the calling thread, whereas draw posts the rebuild to the render thread.
        rebuild();
    }

    private void rebuild() {
        if (this.dirty) {
            Texture texture = this.sheet.getTexture();
            int sourceX = this.sheet.getOffsetX();
            int sourceY = this.sheet.getOffsetY();
            int sourceWidth = this.sheet.getWidth();
            int sourceHeight = this.sheet.getHeight();
            int quadWidth = this.width;
            int quadHeight = this.height;
            int halfW = this.halfWidth;
            int halfH = this.halfHeight;
            int from = this.dirtyFrom;
            int to = this.dirtyTo;
            for (int slot = from; slot <= to; slot++) {
                int base = slot * 5 * 4;
                int centerX = this.xs[slot] << 16;
                int centerY = this.ys[slot] << 16;
                int flag = this.flags[slot];
                int color = this.colors[slot];
                // cos and sin are whole multipliers on the 16.16 corner offsets. With flag 18 the
                // left edge is centerX - halfW.
                int cos = (flag & 0xF) - 1;
                int sin = (flag >> 4 & 0xF) - 1;
                int left = 0 - halfW;
                int top = 0 - halfH;
                int right = left + quadWidth;
                int bottom = top + quadHeight;
                // Corners are written left-top, right-top, left-bottom, right-bottom at 5-int
                // strides, with positions at +0 and +1.
                this.vertexData[(base + 0 + 0)] = (centerX + cos * left - sin * top);
                this.vertexData[(base + 0 + 1)] = (centerY + sin * left + cos * top);
                this.vertexData[(base + 5 + 0)] = (centerX + cos * right - sin * top);
                this.vertexData[(base + 5 + 1)] = (centerY + right * sin + cos * top);
                this.vertexData[(base + 10 + 0)] = (centerX + cos * left - sin * bottom);
                this.vertexData[(base + 10 + 1)] = (centerY + left * sin + cos * bottom);
                this.vertexData[(base + 15 + 0)] = (centerX + cos * right - sin * bottom);
                this.vertexData[(base + 15 + 1)] = (centerY + right * sin + cos * bottom);
                ImageBank.putColor(this.vertexData, base + 2, 5, color);
                ImageBank.putTexCoords(this.vertexData, base + 3, 5, texture, sourceX, sourceY, sourceWidth, sourceHeight);
            }
            // Uploads only the dirty range: slots 2 to 3 give offset 40 and 40 ints.
            int offset = from * 4 * 5;
            this.vertexBuffer.upload(this.vertexData, offset, offset, (to - from + 1) * 4 * 5);
            this.dirty = false;
            this.dirtyFrom = Integer.MAX_VALUE;
            this.dirtyTo = Integer.MIN_VALUE;
        }
    }

    @Override
    public final void run() {
        rebuild();
    }

    public final void draw(Matrix matrix) {
        if (this.count != 0) {
            if (this.dirty) {
                // While dirty, the rebuild is posted to the render thread through run and nothing
                // is drawn. Drawing resumes once rebuild clears dirty.
                GameActivity.runOnRenderThread(this);
            } else {
                Graphics graphics = Graphics.instance;
                graphics.setMatrix(matrix);
                // Six indices per quad, drawn as GL_TRIANGLES (mode 4).
                int indexCount = this.count * 6;
                graphics.setColor(-1);
                graphics.bindTexture(this.sheet.getTexture());
                graphics.bindIndices(this.indexBuffer, 0);
                graphics.bindVertices(this.vertexBuffer, 0);
                graphics.drawElements(4, 0, indexCount);
            }
        }
    }
}
