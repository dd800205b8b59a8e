/*
 * A container that fills its bounds with a solid color before drawing its children.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;

/** A container that fills its bounds with a background color before
 * drawing its children.
 *
 */
public class Panel extends Container {
	private boolean transparent;
	private int backColor;
	private int dimColor;
	
	public Panel() {
		this.setTransparent(false);
		this.setAlignment(Alignment.DEFAULT);
	}
	
	public final boolean getTransparent() {
		return transparent;
	}

	public final void setTransparent(boolean enable) {
		transparent = enable;
	}

	public final void setDimColor(int color) {
		this.dimColor = color;
	}
	
	public final void setBackColor(int color) {
		backColor = color;
	}
	
	@Override
	public void draw() {
		// The transparent setting overrides the dim color used while limited, which in turn
		// overrides backColor. A resulting 0 means no fill is drawn.
		int color = this.backColor;
		if (this.limited) {
			color = this.dimColor;
		}
		if (this.transparent) {
			color = 0;
		}
		if (color != 0) {
			Graphics g = Graphics.instance;
			g.setColor(color);
			g.fillRect(this.offsetX, this.offsetY, this.width, this.height);
		}
		super.draw();
	}
}
