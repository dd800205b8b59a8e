package net.brinevio.robotek.game;

import mojo.Resource;

/**
 * An object of the battle scene. BattleScreen adds it (onEnter), steps it once a frame (onPause),
 * draws it by queueing its sprites (onResume) and removes it (onExit, then release). SpatialGrid
 * keeps its collision bookkeeping in the int fields below.
 */
public class Actor extends Resource {
	/** Handle in BattleScreen's actor list; 0 while the actor is not in the scene. */
	int handle;
	/** Whether SpatialGrid tracks it for collisions. */
	boolean active;
	/** Collision id; 0 never collides. */
	int id;
	/** Low 16 bits: own groups; high 16 bits: groups it reacts to. */
	int group;
	/** SpatialGrid level, slot index and last paired id. */
	int gridLevel;
	int gridSlot;
	int lastPairId;
	/** Bounding box in pixels: left/right are x0/x1, top/bottom are y0/y1. */
	int left;
	int top;
	int right;
	int bottom;

	/** Called when the actor enters the scene. */
	public void onEnter() {}

	/** Called when the actor leaves the scene. */
	public void onExit() {}

	/** Per-frame step. */
	public void onPause() {}

	/** Per-frame draw: queues its sprites with BattleScreen.addTask. */
	public void onResume() {}

	/** Refreshes the bounding box. */
	public void onUpdate() {}

	/** Told by SpatialGrid when it overlaps an actor of a group it reacts to. */
	public void collide(int kind, Actor other) {}

	/** BattleScreen.addActor: the actor enters the scene. */
	final void onAdded() {
		onEnter();
	}

	/** BattleScreen.addActor: the bounding box is made ready for SpatialGrid. */
	final void activate() {
		onUpdate();
	}

	/** One frame of BattleScreen.update. */
	public void update() {
		onPause();
	}

	/** One frame of BattleScreen.draw. */
	public void draw() {
		onResume();
	}

	/** @return whether the actor is in the scene. */
	public boolean isActive() {
		return handle != 0;
	}

	/** @return whether the actor is in the scene. */
	final boolean isInScene() {
		return handle != 0;
	}
}
