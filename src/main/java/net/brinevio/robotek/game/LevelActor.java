/*
 * One level marker. place sets its id and the size and position of its LevelAnimation. selectLevel
 * finds an entry by id in the LevelList and makes it the animation's current entry, restarting it
 * when in scene. The enter, pause and resume hooks restart, step and draw that animation.
 */
package net.brinevio.robotek.game;

public final class LevelActor extends Actor {
	int id;
	/** Animation data */
	private LevelAnimation marker = new LevelAnimation();
	/** Level data. */
	private LevelList levelList;

	public final void place(int id, int x, int y, int tile) {
		this.id = id;
		marker.setDepth(1);
		// Size and position are 16.16 fixed point. Tile 3 gives width 196608 and height 65536, and
		// x << 16 turns pixels into fixed units.
		marker.setSize(tile * 65536, 65536);
		marker.setPosition(x << 16, y << 16);
	}

	public final LevelList getLevelList() { return levelList; }

	public final void setLevelList(LevelList value) { levelList = value; }

	public final int getCurrentId() { return marker.getCurrent().id; }

	public final void selectLevel(int id) {
		LevelEntry levelEntry = marker.getCurrent();
		LevelEntry nextEntry = null;
		LevelList list = this.levelList;
		// Linear search, and the first matching id wins. setLevelList must have been called first.
		for (int i = 0; i < list.entries.length; i++) {
			if (list.entries[i].id == id) {
				nextEntry = list.entries[i];
				break;
			}
		}
		// An id with no matching entry leaves the current entry as null. The animation restarts
		// only when isInScene() is true.
		if (levelEntry != nextEntry) {
			marker.setCurrent(nextEntry);
			if (isInScene()) {
				marker.reset();
				BattleScreen.instance.onArrowChanged(this);
			}
		}
	}

	public final void onEnter() {
		marker.reset();
	}

	public final void onPause() {
		marker.advance();
	}

	public final void onResume() {
		marker.onStop();
	}
}
