/*
 * Keeps an ordered, growable list of child components. It draws them in order, hit-tests them in
 * reverse and hands sizing and placement to a replaceable Layout, which is a shared horizontal box
 * by default. The layout reads the children back through getChildCount and getChild.
 */
package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.GameActivity;

/** A component that holds child components and arranges them with a layout.
 *
 */
public class Container extends Component {
	private final static Component[] EMPTY = {};
	private Component[] children;
	private int count;
	private Layout layout;
	
	public Container() {
		children = EMPTY;
		count = 0;
		layout = BoxLayout.HORIZONTAL;
	}

	public final boolean isEmpty() {
		return count == 0;
	}

	public final int getChildCount() {
		return count;
	}

	public final void add(Component child) {
		int needed = count + 1;
		if (children.length < needed) {
			// Because + binds tighter than &, count+1 plus a quarter of the old length is rounded
			// up to a multiple of 4: an empty array grows to 4 slots and a full 4-slot array to 8.
			Component[] newList = new Component[needed + children.length / 4 + 3 & ~3]; 
			GameActivity.arraycopy(children, 0, newList, 0, children.length);
			children = newList;
		}
		children[count++] = child;
		child.setParent(this);		
	}

	public final void removeAll() {
		Component child;
		// Works from the last child down, nulling each slot and clearing the child's parent, so
		// the array keeps its capacity for later adds.
		for (int i = count - 1; i >= 0; --i) {
			child = children[i];
			if (i != --count) {
				GameActivity.arraycopy(children, i + 1, children, i, count - i);
			}
			children[count] = null;
			child.setParent(null);
		}
	}
	
	public final Component getChild(int i) {
		return children[i];
	}
	
	@Override
	public void draw() {
		Component child;
		for (int i = 0; i < count; ++i) {
			child = children[i];
			if (child.visible)
				child.draw();
		}
	}
	
	@Override
	protected Component findAt(int x, int y) {
		Component c = this;
		int i;

		// Starts with the last-added child, which is drawn on top, and recurses into the first
		// hit. With no hit, the container itself is returned.
		for(i = count - 1; i >= 0; --i) {
			Component child = children[i];
			if (child.contains(x, y)) {
				c = child.findAt(x, y);
				break;
			}			
		}
		
		return c;
	}

	public final Layout getLayout() {
		return layout;
	}

	public final void setLayout(Layout alayout) {
		layout = alayout;
	}

	/** The layout, when one is added like a child. */
	public final void add(Layout alayout) {
		setLayout(alayout);
	}

	/** The alignment, when it is added like a child or set like a layout. */
	public final void add(Alignment a) {
		setAlignment(a);
	}

	public final void setLayout(Alignment a) {
		setAlignment(a);
	}

	@Override
	public void relayout() {
		// Skipping empty containers keeps layouts from dividing by a zero child count.
		if (count > 0) 
			layout.layout(this);
	}

	@Override
	public final void fitToChildren() {
		if (count == 0)
			return;
		
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		Component c;
		Bounds b;
		
		for(int i = 0; i < count; ++i) {
			c = children[i];
			// Children are fitted first, so the union below uses their updated bounds.
			c.fitToChildren();
			b = c.getBounds();
			minX = Math.min(minX, b.x);
			minY = Math.min(minY, b.y);
			maxX = Math.max(maxX, b.x + b.width);
			maxY = Math.max(maxY, b.y + b.height);
		}
		
		this.setBounds(minX, minY, maxX - minX, maxY - minY);
	}

	@Override
	public void measure(Bounds dest, int widthHint, int heightHint) {
		this.layout.measure(this, dest, widthHint, heightHint);
	}
}
