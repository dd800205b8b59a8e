package net.brinevio.robotek.game;

import mojo.Decal;
import mojo.Entity;
import mojo.StringTable;

/**
 * Sprite drawn from a single Decal. The decal is read from the table, and copies share it.
 */
public final class Billboard extends Sprite {
	private int frame;
	private Decal image;

	private static Entity POOL = new Billboard();

	@Override
	public final void readFrom(final StringTable t) {
		super.readFrom(t);
		image = Decal.get(t.readInt());
	}

	@Override
	public final void onStop() {
		// Drawing happens here, and nothing is drawn while the sprite is invisible.
		if (visible) {
			image.setStyle(color, depth);
			image.setFrame(frame);
			image.draw(transform);
		}
	}

	@Override
	public final Entity newInstance() {
		return new Billboard();
	}

	@Override
	public final Entity copy() {
		return fromPool(POOL, this);
	}

	@Override
	protected final void copyFrom(final Entity baseSrc) {
		final Billboard src = (Billboard) baseSrc;
		image = src.image;
		// Copies always start at frame 0 instead of taking the source's frame.
		frame = 0;
		super.copyFrom(src);
	}
}
