package net.brinevio.robotek.game;

import mojo.Figure;

/**
 * A sprite that plays the frames of a figure at its transform. The owner steps it with
 * advance() and queues it for drawing (BattleScreen.addTask); onStop draws the current frame.
 */
public final class Animator extends Sprite {
	private Figure figure;
	private int frame;
	private int first;
	private int last;
	private int step = 1;
	private boolean reverse;
	private boolean looping;
	private boolean running;
	/** Draw layer handed to BattleScreen.addTask. */
	private int layer;

	/** Plays the whole figure from its first frame. */
	public final void setFrames(Figure figure) {
		this.figure = figure;
		setRange(0, figure.frameCount() - 1, this.step, false);
	}

	/** Plays the figure with this id. */
	public final void setFigure(int figureId) {
		setFrames(Figure.get(figureId));
	}

	/** Plays frames first..last, step frames a time, backwards when reverse is set. */
	public final void setRange(int first, int last, int step, boolean reverse) {
		this.first = first;
		this.last = Math.min(last, this.figure.frameCount() - 1);
		this.step = step;
		this.reverse = reverse;
		restart(0);
	}

	/** @return the figure being played. */
	public final Figure getFigure() {
		return this.figure;
	}

	/** @return the current frame. */
	public final int getCurrent() {
		return this.frame;
	}

	public final void setStep(int step) {
		this.step = step;
	}

	/** 1 repeats the frames, 0 plays them once. */
	public final void setLoop(int loop) {
		this.looping = loop != 0;
	}

	/** 1 plays the frames once, 0 or less repeats them. */
	public final void setLoopCount(int count) {
		this.looping = count <= 0;
	}

	/** Mode 1 plays the frames once, 0 repeats them. */
	public final void setPlayMode(int mode) {
		this.looping = mode == 0;
	}

	/** Sets the layer in which the frames are drawn. */
	public final void setLayer(int layer) {
		this.layer = layer;
	}

	/** @return the layer in which the frames are drawn. */
	public final int getLayer() {
		return this.layer;
	}

	/** Sets the angle (16.16 radians) at which the frames are drawn. */
	public final void setAngle(int angle) {
		setRotation(angle);
	}

	public final void setScale(int scaleX, int scaleY) {
		setSize(scaleX, scaleY);
	}

	/** Starts over, offset frames into the range. */
	public final void restart(int offset) {
		this.frame = this.reverse ? this.last - offset : this.first + offset;
		this.running = true;
	}

	public final void reset(int offset) {
		restart(offset);
	}

	/** Plays the range from offset, backwards when reverse is set. */
	public final void playSequence(int offset, boolean reverse) {
		this.reverse = reverse;
		restart(offset);
	}

	/** Draws the current frame now (Robot.stopSprite, the robots of RankingScreen.paint). */
	public final void drawNow() {
		onStop();
	}

	/** Stops where it is. */
	public final void freeze() {
		this.running = false;
	}

	/** Steps one frame; at the end of the range it starts over or stops. */
	public final void advance() {
		if (!this.running) {
			return;
		}
		int next = this.reverse ? this.frame - this.step : this.frame + this.step;
		if (next < this.first || next > this.last) {
			if (this.looping) {
				next = this.reverse ? this.last : this.first;
			} else {
				this.running = false;
				return;
			}
		}
		this.frame = next;
	}

	/** @return true while the frames are still playing. */
	public final boolean isRunning() {
		return this.running;
	}

	/** Draws the current frame now. */
	public final void draw() {
		onStop();
	}

	@Override
	public final void onStop() {
		if (this.figure != null && this.visible) {
			this.figure.drawFrame(this.frame, this.transform);
		}
	}
}
