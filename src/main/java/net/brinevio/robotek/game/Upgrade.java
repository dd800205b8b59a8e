/*
 * Loads an upgrade (icon, name, decoded description and a list of Modifier entries) and applies
 * upgrades to unit stats. applyUpgrades rebuilds each unit from the template at the same index. It
 * then runs the modifiers of the first tierFilter upgrades in array order, in 16.16 fixed point,
 * so a later upgrade works on the result of earlier ones. Finally it rounds the totals back to
 * integers.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.FixedMath;
import mojo.StringTable;

public final class Upgrade extends Resource {
    public int index;
    public int icon;
    public String name;
    public String description;
    private Modifier[] effects;

    @Override
    public final void readFrom(StringTable dataFile) {
        this.icon = dataFile.readByte();
        this.name = dataFile.readString();
        // The description passes through urlDecode before it is stored, and the name is kept as
        // read.
        this.description = urlDecode(dataFile.readString());
        int count = dataFile.readInt();
        this.effects = new Modifier[count];
        for (int i = 0; i < count; i++) {
            Modifier mod = new Modifier();
            mod.readFrom(dataFile);
            this.effects[i] = mod;
        }
    }

    /**
     * templates must be at least as long as units, since each unit is reset from the same index.
     */
    public static void applyUpgrades(UnitInfo[] units, UnitInfo[] templates, Upgrade[] upgrades, int tierFilter) {
        for (int i = 0; i < units.length; i++) {
            UnitInfo unit = units[i];
            unit.copyFrom(templates[i]);
            int appliedMask = 0;
            int hp = unit.health << 16;
            int defense = unit.defense << 16;
            int speed = unit.speed << 16;
            int range = unit.range << 16;
            int energy = unit.energy << 16;
            int cost = unit.cost << 16;
            if (unit.tier == 0) {
                // * binds tighter than <<, so this adds 10 * tierFilter whole points of health to
                // tier-0 units.
                hp += 10 * tierFilter << 16;
            }
            int count = Math.min(tierFilter, upgrades.length);
            for (int idx = 0; idx < count; idx++) {
                Upgrade upg = upgrades[idx];
                for (Modifier effect : upg.effects) {
                    if (unit.tier == effect.statId) {
                        // One bit per upgrade index that touched this unit. The mask ends up in
                        // upgradeMask.
                        appliedMask |= 1 << upg.index;
                        // Fields outside 0 to 5 change nothing, though the upgrade's mask bit is
                        // already set.
                        switch (effect.field) {
                            case 0:
                                hp = applyEffect(effect, hp);
                                break;
                            case 1:
                                defense = applyEffect(effect, defense);
                                break;
                            case 2:
                                speed = applyEffect(effect, speed);
                                break;
                            case 3:
                                cost = applyEffect(effect, cost);
                                break;
                            case 4:
                                range = applyEffect(effect, range);
                                break;
                            case 5:
                                energy = applyEffect(effect, energy);
                                break;
                        }
                    }
                }
            }
            // + binds tighter than >>, so 2048 (1/32) is added before the shift truncates: 195000
            // gives 197048 >> 16 = 3.
            unit.health = 2048 + hp >> 16;
            unit.defense = 2048 + defense >> 16;
            unit.speed = 2048 + speed >> 16;
            unit.range = 2048 + range >> 16;
            unit.energy = 2048 + energy >> 16;
            unit.cost = 2048 + cost >> 16;
            unit.upgradeMask = appliedMask;
            String desc = unit.description;
            // Tier 4 descriptions show the final energy value in place of $h.
            if (unit.tier == 4) {
                desc = AuthDialogListener.replaceAll(desc, "$h", String.valueOf(unit.energy));
            }
            unit.description = desc;
        }
    }

    /**
     * Mode 0 replaces, mode 1 adds and mode 2 multiplies through FixedMath.fixedMul. mod.value
     * meets the shifted stat directly, so it must be given in 16.16. Any other mode returns
     * current unchanged.
     */
    private static int applyEffect(Modifier mod, int current) {
        int result = current;
        switch (mod.mode) {
            case 0:
                result = mod.value;
                break;
            case 1:
                result = current + mod.value;
                break;
            case 2:
                result = FixedMath.fixedMul(current, mod.value);
                break;
        }
        return result;
    }
}
