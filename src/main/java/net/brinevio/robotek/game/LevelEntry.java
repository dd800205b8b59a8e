/*
 * Reads one level record: an int id, then a short array of figure ids. The first figure id is the
 * one reset and the level grid use.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;
import mojo.Resource;

public final class LevelEntry extends Resource {
	/** Level id */
	public int id;
	/** Figure ids */
	short[] frames;

	public final void read(StringTable buf) {
		id = buf.readInt();
		frames = buf.readShortArray();
	}
}
