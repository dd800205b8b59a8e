package net.brinevio.robotek.game;

/**
 * The battle's info panel: up to n ItemRow rows (a robot, a die face's units, the cards) drawn
 * over the panel image 24 in the middle of the screen. show(k) shows the first k rows, 0 hides it.
 */
public final class MenuPanel {
	private final ItemRow[] rows;
	private int shown;

	public MenuPanel(int n) {
		rows = new ItemRow[n];
		for (int i = 0; i < n; i++) {
			rows[i] = new ItemRow();
			rows[i].initLabels();
		}
	}

	public final ItemRow item(int index) {
		return rows[index];
	}

	public final void show(int count) {
		shown = count;
	}

	public final boolean isVisible() {
		return shown > 0;
	}

	public final void draw() {
		if (shown == 0) {
			return;
		}
		mojo.Sprite panel = ImageBank.get(24);
		int x = (GameApp.screenWidth - panel.getWidth()) / 2;
		int y = (GameApp.screenHeight - panel.getHeight()) / 2;
		panel.drawAnchored(x, y, 0);
		y += 8;
		for (int i = 0; i < shown; i++) {
			rows[i].drawAt(x + 8, y);
			y += rows[i].getHeight() + 8;
		}
	}
}
