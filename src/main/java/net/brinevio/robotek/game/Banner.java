package net.brinevio.robotek.game;

import mojo.Font;
import mojo.TextLabel;

/**
 * The winner banner shown at the end of a battle, in the winning side's colour, over the
 * centre of the screen.
 */
public final class Banner {
	/** Text colours of side 0 (red) and side 1 (blue). */
	private static final int[] sideColors = {0xFFFF4040, 0xFF4080FF};
	private TextLabel text;

	public final void show(int side, String message) {
		if (text == null) {
			text = Font.get(3).createLabel();
		}
		text.setColor(sideColors[side]);
		text.setText(message, 0);
	}

	public final void draw() {
		mojo.Sprite panel = ImageBank.get(24);
		int x = GameApp.screenWidth / 2;
		int y = GameApp.screenHeight / 2;
		panel.drawAnchored(x - panel.getWidth() / 2, y - panel.getHeight() / 2, 0);
		text.draw(x, y, 48);
	}
}
