/*
 * An overlay showing every level in a LevelActor's list as a centred grid of icons over a dimmed
 * battle screen. setLevelPicker must run first, because it sizes the grid and shows the overlay.
 * render draws the battle screen, a translucent black layer, then each entry's first figure at its
 * cell centre, and update keeps the battle screen ticking underneath. onTap maps a tap to a cell,
 * selects that level on the actor if the cell holds one, and then closes.
 */
package net.brinevio.robotek.game;

import mojo.Figure;
import mojo.FixedMath;
import mojo.GameActivity;
import mojo.Graphics;
import mojo.Matrix;
import mojo.Overlay;
import mojo.Bounds;

public final class LevelGrid extends Overlay {
	private LevelActor levelPicker;
	private LevelEntry[] entries;
	private int columns;
	private int originX, originY, cellSize;

	public final void setLevelPicker(LevelActor levelPicker) {
		this.levelPicker = levelPicker;
		entries = this.levelPicker.getLevelList().entries;

		int n = entries.length;
		int rows, cols;
		// cols is raised by one when its square falls short of n, then raised to at least 5. rows
		// is ceil(n / cols), so 12 entries at 5 columns give (12 + 4) / 5 = 3 rows.
		cols = FixedMath.sqrt(n);
		if (cols * cols < n) cols++;
		cols = Math.max(cols, 5);
		rows = (n + cols - 1) / cols;
		columns = cols;

		Bounds bounds = Figure.get(51).frameBounds(0);
		// Cells are square, as wide as the larger side of figure 51's first frame, with the
		// fixed-point size shifted down to pixels.
		cellSize = Math.max(bounds.width, bounds.height) >> 16;

		int w = columns * cellSize;
		int h = rows * cellSize;

		originX = (GameApp.screenWidth - w) / 2;
		originY = (GameApp.screenHeight - h) / 2;

		show();
	}

	public final void close() {
		hide();
		GameApp.instance.returnToScreen(BattleScreen.instance);
	}

	public final void update() {
		BattleScreen.instance.update();
	}

	public final void render() {
		BattleScreen.instance.draw();

		Graphics g = GameActivity.graphics();
		g.setColor(0xA0000000);
		g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);

		int px = originX + (cellSize / 2);
		int py = originY + (cellSize / 2);

		for (int i = 0; i < entries.length; i++) {
			LevelEntry entry = entries[i];
			int x = (i % columns) * cellSize + px;
			int y = (i / columns) * cellSize + py;
			Figure fig = Figure.get(entry.frames[0]);
			Matrix m = ScreenUtil.layerOne;
			m.setTranslation(x << 16, y << 16);
			fig.drawFrame(0, m);
		}
	}

	public final void onTap(int x, int y) {
		// Taps left of or above the grid return without closing. Taps right of it, below it or on
		// an empty cell in the last row close with no selection.
		if (x < originX) return;
		if (y < originY) return;
		int column = (x - originX) / cellSize;
		int row = (y - originY) / cellSize;
		int index = -1;
		if (column >= columns) {
			index = -1;
		} else
		if (row >= (entries.length + columns - 1) / columns) {
			index = -1;
		} else {
			index = column + row * columns;
			if (index >= entries.length) index = -1;
		}

		if (index != -1) {
			LevelEntry levelEntry = entries[index];
			levelPicker.selectLevel(levelEntry.id);
		}
		close();
	}
}
