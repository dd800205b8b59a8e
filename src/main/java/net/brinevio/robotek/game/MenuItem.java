/*
 * A list panel that stores its label's pixel width, which layoutItems reads to size the menu.
 */
package net.brinevio.robotek.game;

public final class MenuItem extends Panel
{
    int textWidth;

    @Override
    public final void draw()
    {
        super.draw();
    }
}
