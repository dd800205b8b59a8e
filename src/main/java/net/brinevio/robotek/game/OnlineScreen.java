/*
 * Shared defaults for online screens: category and period ids paired by index with display names,
 * plus the default selections.
 */
package net.brinevio.robotek.game;

public class OnlineScreen extends BaseScreen
{
	public static String versionLabel = "Robotek 2.6.3-299 ";
	static int[] categoryIds = new int[] { 0 };
	static String[] categoryNames = new String[] { "HALL OF FAME" };
	static int[] periodIds = new int[] { 3 };
	static String[] periodNames = new String[] { "ALL TIME" };
	static int defaultCategory = 0;
	static int defaultScope = 3;
}
