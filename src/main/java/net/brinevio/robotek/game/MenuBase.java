/*
 * A base widget for menu entries that holds an index, a label and a selection flag. enter stores
 * the owning screen and then calls build, which subclasses override to add their children to the
 * given container. setIndex and setFieldId write the same field.
 */
package net.brinevio.robotek.game;

import mojo.Screen;
import mojo.Widget;

public class MenuBase extends Widget {
    private int index;
    protected Screen owner;
    protected String label;
    protected boolean selected;
    
    public final int getIndex() {
        return index;
    }
    
    public final void setIndex(int value) {
        index = value;
    }
    
    /** The field id, that is the index. */
    public final void setFieldId(int value) {
        index = value;
    }
    
    public final void setLabel(String value) {
        label = value;
    }
    
    public final void setSelected(boolean value) {
        selected = value;
    }
    
    protected final void enter(Screen ownerScreen, Container container) {
        owner = ownerScreen;
        build(container);
    }
    
    protected void build(Container container) {
    }
}
