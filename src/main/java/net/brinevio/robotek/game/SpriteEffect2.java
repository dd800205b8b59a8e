package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.Figure;
import mojo.StringTable;

/**
 *  Animated effect sprite.
 */
public final class SpriteEffect2 extends Actor {
	 // Keyframe animator
	private Animator animation;

	// Instance pool
	private static SpriteEffect2 POOL = new SpriteEffect2();

	public SpriteEffect2() {
		animation = new Animator();
	}

	/**
	 *  Take an effect from the pool, initialize it and add it to the battle
	 * screen. The time argument is not used; the effect always gets a time of 7.
	 */
	public static SpriteEffect2 create(final int type, final int x, final int y, final int time, final int group) {
		// The cast holds because the pool is itself a SpriteEffect2.
		SpriteEffect2 effect = (SpriteEffect2) POOL.obtain();
		effect.init(type, x, y, 7, group);
		BattleScreen.instance.addActor(effect);
		return effect;
	}

	/**
	 *  Initialize sprite from the specified table.
	 */
	@Override
	public final void readFrom(final StringTable t) {
		Figure figure = Figure.get(t.readInt());

		animation.setFrames(figure);
		// Only the frames and play mode come from the table. Position, duration, scale and group
		// are set by init.
		animation.setPlayMode(1);
	}
	
	/** Initialize sprite. */
	public final void init(final int type, final int x, final int y, final int time, final int group) {
		Figure figure = Figure.get(type);

		animation.setFrames(figure);
		animation.setLayer(time);
		// 1 << 16 is 1.0 in 16.16 fixed point, so the frames are drawn unscaled.
		animation.setScale(1 << 16, 1 << 16);
		animation.setAngle(group);
		animation.setPosition(x, y);
		animation.setPlayMode(1);
		// Restart comes after all the settings, so playback begins with the new frames, position
		// and group.
		animation.restart(0);
	}

	/**
	 *  Get animator for this animated sprite.
	 * 
	 * @return the Animator for this animated sprite.
	 */
	public final Animator getAnimation() {
		return animation;
	}

	@Override
	public final void onEnter() {
		super.onEnter();
	}

	/**
	 *  Advance the animation and remove the sprite from the battle screen
	 * when isRunning() returns false.
	 */
	@Override
	public final void onPause() {
		animation.advance();
		if (!animation.isRunning()) {
			BattleScreen.instance.removeActor(this);
		}
	}

	/**
	 *  Put the animator in the scheduler.
	 */
	@Override
	public final void onResume() {
		BattleScreen.addTask(animation, animation.getLayer());
	}

	@Override
	public final Resource newInstance() {
		return new SpriteEffect2();
	}

	@Override
	public final Resource copy() {
		return fromPool(POOL, this);
	}

	@Override
	protected final void copyFrom(final Resource source) {
		// Only Actor state is copied, so the copy keeps its own Animator and does not share the
		// source's.
		super.copyFrom((SpriteEffect2) source);
	}
}
