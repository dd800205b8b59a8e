package net.brinevio.robotek.game;

import mojo.Sprite;
import mojo.Resource;
import mojo.StringTable;

/**
 * A battle field: the animated backdrop, the foreground (camera) image and the two sides' lanes.
 * Read as obj header (Animator2), int camera image id, then the lanes of side 0 and side 1.
 */
public final class Level extends Resource {
	Animator2 header;
	Chain[] groups;
	private int cameraImageId;

	@Override
	public final void readFrom(StringTable st) {
		header = (Animator2) st.readObject();
		cameraImageId = st.readInt();
		groups = new Chain[2];
		for (int side = 0; side < 2; side++) {
			groups[side] = new Chain();
			groups[side].readFrom(st, side);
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
