package net.brinevio.robotek.game;

import mojo.StringTable;

/**
 * Combines child conditions by opcode. Children are evaluated only when reached, so a
 * short-circuit skips later children.
 */
public final class CompositeCondition extends Condition {
    private boolean result;
    private Condition[] children;

    public final void readFrom(StringTable paramStringTable) {
        int i;
        // Opcode 26 always has exactly one child and stores no count for it.
        if (this.opcode == 26) {
            i = 1;
        } else {
            i = paramStringTable.readShort();
        } 
        this.children = new Condition[i];
        for (int j = 0; j < this.children.length; j++) {
            this.children[j] = (Condition) paramStringTable.readObject();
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
        boolean bool;
        switch (this.opcode) {
            case 26:
                bool = !isChildTrue(0);
                break;
            
            // Starts true, is cleared at the first true child, then is inverted: true if any child
            // is true. With no children the result is false.
            case 27:
                bool = true;
                for (int i = 0; i < this.children.length; i++) {
                    if (isChildTrue(i)) {
                        bool = false;
                        break;
                    } 
                } 
                bool = !bool;
                break;
            // True only if every child is true. An empty child list gives true.
            case 28:
                bool = true;
                for (int i = 0; i < this.children.length; i++) {
                    if (!isChildTrue(i)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            // True if every later child's value equals the first's. Opcodes 29 to 33 need at least
            // one child.
            case 29: {
                bool = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n != getChildValue(ii)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            }
            // True if the first value is >= each later one.
            case 30: {
                bool = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n < getChildValue(ii)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            }
            // True if the first value is > each later one.
            case 31: {
                bool = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n <= getChildValue(ii)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            }
            // True if the first value is <= each later one.
            case 32: {
                bool = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n > getChildValue(ii)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            }
            // True if the first value is < each later one.
            case 33: {
                bool = true;
                int n = getChildValue(0);
                for (int ii = 1; ii < this.children.length; ii++) {
                    if (n >= getChildValue(ii)) {
                        bool = false;
                        break;
                    } 
                } 
                break;
            }
            // Unknown opcodes always give false.
            default:
                bool = false;
                break;
        } 
        this.result = bool;
    } 

    /**
     * Evaluates the child before reading it, so each test sees fresh state.
     */
    private boolean isChildTrue(int paramInt) {
        Condition condition = this.children[paramInt];
        condition.evaluate();
        return condition.isTrue();
    } 

    private int getChildValue(int paramInt) {
        Condition condition = this.children[paramInt];
        condition.evaluate();
        return condition.getValue();
    } 
}
