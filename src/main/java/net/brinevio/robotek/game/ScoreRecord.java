package net.brinevio.robotek.game;

/**
 * The record both players of an online match agree on: the random seed (timestamp), the level
 * (battle field index) and aiStrength (strength of the AI that takes over a dropped side).
 */
public final class ScoreRecord {
	public long timestamp;
	public int level;
	public int aiStrength;
}
