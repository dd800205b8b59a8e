/*
 * Reads a weighted group of conditions from the table: a string that is read and dropped, a slot
 * byte, a weight byte, then a short count of child conditions.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class ConditionBlock extends Resource {
    int slot;
    int weight;
    Condition[] children;

    public final void readFrom(StringTable st) {
        st.readString();
        this.slot = st.readByte();
        this.weight = st.readByte();
        this.children = new Condition[st.readShort()];
        for (int i = 0; i < this.children.length; i++) {
            this.children[i] = (Condition) st.readObject();
        }
    }
}
