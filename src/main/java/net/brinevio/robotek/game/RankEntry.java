/*
 * One leaderboard row; highlighted rows get the highlight color.
 */
package net.brinevio.robotek.game;

public final class RankEntry
{
	public int position;
	public String playerName;
	public String title;
	public int score;
	public int onlineTime;
	public boolean highlighted;
}
