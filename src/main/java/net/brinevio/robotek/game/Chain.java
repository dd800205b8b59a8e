package net.brinevio.robotek.game;

import mojo.StringTable;

/**
 * One side's lane of cells, read inline by Level: the first cell holds the head robot, the last
 * the end unit, the cells between hold the units.
 */
final class Chain {
	Cell startCell;
	Cell endCell;
	private Cell[] cells;

	/** Reads short n, then n cells of int x, int y (16.16), byte depth, byte unit kind. */
	final void readFrom(StringTable st, int side) {
		int n = st.readShort();
		cells = new Cell[n];
		for (int i = 0; i < n; i++) {
			Cell cell = new Cell();
			cell.posX = st.readInt();
			cell.posY = st.readInt();
			cell.depth = st.readByte();
			cell.kind = st.readByte();
			cell.side = side;
			cells[i] = cell;
		}
		startCell = cells[0];
		endCell = cells[n - 1];
	}

	/** Empties every cell. */
	final void reset() {
		for (int i = 0; i < cells.length; i++) {
			cells[i].link = null;
		}
	}

	/** Puts the robots on the cells between the ends into out; returns how many. */
	final int collectLinked(Robot[] out) {
		int n = 0;
		for (int i = 1; i < cells.length - 1; i++) {
			if (cells[i].link != null) {
				out[n++] = cells[i].link;
			}
		}
		return n;
	}

	/** As collectLinked, then the head and end robots when present. */
	final int collectLinkedWithEnds(Robot[] out) {
		int n = collectLinked(out);
		if (startCell.link != null) {
			out[n++] = startCell.link;
		}
		if (endCell != startCell && endCell.link != null) {
			out[n++] = endCell.link;
		}
		return n;
	}

	/** @return the first empty cell for robots of this kind, or null. */
	final Cell findFreeByKind(int kind) {
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].kind == kind && cells[i].link == null) {
				return cells[i];
			}
		}
		return null;
	}
}
