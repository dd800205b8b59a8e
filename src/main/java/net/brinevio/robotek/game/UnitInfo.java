/*
 * Holds one unit type's stats as read from a resource, with tables that map a raw tier or level to
 * a display tier and a base cost.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class UnitInfo extends Resource {
    private static final int[] costTable = new int[]{1, 4, 7, 10};
    int posX;
    int upgradeMask;
    private static final int[] tierTable = new int[]{0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3};
    public int tier;
    public String name;
    public String description;
    public int health;
    public int attack;
    public int defense;
    public int speed;
    public int range;
    public int energy;
    public int cooldown;
    public int cost;

    @Override
    public final void readFrom(StringTable reader) {
        // Eight stats follow the three fixed fields in this order. Each read stops at the end of
        // the record, so missing trailing stats keep their earlier values, which are 0 on a new
        // object. attack is read as a byte and the others as ints.
        this.tier = reader.readByte();
        this.name = reader.readString();
        this.description = resolveText(reader.readString());
        if (reader.hasNext()) {
            this.health = reader.readInt();
        }
        if (reader.hasNext()) {
            this.attack = reader.readByte();
        }
        if (reader.hasNext()) {
            this.defense = reader.readInt();
        }
        if (reader.hasNext()) {
            this.speed = reader.readInt();
        }
        if (reader.hasNext()) {
            this.range = reader.readInt();
        }
        if (reader.hasNext()) {
            this.cooldown = reader.readInt();
        }
        if (reader.hasNext()) {
            this.energy = reader.readInt();
        }
        if (reader.hasNext()) {
            this.cost = reader.readInt();
        }
    }

    /**
     * posX and upgradeMask are left as they are.
     */
    public final void copyFrom(UnitInfo other) {
        this.tier = other.tier;
        this.name = other.name;
        this.description = other.description;
        this.health = other.health;
        this.attack = other.attack;
        this.defense = other.defense;
        this.speed = other.speed;
        this.range = other.range;
        this.cooldown = other.cooldown;
        this.energy = other.energy;
        this.cost = other.cost;
    }

    /**
     * tier is the raw value read, 0 to 14, grouped into four bands: 0-3 map to 0, 4-6 to 1, 7-9 to
     * 2, and 10-14 to 3.
     */
    public final int getTier() {
        return tierTable[this.tier];
    }

    public static int tierForLevel(int level) {
        return tierTable[level];
    }

    /**
     * level must be 0 to 3; the base cost of 1, 4, 7 or 10 gets RandomUtil.nextInt(2) added.
     */
    public static int costForLevel(int level) {
        return costTable[level] + RandomUtil.nextInt(2);
    }
}
