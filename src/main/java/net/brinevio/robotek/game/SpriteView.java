/*
 * Places a SpriteModel on screen: reading scales its position from the 1024 by 600 layout,
 * starting builds the model, and stopping sets the clear colour and draws the model through the
 * view's transform.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.StringTable;

public final class SpriteView extends Sprite {
    private SpriteModel model;

    @Override
    public final void readFrom(StringTable reader) {
        super.readFrom(reader);
        this.model = (SpriteModel) reader.readObject();
        // Long arithmetic keeps the product from overflowing an int.
        this.x = (int) ((((long) this.x) * GameApp.screenWidth / 1024L));
        this.y = (int) ((((long) this.y) * GameApp.screenHeight / 600L));
    }

    @Override
    public final void onStart() {
        this.color &= 0xFFFFFF;
        this.model.build();
    }

    @Override
    public final void onStop() {
        Graphics.instance.setClearColor(this.color);
        this.model.draw(this.transform);
    }
}
