package net.brinevio.robotek.game;

import mojo.Font;

/**
 * What a score list shows: the category and period selectors, the rows, their fonts and colours.
 * Filled by ScoreListScreen and its subclasses, read by ScoreListBuilder.
 */
public final class ListConfig {
	public String title;
	public int[] categoryIds;
	public String[] categoryNames;
	public int[] periodIds;
	public String[] periodNames;
	public int selectedCategory;
	public int selectedScope;
	public RankEntry[] entries;
	public Font titleFont;
	public Font bodyFont;
	public int dimColor;
	public int highlightColor;
	public int rankColor;
	public int selectedColor;
	public int normalColor;
	public boolean compact;
}
