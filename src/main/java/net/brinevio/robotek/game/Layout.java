package net.brinevio.robotek.game;

import mojo.Bounds;

/** The way a container sizes and places its children (see BoxLayout, OverlayLayout).
 * measure writes the wanted width and height into dest.x and dest.y.
 *
 */
public abstract class Layout {
	private static final Bounds SIZE = new Bounds();

	/** Shift in pixels of every child from the place the layout gives it. */
	public int offsetX, offsetY;

	public abstract void measure(Container parent, Bounds dest, int widthHint, int heightHint);

	public abstract void layout(Container box);

	/** Measures a child with its insets and minimum size added. */
	protected final void measureChild(Component child, Bounds dest, int widthHint, int heightHint) {
		Alignment a = child.alignment;
		child.measure(dest, widthHint, heightHint);
		dest.x = Math.max(dest.x + a.left + a.right, Alignment.resolve(a.width, a.widthUnit, widthHint));
		dest.y = Math.max(dest.y + a.top + a.bottom, Alignment.resolve(a.height, a.heightUnit, heightHint));
	}

	/** Puts a child into the cell x, y, w, h as its alignment says, then lays out its own children. */
	protected final void placeChild(Component child, int x, int y, int w, int h) {
		Alignment a = child.alignment;
		Bounds size = SIZE;
		measureChild(child, size, w, h);
		int cw = Math.min(size.x, w);
		int ch = Math.min(size.y, h);
		child.setBounds(x + offsetX + offset(a.alignX, w, cw), y + offsetY + offset(a.alignY, h, ch),
				stretch(a.alignX) ? w : cw, stretch(a.alignY) ? h : ch);
		child.relayout();
	}

	private static boolean stretch(int code) {
		return code == Alignment.FILL_CODE;
	}

	/** Where a size starts inside a cell for a placement code (see Alignment). */
	static int offset(int code, int cell, int size) {
		switch (code) {
		case 2:
		case 4:
			return cell - size;
		case 0:
			return (cell - size) / 2;
		default:
			return 0;
		}
	}
}
