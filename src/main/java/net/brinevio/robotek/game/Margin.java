package net.brinevio.robotek.game;

import mojo.Bounds;

/** Margin lines its children up along one axis (1 across, 2 down), each at its
 * measured size and a gap apart. Children whose size along the axis is a share
 * (unit 2) split the space left over; without shares the row or column sits in the
 * container as the container's own alignment says on that axis (at its start when it
 * is longer than the container). Across the axis each child gets the whole area.
 *
 */
public final class Margin extends Layout {
	private static final Bounds SIZE = new Bounds();
	private final int gap;
	private final int axis;

	public Margin(int agap, int aaxis) {
		gap = agap;
		axis = aaxis;
	}

	@Override
	public final void measure(Container parent, Bounds dest, int withHint, int heightHint) {
		int along = 0;
		int across = 0;
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			measureChild(parent.getChild(i), SIZE, withHint, heightHint);
			along += (axis == 1 ? SIZE.x : SIZE.y) + (i > 0 ? gap : 0);
			across = Math.max(across, axis == 1 ? SIZE.y : SIZE.x);
		}
		dest.x = axis == 1 ? along : across;
		dest.y = axis == 1 ? across : along;
	}

	@Override
	public final void layout(Container box) {
		Alignment h = box.alignment;
		int x = box.offsetX + h.left;
		int y = box.offsetY + h.top;
		int width = box.width - h.left - h.right;
		int height = box.height - h.top - h.bottom;
		int count = box.getChildCount();
		measure(box, SIZE, width, height);
		// Example: 300 across, children of 100 and 50 with gap 10 and the second a share leave
		// 140 to it, so it gets 190.
		int left = Math.max(0, (axis == 1 ? width - SIZE.x : height - SIZE.y));
		int shares = 0;
		for (int i = 0; i < count; i++)
			shares += share(box.getChild(i).alignment);
		if (shares == 0 && axis == 1)
			x += offset(h.alignX, width, width - left);
		else if (shares == 0)
			y += offset(h.alignY, height, height - left);
		for (int i = 0; i < count; i++) {
			Component child = box.getChild(i);
			measureChild(child, SIZE, width, height);
			// Read before placeChild, whose nested layouts measure into SIZE again.
			int size = (axis == 1 ? SIZE.x : SIZE.y) + (shares == 0 ? 0 : left * share(child.alignment) / shares);
			if (axis == 1) {
				placeChild(child, x, y, size, height);
				x += size + gap;
			} else {
				placeChild(child, x, y, width, size);
				y += size + gap;
			}
		}
	}

	/** The child's share of the space left over along the axis, 0 for none. */
	private int share(Alignment a) {
		if (axis == 1)
			return a.widthUnit == 2 ? a.width : 0;
		return a.heightUnit == 2 ? a.height : 0;
	}
}
