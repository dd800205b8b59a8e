package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.VertexBuffer;

public class PageRef
        extends Resource
{
    PageCache cache;
    VertexBuffer page;
    int slot;

    private int handle;

    protected PageRef()
    {
    }

    @Override
    public void release()
    {
        if (handle != 0) {
            unload();
            handle = 0;
        }
    }

    /**
     * Takes a block of the given size from the cache and keeps the shared page that holds it.
     */
    public void load(int size)
    {
        handle = cache.allocate(size);
        page = cache.pageOf(handle);
        // offset of the allocation inside its 64K page
        slot = (handle & 0x00FFFFFF) % 65536;
    }

    public void unload()
    {
        if (handle != 0) {
            cache.free(handle);
            handle = 0;
            page = null;
        }
    }

    public int getSlot()
    {
        return slot;
    }

    public VertexBuffer getPage()
    {
        return page;
    }
}
