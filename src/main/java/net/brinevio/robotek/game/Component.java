package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Element;

/** The base of the menu widgets: bounds in screen pixels (offsetX, offsetY, width, height),
 * layout parameters, parent, visibility, one action id and a listener that gets
 * onEvent(event, this, data) when the component is tapped.
 *
 */
public class Component {
	public int offsetX, offsetY, width, height;
	public boolean visible = true;
	/** Drawn dimmed (Panel) when set. */
	public boolean limited;
	protected Alignment alignment = Alignment.DEFAULT;
	protected Container parent;
	private boolean enabled = true;
	private boolean pressed;
	private int id;
	private Element listener;
	private final Bounds bounds = new Bounds();

	public void draw() {
	}

	/** Wanted size without insets, written to dest.x and dest.y. */
	public void measure(Bounds dest, int widthHint, int heightHint) {
		dest.x = 0;
		dest.y = 0;
	}

	public void relayout() {
	}

	public void fitToChildren() {
	}

	/** A tap on this component: tells the listener. */
	public void handleTouch(int x, int y) {
		dispatchEvent(0, null);
	}

	/** The innermost component at x, y; this one when no child is there. */
	protected Component findAt(int x, int y) {
		return this;
	}

	public boolean contains(int x, int y) {
		return visible && enabled && x >= offsetX && y >= offsetY && x < offsetX + width && y < offsetY + height;
	}

	/** Tells the listener of this component or, when it has none, of the nearest parent that has. */
	public void dispatchEvent(int event, Object data) {
		Component c = this;
		while (c.listener == null && c.parent != null)
			c = c.parent;
		if (c.listener != null)
			c.listener.onEvent(event, c, data);
	}

	public final void setListener(Element l) {
		listener = l;
	}

	/** The screen that hears this component. */
	public void attachScreen(Element screen) {
		setListener(screen);
	}

	public final Bounds getBounds() {
		bounds.x = offsetX;
		bounds.y = offsetY;
		bounds.width = width;
		bounds.height = height;
		return bounds;
	}

	public void setBounds(int x, int y, int w, int h) {
		offsetX = x;
		offsetY = y;
		width = w;
		height = h;
	}

	public final int getWidth() {
		return width;
	}

	/** Width inside the insets. */
	public final int getInnerWidth() {
		return width - alignment.left - alignment.right;
	}

	public final int getAreaWidth() {
		return getInnerWidth();
	}

	public final int getContentHeight() {
		return height;
	}

	/** Top of the area inside the insets. */
	public final int getCursorY() {
		return offsetY + alignment.top;
	}

	public final void setParent(Container p) {
		parent = p;
	}

	/** The layout of the children; Container has one, a plain component none. */
	public Layout getLayout() {
		return null;
	}

	public final Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment a) {
		alignment = a;
	}

	public final void setStyle(Alignment a) {
		setAlignment(a);
	}

	public final void setVisible(boolean v) {
		visible = v;
	}

	public final void setEnabled(boolean e) {
		enabled = e;
	}

	public final boolean isPressed() {
		return pressed;
	}

	final void setPressed(boolean p) {
		pressed = p;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int value) {
		id = value;
	}

	public final int getCommand() {
		return id;
	}

	public final void setCommand(int value) {
		id = value;
	}

	public final int getAction() {
		return id;
	}

	public final void setAction(int value) {
		id = value;
	}

	public final int getType() {
		return id;
	}

	public final int getTag() {
		return id;
	}

	public final void setTag(int value) {
		id = value;
	}

	public final void setScale(int value) {
		id = value;
	}

	public final void setHighlight(int value) {
		id = value;
	}
}
