package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

/**
 * Sprite drawn from a single image. The image id is read from the table, and copies share it.
 */
public final class Billboard extends Sprite {
	private int frame;
	private mojo.Sprite image;

	private static Resource POOL = new Billboard();

	@Override
	public final void readFrom(final StringTable t) {
		super.readFrom(t);
		image = ImageBank.get(t.readInt());
	}

	@Override
	public final void onStop() {
		// Drawing happens here, and nothing is drawn while the sprite is invisible.
		if (visible) {
			image.setTint(color, depth);
			image.draw(transform);
		}
	}

	@Override
	public final Resource newInstance() {
		return new Billboard();
	}

	@Override
	public final Resource copy() {
		return fromPool(POOL, this);
	}

	@Override
	protected final void copyFrom(final Resource baseSrc) {
		final Billboard src = (Billboard) baseSrc;
		image = src.image;
		// Copies always start at frame 0 instead of taking the source's frame.
		frame = 0;
		super.copyFrom(src);
	}
}
