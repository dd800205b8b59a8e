package net.brinevio.robotek.game;

import mojo.StringTable;

/**
 * A battle cell of the campaign map (map object type 63): its name (the label) and position (the
 * body sprite), description, level, cost in points (0 = premium bonus cell), the opponent's
 * robot look and its help page; state and marker are set while the map runs.
 */
public final class Pickup extends MenuItem2 {
	String description;
	int level;
	int cost;
	int avatar;
	PageSet help;
	/** Battle field index (redrawn at random for bonus and final cells). */
	int variant;
	/** 0 normal, 1 premium bonus cell, 2 final cell. */
	int state;
	/** Handle of the cell's marker in the map's marker batch, -1 for none. */
	int marker = -1;

	/** Reads the MenuItem2 fields, then str description, byte level, short cost, byte avatar,
	 * byte variant, obj help. */
	@Override
	public final void readFrom(StringTable st) {
		super.readFrom(st);
		description = st.readString();
		level = st.readByte();
		cost = st.readShort();
		avatar = st.readByte();
		variant = st.readByte();
		help = (PageSet) st.readObject();
	}

	public final String getTitle() {
		return label;
	}
}
