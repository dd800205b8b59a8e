package net.brinevio.robotek.game;

import mojo.GlConstants;
import mojo.Graphics;
import mojo.VertexAttribute;
import mojo.VertexBuffer;

/**
 * Draws a rectangular frame with a 4-unit border as a single triangle strip.
 * The color stays at -1.
 */
public final class Tile {
    /**
     * Shared by every Tile and overwritten by each constructor, so it only ever holds the frame of
     * the most recently built tile.
     */
    private static int[] vertices;
    private VertexBuffer vertexBuffer;
    private int width;
    private int height;
    private int color;

    public Tile() {
        this.color = -1;
    }

    public Tile(int width, int height, int unused) {
        this.color = -1;
        this.width = width;
        this.height = height;
        // Sizes become 16.16 fixed point; a width of 10 becomes 655360.
        int x1 = width << 16;
        int y1 = height << 16;

        // Triangle strip vertex data as x, y pairs in 16.16 fixed point
        if (vertices == null) {
            vertices = new int[32];
        }
        int[] v = vertices;
        // The 4-unit frame thickness in 16.16, so 262144.
        int border = 4 << 16;
        v[0] = 0;           v[1] = 0;           v[2] = 0;            v[3] = border;
        v[4] = x1;          v[5] = 0;           v[6] = x1;           v[7] = border;
        v[8] = x1;          v[9] = border;      v[10] = x1 - border; v[11] = border;
        v[12] = x1;         v[13] = y1;         v[14] = x1 - border; v[15] = y1;
        v[16] = x1 - border; v[17] = y1;        v[18] = x1 - border; v[19] = y1 - border;
        v[20] = 0;          v[21] = y1;         v[22] = 0;           v[23] = y1 - border;
        v[24] = 0;          v[25] = y1 - border; v[26] = border;     v[27] = y1 - border;
        v[28] = 0;          v[29] = border;     v[30] = border;      v[31] = border;

        if (this.vertexBuffer == null) {
            // Sized in bytes: 32 ints of 4 bytes each gives 128. The vertices are positions only.
            this.vertexBuffer = Graphics.createBuffer(new GlConstants(new VertexAttribute[]{VertexAttribute.POSITION}), vertices.length * 4, false);
        }
        this.vertexBuffer.write(vertices, 0, 0, 32);
    }

    public final void draw(int x, int y, int unused) {
        Graphics graphics = Graphics.instance;
        graphics.setColor(this.color);
        graphics.bindTexture(null);
        // The draw position is shifted into the same 16.16 format as the vertices.
        graphics.translateFixed(x << 16, y << 16);
        graphics.bindVertices(this.vertexBuffer, 0);
        // 16 vertices, taken from the 32 values as x, y pairs.
        graphics.drawPrimitives(5, 0, 16);
    }
}
