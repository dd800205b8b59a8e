/*
 * Base screen for leaderboards. initScreen fills a ListConfig from OnlineScreen's shared arrays
 * and hands it to a ScoreListBuilder. loadEntries rebuilds the list inside the panel that
 * addContent stored. Subclasses call handleEvent first and treat false as not handled, since this
 * class's own onEvent does nothing.
 */
package net.brinevio.robotek.game;

import mojo.Font;

public class ScoreListScreen extends OnlineScreen
{
	private Scene root;
	protected int selectedCategory;
	protected int selectedScope;
	protected int pageSize;
	protected ListConfig listConfig;
	private Container contentList;
	private ScoreListBuilder builder;

	protected void initScreen()
	{
		selectedCategory = 0;
		selectedScope = defaultScope;
		pageSize = 10;
		
		listConfig = new ListConfig();
		listConfig.categoryIds = categoryIds;
		listConfig.categoryNames = localizeAll(categoryNames);
		listConfig.periodIds = periodIds;
		listConfig.periodNames = localizeAll(periodNames);
		listConfig.titleFont = Font.getFont(6);
		listConfig.bodyFont = Font.getFont(6);
		listConfig.dimColor = 0xFF808080;
		listConfig.highlightColor = 0xFFFFF6D7;
		listConfig.rankColor = 0xFFFFE792;
		listConfig.selectedColor = 0xFFFFF6D7;
		listConfig.normalColor = 0xFFBBBBBB;
		listConfig.compact = false;
		
		if (categoryNames.length <= 1 && periodNames.length <= 1)
		{
			listConfig.bodyFont = Font.getFont(3);
		}
		
		builder = new ScoreListBuilder();
		builder.initStyles(listConfig);
		// The screen hears the builder's choice events, which handleEvent receives as type 1
		// (category) or 2 (period) with an Integer id.
		builder.setListener(this);
		
		root = createScreen(0);
		setScreen(root);
	}

	public void onEvent(int type, Object sender, Object data)
	{
	}

	/**
	 * Returns true for any builder or message event, even one whose type matches no case, so
	 * callers stop there.
	 */
	protected final boolean handleEvent(int type, Object sender, Object data)
	{
		boolean ok = true;
		if (sender == builder)
		{
			switch (type)
			{
			case 1:
				setSelectedCategory(((Integer)data).intValue());
				break;
				
			case 2:
				setSelectedScope(((Integer)data).intValue());
				break;
			}
		}
		else if (sender == messageScreen)
		{
			tickBase();
		}
		else
		{
			ok = false;
		}
		return ok;
	}
	
	/**
	 * contentList is set by addContent, so the screen must be built first; old widgets are removed
	 * before the builder adds new ones, then the panel is laid out again.
	 */
	protected final void loadEntries(RankEntry[] entries)
	{
		listConfig.entries = entries;
		listConfig.selectedCategory = selectedCategory;
		listConfig.selectedScope = selectedScope;
		contentList.removeAll();
		builder.buildLayout(contentList);
		contentList.relayout();
	}
	
	/**
	 * This only stores the choice and plays a click; no new data is requested here.
	 */
	protected void setSelectedCategory(int category)
	{
		if (selectedCategory != category)
		{
			selectedCategory = category;
			ScreenUtil.playClick();
		}
	}
	
	protected void setSelectedScope(int scope)
	{
		if (selectedScope != scope)
		{
			selectedScope = scope;
			ScreenUtil.playClick();
		}
	}

	protected final void addContent(Container panel)
	{
		placeAt(panel, 8, percentOfWidth(5), 80);
		contentList = panel;
	}
}
