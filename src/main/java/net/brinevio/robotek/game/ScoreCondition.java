/*
 * Scores the robots picked by a UnitSelector target. Each robot gives one number chosen by opcode:
 * 43 gives its stage plus one, 44 its hp and 45 its cooldown plus timer3, each optionally as a
 * percent. mode then reduces the numbers by sum, min, max or average, and an empty selection gives
 * min instead. The static tally and unitList are shared by every instance and cleared on each
 * evaluate.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;

public final class ScoreCondition extends Condition {
    private int min;
    private boolean percent;
    private int mode;
    private Condition target;
    private int value;
    private static IntList tally = new IntList();
    private static ObjectList unitList = new ObjectList();

    @Override
    public final void readFrom(StringTable st) {
        // min, percent and mode are optional. When absent they keep Java's defaults of 0, false
        // and 0, so mode defaults to sum.
        if (st.hasField()) {
            this.min = st.readInt();
        } 
        if (st.hasField()) {
            this.percent = st.readBoolean();
        } 
        if (st.hasField()) {
            this.mode = st.readByte();
        } 
        this.target = (Condition) st.readObject();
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
        // target must be a UnitSelector. It is evaluated here first, so the robots it adds are
        // current.
        UnitSelector unitSelector = (UnitSelector) this.target;
        unitSelector.evaluate();
        unitList.clear();
        unitSelector.addTo(unitList);
        int size = unitList.size();
        if (size == 0) {
            this.value = this.min;
        } else {
            tally.clear();
            switch (this.opcode) {
                case 43:
                    for (int i = 0; i < size; i++) {
                        Robot robot = (Robot) unitList.get(i);
                        int j = robot.stage + 1;
                        if (this.percent) {
                            // Stage plus one over level plus one: stage 2 at level 4 gives 3 * 100
                            // / 5 = 60.
                            j = j * 100 / (robot.level + 1);
                        } 
                        tally.add(j);
                    } 
                    break;
                case 44:
                    for (int i = 0; i < size; i++) {
                        Robot robot = (Robot) unitList.get(i);
                        int j = robot.hp;
                        if (this.percent) {
                            // As a percent, stats.health must be nonzero. For example, hp 30
                            // of 120 gives 25.
                            j = j * 100 / robot.stats.health;
                        } 
                        tally.add(j);
                    } 
                    break;
                case 45:
                    for (int i = 0; i < size; i++) {
                        Robot robot = (Robot) unitList.get(i);
                        int j = robot.stats.cooldown + robot.timer3;
                        if (this.percent) {
                            // stats.cooldown must be nonzero here; cooldown 40 with timer3 10
                            // gives 50 * 100 / 40 = 125.
                            j = j * 100 / robot.stats.cooldown;
                        } 
                        tally.add(j);
                    } 
                    break;
            } 
            // A mode outside 0 to 3 leaves value as it was after the previous evaluation.
            switch (this.mode) {
                case 0:
                    this.value = tally.sum();
                    break;
                case 1:
                    this.value = tally.min();
                    break;
                case 2:
                    this.value = tally.max();
                    break;
                case 3:
                    this.value = tally.average();
                    break;
            } 
        } 
    } 
}
