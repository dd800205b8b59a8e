/*
 * Reads a short page count, then that many pages read inline rather than as objects. getPage
 * builds, or returns the cached, container for an index below size().
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class PageSet extends Resource {
    private Page[] pages;

    @Override
    public final void readFrom(StringTable st) {
        int i;
        Page page;
        i = st.readShort();
        this.pages = new Page[i];
        for (int j = 0; j < i; j++) {
            page = new Page();
            page.readFrom(st);
            this.pages[j] = page;
        }
    } 

    public final int size() {
        return this.pages.length;
    } 

    public final Container getPage(int index) {
        return this.pages[index].build();
    } 
}
