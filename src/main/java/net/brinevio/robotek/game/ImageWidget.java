package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Graphics;
import mojo.Sprite;

/**
 * Draws one frame of a sprite centered in the component's bounds, relative
 * to the current graphics offset. The measured size is the size of the sprite.
 *
 */
public final class ImageWidget extends Component {
	private Sprite image;
	private int frame = -1;
	
	public ImageWidget() {
	}

	/** Buttons ask for an opaque image; images draw the same either way. */
	public final void setTransparent(boolean enable) {
	}

	/** Whether taps reach this image. */
	public final void setSelectable(boolean enable) {
		setEnabled(enable);
	}

	public final void setFrame(int n) {
		frame = n;
	}

	public final void setImage(Sprite aSprite) {
		this.image = aSprite;
	}
	
	@Override
	public final void measure(Bounds dest, int widthHint, int heightHint) {
		// An image must be set before measure or draw is called.
		dest.x = this.image.getWidth();
		dest.y = this.image.getHeight();
	}
	
	@Override
	public final void handleTouch(int aX, int aY) {
		// Any touch dispatches event 0, wherever it lands.
		this.dispatchEvent(0, null);
	}
	
	@Override
	public final void draw() {
		int x = this.offsetX;
		int y = this.offsetY;
		int w = this.width;
		int h = this.height;
		
		Graphics gfx = Graphics.instance;
		// The bounds are relative, so the current graphics offset is added.
		x += gfx.getOffsetX();
		y += gfx.getOffsetY();
		
		this.image.setTint(this.frame);
		// The anchor point is the center of the bounds. Example: offsetX 10 and width 40 give x
		// 30.
		this.image.drawAnchored(x + w / 2, y + h / 2, 48);
	}
}
