package net.brinevio.robotek.game;

import mojo.StringTable;

/**
 * Picks at most one robot from a side's group, according to the opcode, filtered by stage range
 * and attacking state.
 */
public class UnitSelector extends Condition {
    private int minZ;
    private int maxZ;
    protected int key;
    private int flag;
    private Robot selected;

    @Override
    public final void readFrom(StringTable paramStringTable) {
        // Defaults: key 0 keeps the current side, and minZ -1, maxZ Integer.MAX_VALUE and flag -1
        // switch their filters off.
        this.key = 0;
        this.minZ = -1;
        this.maxZ = 2147483647;
        this.flag = -1;
        if (paramStringTable.hasField()) {
            this.key = paramStringTable.readByte();
        } 
        if (paramStringTable.hasField()) {
            // Stored one below the value read, so a stored 1 means stage 0.
            this.minZ = paramStringTable.readByte() - 1;
        } 
        if (paramStringTable.hasField()) {
            this.maxZ = paramStringTable.readByte() - 1;
        } 
        if (paramStringTable.hasField()) {
            // flag holds 1 or 0 for an attacking or not-attacking robot, compared against
            // Robot.attacking.
            this.flag = paramStringTable.readBoolean() ? 1 : 0;
        } 
    } 

    public void addTo(ObjectList paramObjectList) {
        if (this.selected != null) {
            paramObjectList.add(this.selected);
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
        // XOR with key: 0 keeps MoveSelector.currentSide, and 1 toggles its lowest bit.
        int i = MoveSelector.currentSide ^ this.key;
        Robot robot = null;
        // Opcodes not listed select nothing, which leaves selected null.
        switch (this.opcode) {
            case 36:
                robot = MoveSelector.frontUnit(i);
                if (robot != null) {
                    robot = accept(robot);
                } 
                break;
            
            case 37:
                robot = MoveSelector.backUnit(i);
                if (robot != null) {
                    robot = accept(robot);
                } 
                break;
            
            
            case 39:
                robot = findUnit(i, 1);
                break;
            case 40:
                robot = findUnit(i, 3);
                break;
            case 41:
                robot = findUnit(i, 2);
                break;
        } 
        this.selected = robot;
    } 

    /**
     * Returns the first robot in group order, within lastCount, whose kind matches and that
     * passes accept(), or null.
     */
    private Robot findUnit(int paramInt1, int paramInt2) {
        int i = MoveSelector.lastCount(paramInt1);
        Robot[] arrayOfRobot = MoveSelector.unitGroup(paramInt1);
        for (int j = 0; j < i; j++) {
            Robot robot = arrayOfRobot[j];
            if (robot.kind == paramInt2) {
                Robot robot2 = accept(robot);
                if (robot2 != null) {
                    return robot2;
                } 
            } 
        } 
        return null;
    } 

    /**
     * Returns the robot, or null if it falls outside [minZ, maxZ] or its attacking state differs
     * from flag. minZ -1 skips the lower bound.
     */
    protected final Robot accept(Robot paramRobot) {
        if (this.minZ != -1 && paramRobot.stage < this.minZ) {
            paramRobot = null;
        } else if (paramRobot.stage > this.maxZ) {
            paramRobot = null;
        } else if (this.flag != -1 && (paramRobot.attacking?1 : 0) != this.flag) {
            paramRobot = null;
        } 
        return paramRobot;
    } 
}
