package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Graphics;
import mojo.Sprite;

/** A tappable icon: one sprite, and a second one while it is pressed.
 *
 */
public final class SpriteWidget extends Component {
	private Sprite full;
	private Sprite empty;

	public final void setSprites(Sprite normal, Sprite down) {
		full = normal;
		empty = down;
	}

	@Override
	public final void measure(Bounds dest, int withHint, int heightHint) {
		dest.x = full.getWidth();
		dest.y = full.getHeight();
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		Sprite s = isPressed() ? empty : full;
		s.drawAnchored(offsetX + g.getOffsetX() + width / 2, offsetY + g.getOffsetY() + height / 2, 48);
	}
}
