/*
 * Chooses a move for side currentSide, reading the static sides, stats and currentSide, which must
 * be set first with two sides indexed 0 and 1. readRules must also run before selectMove.
 * selectMove first snapshots both sides' chains into static per-side buffers. It then picks a
 * special move code 11 to 14, or -1, from energy costs, hp and team damage. Unless that code is
 * 12, it scores ten slots by adding the weights of rules whose conditions all hold, and picks one
 * weighted slot through ScreenUtil.pickWeighted. compare orders the rules by weight.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class MoveSelector
        extends Resource
{
    static Chain[] sides;
    static PlayerState[] stats;
    static int currentSide;


    /**
     * Chosen slot: 5 when moveCode is 12, otherwise the pick over scores.
     */
    int choice;

    /**
     * Per-side snapshots written on each selectMove call and read through unitGroup and lastCount.
     */
    private static Robot[] lastFront;
    private static Robot[] lastBack;
    private static int[] lastCounts;

    /**
     * Two buffers of 16 robots, one per side, filled by collectLinked and allocated once on the
     * first selectMove.
     */
    private static Robot[][] unitGroups;

    /**
     * Static weight table for slots 0 to 9, shared by every instance and rebuilt on each call.
     */
    private static int[] scores = new int[10];
    private ConditionBlock[] rules;
    /**
     * Special move chosen by selectMove: 11 to 14, or -1 for none.
     */
    int moveCode;

    @Override
    public final void readRules(StringTable tbl)
    {
        // A count followed by that many objects, each of which must be a ConditionBlock.
        int count = tbl.readInt();
        rules = new ConditionBlock[count];
        for (int i = 0; i < count; ++i) {
            rules[i] = (ConditionBlock) tbl.readObject();
        }
    }

    /**
     * Orders rules by weight, largest first.
     */
    @Override
    public final int compare(Object a, Object b)
    {
        ConditionBlock cbA = (ConditionBlock) a;
        ConditionBlock cbB = (ConditionBlock) b;
        return cbB.weight - cbA.weight;
    }

    public final void selectMove()
    {
        // Sorts rules in place with this object as the comparator on every call.
        AuthDialogListener.sort(this, rules);
        for (int i = 0; i < rules.length; ++i) {
        }
        if (unitGroups == null) {
            unitGroups = new Robot[2][];

            lastFront = new Robot[2];
            lastBack = new Robot[2];
            lastCounts = new int[2];

            unitGroups[0] = new Robot[16];
            unitGroups[1] = new Robot[16];
        }
        Robot[] groupA = unitGroups[currentSide];
        Robot[] groupB = unitGroups[1 ^ currentSide];
        Chain chain = sides[currentSide];
        Robot frontEndCur = chain.startCell.link;
        Robot backEndCur = chain.endCell.link;
        // collectLinked fills the buffer and returns how many entries are valid.
        int countActiveCur = chain.collectLinked(groupA);
        chain = sides[1 ^ currentSide];
        Robot frontEndOpp = chain.startCell.link;
        Robot backEndOpp = chain.endCell.link;
        int countActiveOpp = chain.collectLinked(groupB);
        lastFront[currentSide] = frontEndCur;
        lastFront[1 ^ currentSide] = frontEndOpp;
        lastBack[currentSide] = backEndCur;
        lastBack[1 ^ currentSide] = backEndOpp;
        lastCounts[currentSide] = countActiveCur;
        lastCounts[1 ^ currentSide] = countActiveOpp;
        int side = currentSide;
        Robot myFront = frontUnit(side);
        Robot[] myGroup = unitGroups[side];
        int myCount = lastCounts[side];
        int opp = 1 ^ side;
        Robot oppFront = frontUnit(opp);
        Robot[] oppGroup = unitGroups[opp];
        int oppCount = lastCounts[opp];
        // pick a special move (11..14), or -1 for none
        int code;
        // Priority: 14 when affordable; 13 when affordable with front hp under 25; 12 when
        // twice the team damage beats opponent hp.
        decide:
        {
            if (canAfford(side, 0x0e)) {
                code = 0x0e;
            } else if (canAfford(side, 0x0d) && myFront.hp < 25) {
                code = 0x0d;
            } else {
                // Team damage sums attack*(defense+defenseBonus) over non-disabled units. Two
                // ready robots with attack 3, defense 4 and bonus 1 give 30, and 60 beats an
                // opponent total of 59. In this check the opponent front's hp is added on top of
                // the group.
                if (canAfford(side, 0x0c) && myCount >= 0x02) {
                    int oppHp = 0;
                    for (int n = 0; n < oppCount; ++n) {
                        oppHp += oppGroup[n].hp;
                    }
                    oppHp += oppFront.hp;
                    int damage = 0;
                    for (int n = 0; n < myCount; ++n) {
                        Robot r = myGroup[n];
                        if (!r.disabled) {
                            damage += r.stats.attack * (r.stats.defense + r.defenseBonus);
                        }
                    }
                    if (damage * 2 > oppHp) {
                        code = 0x0c;
                        break decide;
                    }
                }
                // Move 14 is offered but unaffordable here, so the side waits (-1) unless the
                // opponent also has 14 and this side is further short. A shortfall of 6 against
                // the opponent's 2 does not wait.
                if (isOffered(side, 0x0e)
                        && !(isOffered(opp, 0x0e) && shortfall(side, 0x0e) > shortfall(opp, 0x0e))) {
                    code = -1;
                } else if (canAfford(side, 0x0b) && myCount <= 0x01) {
                    code = 0x0b;
                } else {
                    // The front must be below 70% of its health: 34 of 50 gives 68. At least two
                    // units must be below 60%. stats.health must be nonzero for these divisions.
                    if (canAfford(side, 0x0d) && myFront.hp * 0x64 / myFront.stats.health < 70 && myCount >= 0x02) {
                        int weak = 0;
                        for (int n = 0; n < myCount; ++n) {
                            Robot r = myGroup[n];
                            if (r.hp * 100 / r.stats.health < 60) {
                                weak++;
                            }
                        }
                        if (weak >= 2) {
                            code = 0x0d;
                            break decide;
                        }
                    }
                    // This second damage check leaves out the opponent front's extra hp and also
                    // needs at least two ready units.
                    if (canAfford(side, 0x0c) && myCount >= 0x02) {
                        int oppHp = 0;
                        for (int n = 0; n < oppCount; ++n) {
                            oppHp = oppGroup[n].hp + oppHp;
                        }
                        int ready = 0;
                        int damage = 0;
                        for (int n = 0; n < myCount; ++n) {
                            Robot r = myGroup[n];
                            if (!r.disabled) {
                                ready++;
                                damage += r.stats.attack * (r.stats.defense + r.defenseBonus);
                            }
                        }
                        code = (ready >= 2 && damage * 2 > oppHp) ? 0x0c : -1;
                    } else {
                        code = -1;
                    }
                }
            }
        }
        moveCode = code;
        // Code 12 fixes choice at 5 and skips rule scoring entirely.
        if (moveCode == 12) choice = 5;
        else {
            // otherwise choose by the weighted rules
            PlayerState st = stats[side];
            // Slots 1 to 9 start at a baseline weight for the player's level, but only outside
            // multiplayer and for levels within GameTables.weights. Slot 0 always starts at 0.
            int initW = (BattleScreen.instance.mode != BattleScreen.MODE_MULTIPLAYER
                    && st.level < GameTables.weights.length) ? GameTables.weights[st.level] : 0;
            scores[0] = 0;
            for (int i = 1; i < 10; ++i) {
                scores[i] = initW;
            }
            // Each rule adds its weight to scores[slot] when all its conditions hold, so slot
            // must be 0..9; checks stop at the first false one.
            for (int rulesIdx = 0; rulesIdx < rules.length; ++rulesIdx) {
                ConditionBlock cb = rules[rulesIdx];
                int idx = cb.slot;
                int w = cb.weight;
                boolean pass = true;
                for (int ci = 0; ci < cb.children.length; ++ci) {
                    Condition c = cb.children[ci];
                    c.evaluate();
                    if (!c.isTrue()) {
                        pass = false;
                        break;
                    }
                }
                if (pass) scores[idx] += w;
            }
            // With 13 or 11 chosen and front hp above 25, slots 1 to 3 get no chance.
            if (moveCode == 13
                    || moveCode == 11) {
                Robot frontUnit = frontUnit(currentSide);
                if (frontUnit.hp > 25) {
                    scores[1] = 0;
                    scores[3] = 0;
                    scores[2] = 0;
                }
            }
            int total = 0;
            for (int i = 0; i < 10; ++i) {
                total += scores[i];
            }
            // The total includes any weights just zeroed, so it matches the values actually in
            // scores.
            choice = ScreenUtil.pickWeighted(scores, 10, total, 2);
        }
    }

    // always checks move type 14, whatever type is passed
    private static boolean isOffered(int side, int type)
    {
        return BattleScreen.instance.unitTile(side, 0x0e, 0).cost > 0;
    }

    /**
     * A cost of 0 means the move is not offered; otherwise energy must cover it.
     */
    private static boolean canAfford(int side, int type)
    {
        int total = BattleScreen.instance.unitTile(side, type, 0).cost;
        PlayerState st = stats[side];
        return total > 0 && st.energy >= total;
    }

    // always checks move type 14, whatever type is passed
    private static int shortfall(int side, int type)
    {
        int total = BattleScreen.instance.unitTile(side, 0x0e, 0).cost;
        PlayerState st = stats[side];
        // Positive means energy falls short of the cost.
        return total - st.energy;
    }

    public static Robot frontUnit(int side)
    {
        // Reads the live chain, not the lastFront snapshot.
        return sides[side].startCell.link;
    }

    public static Robot backUnit(int side)
    {
        return sides[side].endCell.link;
    }

    public static Robot[] unitGroup(int side)
    {
        // unitGroups and lastCounts stay null until the first selectMove, so these two need a
        // prior selectMove call.
        return unitGroups[side];
    }

    public static int lastCount(int side)
    {
        return lastCounts[side];
    }
}
