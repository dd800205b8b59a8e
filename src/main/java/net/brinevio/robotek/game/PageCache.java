/*
 * A BuddyAllocator whose blocks live in 65536-sized vertex buffer pages, created one page per new
 * block index. pageOf maps an allocation handle to its page. acquire instead hands out a
 * DirectPageRef tied to this cache and registered with its owner.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.GlConstants;
import mojo.Graphics;
import mojo.VertexBuffer;

public final class PageCache
        extends BuddyAllocator
{
    protected GlConstants format;
    private VertexBuffer[] pages = new VertexBuffer[4];


    public PageCache(GlConstants format)
    {
        super(256, 65536);
        this.format = format;
    }

    @Override
    protected final void onNewBlock(int idx)
    {
        // The array grows only when idx equals its length, doubling from 4 to 8, so new indices
        // must arrive in order.
        if (idx == pages.length) {
            VertexBuffer[] p = new VertexBuffer[idx * 2];
            GameActivity.arraycopy(pages, 0, p, 0, idx);
            pages = p;
        }
        pages[idx] = Graphics.createVertexBuffer(format, 65536, true);
    }

    protected final VertexBuffer pageOf(int block)
    {
        // The low 24 bits hold the offset across pages: 0x030100 gives page 3, and the remainder
        // 256 is the slot PageRef uses.
        int index = (block & 0x00FFFFFF) / 65536;
        return pages[index];
    }

    public final PageRef acquire(Object owner)
    {
        PageRef pr = new DirectPageRef();
        pr.cache = this;
        GameActivity.registerResource(owner, pr);
        return pr;
    }
}
