package net.brinevio.robotek.game;

/** The root container of a menu screen. The screen hands it its input: a press picks the
 * component under the finger (the scene itself when none), a release on that same component
 * taps it (handleTouch).
 *
 */
public class Scene extends Container {
	private int mode;
	private Component pressed;

	public final void setMode(int value) {
		mode = value;
	}

	public final int getMode() {
		return mode;
	}

	public void handleKey(int code) {
	}

	public void handleKeyRelease(int code) {
	}

	public void handleTouchPress(int x, int y) {
		release();
		Component c = contains(x, y) ? findAt(x, y) : this;
		pressed = c;
		setPressed(c, true);
	}

	/** A press counts for the component and the containers around it (a button's label is inside the button). */
	private void setPressed(Component c, boolean p) {
		for (; c != null; c = c.parent)
			c.setPressed(p);
	}

	/** A drag: the press is dropped once the finger leaves the pressed component. */
	public void handleTouch(int x, int y) {
		if (pressed != null && pressed != this && !pressed.contains(x, y))
			release();
	}

	/** The tap reaches the component while it still counts as pressed (ShopScreen asks). */
	public void handleTouchRelease(int x, int y) {
		Component c = pressed;
		if (c == this || c != null && c.contains(x, y))
			c.handleTouch(x, y);
		release();
	}

	private void release() {
		setPressed(pressed, false);
		pressed = null;
	}
}
