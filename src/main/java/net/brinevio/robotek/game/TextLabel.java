package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.Screen;
import mojo.TextRenderer;
import mojo.Toolkit;
import mojo.Utils;

/**
 * Draws a child scene, darkens it with a translucent overlay and displays
 * a text centered on it.
 *
 */
public final class TextLabel extends Scene {
	private Toolkit toolkit; 
	private Scene child;
	private String text;
	private TextRenderer renderer;
	
	public TextLabel(Toolkit toolkit) {
		this.toolkit = toolkit;
	}

	public final Scene getChild() {
		return child;
	}

	public final void setChild(Scene clear) {
		child = clear;
	}

	public final void setText(String aText) {
		if (!Utils.equal(text, aText)) {
			text = aText;
			// The renderer is created with the first changed text and kept. Unchanged text is not
			// passed on again.
			if (renderer == null) {
				renderer = this.toolkit.createRenderer();
			}
			renderer.setText(text, 32 - 16);
		}
	}

	@Override
	public final void handleKey(int aKey) {
		// Any key dispatches event 1, whatever its code.
		this.dispatchEvent(1, null);
	}

	@Override
	public final void handleTouch(int x, int y) {
		// Any touch does the same, wherever it lands.
		this.dispatchEvent(1, null);
	}

	@Override
	public final void draw() {
		if (child != null) {
			child.draw();
		}
		
		int sx = Screen.width;
		int sy = Screen.height;
		
		Graphics g = Graphics.instance;
		
		// The overlay covers the whole screen after the child is drawn, which darkens it.
		g.setColor(0xA0000000);
		g.fillRect(0,0, sx, sy);
		
		// renderer is set here, because any setText that changes text creates it.
		if (text != null) {
			renderer.drawText(sx / 2, sy / 2, 32 + 16);
		}
	}
}
