/*
 * Combines child conditions into one stored boolean, chosen by opcode: 26 negates its single
 * child, 27 holds when any child is true, 28 when all are true, and 29 to 33 compare the first
 * child's value with each later child. readFrom must run before evaluate, since it builds the
 * children array. Each evaluate re-evaluates only the children it reads, stops at the first child
 * that decides the answer, and caches the outcome for getValue and isTrue.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;

public final class CompositeCondition extends Condition {
    private boolean result;
    private Condition[] children;

    public final void readFrom(StringTable st) {
        int count;
        // Opcode 26 takes exactly one child and reads no count from the table; every other opcode
        // reads a short count first.
        if (this.opcode == 26) {
            count = 1;
        } else {
            count = st.readShort();
        } 
        this.children = new Condition[count];
        for (int j = 0; j < this.children.length; j++) {
            this.children[j] = (Condition) st.readObject();
        }
    } 

    @Override
    public final int getValue() {
        return this.result?1 : 0;
    } 

    @Override
    public final boolean isTrue() {
        return this.result;
    } 

    @Override
    public final void evaluate() {
        boolean holds;
        switch (this.opcode) {
            case 26:
                holds = !isChildTrue(0);
                break;
            
            // Starts true and drops to false at the first true child, then inverts, so the result
            // is true when any child is true. With no children the loop leaves true and the
            // inversion gives false.
            case 27:
                holds = true;
                for (int i = 0; i < this.children.length; i++) {
                    if (isChildTrue(i)) {
                        holds = false;
                        break;
                    } 
                } 
                holds = !holds;
                break;
            case 28:
                // True when no child is false; with no children it stays true.
                holds = true;
                for (int i = 0; i < this.children.length; i++) {
                    if (!isChildTrue(i)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            case 29: {
                // Opcodes 29 to 33 compare child 0 with each later child: 29 needs equality, 30
                // needs n >= each, 31 n > each, 32 n <= each and 33 n < each. With one child
                // nothing is compared and the result is true. For example, values 5, 3, 5 pass 30
                // but fail 31 on the last child.
                holds = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n != getChildValue(ii)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            }
            case 30: {
                holds = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n < getChildValue(ii)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            }
            case 31: {
                holds = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n <= getChildValue(ii)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            }
            case 32: {
                holds = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n > getChildValue(ii)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            }
            case 33: {
                holds = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n >= getChildValue(ii)) {
                        holds = false;
                        break;
                    } 
                } 
                break;
            }
            // Unknown opcodes give false.
            default:
                holds = false;
                break;
        } 
        this.result = holds;
    } 

    /**
     * The child is evaluated before it is read, so it reports the current state rather than a
     * result cached from an earlier evaluation.
     */
    private boolean isChildTrue(int index) {
        Condition condition = this.children[index];
        condition.evaluate();
        return condition.isTrue();
    } 

    private int getChildValue(int index) {
        Condition condition = this.children[index];
        condition.evaluate();
        return condition.getValue();
    } 
}
