/*
 * Reads a text entry, resolves its summary through resolveText and takes its colour from the tier
 * for its id. It then registers the entry in a static ten-slot table that getById reads.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class TextEntry extends Resource {
    public int id;
    public int color;
    public String name;
    public String label;
    public String summary;
    public byte[] data;
    private static TextEntry[] byId;

    @Override
    public final void readFrom(StringTable table) {
        this.id = table.readByte();
        this.name = table.readString();
        this.label = table.readString();
        this.summary = resolveText(table.readString());
        this.data = table.readBytes();

        // color comes from the tier for this id, looked up in tierColors.
        int tier = UnitInfo.tierForLevel(this.id);
        this.color = GameTables.tierColors[tier];
        if (byId == null) {
            byId = new TextEntry[10];
        } 
        // id must be 0 to 9, and a later entry with the same id replaces the earlier one. getById
        // works only after some entry has been read, since byId is created here.
        byId[this.id] = this;
    } 

    public static TextEntry getById(int id) {
        return byId[id]; }

}
