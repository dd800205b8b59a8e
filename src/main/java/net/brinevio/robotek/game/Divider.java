package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Graphics;

/** A thin horizontal rule across its bounds, in one colour. It takes the width it is offered.
 *
 */
public final class Divider extends Component {
	private int color = 0x80808080;

	public final void setColor(int aColor) {
		color = aColor;
	}

	@Override
	public final void measure(Bounds dest, int widthHint, int heightHint) {
		dest.x = widthHint;
		dest.y = 2;
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		g.setColor(color);
		g.fillRect(offsetX, offsetY + height / 2, width, 1);
	}
}
