package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Font;
import mojo.Graphics;
import mojo.Sprite;

/** A number picker: an icon and a value from 0 to 9; each tap moves the value on by one and
 * tells the listener, with the new value as the event.
 *
 */
public final class ListItem extends Component {
	private int value;
	private int style;
	private int minWidth;
	private Sprite icon;
	private mojo.TextLabel label;
	private Font font;

	public final void setKind(int kind) {
		setId(kind);
	}

	public final void setStyle(int aStyle) {
		style = aStyle;
	}

	public final void setWidth(int pixels) {
		minWidth = pixels;
	}

	public final void setValue(int v) {
		value = v;
		if (label != null)
			label.setText(String.valueOf(v), 0);
	}

	public final void setIcon(Sprite s) {
		icon = s;
	}

	public final void setFont(Font f, int color) {
		font = f;
		label = f.createLabel();
		label.setColor(color);
		setValue(value);
	}

	@Override
	public final void measure(Bounds dest, int withHint, int heightHint) {
		dest.x = minWidth;
		dest.y = Math.max(icon != null ? icon.getHeight() : 0, font != null ? font.getLineHeight() : 0);
	}

	@Override
	public final void handleTouch(int x, int y) {
		setValue((value + 1) % 10);
		dispatchEvent(value, null);
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		int cx = offsetX + g.getOffsetX() + width / 2;
		int cy = offsetY + g.getOffsetY() + height / 2;
		if (icon != null)
			icon.drawAnchored(cx, cy, 48);
		if (label != null)
			label.draw(cx, cy, 48);
	}
}
