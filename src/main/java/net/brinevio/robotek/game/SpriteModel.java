/*
 * Builds a static picture out of many atlas frames and draws it in one call. readFrom loads each
 * part's position, angle, scale and frame, scaling positions from a 1024 by 600 layout to the
 * screen. build runs once and turns every part into a rotated, scaled quad of texture-mapped
 * vertices in a GPU buffer, recording a bounding box. draw skips the whole model when that box,
 * moved by the given transform, lies off screen.
 */
package net.brinevio.robotek.game;

import mojo.Figure;
import mojo.FixedMath;
import mojo.Graphics;
import mojo.GlConstants;
import mojo.Resource;
import mojo.Bounds;
import mojo.StringTable;
import mojo.Matrix;
import mojo.Texture;
import mojo.VertexAttribute;
import mojo.VertexBuffer;

public final class SpriteModel extends Resource {
    private Texture texture;
    private int atlasId;
    private byte[] frames;
    private short[] xs;
    private VertexBuffer buffer;
    private short[] ys;
    /**
     * Shared scratch rectangle that draw fills with the transformed box.
     */
    private static Bounds tmpRect = new Bounds();
    private byte[] angles;
    private short[] scales;
    private int maxX;
    private GlConstants bufferFormat;
    private int maxY;
    private int minX;
    private int minY;
    private VertexBuffer mesh;

    @Override
    public final void readFrom(StringTable reader) {
        this.atlasId = reader.readInt();
        int count = reader.readInt();
        this.xs = new short[count];
        this.ys = new short[count];
        this.angles = new byte[count];
        this.scales = new short[count];
        this.frames = new byte[count];
        for (int n = 0; n < count; ++n) {
            int rawX = reader.readInt();
            int rawY = reader.readInt();
            // A part at rawX 512 on an 800-wide screen lands at 800 * 512 / 1024 = 400.
            this.xs[n] = (short) ((GameApp.screenWidth * rawX) / 1024);
            this.ys[n] = (short) ((GameApp.screenHeight * rawY) / 600);
            // Angles are whole degrees held in a signed byte, so -128 to 127; scales are
            // percentages.
            this.angles[n] = (byte) reader.readByte();
            this.scales[n] = (short) reader.readInt();
            this.frames[n] = (byte) reader.readByte();
        }
    }

    /**
     * Later calls return at once because mesh is already set. The texture and quads come from the
     * figure named by atlasId.
     */
    public final void build() {
        if (this.mesh != null) {
            return;
        }
        int count = this.xs.length;
        if (this.bufferFormat == null) {
            VertexAttribute[] attributes = new VertexAttribute[]{VertexAttribute.POSITION, VertexAttribute.TEXCOORD};
            this.bufferFormat = new GlConstants(attributes);
        }
        this.mesh = ImageBank.createBatch(count);
        if (this.buffer != null) {
            this.buffer.release();
        }
        // Each part takes 16 ints: four corners, each x, y, u, v. The vertex buffer size is given
        // in bytes, four per int.
        int size = count * 16;
        this.buffer = Graphics.createVertexBuffer(this.bufferFormat, size * 4, false);
        int[] writeBuffer = new int[size];
        Figure figure = Figure.get(this.atlasId);
        this.texture = figure.getShape().getTexture();
        int partCount = this.xs.length;
        int index = 0;
        int offset = 0;
        while (index < partCount) {
            int xVal = this.xs[index];
            int yVal = this.ys[index];
            int angle = this.angles[index];
            int scale = this.scales[index];
            int frameId = this.frames[index];
            Bounds rect = figure.transformPart(0, frameId);
            // The frame's rectangle is in 16.16; its corners become whole pixels relative to the
            // part's origin.
            int left = rect.x >> 16;
            int top = rect.y >> 16;
            int right = rect.x + rect.width >> 16;
            int bottom = rect.y + rect.height >> 16;
            Bounds partBounds = figure.getPartBounds(0, frameId);
            // degrees to 16.16 fixed-point radians
            int radians = angle * 205888 / 180;
            // At 90 degrees radians is 102944. cos and sin come back in 16.16; scale 100 leaves
            // them unchanged and 50 halves them.
            int cos = FixedMath.cos(radians);
            int sin = FixedMath.sin(radians);
            int scaledCos = cos * scale / 100;
            int scaledSin = sin * scale / 100;
            int originX = xVal << 16;
            int originY = yVal << 16;
            // Each corner is rotated and scaled about the part's origin as x' = cos*x - sin*y and
            // y' = sin*x + cos*y. The results stay in 16.16 because the pixel offsets are whole
            // numbers.
            writeBuffer[offset + 0] = originX + (scaledCos * left - scaledSin * top);
            writeBuffer[offset + 1] = originY + (scaledSin * left + scaledCos * top);
            writeBuffer[offset + 4] = originX + (scaledCos * right - scaledSin * top);
            writeBuffer[offset + 5] = originY + (scaledCos * top + scaledSin * right);
            writeBuffer[offset + 8] = originX + (scaledCos * left - scaledSin * bottom);
            writeBuffer[offset + 9] = originY + (scaledSin * left + scaledCos * bottom);
            writeBuffer[offset + 12] = originX + (scaledCos * right - scaledSin * bottom);
            writeBuffer[offset + 13] = originY + (scaledSin * right + scaledCos * bottom);
            // Texture coordinates fill ints 2 and 3 of each corner, with a stride of 4, taken from
            // the frame's bounds in the atlas.
            ImageBank.writeQuad(writeBuffer, offset + 2, 4, this.texture, partBounds.x, partBounds.y, partBounds.width, partBounds.height);
            ++index;
            offset += 16;
        }
        this.buffer.upload(writeBuffer, 0, 0, partCount * 16);
        // Starting at the int extremes lets the first corner set all four bounds.
        int lowX = 0x7FFFFFFF;
        int lowY = 0x7FFFFFFF;
        int highX = 0x80000000;
        int highY = 0x80000000;
        int position = 0;
        for (int n = 0; n < partCount; ++n) {
            // Only the first corner of each quad, ints 0 and 1 of its 16, feeds the box.
            int pointX = writeBuffer[position];
            int pointY = writeBuffer[position + 1];
            lowX = Math.min(lowX, pointX);
            lowY = Math.min(lowY, pointY);
            highX = Math.max(highX, pointX);
            highY = Math.max(highY, pointY);
            position += 16;
        }
        this.minX = lowX;
        this.maxX = highX;
        this.minY = lowY;
        this.maxY = highY;
    }

    public final void draw(Matrix transform) {
        Bounds rect = SpriteModel.tmpRect;
        AuthDialogListener.transformBounds(rect, transform, this.minX, this.minY, this.maxX, this.maxY);
        int screenRight = GameApp.screenWidth << 16;
        int screenBottom = GameApp.screenHeight << 16;
        // The model is drawn if any part of the box lies within 0 to the screen size in 16.16, and
        // touching an edge still counts.
        boolean overlaps = !((rect.x + rect.width) < 0 || screenRight < rect.x || rect.y + rect.height < 0 || screenBottom < rect.y);
        if (overlaps) {
            Graphics graphics = Graphics.instance;
            // drawTriangles gets six entries per part, for two triangles per quad.
            int vertexCount = this.xs.length * 6;
            graphics.setTransform(transform);
            graphics.bindTexture(this.texture);
            graphics.bindIndices(this.mesh, 0);
            graphics.bindVertices(this.buffer, 0);
            graphics.drawTriangles(4, 0, vertexCount);
        }
    }
}
