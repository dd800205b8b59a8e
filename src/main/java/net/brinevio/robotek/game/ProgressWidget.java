package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Graphics;
import mojo.Sprite;

/** A volume bar: a row of pips, the first value of them lit. Tapping a pip sets the value;
 * each change of the value is told to the listener.
 *
 */
public final class ProgressWidget extends Component {
	private int value;
	private int range = 10;
	private int size;
	private int depth;
	private int spacing;
	private int minHeight;
	private Sprite off;
	private Sprite on;

	/** A changed value is told to the listener, as the event. */
	public final void setValue(int v) {
		if (v != value) {
			value = v;
			dispatchEvent(v, null);
		}
	}

	public final void setRange(int count) {
		range = count;
	}

	/** Width of one pip when no sprites are set. */
	public final void setSize(int pixels) {
		size = pixels;
	}

	public final void setDepth(int pixels) {
		depth = pixels;
	}

	public final void setSpacing(int pixels) {
		spacing = pixels;
	}

	public final void setHeight(int pixels) {
		minHeight = pixels;
	}

	public final void setSprites(Sprite unlit, Sprite lit) {
		off = unlit;
		on = lit;
	}

	public final void setImages(Sprite unlit, Sprite lit) {
		setSprites(unlit, lit);
	}

	private int pipWidth() {
		return off != null ? off.getWidth() : size;
	}

	@Override
	public final void measure(Bounds dest, int withHint, int heightHint) {
		dest.x = range * pipWidth() + (range - 1) * (spacing + depth);
		dest.y = Math.max(minHeight, off != null ? off.getHeight() : size);
	}

	@Override
	public final void handleTouch(int x, int y) {
		int step = pipWidth() + spacing + depth;
		int left = offsetX + (width - (range * step - spacing - depth)) / 2;
		setValue(RandomUtil.clamp((x - left) / Math.max(step, 1) + 1, 0, range));
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		int step = pipWidth() + spacing + depth;
		int x = offsetX + g.getOffsetX() + (width - (range * step - spacing - depth)) / 2;
		int y = offsetY + g.getOffsetY() + height / 2;
		for (int i = 0; i < range; i++, x += step) {
			Sprite s = i < value ? on : off;
			if (s != null) {
				s.drawAnchored(x, y, 32);
			} else {
				g.setColor(i < value ? -1 : 0x80FFFFFF);
				g.fillRect(x, y - size / 2, size, size);
			}
		}
	}
}
