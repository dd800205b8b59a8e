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
    public final void readFrom(StringTable paramStringTable) {
        super.readFrom(paramStringTable);
        this.scrollSpeed = paramStringTable.readInt() * 2 / 2;
        this.textureId = paramStringTable.readShort();
    } 

    public final void setup(int paramInt1, int paramInt2) {
        this.scrollSpeed = 16384;
        this.textureId = paramInt1;
    } 

    @Override
    public final void onStart() {
        if (this.texture == null) {
            // The cache has 5 slots, so textureId must be between 0 and 4. 10497 is GL_REPEAT, so
            // texture coordinates above 1 tile the image.
            Texture localTexture = textureCache[(this.textureId + 0)];
            if (localTexture == null) {
                localTexture = ImageBank.getTextureImage(this.textureId).getTexture();
                localTexture.setWrapS(10497);
                localTexture.setWrapT(10497);
                textureCache[(this.textureId + 0)] = localTexture;
            } 
            this.texture = localTexture;
        } 
        // sharedMesh and loopLength are static and built from the first instance's texture. Later
        // instances reuse them whatever their own texture's size.
        if (sharedMesh == null) {
            int k = 4;
            int[] arrayOfInt = new int[k * 4];
            int m = App.width;
            int n = App.height + 2;
            int i1 = this.texture.getWidth();
            int i2 = this.texture.getHeight();

            // The tile width is scaled so the tile height fills App.height + 2. A 256x128
            // texture on an 800x480 display gives 964, i4 1, and loopLength 964 << 16.
            int i3 = i1 * n / i2;
            // number of tiles needed to cover the screen width
            int i4 = (m + i3 - 1) / i3;
            loopLength = i4 * i3 << 16;
            // The quad spans twice the loop width, and texture coordinates repeat i4 * 2 times, so
            // shifting left by up to loopLength still covers the screen.
            ImageBank.putRect(arrayOfInt, 0, k, 0, -65536, i4 * 2 * i3 << 16, n << 16);
            ImageBank.putRect(arrayOfInt, 2, k, 0, 0, i4 * 2 << 16, 65536);
            GameActivity.ensureContext();
            sharedMesh = Graphics.createBuffer(GlConstants.POS_TEX, arrayOfInt.length * 4, false);
            sharedMesh.upload(arrayOfInt, 0, 0, 16);
        } 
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
        // offset wraps modulo loopLength, and drawing shifts it back by loopLength, so the scroll
        // loops seamlessly.
        this.offset = ((this.offset + this.scrollSpeed) % loopLength);
    } 
}
