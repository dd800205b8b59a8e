package net.brinevio.robotek.game;

import mojo.App;
import mojo.Graphics;

/**
 * The bar behind the side menu of the menu screens: a dark translucent strip along the right
 * edge of the screen, as wide as the menu, with a light rule on its left side.
 */
final class ScrollingBackground2 {
	private int viewWidth;
	private int color;

	public final void init() {
		color = 0xA0000000;
	}

	public final void setViewWidth(int width) {
		viewWidth = width;
	}

	/** Draws the strip. */
	public final void draw() {
		Graphics g = Graphics.instance;
		int x = App.width - viewWidth;
		g.setColor(color);
		g.fillRect(x, 0, viewWidth, App.height);
		g.setColor(0x80FFFFFF);
		g.fillRect(x, 0, 2, App.height);
	}
}
