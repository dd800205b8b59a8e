/*
 * Holds a fixed integer read from the table; evaluate has nothing to recompute, getValue returns
 * it and isTrue holds when it is nonzero.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;

public final class ConstCondition extends Condition {
    private int value;

    @Override
    public final void readFrom(StringTable st) {
        this.value = st.readInt();
    } 

    @Override
    public final int getValue() {
        return this.value;
    } 

    @Override
    public final boolean isTrue() {
        return this.value != 0;
    } 

    @Override
    public final void evaluate() {
    } 
}
