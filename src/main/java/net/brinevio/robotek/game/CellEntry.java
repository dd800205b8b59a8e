package net.brinevio.robotek.game;

/**
 * One sprite's presence in one grid cell. Entries are chained within a hash bucket or in the free
 * list.
 */
final class CellEntry {
	Actor sprite; // Sprite at this grid cell
	int level; // Grid level
	int cellX; // Horizontal cell index
	int cellY; // Vertical cell index
	
	CellEntry next; // Next bucket entry
}
