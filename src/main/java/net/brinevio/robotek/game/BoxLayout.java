/*
 * Arranges a container's children in equal slots along one axis, with a fixed gap between slots.
 * measure sizes the container from its largest child, and layout cuts the area inside the
 * alignment insets into slots and passes each one to placeChild in child order.
 */
package net.brinevio.robotek.game;

import mojo.Bounds;

/** BoxLayout arranges its children either horizontally or vertically. Every
 * child gets the same width (horizontal) or height (vertical), so empty
 * components also take up an equal share of the space.
 *
 */
public final class BoxLayout extends Layout {
	/* Axis value for a horizontal arrangement. */
	private static final int AXIS_X = 1;

	/**
	 * AXIS_X puts children left to right. Any other value, such as the 2 used by VERTICAL, puts
	 * them top to bottom.
	 */
	private int axis;
	private int gap;
	/**
	 * Shared by every BoxLayout. measureChild overwrites it for each child before its size is
	 * read.
	 */
	private static final Bounds SCRATCH = new Bounds();
	
	public static final BoxLayout VERTICAL = new BoxLayout(0, 2);
	public static final BoxLayout HORIZONTAL = new BoxLayout(0, AXIS_X);

	/** Creates a box layout with a zero gap and X alignment.
	 * 
	 */
	public BoxLayout() {
		axis = AXIS_X;
	}

	public BoxLayout(int gap, int axis) {
		this.gap = gap;
		this.axis = axis;
	}
	

	@Override
	public final void measure(Container parent, Bounds dest, int widthHint, int heightHint) {
		int maxW = 0;
		int maxH = 0;
		int numChildren = parent.getChildCount();

		if (numChildren == 0) {
			dest.x = 0;
			dest.y = 0;
			return;
		}
		
		// Each child is offered an equal share of the hint along the axis; for example, a width
		// hint of 120 over 3 children gives 40.
		if (this.axis == AXIS_X) {
			widthHint /= numChildren;
		} else {
			heightHint /= numChildren;
		}

		Bounds b = SCRATCH;
		for (int i = 0; i < numChildren; ++i) {
			Component comp = parent.getChild(i);
			this.measureChild(comp, b, widthHint, heightHint);
			maxW = Math.max(maxW, b.x);
			maxH = Math.max(maxH, b.y);
		}
		
		// Slots are equal, so the size is the largest child times the count, plus gaps: 40 wide, 3
		// children, gap 5 gives 130.
		if (this.axis == AXIS_X) {
			maxW = maxW * numChildren + (numChildren - 1) * this.gap;
		} else {
			maxH = maxH * numChildren + (numChildren - 1) * this.gap;			
		}
		
		dest.x = maxW;
		dest.y = maxH;
	}
	
	@Override
	public final void layout(Container box) {
		if (box.isEmpty()) {
			return;
		}

		if (this.axis == AXIS_X) {
			Alignment h = box.alignment;
			int x = box.offsetX + h.left;
			int y = box.offsetY + h.top;
			int width = box.width - h.left - h.right;
			int height = box.height - h.top - h.bottom;
			int numChildren = box.getChildCount();
			// Integer division: width 100, gap 4 and 3 children give 30 each, leaving 2 pixels
			// unused.
			int childWidth = (width - (numChildren - 1) * this.gap) / numChildren;

			for (int i = 0; i < numChildren; i++) {
				placeChild(box.getChild(i), x, y, childWidth, height);
				x += this.gap + childWidth;
			}
		} else {
			Alignment h = box.alignment;
			int x = box.offsetX + h.left;
			int y = box.offsetY + h.top;
			int width = box.width - h.left - h.right;
			int height = box.height - h.top - h.bottom;
			int numChildren = box.getChildCount();
			int childHeight = (height - (numChildren - 1) * this.gap) / numChildren;

			for (int i = 0; i < numChildren; i++) {
				placeChild(box.getChild(i), x, y, width, childHeight);
				y += this.gap + childHeight;
			}
		}
	}
}
