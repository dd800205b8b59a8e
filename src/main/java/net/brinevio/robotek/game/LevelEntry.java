package net.brinevio.robotek.game;

import mojo.DataReader;
import mojo.Resource;

public final class LevelEntry extends Resource {
	/** Level id */
	public int id;
	/** Figure ids */
	short[] frames;

	public final void read(DataReader buf) {
		id = buf.readInt();
		frames = buf.readShortArray();
	}
}
