/*
 * Reads a size-prefixed list of LevelEntry records, each read in order with LevelEntry.read. A
 * size of zero gives an empty array.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;
import mojo.Resource;

public final class LevelList extends Resource {
	/** Level entries. */
	public LevelEntry[] entries;

	public final void read(StringTable buf) {
		int size = buf.readSize();

		entries = new LevelEntry[size];
		for (int i = 0; i < size; i++) {
			LevelEntry entry = new LevelEntry();
			entry.read(buf);
			entries[i] = entry;
		}
	}
}
