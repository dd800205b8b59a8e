/*
 * Reads a style and a list of page actions. build turns them into a Container the first time and
 * returns that same cached container on every later call.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class Page extends Resource {
    private PageStyle style;
    private PageAction[] actions;
    private Container cached;

    public final void readFrom(StringTable st) {
        this.style = (PageStyle) st.readObject();
        int i = st.readShort();
        this.actions = new PageAction[i];
        for (int j = 0; j < i; j++) {
            this.actions[j] = (PageAction) st.readObject();
        } 
    } 

    public final Container build() {
        Container container;
        // Because the container is reused rather than rebuilt, it keeps the bounds and layout that
        // HelpDialog set on it.
        if (this.cached != null) {
            container = this.cached;
        } else {
            container = new Container();
            container.add(new Margin(0, 2));
            container.setLayout(Alignment.DEFAULT);
            for (int i = 0; i < this.actions.length; i++) {
                PageAction pageAction = this.actions[i];
                pageAction.addTo(container, this.style);
            } 
            this.cached = container;
        } 
        return container;
    } 
}
