package net.brinevio.robotek.game;

import mojo.Sprite;
import mojo.Resource;
import mojo.StringTable;

/**
 * A battle field: the animated backdrop, the foreground (camera) image, the two sides' lanes and
 * the field's own objects. Read as obj header (Animator2), int camera image id, the lanes of side 0
 * and side 1, then obj objects (MenuItemList).
 */
public final class Level extends Resource {
	Animator2 header;
	Chain[] groups;
	private int cameraImageId;
	/** The field's own objects, drawn among the robots. */
	private MenuItemList objects;

	@Override
	public final void readFrom(StringTable st) {
		header = (Animator2) st.readObject();
		cameraImageId = st.readInt();
		groups = new Chain[2];
		for (int side = 0; side < 2; side++) {
			groups[side] = new Chain();
			groups[side].readFrom(st, side);
		}
		objects = (MenuItemList) st.readObject();
	}

	/** Pushes the objects' sprites to their layer through BattleScreen.addTask (MenuItem2.onResume). */
	public final void draw() {
		for (int i = 0; i < objects.items.length; i++) {
			objects.items[i].draw();
		}
	}

	/** @return the foreground image drawn over the backdrop. */
	public final Sprite getCamera() {
		return ImageBank.get(cameraImageId);
	}

	public final Sprite getImage() {
		return getCamera();
	}
}
