/*
 * Picks at most one robot from a side's group. Opcode 36 takes the front unit, 37 the back unit,
 * and 39, 40 and 41 the first unit of kind 1, 3 and 2. accept filters each pick by an inclusive
 * stage range and an optional attacking flag, and any other opcode selects nothing. getValue,
 * isTrue and addTo report the stored pick.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;

public class UnitSelector extends Condition {
    private int minZ;
    private int maxZ;
    protected int key;
    private int flag;
    private Robot selected;

    @Override
    public final void readFrom(StringTable table) {
        // Every field is optional. The defaults mean no side change, no stage bounds and either
        // attacking state.
        this.key = 0;
        this.minZ = -1;
        this.maxZ = Integer.MAX_VALUE;
        this.flag = -1;
        if (table.hasField()) {
            this.key = table.readByte();
        } 
        if (table.hasField()) {
            // Stage bounds are stored one below the table value, so 3 becomes stage 2. A table
            // value of 0 becomes -1, which accept treats as no lower bound.
            this.minZ = table.readByte() - 1;
        } 
        if (table.hasField()) {
            this.maxZ = table.readByte() - 1;
        } 
        if (table.hasField()) {
            this.flag = table.readBoolean() ? 1 : 0;
        } 
    } 

    public void addTo(ObjectList list) {
        if (this.selected != null) {
            list.add(this.selected);
        } 
    } 

    @Override
    public int getValue() {
        return this.selected == null ? 0 : 1;
    } 

    @Override
    public boolean isTrue() {
        return this.selected != null;
    } 

    @Override
    public void evaluate() {
        int side = MoveSelector.currentSide ^ this.key;
        Robot robot = null;
        switch (this.opcode) {
            case 36:
                // If accept rejects the front or back unit, nothing is selected; no other unit is
                // tried.
                robot = MoveSelector.frontUnit(side);
                if (robot != null) {
                    robot = accept(robot);
                } 
                break;
            
            case 37:
                robot = MoveSelector.backUnit(side);
                if (robot != null) {
                    robot = accept(robot);
                } 
                break;
            
            
            case 39:
                robot = findUnit(side, 1);
                break;
            case 40:
                robot = findUnit(side, 3);
                break;
            case 41:
                robot = findUnit(side, 2);
                break;
        } 
        this.selected = robot;
    } 

    /**
     * Returns the first robot in group order, within lastCount, whose kind matches and that
     * passes accept(), or null.
     */
    private Robot findUnit(int side, int kind) {
        int count = MoveSelector.lastCount(side);
        Robot[] group = MoveSelector.unitGroup(side);
        for (int j = 0; j < count; j++) {
            Robot robot = group[j];
            if (robot.kind == kind) {
                Robot accepted = accept(robot);
                if (accepted != null) {
                    return accepted;
                } 
            } 
        } 
        return null;
    } 

    protected final Robot accept(Robot robot) {
        // With minZ 1 and maxZ 3, stages 1 to 3 pass; flag 1 also requires the robot to be
        // attacking, and flag 0 requires that it is not.
        if (this.minZ != -1 && robot.stage < this.minZ) {
            robot = null;
        } else if (robot.stage > this.maxZ) {
            robot = null;
        } else if (this.flag != -1 && (robot.attacking?1 : 0) != this.flag) {
            robot = null;
        } 
        return robot;
    } 
}
