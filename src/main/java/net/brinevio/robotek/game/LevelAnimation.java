/*
 * Plays the figures of the current LevelEntry. reset loads its first figure, advance steps one
 * frame and at a figure's end switches to a random figure from the entry's list, and onStop draws
 * the current frame. reset must run before advance or onStop.
 */
package net.brinevio.robotek.game;

import mojo.Figure;

public final class LevelAnimation extends Sprite {
	/** Current level */
	private LevelEntry current;
	private int frameCount, frame;
	private Figure figure;

	public final LevelEntry getCurrent() { return current; }

	public final void setCurrent(LevelEntry value) { current = value; }

	public final void onStop() {
		figure.drawFrame(frame, transform);
	}

	public final void reset() {
		setFigure(current.frames[0]);
	}

	private void setFigure(int id) {
		figure = Figure.get(id);
		frame = 0;
		frameCount = figure.frameCount();
	}

	public final void advance() {
		frame++;
		if (frame == frameCount) {
			short[] frames = current.frames;
			setFigure(frames[RandomUtil.nextInt(frames.length - 1)]);
		}
	}
}
