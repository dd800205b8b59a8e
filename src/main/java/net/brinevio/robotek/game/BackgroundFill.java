/*
 * Fills the whole screen, sized from GameApp's screen width and height, with this sprite's color
 * whenever it is stopped.
 */
package net.brinevio.robotek.game;

public final class BackgroundFill extends Sprite {
    @Override
    public final void onStop() {
        mojo.Graphics g = mojo.Graphics.instance;
        g.setColor(this.color);
        g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
    }
}
