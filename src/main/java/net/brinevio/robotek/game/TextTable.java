/*
 * Loads the table's lines into an array of strings through readStrings when it is read.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

public final class TextTable extends Resource
{
    public String[] texts;
    
    @Override
    public final void readFrom(StringTable t) {
        texts = readStrings(t.readLines());
    }
}
