/*
 * A PageRef that owns a vertex buffer, made from the cache's format and sized by load's argument,
 * instead of a block from a shared page. release does nothing here, so the buffer is freed only by
 * unload.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.VertexBuffer;

public final class DirectPageRef
        extends PageRef
{
    protected DirectPageRef()
    {
    }


    @Override
    public final void release()
    {
    }

    @Override
    public final void load(int numBits)
    {
        page = Graphics.createVertexBuffer(cache.format, numBits, true);
    }

    @Override
    public final void unload()
    {
        if (page != null) {
            page.destroy();
            page = null;
        }
    }

    /**
     * slot is never set in this class, so it stays 0.
     */
    @Override
    public final int getSlot()
    {
        return slot;
    }

    @Override
    public final VertexBuffer getPage()
    {
        return page;
    }
}
