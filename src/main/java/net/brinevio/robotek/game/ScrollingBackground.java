/*
 * Draws a horizontally repeating background that scrolls by scrollSpeed each time onStop runs.
 * onStart takes the texture from a static five-entry cache, set to repeat in both directions. The
 * first start builds one quad mesh that all instances share, sized from the texture of whichever
 * instance starts first. onStop draws the mesh translated by offset minus loopLength, then
 * advances offset.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.GameActivity;
import mojo.GlConstants;
import mojo.Graphics;
import mojo.StringTable;
import mojo.Texture;
import mojo.VertexBuffer;

public final class ScrollingBackground extends Sprite {
    private int scrollSpeed;
    private int textureId;
    private Texture texture;
    private static VertexBuffer sharedMesh;
    private static int loopLength;
    private static Texture[] textureCache = new Texture[5];

    private int offset;

    @Override
    public final void readFrom(StringTable table) {
        super.readFrom(table);
        this.scrollSpeed = table.readInt() * 2 / 2;
        this.textureId = table.readShort();
    } 

    public final void setup(int textureId, int unused) {
        // 16384 is a quarter pixel in 16.16, so offset grows by a quarter pixel per draw.
        this.scrollSpeed = 16384;
        this.textureId = textureId;
    } 

    @Override
    public final void onStart() {
        if (this.texture == null) {
            // textureId indexes the five-entry cache, so it must be 0 to 4.
            Texture cached = textureCache[this.textureId];
            if (cached == null) {
                cached = ImageBank.getTextureImage(this.textureId).getTexture();
                // 10497 is GL_REPEAT, so texture coordinates above 1 tile the image.
                cached.setWrapS(10497);
                cached.setWrapT(10497);
                textureCache[this.textureId] = cached;
            } 
            this.texture = cached;
        } 
        if (sharedMesh == null) {
            // Four vertices of four ints each: two for position and two for texture coordinates.
            int stride = 4;
            int[] vertices = new int[stride * 4];
            int screenWidth = App.width;
            int tileHeight = App.height + 2;
            int textureWidth = this.texture.getWidth();
            int textureHeight = this.texture.getHeight();

            // The tile width is scaled so the tile height fills App.height + 2. A 256x128
            // texture on an 800x480 display gives 964, tileCount 1, and loopLength 964 << 16.
            int tileWidth = textureWidth * tileHeight / textureHeight;
            // number of tiles needed to cover the screen width
            int tileCount = (screenWidth + tileWidth - 1) / tileWidth;
            loopLength = tileCount * tileWidth << 16;
            // The quad spans twice the loop width, and texture coordinates repeat tileCount * 2
            // times, so shifting left by up to loopLength still covers the screen.
            ImageBank.putRect(vertices, 0, stride, 0, -65536, tileCount * 2 * tileWidth << 16, tileHeight << 16);
            ImageBank.putRect(vertices, 2, stride, 0, 0, tileCount * 2 << 16, 65536);
            GameActivity.ensureContext();
            sharedMesh = Graphics.createBuffer(GlConstants.POS_TEX, vertices.length * 4, false);
            sharedMesh.upload(vertices, 0, 0, 16);
        } 
        // Each start restarts the scroll from zero.
        this.offset = 0;
    } 

    @Override
    public final void onStop() {
        Graphics graphics = Graphics.instance;
        graphics.setColor(-1);
        graphics.bindTexture(this.texture);
        graphics.translate(this.offset - loopLength, 0);
        graphics.bindVertices(sharedMesh, 0);
        graphics.drawArrays(5, 0, 4);
        // Wraps at loopLength: with loopLength 964 << 16 and speed 16384, offset returns to 0
        // after 3856 draws.
        this.offset = ((this.offset + this.scrollSpeed) % loopLength);
    } 
}
