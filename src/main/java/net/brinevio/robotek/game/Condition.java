package net.brinevio.robotek.game;

import mojo.Resource;

/**
 * Base condition: evaluate() refreshes the state that getValue() and isTrue() then report.
 */
public class Condition extends Resource {
    /** Opcode this condition was read with; subclasses dispatch on it when evaluating. */
    int opcode;

    public void evaluate() {
    } 

    public int getValue() {
        return 0;
    } 

    public boolean isTrue() {
        return false;
    } 
}
