package net.brinevio.robotek.game;

import mojo.Element;
import mojo.Font;
import mojo.Graphics;
import mojo.App;
import mojo.GameActivity;

/**
 * Draws a child scene, darkens it with a translucent overlay and displays
 * a text centered on it.
 *
 */
public final class TextLabel extends Scene {
	private mojo.Font font; 
	private Scene child;
	private String text;
	private mojo.TextLabel renderer;
	/** The screen that hears taps and keys; none while the message is modal. */
	private Element stage;
	
	public TextLabel(mojo.Font font) {
		this.font = font;
	}

	public final Scene getChild() {
		return child;
	}

	public final void setChild(Scene child) {
		this.child = child;
	}

	public final void setText(String aText) {
		if (!GameActivity.equal(text, aText)) {
			text = aText;
			// The renderer is created with the first changed text and kept. Unchanged text is not
			// passed on again.
			if (renderer == null) {
				renderer = this.font.createLabel();
			}
			renderer.setText(text, 32 - 16);
		}
	}

	/** Each new message starts modal. */
	@Override
	public final void attachScreen(Element screen) {
		super.attachScreen(screen);
		stage = null;
	}

	/** Lets taps and keys reach the screen. */
	public final void attachStage(Element screen) {
		stage = screen;
	}

	@Override
	public final void dispatchEvent(int event, Object data) {
		if (stage != null)
			super.dispatchEvent(event, data);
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
		
		int sx = App.width;
		int sy = App.height;
		
		Graphics g = Graphics.instance;
		
		// The overlay covers the whole screen after the child is drawn, which darkens it.
		g.setColor(0xA0000000);
		g.fillRect(0,0, sx, sy);
		
		// renderer is set here, because any setText that changes text creates it.
		if (text != null) {
			renderer.draw(sx / 2, sy / 2, 32 + 16);
		}
	}
}
