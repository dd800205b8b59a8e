package net.brinevio.robotek.game;

import mojo.Graphics;

public final class MenuItem extends Panel
{
    /**
     * Widest-label input for layoutItems, set by addListItem.
     */
    int textWidth;

    @Override
    public final void draw()
    {
        Graphics g = Graphics.instance;
        super.draw();
    }
}
