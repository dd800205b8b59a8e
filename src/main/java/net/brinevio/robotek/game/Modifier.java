/*
 * Reads one stat change: the unit tier it targets (statId), which stat field, the mode and the
 * value, all used by Upgrade.applyUpgrades.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class Modifier extends Resource {
    public int statId;
    public int field;
    public int mode;
    public int value;

    @Override
    public final void readFrom(StringTable dataFile) {
        this.statId = dataFile.readByte();
        this.field = dataFile.readByte();
        this.mode = dataFile.readByte();
        this.value = dataFile.readInt();
    }
}
