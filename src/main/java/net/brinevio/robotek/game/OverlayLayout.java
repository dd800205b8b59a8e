package net.brinevio.robotek.game;

import mojo.Bounds;

/** A layout that leaves every child at its own bounds, so children may
 * overlap each other. The measured size is the extent of the area covered
 * by all children.
 *
 */
public final class OverlayLayout extends Layout {
	@Override
	public final void measure(Container parent, Bounds dest, int withHint, int heightHint) {
		/* The hints are ignored.
		 */
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		int numChildren = parent.getChildCount();

		// Without children the measured size is 0 by 0.
		if (numChildren == 0) {
			dest.x = 0;
			dest.y = 0;
			return;
		}
		
		for (int i = 0; i < numChildren; ++i) {
			final Component comp = parent.getChild(i);
			final Bounds b = comp.getBounds();
			minX = Math.min(minX, b.x);
			minY = Math.min(minY, b.y);
			maxX = Math.max(maxX, b.x + b.width);
			maxY = Math.max(maxY, b.y + b.height);
		}
		
		// dest.x and dest.y carry width and height. Example: children at (10, 0) sized 20x5 and at
		// (0, 10) sized 5x5 give 30 by 15.
		dest.x = maxX - minX;
		dest.y = maxY - minY;
	}
	
	@Override
	public final void layout(Container box) {
		int count = box.getChildCount();
		Component child;
		Bounds b;
		
		/* Size of child elements must not be changed.
		 */
		for (int i = 0; i < count; i++) {
			child = box.getChild(i);
			b = child.getBounds();
			// Each child is placed at its current bounds, unchanged.
			this.placeChild(child, b.x, b.y, b.width, b.height);
		}
	}
}
