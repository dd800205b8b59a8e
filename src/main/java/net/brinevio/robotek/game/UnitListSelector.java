/*
 * Collects every robot within lastCount of the chosen side's group that passes accept, whatever
 * the opcode. Its value is how many were collected, it holds when there are any, and addTo appends
 * them all.
 */
package net.brinevio.robotek.game;

public final class UnitListSelector extends UnitSelector {
    private ObjectList collected = new ObjectList();

    @Override
    public final void addTo(ObjectList list) {
        list.addAll(this.collected);
    } 

    @Override
    public final int getValue() {
        return this.collected.size();
    } 

    @Override
    public final boolean isTrue() {
        return this.collected.size() > 0;
    } 

    @Override
    public final void evaluate() {
        this.collected.clear();
        // key 0 keeps the current side, while key 1 flips its low bit.
        int side = MoveSelector.currentSide ^ this.key;
        int count = MoveSelector.lastCount(side);
        Robot[] group = MoveSelector.unitGroup(side);
        for (int k = 0; k < count; k++) {
            Robot robot = accept(group[k]);
            if (robot != null) {
                this.collected.add(robot);
            } 
        } 
    } 
}
