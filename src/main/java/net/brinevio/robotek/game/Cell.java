package net.brinevio.robotek.game;

/**
 * One place on a side's lane: where a robot stands (16.16 position), its draw depth, the kind of
 * unit it takes and, during a battle, the side that owns it and the robot on it.
 */
final class Cell {
	int posX;
	int posY;
	int depth;
	/** Robot kind the cell takes (Robot.kind: 0 head, 1-3 units, 6 end). */
	int kind;
	/** Side that owns the cell. */
	int side;
	/** Robot standing on the cell, or null. */
	Robot link;
}
