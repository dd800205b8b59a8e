/*
 * Draws one of two sprites centred in the component's bounds, the pressed one while isPressed
 * holds; its size always comes from the normal sprite, so both must be set before measure or draw.
 */
package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Graphics;
import mojo.Sprite;

/** A tappable icon: one sprite, and a second one while it is pressed.
 *
 */
public final class SpriteWidget extends Component {
	private Sprite normal;
	private Sprite pressed;

	public final void setSprites(Sprite normal, Sprite pressed) {
		this.normal = normal;
		this.pressed = pressed;
	}

	@Override
	public final void measure(Bounds dest, int widthHint, int heightHint) {
		dest.x = normal.getWidth();
		dest.y = normal.getHeight();
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		Sprite s = isPressed() ? pressed : normal;
		// Anchor 48 (16 | 32) centres the sprite on the middle of the bounds.
		s.drawAnchored(offsetX + g.getOffsetX() + width / 2, offsetY + g.getOffsetY() + height / 2, 48);
	}
}
